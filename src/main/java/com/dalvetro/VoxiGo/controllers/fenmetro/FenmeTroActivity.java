/*
 * Shows a pull-to-refresh list of scenes, keeping two separate paging states: one for the normal
 * list and one for favourites, picked by favoriteMode through currentState. onCreate wires the
 * views and listeners and creates helper, which refreshList and loadPage need before they do
 * anything. It then draws the list and starts loading the first page. loadPage marks a state as in
 * flight, sends a paged request through ApiClient with callbacks bound to that state, and redraws.
 * refreshList rebuilds the adapter rows from the current state, and updateUi copies that state's
 * flags onto the toggle, the refresh spinner and the footer. A long rightward swipe that starts at
 * the left edge ends the activity, through the side panel when one was attached.
 */
package com.dalvetro.VoxiGo.controllers.fenmetro;

import app.compat.ObjectAdapter;

import app.logview.EdgeSlidePanel;
import app.logview.Edge;

import app.network.ApiClient;
import app.network.ApiTask;
import app.network.VoxiUtils;

import app.fenmetro.SceneClickListener;
import app.fenmetro.SceneExitTask;
import app.fenmetro.SceneListState;
import app.fenmetro.ScenePageCallback;
import app.fenmetro.SceneReloadCallback;
import app.fenmetro.SceneScrollListener;

import androidx.core.content.ContextCompat;

import net.welrolor.request.ItemSpec;
import net.welrolor.request.RequestParams;
import net.welrolor.request.SceneItem;

import fenmetro.ui.FenmeTroAdapter;

import page.PageMode;

import app.holder.ActivityHolder;

import util.ColorUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalvetro.VoxiGo.gesture.BaseSwipeBackActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.dalvetro.VoxiGo.R;

public final class FenmeTroActivity extends BaseSwipeBackActivity {
    public static final int DEFAULT_INDEX;

    /**
     * Paging state for the normal list; favoriteState below is a second, independent one, so
     * switching modes keeps each list's items, page and flags.
     */
    public final SceneListState normalState = new SceneListState();
    public final SceneListState favoriteState = new SceneListState();
    public final HashSet pendingIds = new HashSet<>();
    public final HashSet selectedIds = new HashSet<>();

    public TextView titleView;
    public ImageButton toggleButton;
    public SwipeRefreshLayout refreshLayout;
    public ListView listView;
    public EdgeSlidePanel slideLayout;

    public View footerView;
    public TextView footerText;
    public ProgressBar footerProgress;
    public FenmeTroAdapter adapter;

    public boolean favoriteMode;
    public float startX;
    public float startY;
    public boolean edgeSwipeStarted;
    public boolean exiting;
    /**
     * Minus one means the count is not known, and refreshList then derives it from the loaded
     * items instead of showing a stored number.
     */
    public int totalCount = -1;
    public int selectedCount = -1;

    /**
     * Removed from the side panel both on destroy and on the exit path, so it cannot fire once the
     * activity is going away.
     */
    public final SceneExitTask hideRunnable = new SceneExitTask(this, 0);
    public ObjectAdapter helper;

    static {
        DEFAULT_INDEX = 0;
    }

    /**
     * Removes only the first item whose sceneId matches and stops there; a missing id leaves the
     * list unchanged, and duplicates past the first are kept.
     */
    public static void removeItem(SceneListState sceneListState, int id) {
        for (int index = 0; index < sceneListState.items.size(); index++) {
            ArrayList items = sceneListState.items;
            if (((SceneItem) items.get(index)).sceneId == id) {
                items.remove(index);
                break;
            }
        }
    }

