/*
 * Supplies the language picker's rows from options and reuses recycled row views through a
 * LanguageRowHolder kept in each view's tag. A row counts as selected when its code equals
 * selectedCode, ignoring case. Selection sets the edge backgrounds, the check icon and the text
 * colors. The click listener changes selectedCode and calls notifyDataSetChanged, which rebinds
 * every visible row through getView.
 */
package app.newwords.callbacks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.newwords.NewWordsLanguagePickerActivity;

import java.util.ArrayList;
import java.util.Locale;

public final class LanguageListAdapter extends BaseAdapter {
    public final LayoutInflater inflater;
    public final ArrayList<LanguageOption> options = new ArrayList<>();
    public final NewWordsLanguagePickerActivity activity;
    /**
     * Starts as "zh", so the row with that code is highlighted until selectedCode is reassigned.
     */
    public String selectedCode = "zh";

    public LanguageListAdapter(NewWordsLanguagePickerActivity newWordsLanguagePickerActivity) {
        this.activity = newWordsLanguagePickerActivity;
        this.inflater = LayoutInflater.from(newWordsLanguagePickerActivity);
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        return this.options.size();
    }

    @Override // android.widget.Adapter
    public final Object getItem(int i) {
        return this.options.get(i);
    }

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        // The id is just the position, so it does not follow an option if options is reordered.
        return i;
    }

    @Override // android.widget.Adapter
    public final View getView(int i, View view, ViewGroup viewGroup) {
        boolean z;
        LanguageRowHolder languageRowHolder;
        // A recycled view already carries its holder, so every widget below is reset on each bind;
        // otherwise a row would keep the previous row's text, visibility or colors.
        if (view == null) {
            view = this.inflater.inflate(R.layout.item_language_option, viewGroup, false);
            languageRowHolder = new LanguageRowHolder(view);
            view.setTag(languageRowHolder);
        } else {
            languageRowHolder = (LanguageRowHolder) view.getTag();
        }
        LanguageOption languageOption = this.options.get(i);
        boolean equalsIgnoreCase = languageOption.code.equalsIgnoreCase(this.selectedCode);
        String name = languageOption.name;
        languageRowHolder.nameText.setText(name);
        String str2 = languageOption.nativeName;
        // the native name is shown only when it differs from the display name
        if (str2 != null) {
            String trim = name.trim();
            String trim2 = str2.trim();
            if (!trim2.isEmpty()) {
                // Example: name "German" with native " german " trims and lowercases to the same
                // text, so z is false and the native line is hidden.
                z = !trim.toLowerCase(Locale.ROOT).equals(trim2.toLowerCase(Locale.ROOT));
            } else {
                z = false;
            }
        } else {
            z = false;
        }
        TextView nativeNameText = languageRowHolder.nativeNameText;
        if (!z) {
            // 8 is View.GONE and 0 is View.VISIBLE; the text is cleared so a recycled row does not
            // keep an old native name.
            nativeNameText.setVisibility(8);
            nativeNameText.setText("");
        } else {
            nativeNameText.setVisibility(0);
            nativeNameText.setText(str2);
        }
        languageRowHolder.leftBar.setBackgroundResource(equalsIgnoreCase ? R.drawable.bg_category_left_edge_selected : R.drawable.bg_category_left_edge_default);
        languageRowHolder.rightBar.setBackgroundResource(equalsIgnoreCase ? R.drawable.bg_category_right_edge_selected : R.drawable.bg_category_right_edge_default);
        // 4 is View.INVISIBLE, which keeps the icon's space so unselected rows line up with the
        // selected one.
        languageRowHolder.checkIcon.setVisibility(!equalsIgnoreCase ? 4 : 0);
        int i3 = equalsIgnoreCase ? R.color.new_words_selected_tab_color : R.color.new_words_unselected_tab_color;
        NewWordsLanguagePickerActivity newWordsLanguagePickerActivity = this.activity;
        languageRowHolder.nameText.setTextColor(ContextCompat.getColor(newWordsLanguagePickerActivity, i3));
        nativeNameText.setTextColor(ContextCompat.getColor(newWordsLanguagePickerActivity,
                !equalsIgnoreCase ? R.color.new_words_language_secondary_color_default : R.color.new_words_selected_tab_color));
        return view;
    }
}
