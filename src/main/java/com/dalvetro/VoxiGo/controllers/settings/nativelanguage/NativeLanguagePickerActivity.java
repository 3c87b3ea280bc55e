/*
 * Builds a sectioned language list with a column of index chips, one chip per non-empty section of
 * the catalog. onCreate loads the catalog and the stored language settings through the
 * LanguageManager held as the ObjectAdapter's target. It fills adapter.items with a header row for
 * each section followed by that section's entry rows, and records each header's row index in
 * sectionPositions. The chips are kept in textViewsByName, keyed by section name.
 * highlightForPosition maps a list row to its section name, and highlightSelected restyles every
 * chip so that only the matching one looks selected.
 */
package com.dalvetro.VoxiGo.controllers.settings.nativelanguage;

import app.compat.ObjectAdapter;

import app.records.SettingsItemClickListener;

import app.ui.listeners.ClickHandler;

import app.network.VoxiUtils;
import app.network.ListBundle;
import app.network.LanguageManager;

import app.fenmetro.SceneScrollListener;

import app.language.LanguagePickerAdapter;
import app.language.LanguageSection;
import app.language.LanguageEntry;
import app.language.LanguageListItem;

import app.settings.LanguageSettings;

import app.ui.viewholders.DispatchClickListener;

import plan.PlanClickListener;

