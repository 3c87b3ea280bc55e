/*
 * Runnable with two jobs picked by kind. Kind 0 redraws the device-management screen, but only
 * while the activity is active. Any other kind probes a fixed status endpoint with a HEAD request
 * and times it. It then posts a DeviceStatusRefresh carrying the outcome and elapsed milliseconds
 * to the activity's main handler, so the screen update runs on that handler's thread and not on
 * the probing thread.
 */
package devices;

import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.DeviceManagementActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ConnectivityChecker implements Runnable {
    public final DeviceManagementActivity activity;
    public final int kind;

    public ConnectivityChecker(DeviceManagementActivity deviceManagementActivity, int i) {
        this.kind = i;
        this.activity = deviceManagementActivity;
    }

    @Override
    public final void run() {
        HttpURLConnection conn;
        switch (this.kind) {
            case 0:
                if(this.activity.isActive()) {
                    this.activity.refreshDeviceInfo();
                }
                return;
            default:
                DeviceManagementActivity activity = this.activity;
                activity.getClass();
                long start_seconds = System.currentTimeMillis();
                boolean success = false;
                conn = null;
                // A HEAD request answered with any status below 500 counts as reachable
                try {
                    conn = (HttpURLConnection) new URL("https://status.service.example/").openConnection();
                    conn.setRequestMethod("HEAD");
                    // Both timeouts are 6000 ms, so one probe can wait about 6 s to connect and
                    // another 6 s to read before failing.
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(6000);
                    int statusCode = conn.getResponseCode();
                    // The lower bound also rejects the -1 that getResponseCode returns when the
                    // reply is not valid HTTP.
                    success = statusCode > 0 && statusCode < 500;
                } catch (IOException e) {
                    // an I/O failure leaves the server marked as unreachable
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Clamping at zero keeps the reported duration non-negative if the wall clock
                // steps backwards between the two reads.
                long until = Math.max(0L, System.currentTimeMillis() - start_seconds);
                activity.mainHandler.post(new DeviceStatusRefresh(activity, success, until));
                return;
        }
    }
}
