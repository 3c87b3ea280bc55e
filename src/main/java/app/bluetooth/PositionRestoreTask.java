/*
 * Places an edge tip vertically once layout is known, kind 0 for the left tip and any other kind
 * for the right. A fraction saved by PositionPrefsListener takes priority, clamped to 0..1; only
 * when no value exists is the tip placed relative to an anchor view, measured in screen
 * coordinates against the container.
 */
package app.bluetooth;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.logview.EdgeSlidePanel;

public final class PositionRestoreTask implements Runnable {
    public final int kind;
    public final HomeShortcutController owner;
    public final View view;
    public final FrameLayout layout;

    public PositionRestoreTask(HomeShortcutController deviceBinding, FrameLayout frameLayout, View view, int i) {
        this.kind = i;
        this.owner = deviceBinding;
        this.layout = frameLayout;
        this.view = view;
    }

    @Override
    public final void run() {
        int i = kind;
        HomeShortcutController deviceBinding = owner;
        switch (i) {
            case 0:
                EdgeSlidePanel draggableTipView = deviceBinding.leftTip;
                if (draggableTipView == null) {
                    return;
                }
                // contains is checked first so a missing key falls through to anchor placement
                // instead of getFloat's default of 0.
                if (((Context) deviceBinding.newWordsCard.first).getSharedPreferences((String) deviceBinding.newWordsCard.second, 0).contains((String) deviceBinding.newWordsCard.third)) {
                    draggableTipView.setVerticalPositionFraction(Math.max(0.0f, Math.min(1.0f, ((Context) deviceBinding.newWordsCard.first).getSharedPreferences((String) deviceBinding.newWordsCard.second, 0).getFloat((String) deviceBinding.newWordsCard.third, 0.0f))));
                    return;
                }
                int[] iArr = new int[2];
                int[] iArr2 = new int[2];
                layout.getLocationOnScreen(iArr);
                view.getLocationOnScreen(iArr2);
                // Anchor bottom relative to the container; e.g. container at y=100 and anchor at
                // y=400 with height 60 give 360, and the tip goes 30 dp below that.
                int height2 = (iArr2[1] - iArr[1]) + view.getHeight();
                draggableTipView.setVerticalPosition(deviceBinding.dp(30.0f) + height2);
                return;
            default:
                EdgeSlidePanel draggableTipView2 = deviceBinding.rightTip;
                if (draggableTipView2 == null) {
                    return;
                }
                if (((Context) deviceBinding.fenmeTroCard.first).getSharedPreferences((String) deviceBinding.fenmeTroCard.second, 0).contains((String) deviceBinding.fenmeTroCard.third)) {
                    draggableTipView2.setVerticalPositionFraction(Math.max(0.0f, Math.min(1.0f, ((Context) deviceBinding.fenmeTroCard.first).getSharedPreferences((String) deviceBinding.fenmeTroCard.second, 0).getFloat((String) deviceBinding.fenmeTroCard.third, 0.0f))));
                    return;
                }
                int[] iArr3 = new int[2];
                int[] iArr4 = new int[2];
                layout.getLocationOnScreen(iArr3);
                view.getLocationOnScreen(iArr4);
                // The right tip goes above the anchor instead: anchor top minus tip height minus
                // 30 dp; e.g. offset 300 and tip height 80 give 220 minus dp(30).
                draggableTipView2.setVerticalPosition((iArr4[1] - iArr3[1]) - draggableTipView2.getHeight() - deviceBinding.dp(30.0f));
                return;
        }
    }
}
