/*
 * Runnable that drives the two edge tips of HomeShortcutController, the left opening word study
 * and the right scene practice. Kinds 3 (right) and 4 (left) are started from
 * PositionPrefsListener.onDone after login: they set the side's collapsed flag, cancel its idle
 * runnable, and either open the screen at once when no tip view exists or expand the tip with kind
 * 2 or 1 as its follow-up. Kind 0 and the default clear those flags again.
 */
package app.bluetooth;

import android.view.View;

import app.logview.EdgeSlidePanel;

/**
 * HomeShortcutController popup actions chosen by kind. 0 and the default reset a card's launched state. 1
 * and 2 follow an expand. 3 and 4 launch at most once. 5 and 6 launch directly.
 */
public final class PopupStateTask implements Runnable {
    public final int kind;
    public final HomeShortcutController owner;

    public PopupStateTask(HomeShortcutController deviceBinding, int i) {
        this.kind = i;
        this.owner = deviceBinding;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                HomeShortcutController deviceBinding = owner;
                // Clearing rightCollapsed lets kind 3 run again; the reset is skipped when the tip
                // view is gone.
                deviceBinding.rightCollapsed = false;
                EdgeSlidePanel draggableTipView = deviceBinding.rightTip;
                if (draggableTipView != null) {
                    draggableTipView.reset();
                    return;
                }
                return;
            case 1:
                HomeShortcutController deviceBinding2 = owner;
                View view = deviceBinding2.leftTip;
                // With no tip view the screen opens directly; otherwise the collapse runnable is
                // re-posted 300 ms later, replacing any pending one.
                if (view == null) {
                    deviceBinding2.openWordStudy();
                    return;
                } else {
                    view.removeCallbacks(deviceBinding2.leftCollapseRunnable);
                    view.postDelayed(deviceBinding2.leftCollapseRunnable, 300L);
                    return;
                }
            case 2:
                HomeShortcutController deviceBinding3 = owner;
                View view2 = deviceBinding3.rightTip;
                if (view2 == null) {
                    deviceBinding3.openScenePractice();
                    return;
                } else {
                    view2.removeCallbacks(deviceBinding3.rightCollapseRunnable);
                    view2.postDelayed(deviceBinding3.rightCollapseRunnable, 300L);
                    return;
                }
            case 3:
                HomeShortcutController deviceBinding4 = owner;
                // The collapsed flag is a guard: while it is true, repeated triggers return at
                // once, so the screen does not open twice until kind 0 clears it.
                if (deviceBinding4.rightCollapsed) {
                    return;
                }
                EdgeSlidePanel draggableTipView2 = deviceBinding4.rightTip;
                if (draggableTipView2 != null) {
                    // Cancels any pending idle runnable on the tip before expanding.
                    draggableTipView2.removeCallbacks(deviceBinding4.rightIdleRunnable);
                }
                deviceBinding4.rightCollapsed = true;
                if (draggableTipView2 == null) {
                    deviceBinding4.openScenePractice();
                    return;
                } else {
                    // The follow-up kind 2 schedules the right collapse runnable once the expand
                    // finishes.
                    draggableTipView2.expand(new PopupStateTask(deviceBinding4, 2));
                    return;
                }
            case 4:
                HomeShortcutController deviceBinding5 = owner;
                if (deviceBinding5.leftCollapsed) {
                    return;
                }
                EdgeSlidePanel draggableTipView3 = deviceBinding5.leftTip;
                if (draggableTipView3 != null) {
                    draggableTipView3.removeCallbacks(deviceBinding5.leftIdleRunnable);
                }
                deviceBinding5.leftCollapsed = true;
                if (draggableTipView3 == null) {
                    deviceBinding5.openWordStudy();
                    return;
                } else {
                    draggableTipView3.expand(new PopupStateTask(deviceBinding5, 1));
                    return;
                }
            // Kinds 5 and 6 open a screen without touching the collapsed flags or tip views.
            case 5:
                owner.openWordStudy();
                return;
            case 6:
                owner.openScenePractice();
                return;
            default:
                // Any kind outside 0 to 6 resets the left side, as kind 0 does for the right.
                HomeShortcutController deviceBinding6 = owner;
                deviceBinding6.leftCollapsed = false;
                EdgeSlidePanel draggableTipView4 = deviceBinding6.leftTip;
                if (draggableTipView4 != null) {
                    draggableTipView4.reset();
                    return;
                }
                return;
        }
    }
}