import util.ColorUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.gesture.BaseLocalizedAppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class NativeLanguagePickerActivity extends BaseLocalizedAppCompatActivity {
    /**
     * Passed as both animation resources to overridePendingTransition, where 0 means no animation,
     * and also as the PlanClickListener argument.
     */
    public static final int DEFAULT_MODE = 0;
    public ObjectAdapter objectAdapter;
    public LanguagePickerAdapter adapter;
    public View topBarView;
    public ListView listView;
    public LinearLayout chipContainer;
    /**
     * Maps section name to chip TextView in insertion order, so iteration follows the catalog's
     * section order; onCreate clears and rebuilds it together with chipContainer.
     */
    public final LinkedHashMap textViewsByName = new LinkedHashMap<>();
    public boolean pendingRefresh;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero for both the enter and exit animation opens the screen without a transition; finish
        // does the same on the way out.
        overridePendingTransition(DEFAULT_MODE, DEFAULT_MODE);
        setContentView(R.layout.activity_native_language_picker);
        VoxiUtils.setLightStatusBars(getWindow(), false);
        View root = findViewById(R.id.native_language_root);
        VoxiUtils.applyMarginFlags(root, true, true, true);
        objectAdapter = new ObjectAdapter(this);
        adapter = new LanguagePickerAdapter(getLayoutInflater(), 1);
        findViewById(R.id.native_language_back_button).setOnClickListener(new ClickHandler(6, this));
        topBarView = findViewById(R.id.native_language_root);
        listView = (ListView) findViewById(R.id.native_language_list);
        chipContainer = (LinearLayout) findViewById(R.id.native_language_chip_container);
        if (adapter != null && listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new SettingsItemClickListener(5, this));
            listView.setOnScrollListener(new SceneScrollListener(3, this));
        }
        // post queues the listener on the content view's message queue, so it runs after onCreate
        // returns rather than during it.
        findViewById(android.R.id.content).post(new PlanClickListener(this, DEFAULT_MODE));
        if (objectAdapter != null && adapter != null) {
            ObjectAdapter languageAdapter = objectAdapter;
            LanguageManager finance = (LanguageManager) languageAdapter.target;
            ListBundle chat = finance.loadCatalog();
            ArrayList colors = new ArrayList();
            // Only sections with at least one entry get a chip, which matches the row-building
            // loop below that also skips empty sections.
            for (LanguageSection section : chat.history) {
                if (!section.entries.isEmpty()) {
                    colors.add(section.name);
                }
            }
            LanguageSettings string = finance.loadLanguageSettings();
            String normalizedLanguageTag = ObjectAdapter.normalizeLanguageTag(finance.currentLanguageTag());
            // Tag "zh" or any tag with a "zh-" prefix turns on chineseMode; a tag such as "zhx"
            // does not.
            boolean isChinese = "zh".equals(normalizedLanguageTag) || normalizedLanguageTag.startsWith("zh-");
            List list = Collections.unmodifiableList(colors);
            ArrayList items = adapter.items;
            // Both collections are cleared before refilling, so rebuilding never duplicates rows
            // or leaves stale section positions.
            items.clear();
            LinkedHashMap sectionPositions = adapter.sectionPositions;
            sectionPositions.clear();
            String languageCode = string.nativeLanguageCode;
            // A null code becomes ""; otherwise it is trimmed, '_' becomes '-', and it is
            // lowercased with Locale.US so the device locale cannot change the case mapping, e.g.
            // " pt_BR " becomes "pt-br".
            adapter.selectedKey = languageCode == null ? "" : languageCode.trim().replace('_', '-').toLowerCase(Locale.US);
            adapter.chineseMode = isChinese;
            // Each non-empty section gets a header row followed by one row per entry.
            for (LanguageSection section : chat.history) {
                List entries = section.entries;
                if (entries.isEmpty()) {
                    continue;
                }
                String name = section.name;
                // The index is taken before the header is added, so it points at the header row;
                // sections A with 2 entries and B with 1 give A→0 (rows 0–2) and B→3.
                sectionPositions.put(name, items.size());
                // A null entry marks the row as a section header; entry rows carry the same
                // section name.
                items.add(new LanguageListItem(name, null));
                for (LanguageEntry entry : (List<LanguageEntry>) entries) {
                    items.add(new LanguageListItem(name, entry));
                }
            }
            // The adapter is notified once, after the whole list is rebuilt.
            adapter.notifyDataSetChanged();
            if (chipContainer != null) {
                chipContainer.removeAllViews();
                textViewsByName.clear();
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    String str = (String) iterator.next();
                    TextView view = new TextView(this);
                    // Each chip is a 24dp square with a 4dp top gap, converted to pixels for the
                    // current screen density.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24));
                    params.topMargin = dpToPx(4);
                    view.setLayoutParams(params);
                    // Gravity 17 is CENTER (center_horizontal 1 | center_vertical 16).
                    view.setGravity(17);
                    view.setText(str);
                    view.setTextColor(ColorUtils.getColor(this, R.color.device_status_connecting_text));
                    view.setTextSize(12f);
                    // Each chip's listener carries its own section name.
                    view.setOnClickListener(new DispatchClickListener(this, 13, str));
                    chipContainer.addView(view);
                    textViewsByName.put(str, view);
                }
            }
            if (listView != null) {
                // Highlights the chip for the section at the first visible row, so one chip is
                // marked before any scrolling.
                highlightForPosition(listView.getFirstVisiblePosition());
            }
        }
    }

    @Override
    public final void finish() {
        super.finish();
        overridePendingTransition(DEFAULT_MODE, DEFAULT_MODE);
    }

    public final int dpToPx(float dp) {
        // Rounds to the nearest pixel; with density 2.75, 24dp gives 66px.
        return java.lang.Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Compares every chip's key with name; if none matches (for example ""), all chips are reset
     * to the transparent, unselected style.
     */
    public final void highlightSelected(String name) {
        for (Map.Entry next : (Set<Map.Entry>) textViewsByName.entrySet()) {
            boolean equals = ((String) next.getKey()).equals(name);
            TextView view = (TextView) next.getValue();
            view.setBackgroundResource(equals ? R.drawable.bg_native_language_selected : android.R.color.transparent);
            view.setTextColor(ColorUtils.getColor(this, equals ? R.color.dialog_title_danger : R.color.device_status_connecting_text));
        }
    }

    /**
     * Header and entry rows both carry their section name, so any row highlights its section. A
     * negative or out-of-range position, or a null name, passes "" and clears all chips; a null
     * adapter leaves them unchanged.
     */
    public final void highlightForPosition(int position) {
        if (adapter == null) {
            return;
        }
        String name = "";
        if (position >= 0) {
            ArrayList items = adapter.items;
            if (position < items.size()) {
                String itemName = ((LanguageListItem) items.get(position)).name;
                if (itemName != null) {
                    name = itemName;
                }
            }
        }
        highlightSelected(name);
    }
}
