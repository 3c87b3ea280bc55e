/*
 * Handles the result of a binding request in one of two ways, chosen by kind. Kind 0 only logs the
 * outcome of refreshing the bound device list after BLE activation. Any other kind opens the
 * device screen on target, which must then be a SettingsActivity, on success and on failure alike.
 */
package ble;

import app.network.BindingCallback;

import com.dalvetro.VoxiGo.controllers.settings.SettingsActivity;

import ui.dialog.DialogBuilder;

public final class ActivationCallback implements BindingCallback {
    public final int kind;
    public final Object target;

    public ActivationCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onSuccess(DialogBuilder data) {
        switch (kind) {
            case 0: {
                // Only the result's flags value is used, and it is logged as the device total.
                int total = data.flags;
                BleConnection.log("ACTIVATE", "Refresh bound device list after BLE activation: total=" + total);
                return;
            }
            default:
                SettingsActivity.openDeviceScreen((SettingsActivity) target);
        }
    }

    @Override
    public void onFailure(Exception e) {
        switch (kind) {
            case 0: {
                String message = e.getMessage();
                BleConnection.log("ACTIVATE", "Refresh bound device list after BLE activation failed: "
                        + BleConnection.trimToEmpty(message));
                return;
            }
            default:
                SettingsActivity.openDeviceScreen((SettingsActivity) target);
        }
    }
}
