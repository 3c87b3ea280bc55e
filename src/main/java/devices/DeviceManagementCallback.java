/*
 * Success and error callback for network requests made from the device-management screen, with the
 * kind code picking the follow-up. A kind 0 success or a kind 1 error reloads the binding list
 * with a DeviceManagementFailureHandler of kind 1, which then loads account info. Any other
 * success saves the returned benefit quota and posts a kind-0 ConnectivityChecker to redraw the
 * screen. Errors of any kind but 1 post that same redraw.
 */
package devices;

import app.network.ErrorCallback2;
import app.network.SuccessCallback;
import app.network.BindingRepository;
import app.network.UserSessionManager;

import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.DeviceManagementActivity;

public final class DeviceManagementCallback implements SuccessCallback, ErrorCallback2 {
    public final DeviceManagementActivity activity;
    public final int kind;

    public DeviceManagementCallback(DeviceManagementActivity deviceManagementActivity, int i) {
        this.kind = i;
        this.activity = deviceManagementActivity;
    }

    @Override
    public void onError(Exception exc) {
        DeviceManagementActivity deviceManagementActivity = this.activity;
        switch (this.kind) {
            case 1:
                deviceManagementActivity.getClass();
                // Kind 1 of the binding handler loads account info whether the binding request
                // succeeds or fails.
                BindingRepository.INSTANCE.requestBindings(new DeviceManagementFailureHandler(deviceManagementActivity, 1));
                return;
            case 2:
                // Posting through mainHandler runs the redraw on that handler's thread rather than
                // the thread delivering the callback.
                deviceManagementActivity.mainHandler.post(new ConnectivityChecker(deviceManagementActivity, 0));
                return;
            default:
                deviceManagementActivity.mainHandler.post(new ConnectivityChecker(deviceManagementActivity, 0));
                return;
        }
    }

    @Override
    public void onSuccess(Object obj) {
        DeviceManagementActivity deviceManagementActivity = this.activity;
        switch (this.kind) {
            case 0:
                deviceManagementActivity.getClass();
                BindingRepository.INSTANCE.requestBindings(new DeviceManagementFailureHandler(deviceManagementActivity, 1));
                return;
            default:
                deviceManagementActivity.getClass();
                // The raw result object is handed on unchanged, and the redraw is posted only
                // after it has been stored.
                UserSessionManager.persistBenefitQuota(obj);
                deviceManagementActivity.mainHandler.post(new ConnectivityChecker(deviceManagementActivity, 0));
                return;
        }
    }
}
