/*
 * Click handler for the device-management screen, one instance per button, with the kind code
 * picking the action. Kind 0 opens the system settings page for this app when required permissions
 * are missing, and kind 1 closes the screen. Kinds 2 and 3 run the same refresh: redraw, send a
 * command to a writable connected device, reload bindings and device info. Kind 4 asks for unbind
 * confirmation in a dialog. Any other kind disconnects a connected device or opens the add-device
 * screen.
 */
package devices;

import androidx.appcompat.app.AlertDialog;

import ble.BleConnection;
import ble.DialogDismissListener;

import app.settings.listeners.DialogDismissClickListener;
import app.ui.viewholders.DispatchClickListener;

import ui.dialog.DialogBuilder;

import app.network.BindingRepository;

import util.ColorUtils;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.AddDeviceActivity;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.DeviceManagementActivity;

public final class DeviceManagementClickHandler implements View.OnClickListener {
    public final DeviceManagementActivity activity;
    public final int kind;

    public DeviceManagementClickHandler(DeviceManagementActivity deviceManagementActivity, int i) {
        this.kind = i;
        this.activity = deviceManagementActivity;
    }

    @Override
    public final void onClick(View view) {
        Intent intent;
        View inflate;
        DeviceManagementActivity deviceManagementActivity = this.activity;
        switch (this.kind) {
            case 0:
                // When the permissions are already granted the click does nothing.
                if (!deviceManagementActivity.hasRequiredPermissions()) {
                    intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    // The package: URI points the settings screen at this app's own details page.
                    intent.setData(Uri.parse("package:" + deviceManagementActivity.getPackageName()));
                    deviceManagementActivity.startActivity(intent);
                    return;
                }
                return;
            case 1:
                deviceManagementActivity.finish();
                return;
            case 2:
                deviceManagementActivity.refreshDeviceInfo();
                BleConnection bleConnection = deviceManagementActivity.bleManager;
                // The command needs both a live connection and a write characteristic; without
                // them it is skipped but the reloads below still run.
                if (bleConnection != null && bleConnection.isConnected() && bleConnection.writeCharacteristic != null) {
                    bleConnection.sendCommand(new byte[]{(byte) 65, (byte) 8}, 9);
                }
                // A kind-0 binding handler redraws the screen when this request ends, on success
                // or failure, if the activity is still active.
                BindingRepository.INSTANCE.requestBindings(new DeviceManagementFailureHandler(deviceManagementActivity, 0));
                // Device info is loaded without waiting for the binding callback.
                deviceManagementActivity.loadDeviceInfo();
                return;
            // Same steps as kind 2, so two buttons can share one refresh.
            case 3:
                deviceManagementActivity.refreshDeviceInfo();
                BleConnection bleConnection2 = deviceManagementActivity.bleManager;
                if (bleConnection2 != null && bleConnection2.isConnected() && bleConnection2.writeCharacteristic != null) {
                    bleConnection2.sendCommand(new byte[]{(byte) 65, (byte) 8}, 9);
                }
                BindingRepository.INSTANCE.requestBindings(new DeviceManagementFailureHandler(deviceManagementActivity, 0));
                deviceManagementActivity.loadDeviceInfo();
                return;
            case 4:
                BleConnection bleConnection3 = deviceManagementActivity.bleManager;
                if (bleConnection3 != null && bleConnection3.isConnected() && bleConnection3.writeCharacteristic != null) {
                    // An inactive activity gets no dialog, and the click ends here.
                    if (!deviceManagementActivity.isActive()) {
                        return;
                    }
                    Dialog dialog = deviceManagementActivity.dialog;
                    // An open dialog blocks a second one, so repeated taps show a single
                    // confirmation.
                    if (dialog == null || !dialog.isShowing()) {
                        inflate = LayoutInflater.from(deviceManagementActivity).inflate(R.layout.ty_shanchuaisheb, (ViewGroup) null, false);
                        TextView titleView = (TextView) inflate.findViewById(R.id.tab_title);
                        TextView contentView = (TextView) inflate.findViewById(R.id.tab_content);
                        TextView confirmView = (TextView) inflate.findViewById(R.id.quedingquxaio);
                        TextView cancelView = (TextView) inflate.findViewById(R.id.quxiao);
                        titleView.setText(R.string.unbind_dialog_title);
                        titleView.setTextColor(ColorUtils.getColor(deviceManagementActivity, R.color.black));
                        contentView.setText(R.string.unbind_dialog_hint);
                        confirmView.setText(R.string.confirm_unbind_persistent);
                        confirmView.setBackgroundResource(R.mipmap.wfb_quxiao_kuang);
                        cancelView.setText(R.string.common_cancel);
                        // The builder's data is cast to AlertDialog.Builder so the inflated layout
                        // can be set as the dialog's view before create().
                        DialogBuilder builder = new DialogBuilder(deviceManagementActivity);
                        AlertDialog.Builder params = (AlertDialog.Builder) builder.data;
                        params.setView(inflate);
                        androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                        alertDialog.setOnDismissListener(new DialogDismissListener(deviceManagementActivity, alertDialog, 2));
                        // The confirm button hands action 9 and this dialog to the activity's
                        // dispatcher; the cancel button below only dismisses.
                        confirmView.setOnClickListener(new DispatchClickListener(deviceManagementActivity, 9, alertDialog));
                        cancelView.setOnClickListener(new DialogDismissClickListener(alertDialog, 1));
                        alertDialog.show();
                        Window window2 = alertDialog.getWindow();
                        if (window2 != null) {
                            // A ColorDrawable of 0 is fully transparent, so only the inflated
                            // layout's own background shows.
                            window2.setBackgroundDrawable(new ColorDrawable(0));
                            // Width is screen width minus 40 dp, capped at 320 dp, and -2 wraps
                            // the height: at density 2 a 1080 px screen gives min(1000, 640) = 640
                            // px, a 600 px screen gives min(520, 640) = 520 px.
                            window2.setLayout(Math.min(deviceManagementActivity.getResources().getDisplayMetrics().widthPixels - Math.round(40.0f * deviceManagementActivity.getResources().getDisplayMetrics().density), Math.round(320.0f * deviceManagementActivity.getResources().getDisplayMetrics().density)), -2);
                        }
                        // Keeping the dialog on the activity is what lets the isShowing check
                        // above find it on the next tap.
                        deviceManagementActivity.dialog = alertDialog;
                        return;
                    }
                    return;
                }
                // Without a writable connection the click only redraws the screen.
                deviceManagementActivity.refreshDeviceInfo();
                return;
            default:
                BleConnection bleConnection4 = deviceManagementActivity.bleManager;
                // Connected, the button disconnects; auto connection leaves the device alone for
                // this run, as after an unbind.
                if (bleConnection4 != null && bleConnection4.isConnected()) {
                    // The block is applied before disconnect, keyed by the value safeDeviceName
                    // returns for the current device, so it is already in place as the link drops.
                    bleConnection4.blockMac(DeviceManagementActivity.safeDeviceName(bleConnection4.device));
                    bleConnection4.disconnect();
                    deviceManagementActivity.refreshDeviceInfo();
                    return;
                }
                deviceManagementActivity.startActivity(new Intent(deviceManagementActivity, AddDeviceActivity.class));
                // Passing 0 for both animations opens the add-device screen with no transition.
                deviceManagementActivity.overridePendingTransition(0, 0);
                return;
        }
    }
}
