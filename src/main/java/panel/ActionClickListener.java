package panel;

import app.compat.ObjectAdapter;
import app.home.listeners.HomeActionRunnable2;

import android.view.View;

import com.dalvetro.VoxiGo.HomeActivity;

import support.SharedState;

/**
 * The home start panel's taps: kind 0 the record button (starts or stops the earbuds' recording,
 * action 201), kind 1 the language pair (opens the recognition languages, action 202); both wait
 * for the sign-in.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final ObjectAdapter target;
    public final int kind;

    public ActionClickListener(ObjectAdapter target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        HomeActivity activity = (HomeActivity) ((SharedState) target.target).lookup;
        activity.runWhenLoggedIn(new HomeActionRunnable2(activity, kind == 0 ? 201 : 202, 2));
    }
}
