/*
 * Forwards BLE events to whichever screen built it: mode 0 drives a SettingsActivity, and any
 * other mode drives a MembershipCenterActivity. Each callback first checks that the screen is
 * still active or alive, then refreshes what it shows. Name reads and some connection states also
 * trigger a device-info request or a re-render. The activity is cast on every call, so a mode that
 * doesn't match the activity passed in throws ClassCastException at the first event.
 */
package app.settings.listeners;

import ble.BleListener;
import ble.ConnectionState;

import android.bluetooth.BluetoothDevice;

import com.dalvetro.VoxiGo.controllers.settings.SettingsActivity;
import com.dalvetro.VoxiGo.controllers.settings.personal.MembershipCenterActivity;
import com.dalvetro.VoxiGo.gesture.BaseSwipeBackActivity;

public final class BleConnectionCallback implements BleListener {
    /**
     * Chooses the target screen type; only 0 is special, and every other value means the
     * membership screen.
     */
    public final int mode;
    public final BaseSwipeBackActivity activity;

    public BleConnectionCallback(BaseSwipeBackActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onNameRead(final String s) {
        // A name read is the fullest update: settings refreshes its items and asks for device
        // info, while membership refreshes and re-renders.
        switch (this.mode) {
            case 0:
                SettingsActivity settingsActivity = (SettingsActivity) this.activity;
                if (settingsActivity.isActive()) {
                    settingsActivity.refreshBenefitItems();
                    settingsActivity.requestDeviceInfo();
                    break;
                }
                break;
            default:
                MembershipCenterActivity membershipCenterActivity = (MembershipCenterActivity) this.activity;
                if (membershipCenterActivity.isAlive()) {
                    membershipCenterActivity.refreshMembership();
                    membershipCenterActivity.renderFromBuilder();
                    break;
                }
                break;
        }
    }

    @Override
    public final void onStateChanged(final ConnectionState state, final BluetoothDevice bluetoothDevice) {
        // Settings refreshes items for every state but asks for device info only on READY or
        // DISCONNECTED, so any other state just redraws. Membership reacts to DISCONNECTED alone.
        switch (this.mode) {
            case 0:
                SettingsActivity settingsActivity = (SettingsActivity) this.activity;
                if (settingsActivity.isActive()) {
                    settingsActivity.refreshBenefitItems();
                    if (state == ConnectionState.READY || state == ConnectionState.DISCONNECTED) {
                        settingsActivity.requestDeviceInfo();
                        break;
                    }
                }
                break;
            default:
                MembershipCenterActivity membershipCenterActivity = (MembershipCenterActivity) this.activity;
                if (membershipCenterActivity.isAlive() && state == ConnectionState.DISCONNECTED) {
                    membershipCenterActivity.refreshMembership();
                    membershipCenterActivity.renderFromBuilder();
                    break;
                }
                break;
        }
    }

    @Override
    public final void onStatusText(final String s) {
        // Status text only refreshes items; no device-info request and no re-render follow.
        switch (this.mode) {
            case 0:
                SettingsActivity settingsActivity = (SettingsActivity) this.activity;
                if (settingsActivity.isActive()) {
                    settingsActivity.refreshBenefitItems();
                    break;
                }
                break;
            default:
                MembershipCenterActivity membershipCenterActivity = (MembershipCenterActivity) this.activity;
                if (membershipCenterActivity.isAlive()) {
                    membershipCenterActivity.refreshMembership();
                    break;
                }
                break;
        }
    }
}
