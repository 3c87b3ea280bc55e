/*
 * A scroll listener whose mode decides its behaviour. In mode 0 it pages the scene list: once the
 * last visible row reaches the adapter's last scene and the state allows it, it requests the next
 * page with load mode 3, and any non-idle scroll clears the adapter's selection. Mode 1 and the
 * default pass the first visible row to the language screen's highlight method. Mode 2 drops the
 * popup's input method once the user drags.
 */
package app.fenmetro;

import android.widget.AbsListView;

import com.dalvetro.VoxiGo.controllers.fenmetro.FenmeTroActivity;
import com.dalvetro.VoxiGo.controllers.settings.applanguage.AppLanguageActivity;
import com.dalvetro.VoxiGo.controllers.settings.nativelanguage.NativeLanguagePickerActivity;

import androidx.appcompat.widget.ListPopupWindow;

import fenmetro.ui.FenmeTroAdapter;

/**
 * One listener shared by several screens, with mode choosing how target is cast. Mode 0 is
 * FenmeTroActivity, 1 AppLanguageActivity, 2 ListPopupWindow and any other value
 * NativeLanguagePickerActivity. A mismatched target throws ClassCastException.
 */
public final class SceneScrollListener implements AbsListView.OnScrollListener {

    public final int mode;
    public final Object target;

    public SceneScrollListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    private final void onScrollPosition(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private final void onScrollStateSnapshot(AbsListView view, int scrollState) {
    }

    private final void onScrollPositionState(AbsListView view, int firstVisibleItem) {
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        switch (mode) {
            case 0:
                FenmeTroActivity trainActivity = (FenmeTroActivity) target;
                FenmeTroAdapter adapter = trainActivity.adapter;
                // Nothing loads until the list has visible rows and the adapter holds at least one
                // scene.
                if (adapter != null && visibleItemCount > 0 && adapter.scenes.size() > 0) {
                    SceneListState state = trainActivity.currentState();
                    // Load the next page once the last item becomes visible
                    if (state.loading && !state.isBusy() && !state.hasError && state.hasMore) {
                        // For example, first row 10 with 5 rows visible gives 14; with 15 scenes,
                        // 14 >= 14 and the next page is requested.
                        int lastVisible = firstVisibleItem + visibleItemCount - 1;
                        int adapterSize = trainActivity.adapter.scenes.size();
                        if (lastVisible >= adapterSize - 1) {
                            trainActivity.loadPage(state, 3);
                        }
                    }
                }
                break;
            case 1:
                AppLanguageActivity languageActivity = (AppLanguageActivity) target;
                if (!languageActivity.programmaticScroll) {
                    languageActivity.highlightLanguageAt(firstVisibleItem);
                }
                break;
            case 2:
                break;
            default:
                NativeLanguagePickerActivity pickerActivity = (NativeLanguagePickerActivity) target;
                if (!pickerActivity.pendingRefresh) {
                    pickerActivity.highlightForPosition(firstVisibleItem);
                }
                break;
        }
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (mode) {
            case 0:
                // 0 is AbsListView.SCROLL_STATE_IDLE, so touch scrolls and flings both clear the
                // selection.
                if (scrollState != 0) {
                    FenmeTroActivity activity = (FenmeTroActivity) target;
                    FenmeTroAdapter adapter = activity.adapter;
                    if (adapter != null) {
                        adapter.clearSelection();
                    }
                }
                break;
            case 1:
                break;
            case 2:
                // 1 is SCROLL_STATE_TOUCH_SCROLL, so only a drag by the user, not a fling,
                // triggers this.
                if (scrollState == 1) {
                    ListPopupWindow holder = (ListPopupWindow) target;
                    // 2 is INPUT_METHOD_NOT_NEEDED, so nothing changes if it is already set or if
                    // the popup has no list view.
                    if (holder.getInputMethodMode() == 2 || holder.getListView() == null) {
                        break;
                    }
                    // The popup is resized at once, now without the input method.
                    holder.setInputMethodMode(2);
                    holder.show();
                }
                break;
            default:
                break;
        }
    }
}