    /**
     * Rebuilds every adapter row from the current state: a header row, a row of three stat specs,
     * then one row per scene. It also carries the selected ids over to the adapter and ends with
     * updateUi. Does nothing until helper exists.
     */
    public final void refreshList() {
        if (this.helper == null) {
            return;
        }
        SceneListState sceneListState = currentState();
        ObjectAdapter objectAdapter = this.helper;
        ArrayList stateItems = sceneListState.items;
        boolean favorite = this.favoriteMode;
        int total = this.totalCount;
        int selected = this.selectedCount;
        List list;
        if (stateItems == null) {
            list = Collections.emptyList();
        } else {
            // Works on a copy, so the adapter never shares the state's own list; a null items list
            // is shown as empty.
            list = new ArrayList<>(stateItems);
        }
        ArrayList arrayList = new ArrayList<>();
        // Strings are loaded through the activity held by helper.target, which refreshList casts
        // back to this class.
        Context context = (FenmeTroActivity) objectAdapter.target;
        String str = context.getString(R.string.scene_header_title);
        String str2 = context.getString(R.string.scene_header_subtitle);
        String str3 = context.getString(R.string.scene_header_action);
        arrayList.add(new RequestParams(str, str2, str3));
        // Example: with both counts at minus one and five loaded items, two of them favourites,
        // the stats show total "5" and selected "2".
        if (total < 0) {
            total = list.size();
        }
        if (selected < 0) {
            selected = 0;
            for (Object entry : list) {
                if (((SceneItem) entry).favorite) {
                    selected++;
                }
            }
        }
        ItemSpec[] itemSpecArr = new ItemSpec[3];
        String str4 = context.getString(R.string.scene_stat_total);
        String totalText = String.valueOf(total);
        // The fourth argument is true for the total stat in normal mode and for the selected stat
        // in favourite mode; the minutes stat always gets false.
        itemSpecArr[0] = new ItemSpec(str4, R.drawable.ic_scene_stat_total, totalText, !favorite);
        String str5 = context.getString(R.string.scene_stat_selected);
        String selectedText = String.valueOf(selected);
        itemSpecArr[1] = new ItemSpec(str5, R.drawable.ic_scene_stat_selected, selectedText, favorite);
        String str6 = context.getString(R.string.scene_stat_minutes);
        String str7 = context.getString(R.string.scene_stat_minutes_value);
        itemSpecArr[2] = new ItemSpec(str6, R.drawable.ic_scene_stat_minutes, str7, false);
        List specList = Arrays.asList(itemSpecArr);
        arrayList.add(new RequestParams(specList));
        ArrayList sceneRows = new ArrayList<>();
        for (int index = 0; index < list.size(); index++) {
            SceneItem sceneItem = (SceneItem) list.get(index);
            // scene rows get ids starting at 100
            sceneRows.add(new RequestParams(index + 100L, sceneItem));
        }
        arrayList.addAll(sceneRows);
        String str8 = context.getString(R.string.scene_page_title);
        String str9 = context.getString(R.string.scene_refresh_description);
        if (this.titleView != null) {
            this.titleView.setText(str8);
        }
        if (this.toggleButton != null) {
            this.toggleButton.setContentDescription(str9);
        }
        FenmeTroAdapter fenmeTroAdapter = this.adapter;
        if (fenmeTroAdapter != null) {
            // The adapter's lockedIds is refilled with this activity's selectedIds, so any id
            // selected here is treated as locked when the adapter's selection is checked below.
            HashSet hashSet = selectedIds;
            ArrayList scenes = fenmeTroAdapter.scenes;
            scenes.clear();
            scenes.addAll(arrayList);
            HashSet lockedIds = fenmeTroAdapter.lockedIds;
            lockedIds.clear();
            lockedIds.addAll(hashSet);
            int selectedSceneId = fenmeTroAdapter.selectedSceneId;
            if (selectedSceneId > 0) {
                // keep the selection only if its scene row is still present and not locked
                Iterator iterator = scenes.iterator();
                // The loop keeps the selection only by breaking at a matching, unlocked row of
                // type 2. Running out of rows, or matching a locked row, falls through to reset it
                // to -1.
                while (true) {
                    if (iterator.hasNext()) {
                        RequestParams row = (RequestParams) iterator.next();
                        if (row.type != 2) {
                            continue;
                        }
                        SceneItem action = row.action;
                        if (action == null || action.sceneId != selectedSceneId) {
                            continue;
                        }
                        if (!lockedIds.contains(fenmeTroAdapter.selectedSceneId)) {
                            break;
                        }
                    }
                    fenmeTroAdapter.selectedSceneId = -1;
                    break;
                }
            }
            fenmeTroAdapter.notifyDataSetChanged();
        }
        updateUi(sceneListState);
    }

