package app.holder;

import android.app.Activity;
import android.content.Context;

import androidx.core.content.ContextCompat;

import com.dalvetro.VoxiGo.R;

import java.util.ArrayList;

import app.bluetooth.ScanControl;
import app.network.VoxiUtils;
import app.payment.UiTaskRunnable;

import ble.BleConnection;
import ble.BleSessionManager;
import permissions.CardEntry;

/**
 * Holds the one object that a listener, presenter or task works for: a screen, the home top bar's
 * adapter, a text field or a session manager. An X sign-in's result holds its access token there,
 * with the rest of what the sign-in returned. For the permission screen it builds the cards. For
 * the BLE session manager it is the auto connection's host outside the home screen: usable while
 * an eligible screen is in front, asking that screen for the Bluetooth permissions and telling it
 * of a device connected or lost; no sign-in holds the connection back there.
 */
public final class ActivityHolder implements ScanControl {
    public final Object value;
    public String refreshToken;
    public String userId;
    public String userName;
    public String scope;
    public String tokenType;

    public ActivityHolder(Object value) {
        this.value = value;
    }

    public ActivityHolder(String accessToken, String refreshToken, String userId, String userName, String scope, String tokenType) {
        this.value = accessToken;
        this.refreshToken = refreshToken;
        this.userId = userId;
        this.userName = userName;
        this.scope = scope;
        this.tokenType = tokenType;
    }

    /** The permissions a card of kind stands for: 1 nearby devices, 2 the microphone, 3 the camera. */
    public static String[] permissionsOf(int kind) {
        if (kind == 1) {
            return (String[]) BleConnection.getRequiredPermissions().toArray(new String[0]);
        }
        return new String[]{kind == 2 ? "android.permission.RECORD_AUDIO" : "android.permission.CAMERA"};
    }

    /** A permission card, granted when every permission of its kind is. */
    public final CardEntry createItem(int kind, int iconRes, int titleRes, int summaryRes, int colorRes, int backgroundRes) {
        Context context = (Context) value;
        boolean granted = true;
        for (String permission : permissionsOf(kind)) {
            granted &= ContextCompat.checkSelfPermission(context, permission) == 0;
        }
        return new CardEntry(kind, iconRes, context.getString(titleRes), context.getString(summaryRes),
                context.getString(granted ? R.string.permission_status_on : R.string.permission_status_off),
                ContextCompat.getColor(context, colorRes), ContextCompat.getColor(context, backgroundRes), granted);
    }

    /** The nearby-devices permissions that are not granted yet. */
    public final String[] getPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissionsOf(1)) {
            if (ContextCompat.checkSelfPermission((Context) value, permission) != 0) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    @Override
    public boolean isBluetoothReady() {
        return BleSessionManager.isEligibleActivity(((BleSessionManager) value).getCurrentActivity());
    }

    @Override
    public void ensureScanning(String[] permissions) {
        ((BleSessionManager) value).handler.post(new UiTaskRunnable(this, 13, permissions.clone()));
    }

    @Override
    public void requestNudge(String name) {
        showToast(R.string.ble_device_connected_toast, name);
    }

    @Override
    public boolean isScanning() {
        return false;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void removeDevice(String name) {
        showToast(R.string.ble_device_disconnected_notice, name);
    }

    public final void showToast(int resId, String name) {
        Activity activity = ((BleSessionManager) value).getCurrentActivity();
        if (BleSessionManager.isEligibleActivity(activity)) {
            VoxiUtils.showToastAtOffset(activity, activity.getString(resId, name), VoxiUtils.getToastOffsetPx(activity));
        }
    }
}
