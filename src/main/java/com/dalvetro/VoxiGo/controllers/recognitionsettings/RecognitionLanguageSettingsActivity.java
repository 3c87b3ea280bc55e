/*
 * A transparent settings screen for choosing the recognition source and target languages, built
 * from a LanguageSettingsCard, a TaggedHolder of state and a full-screen popup picker. onCreate
 * builds the card, wires the popup's list, close button and container into a LanguagePopupHolder,
 * and then calls refreshLanguages to paint the card from the holder. When the card reports a
 * source or target selector tap, showLanguagePicker rebuilds the popup's adapter from the catalog
 * sections and adds a section index strip. It sizes and places the dialog on the side opposite the
 * tapped selector, shows it, and scrolls to the current language. Back presses and onDestroy both
 * dismiss a showing popup first.
 */
package com.dalvetro.VoxiGo.controllers.recognitionsettings;

import app.audio.AudioRouteInfo;

import app.recognition.settings.LanguageSelection;

import app.wrapper.TaggedHolder;

import popup.LanguagePopupHolder;

import app.records.SettingsItemClickListener;

import app.home.listeners.HomeSuccessCallback;

import app.network.LanguageManager;
import app.network.VoxiUtils;

import app.language.LanguageEntry;
import app.language.LanguageSection;
import app.language.LanguagePairItem;

import app.recognition.ui.ListItem;
import app.recognition.ui.LanguageListAdapter;
import app.recognition.ui.LanguageSettingsCard;
import app.recognition.ui.ListScrollRunnable;
import app.recognition.ui.NoOpClickListener;
import app.recognition.ui.SelectorListener;

import app.ui.listeners.ClickHandler;
import app.ui.viewholders.DispatchClickListener;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.gesture.BaseLocalizedAppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import util.ColorUtils;

public class RecognitionLanguageSettingsActivity extends BaseLocalizedAppCompatActivity implements SelectorListener {

    /**
     * The code reads first as an AudioRouteInfo holding the language manager, second as the list
     * of LanguagePairItem and third as a LanguageSelection; in that selection, first is the
     * bidirectional flag, second the source code and third the target code.
     */
    public TaggedHolder presenter;
    public LanguagePopupHolder popupHolder;
    public LanguageSettingsCard settingsView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        VoxiUtils.setLightStatusBars(window, false);

