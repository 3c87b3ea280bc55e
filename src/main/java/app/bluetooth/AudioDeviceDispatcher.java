/*
 * Relays Android audio-device add and remove events to one of three owners, picked by the kind
 * fixed at construction. Both callbacks act the same way, so any change to the device list
 * triggers one refresh: kind 0 re-checks the connector, kind 1 posts a SentenceTestRunnable with
 * code 4 to the activity's UI thread, and any other kind updates the foreground service's audio
 * route.
 */
package app.bluetooth;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

import app.fenmetro.task.SentenceTestRunnable;
import com.dalvetro.VoxiGo.ble.voice.BleVoiceForegroundService;
import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;

public final class AudioDeviceDispatcher extends AudioDeviceCallback {
    /**
     * Selects the owner type; target must be of the matching class, or the cast in each callback
     * throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public AudioDeviceDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        switch (kind) {
            case 0:
                ((AutoBleConnector) this.target).onAudioDeviceChanged();
                return;
            case 1: {
                SentenceTestActivity activity = (SentenceTestActivity) this.target;
                activity.runOnUiThread(new SentenceTestRunnable(activity, 4));
                return;
            }
            default:
                ((BleVoiceForegroundService) this.target).updateAudioRoute();
                return;
        }
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        switch (kind) {
            case 0:
                ((AutoBleConnector) this.target).onAudioDeviceChanged();
                return;
            case 1: {
                SentenceTestActivity activity = (SentenceTestActivity) this.target;
                activity.runOnUiThread(new SentenceTestRunnable(activity, 4));
                return;
            }
            default:
                ((BleVoiceForegroundService) this.target).updateAudioRoute();
                return;
        }
    }
}
