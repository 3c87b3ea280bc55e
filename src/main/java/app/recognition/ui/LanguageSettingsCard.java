/*
 * Builds the recognition-language card by inflating its layout into itself and wiring every
 * control to small listener objects that hold this card. Each of those listeners reads the card's
 * listener field at click time, so the card does nothing until setListener is called. Most
 * handlers then cast that listener to RecognitionLanguageSettingsActivity, so a listener of any
 * other type fails on those paths; only the source and target selectors go through the interface.
 * The card holds the view references that the activity updates.
 */
package app.recognition.ui;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;

import androidx.core.content.ContextCompat;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.recognitionsettings.RecognitionLanguageSettingsActivity;

public final class LanguageSettingsCard extends FrameLayout {
    /**
     * The six chip views, in the same order as their ids. A chip's index is the position its
     * LanguageSelectListener looks up among the presenter's pairs.
     */
    public final TextView[] chipViews;
    public final SwitchCompat autoDetectSwitch;
    public final TextView doneButton;
    public final TextView sourceName;
    public final TextView sourceCode;
    public final TextView targetName;
    public final TextView sourceHint;
    public final TextView targetHint;
    public final View sourceSelector;
    public final View targetSelector;
    public final TextView sourceValue;
    public final TextView targetValue;
    public final TextView swapButton;
    public final TextView headerTitle;
    public final View cardView;
    public final LinearLayout sourceRow;
    /**
     * Holds the ConstantState of the left arrow, or null when the drawable cannot be loaded.
     */
    public final Drawable.ConstantState startIconState;
    public final Drawable.ConstantState endIconState;
    /**
     * 16 dp converted to pixels and rounded. At density 2.625 this is 42 px, and iconSize is 22 ×
     * 2.625 = 57.75, which rounds to 58 px.
     */
    public final int iconPadding;
    public final int iconSize;
    /**
     * Null until setListener is called. While it is null, every click and switch handler on this
     * card returns without acting.
     */
    public SelectorListener listener;
    /**
     * While true, AutoDetectCheckListener ignores changes to the switch, so code can set the
     * switch without triggering a save.
     */
    public boolean updating;

    public LanguageSettingsCard(RecognitionLanguageSettingsActivity activity) {
        super(activity, null, 0);
        // The layout is attached to this FrameLayout, which is why the findViewById calls below
        // search the card itself.
        LayoutInflater.from(activity).inflate(R.layout.popup_recognition_language_card, this, true);
        View view = findViewById(R.id.language_card_header);
        this.headerTitle = findViewById(R.id.language_card_title);
        AppCompatImageView imageView = findViewById(R.id.language_card_close);
        this.sourceName = findViewById(R.id.language_card_source_name);
        this.sourceCode = findViewById(R.id.language_card_source_badge);
        this.autoDetectSwitch = findViewById(R.id.language_card_auto_detect);
        this.targetName = findViewById(R.id.language_card_target_name);
        this.sourceRow = findViewById(R.id.language_card_source_row);
        this.cardView = findViewById(R.id.language_card_surface);
        this.sourceHint = findViewById(R.id.language_card_source_hint);
        this.targetHint = findViewById(R.id.language_card_target_hint);
        this.sourceSelector = findViewById(R.id.language_card_source_selector);
        this.targetSelector = findViewById(R.id.language_card_target_selector);
        this.sourceValue = findViewById(R.id.language_card_source_value);
        this.targetValue = findViewById(R.id.language_card_target_value);
        this.swapButton = findViewById(R.id.language_card_swap);
        this.doneButton = findViewById(R.id.language_card_done);
        int[] chipIds = new int[]{R.id.language_card_chip_1, R.id.language_card_chip_2, R.id.language_card_chip_3, R.id.language_card_chip_4, R.id.language_card_chip_5, R.id.language_card_chip_6};
        this.chipViews = new TextView[chipIds.length];
        for (int i = 0; i < chipIds.length; i++) {
            this.chipViews[i] = findViewById(chipIds[i]);
        }
        Drawable drawable = ContextCompat.getDrawable( getContext(), R.drawable.ic_lang_arrow_left);
        this.startIconState = drawable == null ? null : drawable.getConstantState();
        Drawable drawable2 = ContextCompat.getDrawable( getContext(), R.drawable.ic_lang_arrow_right);
        this.endIconState = drawable2 == null ? null : drawable2.getConstantState();
        this.iconPadding = Math.round(16.0f * getResources().getDisplayMetrics().density);
        this.iconSize = Math.round(22.0f * getResources().getDisplayMetrics().density);
        // Action ids map to controls as follows: 0 header, 1 close, 2 source selector, 3 target
        // selector, 4 swap, 5 done. RecognitionClickListener treats 5 as its default case.
        view.setOnClickListener( new RecognitionClickListener(this, 0));
        imageView.setOnClickListener( new RecognitionClickListener(this, 1));
        this.autoDetectSwitch.setOnCheckedChangeListener( new AutoDetectCheckListener(this, 0));
        this.sourceSelector.setOnClickListener( new RecognitionClickListener(this, 2));
        this.targetSelector.setOnClickListener( new RecognitionClickListener(this, 3));
        this.swapButton.setOnClickListener( new RecognitionClickListener(this, 4));
        this.doneButton.setOnClickListener( new RecognitionClickListener(this, 5));
        // Each chip's index doubles as its position in the presenter's list of pairs.
        for (int index = 0; index < this.chipViews.length; index++) {
            this.chipViews[index].setOnClickListener( new LanguageSelectListener(this, index));
        }
        bindLabels();
    }

    public void bindLabels() {
        this.headerTitle.setText(R.string.language_card_title);
        this.sourceName.setText(R.string.language_card_source_language);
        this.sourceCode.setText(R.string.language_card_source_auto_label);
        this.targetName.setText(R.string.language_card_target_language);
        this.sourceHint.setText(R.string.language_card_source_hint);
        this.targetHint.setText(R.string.language_card_target_hint);
        this.doneButton.setText(R.string.language_card_done);
    }

    public View getCardView() {
        return this.cardView;
    }

    /**
     * Replaces the listener used by all of the card's handlers. Passing null turns them all into
     * no-ops.
     */
    public void setListener(SelectorListener listener) {
        this.listener = listener;
    }
}
