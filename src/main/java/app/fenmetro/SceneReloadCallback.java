package app.fenmetro;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.fenmetro.FenmeTroActivity;

import app.logview.ActionListener;
import listener.ReadyListener;

import app.logview.EdgeSlidePanel;
import logview.TipViewListener;

public final class SceneReloadCallback implements ReadyListener, ActionListener, TipViewListener {

    public final FenmeTroActivity activity;

    public SceneReloadCallback(FenmeTroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDone() {
        int defaultIndex = FenmeTroActivity.DEFAULT_INDEX;
        FenmeTroActivity activity = this.activity;
        // The exiting flag makes onDone act only once, and later calls do nothing.
        if (!activity.exiting) {
            activity.exiting = true;
            EdgeSlidePanel slideLayout = activity.slideLayout;
            if (slideLayout == null) {
                if (slideLayout != null) {
                    slideLayout.removeCallbacks(activity.hideRunnable);
                }
                activity.finish();
                activity.overridePendingTransition(R.anim.a_si, R.anim.a_so);
            } else {
                // With a tip view present, expand receives a mode-1 exit task. That task reposts
                // hideRunnable after 300 ms instead of finishing directly.
                SceneExitTask exitTask = new SceneExitTask(activity, 1);
                slideLayout.expand(exitTask);
            }
        }
    }
}
