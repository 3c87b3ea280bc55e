/*
 * Handles long presses by running a HomeActionRunnable2 through the home activity's
 * runWhenLoggedIn, but only when the view config's mode is 2.
 */
package app.ui.listeners;

import app.holder.ActivityHolder;
import app.compat.ObjectAdapter;
import app.config.ViewConfigHolder;
import app.home.listeners.HomeActionRunnable2;

import android.view.View;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.home.view.HomeTopBarView;

public final class HomeTopBarLongClickListener implements View.OnLongClickListener {
    public final ActivityHolder host;
    public final ViewConfigHolder info;

    public HomeTopBarLongClickListener(ActivityHolder host, ViewConfigHolder info) {
        this.host = host;
        this.info = info;
    }

    @Override
    public final boolean onLongClick(View view) {
        // host.value must be an ObjectAdapter wrapping the HomeActivity.
        HomeActivity activity = (HomeActivity) ((ObjectAdapter) this.host.value).target;
        int mode = this.info.mode;
        if (mode == 2) {
            activity.runWhenLoggedIn(new HomeActionRunnable2(activity, mode, 1));
        }
        // Returning true consumes every long press, even when mode isn't 2, so no click follows
        // it.
        return true;
    }
}
