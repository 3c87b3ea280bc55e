/*
 * Handles a tap on a picker row: it stores the tapped option's code on the activity, then, if the
 * activity's adapter exists, gives that adapter the normalized code and redraws the list so the
 * highlight moves.
 */
package app.newwords.callbacks;

import android.view.View;
import android.widget.AdapterView;

import com.dalvetro.VoxiGo.controllers.newwords.NewWordsLanguagePickerActivity;

import java.util.List;

public final class LanguageItemClickListener implements AdapterView.OnItemClickListener {
    public final NewWordsLanguagePickerActivity activity;
    public final List languageOptions;

    public LanguageItemClickListener(NewWordsLanguagePickerActivity newWordsLanguagePickerActivity, List list) {
        this.activity = newWordsLanguagePickerActivity;
        this.languageOptions = list;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        NewWordsLanguagePickerActivity newWordsLanguagePickerActivity = this.activity;
        // Position i indexes languageOptions directly, so this list must be in the same order as
        // the rows the adapter shows.
        String str = ((LanguageOption) this.languageOptions.get(i)).code;
        newWordsLanguagePickerActivity.selectedLanguageCode = str;
        LanguageListAdapter languageListAdapter = newWordsLanguagePickerActivity.adapter;
        if (languageListAdapter != null) {
            languageListAdapter.selectedCode = EmojiCompatListener.normalizeLanguageCode(str);
            languageListAdapter.notifyDataSetChanged();
        }
    }
}
