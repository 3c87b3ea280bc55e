package app.bluetooth;

import android.view.View;

import app.logview.EdgeSlidePanel;

/**
 * DeviceBinding popup actions chosen by kind. 0 and the default reset a card's launched state. 1
 * and 2 follow an expand. 3 and 4 launch at most once. 5 and 6 launch directly.
 */
public final class PopupStateTask implements Runnable {
    public final int kind;
    public final DeviceBinding owner;

    public PopupStateTask(DeviceBinding deviceBinding, int i) {
        this.kind = i;
        this.owner = deviceBinding;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DeviceBinding deviceBinding = owner;
                // Clearing the flag lets the scene-train card launch again.
                deviceBinding.fenmeTroLaunched = false;
                EdgeSlidePanel draggableTipView = deviceBinding.fenmeTroView;
                if (draggableTipView != null) {
                    draggableTipView.reset();
                    return;
                }
                return;
            case 1:
                DeviceBinding deviceBinding2 = owner;
                View view = deviceBinding2.newWordsView;
                if (view == null) {
                    // Without a view nothing was expanded, so it launches directly. Otherwise the
                    // hide is deferred 300 ms, replacing any earlier pending hide.
                    deviceBinding2.launchNewWords();
                    return;
                } else {
                    view.removeCallbacks(deviceBinding2.newWordsHideRunnable);
                    view.postDelayed(deviceBinding2.newWordsHideRunnable, 300L);
                    return;
                }
            case 2:
                DeviceBinding deviceBinding3 = owner;
                View view2 = deviceBinding3.fenmeTroView;
                if (view2 == null) {
                    deviceBinding3.launchFenmeTro();
                    return;
                } else {
                    view2.removeCallbacks(deviceBinding3.fenmeTroHideRunnable);
                    view2.postDelayed(deviceBinding3.fenmeTroHideRunnable, 300L);
                    return;
                }
            case 3:
                DeviceBinding deviceBinding4 = owner;
                // Repeat triggers are ignored until the launched flag is reset by kind 0.
                if (deviceBinding4.fenmeTroLaunched) {
                    return;
                }
                EdgeSlidePanel draggableTipView2 = deviceBinding4.fenmeTroView;
                if (draggableTipView2 != null) {
                    // Any pending auto-launch is cancelled so it cannot launch a second time.
                    draggableTipView2.removeCallbacks(deviceBinding4.fenmeTroLaunchRunnable);
                }
                deviceBinding4.fenmeTroLaunched = true;
                if (draggableTipView2 == null) {
                    deviceBinding4.launchFenmeTro();
                    return;
                } else {
                    // Expands first, and the continuation (kind 2) schedules the hide.
                    draggableTipView2.expand(new PopupStateTask(deviceBinding4, 2));
                    return;
                }
            case 4:
                DeviceBinding deviceBinding5 = owner;
                if (deviceBinding5.newWordsLaunched) {
                    return;
                }
                EdgeSlidePanel draggableTipView3 = deviceBinding5.newWordsView;
                if (draggableTipView3 != null) {
                    draggableTipView3.removeCallbacks(deviceBinding5.newWordsLaunchRunnable);
                }
                deviceBinding5.newWordsLaunched = true;
                if (draggableTipView3 == null) {
                    deviceBinding5.launchNewWords();
                    return;
                } else {
                    draggableTipView3.expand(new PopupStateTask(deviceBinding5, 1));
                    return;
                }
            case 5:
                owner.launchNewWords();
                return;
            case 6:
                owner.launchFenmeTro();
                return;
            default:
                DeviceBinding deviceBinding6 = owner;
                deviceBinding6.newWordsLaunched = false;
                EdgeSlidePanel draggableTipView4 = deviceBinding6.newWordsView;
                if (draggableTipView4 != null) {
                    draggableTipView4.reset();
                    return;
                }
                return;
        }
    }
}
