package app.home.listeners;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.ble.voice.BleVoiceForegroundService;
import com.dalvetro.VoxiGo.R;

/**
 * A home-screen step run on the main thread, chosen by kind: 0 refreshes the start panel, 5 the
 * records, 6 releases the streaming record; 1 and 2 follow the background voice service (once,
 * then every second while it runs); 3 ends the grace after leaving for a practice screen; 4 and
 * 10 refresh the panel; 8 marks the session's init as sent and sends a waiting earbuds start; 9,
 * 11 and 12 end a recording whose recorder or decoder failed.
 */
public final class HomeActionRunnable implements Runnable {
    public final HomeActivity activity;
    public final int kind;

    public HomeActionRunnable(HomeActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        HomeActivity activity = this.activity;
        switch (kind) {
            case 1:
                activity.reloadHistoryRecords();
                activity.syncSessionState();
                return;
            case 2:
                activity.syncSessionState();
                if (BleVoiceForegroundService.serviceRunning) {
                    activity.mainHandler.postDelayed(this, 1000L);
                    return;
                }
                activity.servicePollScheduled = false;
                activity.reloadHistoryRecords();
                return;
            case 3:
                activity.sceneNavigationActive = false;
                return;
            case 5:
                activity.reloadHistoryRecords();
                return;
            case 6:
                activity.releaseContentView();
                return;
            case 8:
                if (activity.homeRecordingActive) {
                    activity.wsInitSent = true;
                    activity.requestBleStartIfReady();
                }
                return;
            case 9:
            case 11:
            case 12:
                if (activity.homeRecordingActive) {
                    activity.stopHomeRecording(true);
                }
                if (activity.isUsable()) {
                    activity.showToast(R.string.home_recorder_unavailable);
                }
                return;
            default:
                activity.syncSessionState();
                return;
        }
    }
}
