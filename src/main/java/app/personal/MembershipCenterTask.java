/*
 * Runs one of several steps for MembershipCenterActivity, chosen by the action code. Action 0
 * re-posts itself as action 1 onto the UI thread. Action 1 and every other code end the refresh in
 * progress and re-render the summary when the activity is alive.
 */
package app.personal;

import com.dalvetro.VoxiGo.controllers.settings.personal.MembershipCenterActivity;

import app.json.BenefitSummaryBuilder;

public final class MembershipCenterTask implements Runnable {

    public MembershipCenterTask(MembershipCenterActivity membershipCenterActivity, int action) {
        this.action = action;
        this.activity = membershipCenterActivity;
    }

    @Override
    public final void run() {
        MembershipCenterActivity activity = this.activity;
        switch (action) {
            case 0:
                // Action 0 can run on any thread, so the UI work is done by a fresh action-1 task
                // on the UI thread.
                activity.runOnUiThread(new MembershipCenterTask(activity, 1));
                return;
            case 1:
                // The in-progress flag is cleared before the pending check, so refreshIfAlive can
                // start a new refresh instead of being seen as a duplicate.
                activity.refreshInProgress = false;
                if (activity.isAlive()) {
                    BenefitSummaryBuilder builder = activity.summaryBuilder;
                    if (builder != null) {
                        // Action 1 passes false as the second argument to renderMembership, and
                        // every other code passes true.
                        activity.renderMembership(builder.buildSummary(), false);
                    }
                }
                // A refresh requested while one was running is picked up here, after the previous
                // one ends.
                if (activity.refreshPending) {
                    activity.refreshIfAlive();
                }
                return;
            default:
                activity.refreshInProgress = false;
                if (activity.isAlive()) {
                    BenefitSummaryBuilder builder = activity.summaryBuilder;
                    if (builder != null) {
                        activity.renderMembership(builder.buildSummary(), true);
                    }
                }
                if (activity.refreshPending) {
                    activity.refreshIfAlive();
                }
        }
    }

    public final int action;
    public final MembershipCenterActivity activity;
}
