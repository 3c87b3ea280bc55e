/*
 * Keeps AutoBleConnector's classic Bluetooth profile proxies in step with the profile service. On
 * connect the proxy is stored and on disconnect it is cleared; in both cases lastAudioState is
 * reset to null and onAudioDeviceChanged is called, so cached state is dropped before the
 * connector re-checks.
 */
package app.bluetooth;

import android.bluetooth.BluetoothProfile;

public final class ProfileServiceListener implements BluetoothProfile.ServiceListener {
    public final AutoBleConnector owner;

    public ProfileServiceListener(AutoBleConnector autoBleConnector) {
        this.owner = autoBleConnector;
    }

    @Override // android.bluetooth.BluetoothProfile.ServiceListener
    public final void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
        AutoBleConnector autoBleConnector = this.owner;
        // Profile ids 2 and 1 are BluetoothProfile.A2DP and HEADSET; other ids only trigger the
        // reset and refresh.
        if (i == 2) {
            autoBleConnector.a2dpProfile = bluetoothProfile;
        } else if (i == 1) {
            autoBleConnector.headsetProfile = bluetoothProfile;
        }
        autoBleConnector.lastAudioState = null;
        AutoBleConnector.logEvent("CLASSIC", "Profile connected -> " + AutoBleConnector.profileName(i));
        autoBleConnector.onAudioDeviceChanged();
    }

    @Override // android.bluetooth.BluetoothProfile.ServiceListener
    public final void onServiceDisconnected(int i) {
        AutoBleConnector autoBleConnector = this.owner;
        if (i == 2) {
            autoBleConnector.a2dpProfile = null;
        } else if (i == 1) {
            autoBleConnector.headsetProfile = null;
        }
        autoBleConnector.lastAudioState = null;
        AutoBleConnector.logEvent("CLASSIC", "Profile disconnected -> " + AutoBleConnector.profileName(i));
        autoBleConnector.onAudioDeviceChanged();
    }
}
