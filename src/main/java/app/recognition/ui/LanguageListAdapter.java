/*
 * Adapts a flat list of ListItem rows for a ListView, where each row is either a section header or
 * a language. Header rows and language rows use separate layouts and holders, and getViewTypeCount
 * and getItemViewType keep recycled views within their own type. The row whose code matches
 * selectedCode is drawn with the selected backgrounds, colours and check mark. The subtitle shows
 * the localized name under a Chinese system language and the English name otherwise.
 */
package app.recognition.ui;

import app.network.LanguageManager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.language.LanguageEntry;
import util.ColorUtils;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.recognitionsettings.RecognitionLanguageSettingsActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public final class LanguageListAdapter extends BaseAdapter {
    public final RecognitionLanguageSettingsActivity activity;
    public final LayoutInflater inflater;
    /**
     * True when the system language is Chinese. It picks localizedName over englishName for
     * subtitles.
     */
    public final boolean isChinese;
    /**
     * Rows in display order, each a ListItem.
     */
    public final ArrayList items = new ArrayList();
    public final LinkedHashMap entriesByCode = new LinkedHashMap();
    public final LinkedHashMap entryIndex = new LinkedHashMap();
    public String selectedCode = "";

    public LanguageListAdapter(RecognitionLanguageSettingsActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        LanguageManager languageManager = new LanguageManager(activity);
        String resolveSystemLanguage = languageManager.resolveSystemLanguage();
        // A null language becomes empty. Otherwise it is trimmed and lower-cased, so " ZH-TW"
        // becomes "zh-tw", which starts with "zh-" and counts as Chinese.
        String normalizedLanguage = resolveSystemLanguage == null ? "" : resolveSystemLanguage.trim().toLowerCase(Locale.ROOT);
        this.isChinese = "zh".equals(normalizedLanguage) || normalizedLanguage.startsWith("zh-");
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return (ListItem) this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are simply positions, so they are not stable when items changes.
        return (long) i;
    }

    @Override
    public int getItemViewType(int i) {
        ListItem listItem = (ListItem) this.items.get(i);
        // Type 0 marks a header and type 1 a language row. These must stay within the two types
        // counted by getViewTypeCount.
        return ( listItem.sectionTitle != null ) ? 0 : 1;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LanguageEntry languageEntry;
        ListItem listItem = (ListItem) this.items.get(i);
        String text = "";
        if ( listItem.sectionTitle != null ) {
            HeaderHolder headerHolder;
            // The list hands back only a recycled view of the same type, so its tag is always a
            // HeaderHolder here.
            if (view == null) {
                view = this.inflater.inflate(R.layout.item_language_list_header, viewGroup, false);
                headerHolder = new HeaderHolder(view);
                view.setTag(headerHolder);
            } else {
                headerHolder = (HeaderHolder) view.getTag();
            }
            TextView textView = headerHolder.headerText;
            String sectionTitle = listItem.sectionTitle;
            if (sectionTitle != null) {
                text = sectionTitle;
            }
            textView.setText(text);
            return view;
        }
        LanguageRowHolder languageRowHolder;
        if (view == null) {
            view = this.inflater.inflate(R.layout.item_language_list, viewGroup, false);
            languageRowHolder = new LanguageRowHolder(view);
            view.setTag(languageRowHolder);
        } else {
            languageRowHolder = (LanguageRowHolder) view.getTag();
        }
        // A row is selected when its entry's code equals selectedCode, ignoring case. A row with
        // no entry is never selected.
        boolean selected = (languageEntry = listItem.languageInfo) != null && languageEntry.code.equalsIgnoreCase(this.selectedCode);
        LanguageEntry languageEntry2 = listItem.languageInfo;
        String title = languageEntry2 == null ? "" : languageEntry2.displayName;
        LanguageEntry languageEntry3 = listItem.languageInfo;
        // The subtitle is empty when there is no entry and may be null when the chosen name field
        // is null.
        String subtitle = languageEntry3 == null ? "" : this.isChinese ? languageEntry3.localizedName : languageEntry3.englishName;
        // Title text is derived from LanguageEntry data.
        languageRowHolder.titleText.setText(title);
        boolean showSubtitle = false;
        if (subtitle != null) {
            String trimmedTitle = title.trim();
            String trimmedSubtitle = subtitle.trim();
            // The subtitle is shown only if it is non-blank and differs from the title after
            // trimming and ignoring case. For example, title "English" and subtitle " english"
            // hides it, while "English" and "英语" shows it.
            if (!trimmedSubtitle.isEmpty() && !trimmedTitle.toLowerCase(Locale.ROOT).equals(trimmedSubtitle.toLowerCase(Locale.ROOT))) {
                showSubtitle = true;
            }
        }
        if ( showSubtitle ) {
            languageRowHolder.subtitleText.setVisibility(View.VISIBLE);
            // Secondary label also comes from LanguageEntry metadata.
            languageRowHolder.subtitleText.setText(subtitle);
        } else {
            languageRowHolder.subtitleText.setVisibility(View.GONE);
            // The text is cleared as well as hidden, so a recycled row keeps no earlier subtitle.
            languageRowHolder.subtitleText.setText("");
        }
        languageRowHolder.leftIndicator.setBackgroundResource(selected ? R.drawable.shape_language_list_left_selected : R.drawable.shape_language_list_left);
        languageRowHolder.rightIndicator.setBackgroundResource(selected ? R.drawable.shape_language_list_right_selected : R.drawable.shape_language_list_right);
        languageRowHolder.checkMark.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        languageRowHolder.titleText.setTextColor(ColorUtils.getColor(this.activity, selected ? R.color.selector_language_list_item_text_selected : R.color.selector_language_list_item_text));
        languageRowHolder.subtitleText.setTextColor(ColorUtils.getColor(this.activity, selected ? R.color.selector_language_list_item_text_selected : R.color.selector_language_list_item_detail));
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int i) {
        // Header rows are disabled, so they cannot be clicked or selected.
        return ((ListItem) this.items.get(i)).sectionTitle == null;
    }
}
