/*
 * Click handler for a FenmeTroActivity whose fixed mode picks the action: mode 0 finishes the
 * activity, mode 1 reloads the current list state with load mode 2, and any other mode loads it
 * with load mode 3.
 */
package app.fenmetro;

import android.view.View;

import com.dalvetro.VoxiGo.controllers.fenmetro.FenmeTroActivity;

public final class SceneClickListener implements View.OnClickListener {

    public final int mode;
    public final FenmeTroActivity activity;

    public SceneClickListener(FenmeTroActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        FenmeTroActivity activity = this.activity;
        switch (mode) {
            case 0:
                int defaultIndex = FenmeTroActivity.DEFAULT_INDEX;
                activity.finish();
                break;
            case 1:
                defaultIndex = FenmeTroActivity.DEFAULT_INDEX;
                // Load mode 2 is the same request that a pull-to-refresh makes through
                // SceneReloadCallback.
                activity.loadPage(activity.currentState(), 2);
                break;
            default:
                defaultIndex = FenmeTroActivity.DEFAULT_INDEX;
                activity.loadPage(activity.currentState(), 3);
                break;
        }
    }
}
