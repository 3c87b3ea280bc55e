/*
 * Feeds a ListView from items, where a row with no entry is drawn as a section header and every
 * other row as a selectable language. getView reuses the recycled view and the holder in its tag.
 * It then sets the title, an optional subtitle, the indicator backgrounds, the check mark and the
 * colours, depending on whether the row's normalized code equals selectedKey. Callers who change
 * items, selectedKey or chineseMode must have the list redrawn for the rows to show it.
 */
package app.language;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalvetro.VoxiGo.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import app.recognition.ui.HeaderHolder;
import app.recognition.ui.LanguageRowHolder;
import util.ColorUtils;

/**
 * The language list of the app-language (mode 0) and native-language (mode 1) screens: section
 * headers and their languages. A language is named in its own script, under it in Chinese or
 * English as the app's language is, and the one whose key is selectedKey is marked.
 * sectionPositions holds each section's header row.
 */
public final class LanguagePickerAdapter extends BaseAdapter {
    public final LayoutInflater inflater;
    public final int mode;
    public final ArrayList<LanguageListItem> items = new ArrayList<>();
    public final LinkedHashMap<String, Integer> sectionPositions = new LinkedHashMap<>();
    /**
     * Compared with equals against keyOf of each code, so it must already be stored in keyOf form;
     * a raw "zh_CN" would mark no row.
     */
    public String selectedKey = "";
    /**
     * True picks localizedName as the subtitle, false picks englishName.
     */
    public boolean chineseMode;

    public LanguagePickerAdapter(LayoutInflater inflater, int mode) {
        this.inflater = inflater;
        this.mode = mode;
    }

    /** A language tag as the list compares it: " zh_CN " gives "zh-cn", null gives "". */
    public static String keyOf(String tag) {
        return tag == null ? "" : tag.trim().replace('_', '-').toLowerCase(Locale.US);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts, headers as type 0 and languages as type 1, so the list hands getView only a
        // recycled view of the row's own type and the tag cast holds.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).entry == null ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows take no taps or selection.
        return items.get(position).entry != null;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LanguageListItem item = items.get(position);
        if (item.entry == null) {
            if (view == null) {
                view = inflater.inflate(R.layout.item_language_list_header, parent, false);
                view.setTag(new HeaderHolder(view));
            }
            ((HeaderHolder) view.getTag()).headerText.setText(item.name == null ? "" : item.name);
            return view;
        }
        if (view == null) {
            view = inflater.inflate(R.layout.item_language_list, parent, false);
            view.setTag(new LanguageRowHolder(view));
        }
        LanguageRowHolder holder = (LanguageRowHolder) view.getTag();
        // For example, code "zh_CN" becomes "zh-cn" and is selected when selectedKey is "zh-cn".
        boolean selected = keyOf(item.entry.code).equals(selectedKey);
        String title = item.entry.displayName == null ? "" : item.entry.displayName;
        String subtitle = chineseMode ? item.entry.localizedName : item.entry.englishName;
        holder.titleText.setText(title);
        // Hidden when blank, or when it equals the title after trimming and ignoring case, so a
        // row whose two names are both "English" shows one line.
        boolean showSubtitle = subtitle != null && !subtitle.trim().isEmpty()
                && !subtitle.trim().equalsIgnoreCase(title.trim());
        holder.subtitleText.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);
        holder.subtitleText.setText(showSubtitle ? subtitle : "");
        holder.leftIndicator.setBackgroundResource(selected ? R.drawable.shape_language_list_left_selected : R.drawable.shape_language_list_left);
        holder.rightIndicator.setBackgroundResource(selected ? R.drawable.shape_language_list_right_selected : R.drawable.shape_language_list_right);
        // INVISIBLE rather than GONE keeps the mark's space, so titles stay aligned between
        // selected and other rows.
        holder.checkMark.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        holder.titleText.setTextColor(ColorUtils.getColor(view.getContext(), selected ? R.color.selector_language_list_item_text_selected : R.color.selector_language_list_item_text));
        holder.subtitleText.setTextColor(ColorUtils.getColor(view.getContext(), selected ? R.color.selector_language_list_item_text_selected : R.color.selector_language_list_item_detail));
        return view;
    }
}