    /**
     * Mode 3 asks for the next page of the given state; any other mode restarts from page 1. A
     * request is refused while the state is busy, and for mode 3 also unless its loading flag is
     * set and hasMore is true. A refused request only redraws the controls.
     */
    public final void loadPage(SceneListState sceneListState, int mode) {
        if (this.helper == null) {
            return;
        }
        if (mode == 3) {
            if (!sceneListState.loading || sceneListState.isBusy() || !sceneListState.hasMore) {
                updateUi(currentState());
                return;
            }
        } else if (sceneListState.isBusy()) {
            updateUi(currentState());
            return;
        }
        int page;
        if (mode == 3) {
            // Example: a state on page 2 requests page 3, and one still on page 0 requests page 1.
            page = Math.max(1, sceneListState.page + 1);
        } else {
            page = 1;
        }
        // The version is raised before the callbacks are built, so the callbacks of each new
        // request hold a different number from those of earlier requests on the same state.
        int version = sceneListState.version + 1;
        sceneListState.version = version;
        sceneListState.hasError = false;
        // Sets the in-flight flag for this kind of load. updateUi shows flags A and B as the
        // pull-to-refresh spinner and flag C as the footer's loading row.
        switch (PageMode.ordinal(mode)) {
            case 1:
                sceneListState.errorFlagB = true;
                break;
            case 2:
                sceneListState.errorFlagC = true;
                break;
            default:
                sceneListState.errorFlagA = true;
                break;
        }
        // Reloading the visible state only needs the controls redrawn; a load-more request or a
        // load of the hidden state rebuilds the whole list.
        if (mode != 3 && sceneListState == currentState()) {
            updateUi(sceneListState);
        } else {
            refreshList();
        }
        ApiClient apiClient = ApiClient.INSTANCE;
        boolean favorite = sceneListState == this.favoriteState;
        // The success callback gets the requested page and the error callback gets the mode, so
        // each one can update the state in its own way.
        ScenePageCallback pageCallback = new ScenePageCallback(this, version, sceneListState, page);
        ScenePageCallback errorCallback = new ScenePageCallback(this, version, sceneListState, mode);
        int requestPage = Math.max(1, page);
        // This always comes out as 20: the fixed size, clamped to the range 1 to 50.
        int pageSize = Math.max(1, Math.min(50, 20));
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("page", requestPage);
        params.put("page_size", pageSize);
        params.put("is_favorite", favorite);
        String language = ApiClient.asTrimmedString("");
        if (!language.isEmpty()) {
            params.put("word_language", language);
        }
        apiClient.sendRequest(new ApiTask(apiClient, params, pageCallback, errorCallback, 2), errorCallback);
    }

    /**
     * Only reads the given state and changes views, so it can be called as often as needed. Each
     * view it touches is checked for null first, so it is harmless before onCreate has found them.
     */
    public final void updateUi(SceneListState sceneListState) {
        if (this.toggleButton != null) {
            boolean busy = sceneListState.isBusy();
            this.toggleButton.setEnabled(!busy);
            // The toggle is disabled and dimmed to 45 percent opacity while the state is busy, so
            // modes cannot be switched mid-request.
            this.toggleButton.setAlpha(busy ? 0.45f : 1.0f);
        }
        if (this.refreshLayout != null) {
            boolean refreshing = sceneListState.errorFlagA || sceneListState.errorFlagB;
            this.refreshLayout.setContentDescription(getString(refreshing ? R.string.scene_refreshing_description : R.string.scene_refresh_description));
            SwipeRefreshLayout swipeLayout = this.refreshLayout;
            // Only calls setRefreshing when the value changes, so an animation that is already
            // running is not restarted.
            if (swipeLayout.isRefreshing() != refreshing) {
                swipeLayout.setRefreshing(refreshing);
            }
        }
        if (this.footerView != null && this.footerText != null && this.footerProgress != null) {
            // An empty list hides the footer entirely (GONE). Otherwise it shows, in order of
            // priority: a spinner with loading text during a load-more, then the error text, then
            // "more" while hasMore is true, else the end text.
            if (sceneListState.items.isEmpty()) {
                this.footerView.setVisibility(8);
            } else {
                this.footerView.setVisibility(0);
                if (sceneListState.errorFlagC) {
                    this.footerProgress.setVisibility(0);
                    this.footerText.setText(R.string.scene_footer_loading);
                } else {
                    this.footerProgress.setVisibility(8);
                    if (sceneListState.hasError) {
                        this.footerText.setText(R.string.scene_footer_error);
                    } else if (sceneListState.hasMore) {
                        this.footerText.setText(R.string.scene_footer_more);
                    } else {
                        this.footerText.setText(R.string.scene_footer_end);
                    }
                }
            }
        }
    }

