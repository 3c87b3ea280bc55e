/*
 * Connects the scene list's swipe-to-refresh and a panel action to the FenmeTroActivity: a pull
 * reloads the current list, and onDone starts the exit.
 */
package app.fenmetro;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.fenmetro.FenmeTroActivity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.logview.ActionListener;

import app.logview.EdgeSlidePanel;

import android.view.View;

public final class SceneReloadCallback implements SwipeRefreshLayout.OnRefreshListener, ActionListener, SwipeRefreshLayout.OnChildScrollUpCallback {

    public final FenmeTroActivity activity;

    public SceneReloadCallback(FenmeTroActivity activity) {
        this.activity = activity;
    }

    /**
     * A pull on the list reloads its first page (mode 2, the pull-to-refresh spinner).
     */
    @Override
    public void onRefresh() {
        activity.loadPage(activity.currentState(), 2);
    }

    /**
     * The pull starts only once the list is scrolled to its top.
     */
    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        // With no listView this returns false, so the pull is allowed.
        return activity.listView != null && activity.listView.canScrollVertically(-1);
    }

    @Override
    public void onDone() {
        int defaultIndex = FenmeTroActivity.DEFAULT_INDEX;
        FenmeTroActivity activity = this.activity;
        // exiting stops a second call from starting the exit again.
        if (!activity.exiting) {
            activity.exiting = true;
            EdgeSlidePanel slideLayout = activity.slideLayout;
            if (slideLayout == null) {
                if (slideLayout != null) {
                    slideLayout.removeCallbacks(activity.hideRunnable);
                }
                activity.finish();
                // With no slide panel the activity ends at once with the a_si/a_so transition.
                activity.overridePendingTransition(R.anim.a_si, R.anim.a_so);
            } else {
                SceneExitTask exitTask = new SceneExitTask(activity, 1);
                // The panel expands first. Then SceneExitTask mode 1, with the panel present,
                // re-posts the activity's hide task 300 ms later.
                slideLayout.expand(exitTask);
            }
        }
    }
}
