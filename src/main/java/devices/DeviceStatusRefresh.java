/*
 * Runnable posted after a connectivity probe, carrying whether the probe got an answer and how
 * long it took in milliseconds. It clears the loaded flag and writes a status text and color into
 * the activity's shared fields. It then redraws if the activity is still active.
 */
package devices;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.DeviceManagementActivity;

public final class DeviceStatusRefresh implements Runnable {
    public final DeviceManagementActivity activity;
    public final boolean connected;
    public final long durationMillis;

    public DeviceStatusRefresh(DeviceManagementActivity activity, boolean connected, long durationMillis) {
        this.activity = activity;
        this.connected = connected;
        this.durationMillis = durationMillis;
    }

    @Override
    public final void run() {
        DeviceManagementActivity activity = this.activity;
        activity.infoLoaded = false;
        if (connected) {
            // The elapsed milliseconds are formatted into the green text; a failed probe gets a
            // fixed orange text with no number.
            activity.defaultDeviceName = activity.getString(R.string.device_status_connected_check, durationMillis);
            activity.nameColor = DeviceManagementActivity.COLOR_GREEN;
        } else {
            activity.defaultDeviceName = activity.getString(R.string.device_status_few_seconds);
            activity.nameColor = DeviceManagementActivity.COLOR_ORANGE;
        }
        if(activity.isActive()) {
            activity.refreshDeviceInfo();
        }
    }
}
