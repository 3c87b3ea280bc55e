package app.bluetooth;

import android.media.AudioDeviceInfo;

import java.util.Comparator;

/**
 * Orders audio devices by their rank for the auto connection, the highest first.
 */
public final class DeviceRankComparator implements Comparator<AudioDeviceInfo> {
    public final AutoBleConnector connector;

    public DeviceRankComparator(AutoBleConnector connector) {
        this.connector = connector;
    }

    @Override
    public int compare(AudioDeviceInfo first, AudioDeviceInfo second) {
        return Integer.compare(AutoBleConnector.audioDevicePriority(second), AutoBleConnector.audioDevicePriority(first));
    }
}
