/*
 * Handles taps on the first two mode cards. Action 0 switches the hosting activity out of
 * favourite mode, and any other action switches it in. Either way, an open card selection is
 * cleared first. If the mode changes, the flag is set and refreshList runs before loadInitialPage;
 * if the activity is already in that mode, only loadInitialPage runs.
 */
package fenmetro.ui;

import android.view.View;

import com.dalvetro.VoxiGo.controllers.fenmetro.FenmeTroActivity;

public final class ModeClickListener implements View.OnClickListener {
    public final ThreeCardHolder holder;
    public final int action;

    public ModeClickListener(ThreeCardHolder holder, int action) {
        this.action = action;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        ThreeCardHolder holder = this.holder;
        switch (this.action) {
            default:
                // presenter.value must be a FenmeTroActivity here, or the cast throws
                // ClassCastException.
                FenmeTroActivity activity = (FenmeTroActivity) holder.presenter.value;
                FenmeTroAdapter adapter = activity.adapter;
                if (adapter != null) {
                    adapter.clearSelection();
                }
                if (activity.favoriteMode) {
                    activity.loadInitialPage();
                } else {
                    activity.favoriteMode = true;
                    activity.refreshList();
                    activity.loadInitialPage();
                }
                return;
            case 0:
                activity = (FenmeTroActivity) holder.presenter.value;
                adapter = activity.adapter;
                if (adapter != null) {
                    adapter.clearSelection();
                }
                if (!activity.favoriteMode) {
                    activity.loadInitialPage();
                } else {
                    activity.favoriteMode = false;
                    activity.refreshList();
                    activity.loadInitialPage();
                }
        }
    }
}