    /**
     * Watches for a swipe that starts within 72 dp of the left edge and ends at least 96 dp to the
     * right, with horizontal travel more than 1.2 times the vertical. Every event is still passed
     * to super, and the result is true if either side handled it.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        boolean handled;
        if (this.exiting) {
            // While exiting, no new swipe is tracked; only the flag is cleared on ACTION_UP or
            // ACTION_CANCEL.
            if (motionEvent.getActionMasked() == 3 || motionEvent.getActionMasked() == 1) {
                this.edgeSwipeStarted = false;
            }
            handled = false;
        } else {
            switch (motionEvent.getActionMasked()) {
                case 0:
                    // an edge swipe has to start near the left border
                    this.edgeSwipeStarted = motionEvent.getX()
                            <= Math.round(72.0f * getResources().getDisplayMetrics().density);
                    if (this.edgeSwipeStarted) {
                        this.startX = motionEvent.getRawX();
                        this.startY = motionEvent.getRawY();
                    }
                    handled = false;
                    break;
                case 1:
                    handled = false;
                    if (this.edgeSwipeStarted) {
                        this.edgeSwipeStarted = false;
                        float rawX = motionEvent.getRawX() - this.startX;
                        float rawY = motionEvent.getRawY() - this.startY;
                        // Example at density 3: dx 300 and dy 200 passes (300 ≥ 288 and 300 >
                        // 240); dx 300 and dy 260 fails, because 300 is not greater than 312.
                        if (rawX >= Math.round(96.0f * getResources().getDisplayMetrics().density)
                                && Math.abs(rawX) > Math.abs(rawY) * 1.2f) {
                            // Setting exiting first makes later events skip swipe tracking while
                            // the panel animates out.
                            if (!this.exiting) {
                                this.exiting = true;
                                EdgeSlidePanel tipView = this.slideLayout;
                                if (tipView == null) {
                                    if (tipView != null) {
                                        tipView.removeCallbacks(this.hideRunnable);
                                    }
                                    // With no side panel, the activity finishes at once with a
                                    // custom transition; otherwise the panel's expand runs an exit
                                    // task afterwards.
                                    finish();
                                    overridePendingTransition(R.attr.colorOnPrimaryContainer, R.attr.colorOnPrimaryFixedVariant);
                                } else {
                                    tipView.expand(new SceneExitTask(this, 1));
                                }
                            }
                            handled = true;
                        }
                    }
                    break;
                case 3:
                    this.edgeSwipeStarted = false;
                    handled = false;
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        boolean dispatched = super.dispatchTouchEvent(motionEvent);
        return handled || dispatched;
    }

    /**
     * The base class's swipe-back is turned off because this activity does its own edge-swipe
     * detection in dispatchTouchEvent.
     */
    @Override
    public final boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_scene_list);
        VoxiUtils.setLightStatusBars(getWindow(), true);
        VoxiUtils.applyPaddingFlags(findViewById(R.id.scene_root), true, true, true, true);
        // helper must be set before refreshList and loadInitialPage at the end of this method,
        // since both return early while it is null.
        this.helper = new ObjectAdapter(12, this);
        this.adapter = new FenmeTroAdapter(getLayoutInflater(), new ActivityHolder((Object) this));
        ImageButton backButton = (ImageButton) findViewById(R.id.scene_back);
        this.titleView = (TextView) findViewById(R.id.scene_title);
        this.toggleButton = (ImageButton) findViewById(R.id.scene_favorite_toggle);
        this.refreshLayout = (SwipeRefreshLayout) findViewById(R.id.scene_refresh);
        this.listView = (ListView) findViewById(R.id.scene_list);
        backButton.setImageResource(R.drawable.ic_scene_back);
        backButton.setImageTintList(null);
        backButton.setOnClickListener(new SceneClickListener(this, 0));
        if (this.toggleButton != null) {
            this.toggleButton.setOnClickListener(new SceneClickListener(this, 1));
        }
        if (this.refreshLayout != null) {
            this.refreshLayout.setColorSchemeColors(ColorUtils.getColor(this, R.color.device_status_connecting_text));
            this.refreshLayout.setProgressBackgroundColorSchemeColor(ColorUtils.getColor(this, R.color.text_on_primary));
            this.refreshLayout.setOnRefreshListener(new SceneReloadCallback(this));
            this.refreshLayout.setOnChildScrollUpCallback(new SceneReloadCallback(this));
        }
        // The footer is inflated once, added as a non-selectable row, and attached before
        // setAdapter, which older platform versions require for list footers.
        if (this.listView != null && this.footerView == null) {
            this.footerView = getLayoutInflater().inflate(R.layout.view_scene_list_footer, this.listView, false);
            this.footerText = (TextView) this.footerView.findViewById(R.id.scene_footer_text);
            this.footerProgress = (ProgressBar) this.footerView.findViewById(R.id.scene_footer_progress);
            this.footerView.setOnClickListener(new SceneClickListener(this, 2));
            this.listView.addFooterView(this.footerView, null, false);
        }
        if (this.adapter != null && this.listView != null) {
            this.listView.setAdapter(this.adapter);
            this.listView.setOnScrollListener(new SceneScrollListener(0, this));
        }
        // The side panel is only created when its drawable loads, and it is only attached when the
        // content root is a FrameLayout. Without it, an exit swipe finishes the activity directly.
        if (this.slideLayout == null) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_side_panel_peek);
            if (drawable != null) {
                this.slideLayout = new EdgeSlidePanel(this, getString(R.string.side_panel_drag_hint), drawable);
                this.slideLayout.setEdge(Edge.LEFT);
                this.slideLayout.setVerticalSlideEnabled(true);
                this.slideLayout.setDelegate(new SceneReloadCallback(this));
                ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
                if (contentView instanceof FrameLayout) {
                    // Wrap-content size in both directions, so the panel takes only the space it
                    // needs at the left edge.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
                    layoutParams.gravity = 8388627;
                    ((FrameLayout) contentView).addView(this.slideLayout, layoutParams);
                }
            }
        }
        // Draws the empty header and stats rows first, so the screen has content before the first
        // page request goes out.
        refreshList();
        loadInitialPage();
    }

    @Override
    public final void onDestroy() {
        // Cancels the pending hide task, then detaches and drops the panel, so it holds no view of
        // a destroyed activity.
        if (this.slideLayout != null) {
            this.slideLayout.removeCallbacks(this.hideRunnable);
        }
        if (this.slideLayout != null) {
            if (this.slideLayout.getParent() instanceof ViewGroup) {
                ((ViewGroup) this.slideLayout.getParent()).removeView(this.slideLayout);
            }
            this.slideLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Clears exiting, so that when the activity is shown again it accepts edge swipes once
        // more, and puts the panel back into its start state.
        this.exiting = false;
        if (this.slideLayout != null) {
            this.slideLayout.reset();
        }
    }

    public final SceneListState currentState() {
        return this.favoriteMode ? this.favoriteState : this.normalState;
    }

    /**
     * Starts a mode 1 load of the current state only when its loading flag is clear and nothing is
     * in flight; otherwise it just redraws the controls for that state.
     */
    public final void loadInitialPage() {
        SceneListState sceneListState = currentState();
        if (!sceneListState.loading && !sceneListState.isBusy()) {
            loadPage(sceneListState, 1);
            return;
        }
        updateUi(sceneListState);
    }
}
