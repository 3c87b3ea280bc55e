/*
 * A transparent activity, shown and closed with no transition animation, that lists language
 * options and tracks the chosen language code. onCreate first sets the chosen code from saved
 * state or the launching intent, normalized by EmojiCompatListener. It then fills a
 * LanguageListAdapter with options built from the intent's code list and reconciles the chosen
 * code against those options before marking it in the adapter. Item taps, background taps and the
 * cancel and close buttons go to listener objects that receive this activity. onSaveInstanceState
 * writes selectedLanguageCode back out so a recreated activity starts from it.
 */
package com.dalvetro.VoxiGo.controllers.newwords;

import app.network.TaskRunnable;
import app.network.VoxiUtils;

import app.newwords.callbacks.EmojiCompatListener;
import app.newwords.callbacks.LanguageItemClickListener;
import app.newwords.callbacks.LanguageListAdapter;
import app.newwords.callbacks.LanguageOption;
import app.newwords.callbacks.PickerButtonListener;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.gesture.BaseLocalizedAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import util.ColorUtils;

public class NewWordsLanguagePickerActivity extends BaseLocalizedAppCompatActivity {
    public static final String EXTRA_SELECTED_LANGUAGE_CODE = "selected_language_code";
    public static final String EXTRA_LANGUAGE_CODES = "language_codes";

    /**
     * Bundle key for selectedLanguageCode across recreation; onCreate reads it in preference to
     * the intent extra.
     */
    private static final String STATE_PENDING_CODE = "pending_language_code";

    public static final int NO_ANIMATION = 0;

    public View pickerContainer;
    public ListView languageListView;
    public LanguageListAdapter adapter;
    /**
     * Both branches in onCreate overwrite this, so the "zh" initializer only holds before onCreate
     * runs.
     */
    public String selectedLanguageCode = "zh";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero for both animations removes the enter transition; finish does the same for the exit
        // transition.
        overridePendingTransition(NO_ANIMATION, NO_ANIMATION);

        setContentView(R.layout.activity_new_words_language_picker);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        VoxiUtils.setLightStatusBars(window, false);
        VoxiUtils.applyMarginFlags(findViewById(R.id.language_picker_container), false, false, false);

        // A saved bundle wins over the intent extra, so after recreation the value last stored by
        // onSaveInstanceState is used instead of the launch value.
        if (savedInstanceState != null) {
            selectedLanguageCode = EmojiCompatListener.normalizeLanguageCode(savedInstanceState.getString(STATE_PENDING_CODE));
        } else {
            String intentCode = getIntent().getStringExtra(EXTRA_SELECTED_LANGUAGE_CODE);
            selectedLanguageCode = EmojiCompatListener.normalizeLanguageCode(intentCode);
        }

        View root = findViewById(R.id.language_picker_root);
        root.setOnClickListener(new PickerButtonListener(this, 0));

        pickerContainer = findViewById(R.id.language_picker_container);

        languageListView = findViewById(R.id.lv_languages);
        ArrayList<String> codes = getIntent().getStringArrayListExtra(EXTRA_LANGUAGE_CODES);
        // A missing extra gives an empty list rather than null, so the adapter, the item click
        // listener and the posted task all get a usable list.
        List<LanguageOption> codeList = codes == null ? new ArrayList<>() : EmojiCompatListener.displayNames(this, codes);
        adapter = new LanguageListAdapter(this);
        adapter.options.clear();
        adapter.options.addAll(codeList);
        adapter.notifyDataSetChanged();
        // This must run after codeList is built because it resolves the chosen code against the
        // options; the result is normalized again before the adapter compares it with rows.
        selectedLanguageCode = EmojiCompatListener.resolveSelectedCode(selectedLanguageCode, codeList);
        adapter.selectedCode = EmojiCompatListener.normalizeLanguageCode(selectedLanguageCode);
        adapter.notifyDataSetChanged();

        // Guarded because findViewById returns null if the layout has no lv_languages view; the
        // adapter is still created either way.
        if (languageListView != null) {
            languageListView.setAdapter(adapter);
            languageListView.setOnItemClickListener(new LanguageItemClickListener(this, codeList));
        }

        // View.post runs the task later on the UI thread, after onCreate has returned, with the
        // same option list the adapter holds.
        findViewById(android.R.id.content).post(new TaskRunnable(this, 6, codeList));

        TextView btnCancel = findViewById(R.id.btn_cancel);
        TextView btnClose = findViewById(R.id.btn_close);
        // One listener type serves the root, cancel and close views, told apart by the integer
        // passed with this activity.
        btnCancel.setOnClickListener(new PickerButtonListener(this, 1));
        btnClose.setOnClickListener(new PickerButtonListener(this, 2));

        TextView tvTitle = findViewById(R.id.tv_picker_title);
        TextView tvHint = findViewById(R.id.tv_picker_hint);
        tvTitle.setText(R.string.picker_title_select_language);
        tvHint.setText(R.string.picker_tip_collapse);
        tvHint.setTextColor(ColorUtils.getColor(this, R.color.new_words_text_secondary));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current choice under STATE_PENDING_CODE for onCreate's restore branch.
        outState.putString(STATE_PENDING_CODE, selectedLanguageCode);
    }

    @Override
    public final void finish() {
        super.finish();
        // Called after super.finish so the exit transition is also suppressed.
        overridePendingTransition(NO_ANIMATION, NO_ANIMATION);
    }
}
