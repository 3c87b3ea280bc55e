/*
 * Binding-request callback for the device-management screen, where success and failure take the
 * same path, chosen by kind. Kind 0 redraws the screen if the activity is active, and any other
 * kind loads account info through a static method on the activity. The bindings passed to
 * onSuccess are not used here.
 */
package devices;

import app.network.BindingCallback;

import ui.dialog.DialogBuilder;

import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.DeviceManagementActivity;

public final class DeviceManagementFailureHandler implements BindingCallback {
    public final DeviceManagementActivity activity;
    public final int kind;

    public DeviceManagementFailureHandler(DeviceManagementActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onFailure(Exception exc) {
        DeviceManagementActivity deviceManagementActivity = this.activity;
        switch (this.kind) {
            case 0:
                if(deviceManagementActivity.isActive()) {
                    deviceManagementActivity.refreshDeviceInfo();
                }
                return;
            default:
                // Account info is loaded even when the binding request fails, so a failed list
                // does not hold it back.
                DeviceManagementActivity.loadAccountInfo(deviceManagementActivity);
                return;
        }
    }

    @Override
    public final void onSuccess(DialogBuilder builder) {
        DeviceManagementActivity deviceManagementActivity = this.activity;
        switch (this.kind) {
            case 0:
                if(deviceManagementActivity.isActive()) {
                    deviceManagementActivity.refreshDeviceInfo();
                }
                return;
            default:
                DeviceManagementActivity.loadAccountInfo(deviceManagementActivity);
                return;
        }
    }
}