        presenter = new TaggedHolder(new AudioRouteInfo(this));
        settingsView = new LanguageSettingsCard(this);
        settingsView.setListener(this);
        popupHolder = new LanguagePopupHolder();
        // Inflated without a parent, then placed as the content of a PopupWindow; the later cast
        // in showLanguagePicker needs the dialog container's parent in this layout to be a
        // FrameLayout.
        View popupDialog = LayoutInflater.from(this).inflate(R.layout.dialog_language_picker_popup, null, false);
        View dialogContainer = popupDialog.findViewById(R.id.language_picker_dialog_container);
        popupHolder.container = dialogContainer;
        ListView dialogListView = popupDialog.findViewById(R.id.lv_language_dialog_languages);
        popupHolder.listView = dialogListView;
        popupHolder.listContainer = (LinearLayout) popupDialog.findViewById(R.id.language_dialog_container);
        LanguageListAdapter dialogAdapter = new LanguageListAdapter(this);
        popupHolder.adapter = dialogAdapter;
        dialogListView.setAdapter(dialogAdapter);
        dialogListView.setOnItemClickListener(new SettingsItemClickListener(2, popupHolder));
        popupDialog.findViewById(R.id.btn_language_dialog_close).setOnClickListener(new ClickHandler(3, popupHolder));
        // Setting a click listener makes the container clickable, so taps on the dialog body are
        // consumed there rather than reaching views beneath it.
        dialogContainer.setOnClickListener(new NoOpClickListener());
        // -1 is MATCH_PARENT for both sizes, so the popup covers the window; the final true makes
        // it focusable.
        PopupWindow popupWindow = new PopupWindow(popupDialog, -1, -1, true);
        popupHolder.popupWindow = popupWindow;
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setElevation(LanguagePopupHolder.toPx(this, 18.0F));
        setContentView(settingsView);
        VoxiUtils.applyMarginFlags(settingsView.getCardView(), true, true, true);
        // Paints the card once from the holder's current state before any selector is tapped.
        refreshLanguages();
    }

    @Override
    public final void onBackPressed() {
        // A first back press only closes an open picker; the activity finishes on a back press
        // with no popup showing.
        if (dismissPopupIfShowing()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onDestroy() {
        // Dismissed before destruction so the popup window does not outlive its activity's window.
        dismissPopupIfShowing();
        super.onDestroy();
    }

    @Override
    public void onSourceSelectorClicked(View anchor) {
        showLanguagePicker(anchor, true);
    }

    @Override
    public void onTargetSelectorClicked(View anchor) {
        showLanguagePicker(anchor, false);
    }

    @Override
    public final void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Returns true only when a popup was showing and has just been dismissed, which lets
     * onBackPressed consume the press.
     */
    public final boolean dismissPopupIfShowing() {
        if (popupHolder != null && ((PopupWindow) popupHolder.popupWindow).isShowing()) {
            ((PopupWindow) popupHolder.popupWindow).dismiss();
            return true;
        }
        return false;
    }

    public final void showLanguagePicker(View anchor, boolean isSource) {
        List<LanguageSection> sections = ((LanguageManager) ((AudioRouteInfo) presenter.first).languageManager).loadCatalog().history;
        // With no catalog sections the picker is not shown at all.
        if (sections.isEmpty()) {
            return;
        }
        // The source side reads the selection's second value and the target side its third; either
        // may be null, which is handled below.
        String currentCode = isSource
                ? (String) ((LanguageSelection) presenter.third).second
                : (String) ((LanguageSelection) presenter.third).third;
        if (popupHolder == null) {
            return;
        }
        settingsView.getCardView();
        // A new callback carries which side was tapped, so the shared popup reports the pick for
        // the right selector.
        popupHolder.listener = new HomeSuccessCallback(this, isSource);
        LanguageListAdapter adapter = (LanguageListAdapter) popupHolder.adapter;
        // All three collections are cleared together because the two maps store row positions in
        // items and must be rebuilt with it.
        adapter.items.clear();
        adapter.entriesByCode.clear();
        adapter.entryIndex.clear();
        for (LanguageSection section : sections) {
            // Sections with no entries get no header row and no index label.
            if (section.entries.isEmpty()) {
                continue;
            }
            // Example: section A with codes x and y, then B with z, gives items [A, x, y, B, z];
            // entriesByCode maps A to 0 and B to 3, and entryIndex maps x to 1, y to 2 and z to 4.
            adapter.entriesByCode.put(section.name, adapter.items.size());
            adapter.items.add(new ListItem(section.name, null));
            for (LanguageEntry entry : section.entries) {
                // Codes are trimmed and lowercased with Locale.ROOT, so the lookup below matches
                // regardless of case, spacing or device locale.
                adapter.entryIndex.put(entry.code.trim().toLowerCase(Locale.ROOT), adapter.items.size());
                adapter.items.add(new ListItem(null, entry));
            }
        }
        adapter.notifyDataSetChanged();
        // The selected code is trimmed but keeps its case; null becomes an empty string.
        adapter.selectedCode = currentCode == null ? "" : currentCode.trim();
        adapter.notifyDataSetChanged();

        LinearLayout listContainer = (LinearLayout) popupHolder.listContainer;
        Context context = listContainer.getContext();
        // Index labels come from entriesByCode's key set, so they appear in that map's iteration
        // order.
        ArrayList<String> keys = new ArrayList<>(adapter.entriesByCode.keySet());
        listContainer.removeAllViews();
        if (keys.isEmpty()) {
            listContainer.setVisibility(View.GONE);
        } else {
            listContainer.setVisibility(View.VISIBLE);
            // With many sections the index entries share the height evenly
            boolean expand = keys.size() >= 10;
            for (String key : keys) {
                TextView tv = new TextView(context);
                tv.setText(key);
                tv.setGravity(Gravity.CENTER);
                tv.setIncludeFontPadding(false);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10F);
                tv.setTextColor(ColorUtils.getColor(context, R.color.new_words_text_secondary));
                int px = LanguagePopupHolder.toPx(context, 4F);
                int padY = LanguagePopupHolder.toPx(context, 1F);
                tv.setPadding(px, padY, px, padY);
                // Each label carries its section name, and taps go to the popup holder.
                tv.setOnClickListener(new DispatchClickListener(popupHolder, 5, key));
                // -2 is WRAP_CONTENT; in expand mode the height is 0 with weight 1, so ten or more
                // labels split the strip's height equally.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, expand ? 0 : -2, expand ? 1F : 0F);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                listContainer.addView(tv, lp);
            }
        }

        // The dialog is half the card's width, never negative.
        int width = Math.max(0, Math.round(settingsView.getWidth() * 0.50F));
        Context ctx = settingsView.getContext();
        int[] parentPos = new int[2];
        int[] anchorPos = new int[2];
        settingsView.getLocationInWindow(parentPos);
        anchor.getLocationInWindow(anchorPos);
        int margin = LanguagePopupHolder.toPx(ctx, 16F);
        int parentWidth = settingsView.getWidth();
        int parentHeight = settingsView.getHeight();
        // x is the horizontal center of the tapped selector, measured from the card's left edge in
        // window coordinates.
        int x = anchorPos[0] - parentPos[0] + anchor.getWidth() / 2;
        int availableHeight = Math.max(0, parentHeight - margin * 2);
        // Example: a card height of 2000 with a 48 px margin gives an available height of 1904 and
        // a 70% height of 1400, so y is 1400 and yOffset is max(48, 300) = 300.
        int y = Math.min(Math.round(parentHeight * 0.70F), availableHeight);
        int yOffset = Math.max(margin, (parentHeight - y) / 2);
        // Place the popup on the side opposite the tapped selector
        int xOffset;
        // Example: a card width of 1080, a popup of 540 and a margin of 48: an anchor center at
        // 800 puts the popup at 48 (left side), and one at 200 puts it at max(48, 492) = 492
        // (right side).
        if (x >= parentWidth / 2) {
            xOffset = margin;
        } else {
            xOffset = Math.max(margin, parentWidth - margin - width);
        }
        View container = (View) popupHolder.container;
        ViewGroup.LayoutParams params = container.getLayoutParams();
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) params;
        flp.width = width;
        flp.height = y;
        flp.leftMargin = xOffset;
        flp.topMargin = yOffset;
        container.setLayoutParams(params);

        PopupWindow pw = (PopupWindow) popupHolder.popupWindow;
        // A popup left showing is closed first, then shown again from the same anchor.
        if (pw.isShowing()) {
            pw.dismiss();
        }
        // Shown at offset 0,0 over the card, so the container margins set just above alone
        // position the dialog.
        pw.showAtLocation(settingsView, 8388659, 0, 0);

        int index = -1;
        // Uses the same trim and lowercase key as entryIndex; index stays -1 when the code is null
        // or not listed, and then no scroll happens.
        if (currentCode != null) {
            Integer idx = (Integer) adapter.entryIndex.get(currentCode.trim().toLowerCase(Locale.ROOT));
            if (idx != null) {
                index = idx;
            }
        }
        if (index >= 0) {
            ListView lv = (ListView) popupHolder.listView;
            int offset = LanguagePopupHolder.toPx(lv.getContext(), 12F);
            // Posted so the scroll runs after the newly shown list has had a chance to lay out;
            // the 12 dp offset is passed along with the row index.
            lv.post(new ListScrollRunnable(popupHolder, index, offset));
        }
    }

    /**
     * Repaints the whole card from presenter state; it recomputes every label, switch state, icon
     * and chip each time, so it can be called again after any change.
     */
    public final void refreshLanguages() {
        List<LanguagePairItem> pairs = (List<LanguagePairItem>) presenter.second;
        // One flag per pair, so selected always has the same length as pairs.
        boolean[] selected = new boolean[pairs.size()];
        for (int i = 0; i < pairs.size(); i++) {
            LanguagePairItem pair = pairs.get(i);
            LanguageSelection current = (LanguageSelection) presenter.third;
            // A pair is highlighted when both its source and target match the current selection
            selected[i] = pair.sourceCode.equalsIgnoreCase((String) current.second)
                    && pair.targetCode.equalsIgnoreCase((String) current.third);
        }
        settingsView.bindLabels();
        LanguageSelection selection = (LanguageSelection) presenter.third;
        // Codes are turned into display text through the language manager before being shown.
        String sourceName = ((LanguageManager) ((AudioRouteInfo) presenter.first).languageManager).resolveCode((String) selection.second);
        String targetName = ((LanguageManager) ((AudioRouteInfo) presenter.first).languageManager).resolveCode((String) ((LanguageSelection) presenter.third).third);
        // updating is true only while setChecked runs, marking that change as coming from
        // code.
        settingsView.updating = true;
        SwitchCompat bidirectionalSwitch = settingsView.autoDetectSwitch;
        boolean bidirectional = selection.first;
        bidirectionalSwitch.setChecked(bidirectional);
        settingsView.updating = false;
        settingsView.sourceValue.setText(sourceName);
        settingsView.targetValue.setText(targetName);
        int iconColor = settingsView.getContext().getColor(R.color.text_on_primary);
        Drawable.ConstantState oneWayArrow = settingsView.startIconState;
        Drawable.ConstantState twoWayArrow = settingsView.endIconState;
        // The two-way arrow is used when bidirectional is on, otherwise the one-way arrow; with no
        // drawable state the label falls back to a text separator.
        Drawable.ConstantState arrowState = bidirectional ? twoWayArrow : oneWayArrow;
        Drawable arrow;
        if (arrowState == null) {
            arrow = null;
        } else {
            arrow = arrowState.newDrawable(settingsView.getResources()).mutate();
            arrow.setTint(iconColor);
            int iconSize = settingsView.iconSize;
            arrow.setBounds(0, 0, iconSize, iconSize);
        }
        TextView directionLabel = settingsView.swapButton;
        if (arrow == null) {
            directionLabel.setText(R.string.recognition_direction_separator);
        } else {
            // A one-character string whose single space is covered by the arrow image.
            SpannableString icon = new SpannableString(" ");
            icon.setSpan(new ImageSpan(arrow, 0), 0, 1, 33);
            directionLabel.setText(icon);
        }

        // Chips beyond the number of pairs are hidden, and pairs beyond the number of chips are
        // not shown.
        TextView[] pairButtons = settingsView.chipViews;
        for (int i = 0; i < pairButtons.length; i++) {
            TextView button = pairButtons[i];
            if (i < pairs.size()) {
                boolean active = i < selected.length && selected[i];
                button.setVisibility(View.VISIBLE);
                button.setBackgroundResource(active ? R.drawable.bg_recognition_option_active : R.drawable.bg_recognition_option_inactive);
                button.setTextColor(settingsView.getContext().getColor(active ? R.color.device_status_connecting_text : R.color.dialog_title_danger));
                String label = pairs.get(i).label;
                CharSequence text = label;
                // Replace the arrow character in the label with the direction icon
                int arrowIndex = label.indexOf("\u2192");
                if (arrowIndex < 0) {
                    arrowIndex = label.indexOf("\u2194");
                }
                if (arrowIndex >= 0) {
                    int arrowColor = settingsView.getContext().getColor(active ? R.color.device_status_connecting_text : R.color.dialog_title_danger);
                    Drawable.ConstantState pairArrowState = bidirectional ? twoWayArrow : oneWayArrow;
                    Drawable pairArrow;
                    if (pairArrowState == null) {
                        pairArrow = null;
                    } else {
                        pairArrow = pairArrowState.newDrawable(settingsView.getResources()).mutate();
                        pairArrow.setTint(arrowColor);
                        int pairIconSize = settingsView.iconPadding;
                        pairArrow.setBounds(0, 0, pairIconSize, pairIconSize);
                    }
                    if (pairArrow != null) {
                        SpannableString span = new SpannableString(text);
                        span.setSpan(new ImageSpan(pairArrow, 0), arrowIndex, arrowIndex + 1, 33);
                        text = span;
                    }
                }
                button.setText(text);
            } else {
                button.setVisibility(View.GONE);
            }
        }

        // Every control is re-enabled at full opacity on each refresh, so no disabled state
        // survives a repaint.
        View bidirectionalRow = settingsView.sourceRow;
        bidirectionalRow.setEnabled(true);
        bidirectionalRow.setAlpha(1.0F);
        View sourceSelector = settingsView.sourceSelector;
        sourceSelector.setEnabled(true);
        View targetSelector = settingsView.targetSelector;
        targetSelector.setEnabled(true);
        directionLabel.setEnabled(true);
        sourceSelector.setAlpha(1.0F);
        targetSelector.setAlpha(1.0F);
        directionLabel.setAlpha(1.0F);
        for (TextView button : pairButtons) {
            button.setEnabled(true);
        }
    }

}
