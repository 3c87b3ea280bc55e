/*
 * Runnable that either ends a FenmeTroActivity or keeps its slide panel alive. Mode 0 cancels the
 * activity's pending hide task and finishes with the a_si/a_so transition. Other modes finish the
 * same way only when slideLayout is null, and otherwise re-post the activity's hide task.
 */
package app.fenmetro;

import android.view.View;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.fenmetro.FenmeTroActivity;

public final class SceneExitTask implements Runnable {

    public final int mode;
    public final FenmeTroActivity activity;

    public SceneExitTask(FenmeTroActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        FenmeTroActivity activity = this.activity;
        switch (mode) {
            case 0:
                int defaultIndex = FenmeTroActivity.DEFAULT_INDEX;
                View slideLayout = activity.slideLayout;
                if (slideLayout != null) {
                    // Cancelling first stops the hide task from running on an activity that is
                    // already finishing.
                    slideLayout.removeCallbacks(activity.hideRunnable);
                }
                activity.finish();
                // This is called right after finish so that the custom animation pair replaces the
                // default exit transition.
                activity.overridePendingTransition(R.anim.a_si, R.anim.a_so);
                break;
            default:
                View slideLayout2 = activity.slideLayout;
                SceneExitTask hideRunnable = activity.hideRunnable;
                if (slideLayout2 == null) {
                    if (slideLayout2 != null) {
                        slideLayout2.removeCallbacks(hideRunnable);
                    }
                    activity.finish();
                    activity.overridePendingTransition(R.anim.a_si, R.anim.a_so);
                } else {
                    // Re-schedule the activity's hide task while the layout is present
                    slideLayout2.removeCallbacks(hideRunnable);
                    // Removing first keeps a single pending copy, and the hide task then runs
                    // after 300 ms.
                    slideLayout2.postDelayed(hideRunnable, 300L);
                }
                break;
        }
    }
}
