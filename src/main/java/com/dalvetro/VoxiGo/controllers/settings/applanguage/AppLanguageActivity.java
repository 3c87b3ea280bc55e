/*
 * Builds the app-language screen: a grouped list of languages with a side index bar of section
 * names, then positions the list on the current language. onCreate loads the catalog and flattens
 * each non-empty section into one header row plus its entry rows in the adapter, recording each
 * header's row position in the adapter's sectionPositions map. It then builds one index TextView
 * per non-empty section and keeps them in languageViews, so highlightLanguage can mark the active
 * section by name. Finally it looks for the row whose entry key matches the stored language and
 * posts a deferred scroll to it, or highlights the first visible row's section when there is no
 * match.
 */
package com.dalvetro.VoxiGo.controllers.settings.applanguage;

import app.audio.AudioRouteInfo;

import app.network.VoxiUtils;
import app.network.LanguageManager;
import app.network.ListBundle;

import app.records.SettingsItemClickListener;

import app.recognition.ui.DeferredAction;

import app.fenmetro.SceneScrollListener;

import app.ui.listeners.ClickHandler;

import app.ui.viewholders.DispatchClickListener;

import app.language.LanguageEntry;
import app.language.LanguageSection;

import app.language.LanguageListItem;
import app.language.LanguagePickerAdapter;

import util.ColorUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.gesture.BaseSwipeBackActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用语言设置页
 *
 * 左侧为分组语言列表，右侧为分组索引栏；
 * 打开时滚动到当前语言所在位置。
 */
public final class AppLanguageActivity extends BaseSwipeBackActivity {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Supplies the language manager and the context used in onCreate; its context is cast back to
     * this activity type.
     */
    public AudioRouteInfo presenter;

    public LanguagePickerAdapter adapter;

    public TextView titleView;

    public ListView listView;

    public LinearLayout indexContainer;

    /**
     * key = 分组名称（sectionName）
     * value = 索引栏 TextView
     */
    public final LinkedHashMap<String, TextView> languageViews = new LinkedHashMap<>();

    /**
     * Set to true just before the initial scroll is posted; nothing in this class clears it.
     */
    public boolean programmaticScroll;

    public boolean scrolling;

    /**
     * Set on both the matched and the unmatched path, so the initial-scroll step runs at most once
     * per instance.
     */
    public boolean initialScrollDone;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_app_language);

        VoxiUtils.setLightStatusBars(getWindow(), true);

        VoxiUtils.applyPaddingFlags(findViewById(R.id.main), true, true, true, true);

        presenter = new AudioRouteInfo(this);
        adapter = new LanguagePickerAdapter(getLayoutInflater(), 0);

        ImageButton backBtn = findViewById(R.id.setting_back);
        titleView = findViewById(R.id.language_title);
        listView = findViewById(R.id.language_catalog_list);
        indexContainer = findViewById(R.id.language_index_container);

        backBtn.setImageResource(R.drawable.perm_ic_back);
        backBtn.setImageTintList(null);
        backBtn.setOnClickListener(new ClickHandler(5, this));

        // Listeners are attached only when both the list view and the adapter are non-null.
        if (adapter != null && listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new SettingsItemClickListener(4, this));
            listView.setOnScrollListener(new SceneScrollListener(1, this));
        }

        if (presenter != null && adapter != null) {
            LanguageManager manager = (LanguageManager) presenter.languageManager;

            // 1) 加载语言数据与页面文本
            ListBundle catalog = manager.loadCatalog();
            // Only sections with entries become index labels, in catalog order; an empty section
            // gets neither an index view nor a header row.
            ArrayList<String> sectionNames = new ArrayList<>();
            List<LanguageSection> sections = catalog.history;
            for (LanguageSection section : sections) {
                if (!section.entries.isEmpty()) {
                    sectionNames.add(section.name);
                }
            }

            // The cast only holds because the presenter was constructed with this activity just
            // above.
            Context context = (AppLanguageActivity) presenter.context;
            context.getString(R.string.perm_app_language_index_v2);
            String title = context.getString(R.string.language);
            // The raw value feeds keyOf for selection and scrolling; the normalized tag only
            // decides Chinese mode, which is on for exactly "zh" or any tag starting with "zh-".
            String storedLanguage = manager.resolveSystemLanguage();
            String effectiveLanguage = LanguageManager.normalizeTag(manager.resolveSystemLanguage());
            boolean isChinese = "zh".equals(effectiveLanguage)
                    || effectiveLanguage.startsWith("zh-");
            List<String> indexEntries = Collections.unmodifiableList(sectionNames);

            if (titleView != null) {
                titleView.setText(title);
            }

            // 2) 刷新 adapter
            List<LanguageListItem> items = adapter.items;
            // The adapter's own collections are refilled in place, so the notifyDataSetChanged
            // call after the loop is what makes the list redraw.
            items.clear();
            Map<String, Integer> sectionPositions = adapter.sectionPositions;
            sectionPositions.clear();
            adapter.selectedKey = LanguagePickerAdapter.keyOf(storedLanguage);
            adapter.chineseMode = isChinese;

            for (LanguageSection section : sections) {
                List<LanguageEntry> entries = section.entries;
                if (entries.isEmpty()) {
                    continue;
                }

                // The header's position is the item count before the header is added; a first
                // section with 3 entries puts its header at 0 and its entries at 1 to 3, and the
                // next header at 4.
                sectionPositions.put(section.name, items.size());
                items.add(new LanguageListItem(section.name, null, 0));

                for (int index = 0; index < entries.size(); index++) {
                    LanguageEntry entry = entries.get(index);
                    int lastIndex = entries.size() - 1;
                    // 0 单项，1 首项，2 中间项，3 末项
                    int style = (entries.size() <= 1)
                            ? 0
                            : (index == 0
                            ? 1
                            : (index == lastIndex
                            ? 3
                            : 2));
                    items.add(new LanguageListItem(section.name, entry, style));
                }
            }

            adapter.notifyDataSetChanged();

            // 3) 刷新右侧索引栏
            if (indexContainer != null) {
                // Old views and map entries are dropped so a rebuild does not duplicate index
                // items.
                indexContainer.removeAllViews();
                languageViews.clear();

                for (String lang : indexEntries) {
                    TextView tv = new TextView(this);
                    // A 28 dp square with a 4 dp top gap; at density 3.0 that is 84 px wide and
                    // tall with a 12 px gap.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            dpToPx(28), dpToPx(28));
                    lp.topMargin = dpToPx(4);
                    tv.setLayoutParams(lp);
                    tv.setGravity(Gravity.CENTER);
                    tv.setText(lang);
                    tv.setTextColor(ColorUtils.getColor(this, R.color.language_index_text));
                    tv.setTextSize(12f);
                    tv.setOnClickListener(new DispatchClickListener(this, 8, lang));
                    indexContainer.addView(tv);
                    // A repeated section name would replace the earlier map entry, while both
                    // views stay in the container.
                    languageViews.put(lang, tv);
                }
            }

            // 4) 初始滚动到当前语言
            if (listView != null && adapter != null && !initialScrollDone) {
                String normalizedLanguage = LanguagePickerAdapter.keyOf(storedLanguage);
                int targetPosition = -1;

                // With an empty key the search is skipped and targetPosition stays -1.
                if (!normalizedLanguage.isEmpty()) {
                    for (int pos = 0; pos < adapter.items.size(); pos++) {
                        LanguageEntry entry = adapter.items.get(pos).entry;
                        // Header rows carry a null entry and are never scroll targets.
                        if (entry == null) {
                            continue;
                        }
                        // The first row whose key matches wins.
                        if (LanguagePickerAdapter.keyOf(entry.code).equals(normalizedLanguage)) {
                            targetPosition = pos;
                            break;
                        }
                    }
                }

                // No match: no scroll; only the section of the row currently first visible is
                // highlighted.
                if (targetPosition < 0) {
                    highlightLanguageAt(listView.getFirstVisiblePosition());
                    initialScrollDone = true;
                } else {
                    initialScrollDone = true;
                    // The flag is set before posting, so it is already true when the deferred
                    // action runs on the list's message queue.
                    programmaticScroll = true;
                    listView.post(new DeferredAction(this, targetPosition, 3));
                }
            }
        }
    }

    public final int dpToPx(float n) {
        float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 28 dp at density 2.625 is 73.5, giving 74.
        return Math.round(n * scale);
    }

    /**
     * Walks every index view; the one whose key equals lang gets the active background and colour,
     * all others go transparent, so an unknown or empty name clears every highlight.
     */
    public final void highlightLanguage(String lang) {
        for (Map.Entry<String, TextView> entry : languageViews.entrySet()) {
            boolean selected = entry.getKey().equals(lang);

            TextView tv = entry.getValue();
            tv.setBackgroundResource(selected
                    ? R.drawable.perm_language_index_item_bg_active
                    : android.R.color.transparent);
            tv.setTextColor(ColorUtils.getColor(this,
                    selected
                            ? R.color.language_index_text_active
                            : R.color.language_index_text));
        }
    }

    /**
     * Headers and entries both carry their section name, so any row maps to its section; an
     * out-of-range position or null name becomes "", which clears the highlight.
     */
    public final void highlightLanguageAt(int n) {
        if (adapter == null) {
            return;
        }

        String sectionName = "";
        if (n >= 0 && n < adapter.items.size()) {
            String name = adapter.items.get(n).name;
            sectionName = (name == null) ? "" : name;
        }
        highlightLanguage(sectionName);
    }

    @Override
    public final void finish() {
        super.finish();
        // Passing 0 for both animations after finish turns off the closing transition.
        overridePendingTransition(0, 0);
    }
}
