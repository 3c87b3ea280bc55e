/*
 * Runnable that pushes output routing and attribute settings onto a TtsAudioPlayer and logs the
 * resulting setup. It rebuilds the player's output only when the player is running and some
 * setting actually differs. Usage and legacy stream type are always forced to fixed values; only
 * the device, the external-device requirement and the content type come from the caller.
 */
package app.network;

import android.media.AudioDeviceInfo;

public final class RoutingConfigTask implements Runnable{
    public final TtsAudioPlayer target;
    public final AudioDeviceInfo device;
    public final int contentType;
    public final boolean requireExternalDevice;

    public RoutingConfigTask(
            TtsAudioPlayer target,
            AudioDeviceInfo device,
            int contentType,
            boolean requireExternalDevice
    ) {
        this.target = target;
        this.device = device;
        this.contentType = contentType;
        this.requireExternalDevice = requireExternalDevice;
    }

    @Override
    public void run() {
        TtsAudioPlayer target = this.target;
        AudioDeviceInfo device = this.device;
        int contentType = this.contentType;
        boolean requireExternalDevice = this.requireExternalDevice;

        AudioDeviceInfo preferredDevice = device;

        // A null device and a device whose type is 7 both mean no preferred device.
        if (preferredDevice == null || preferredDevice.getType() == 7) {
            preferredDevice = null;
        }

        int safeContentType = contentType;

        // A content type of 0 is replaced by 1.
        if (safeContentType == 0) {
            safeContentType = 1;
        }

        AudioDeviceInfo currentPreferredDevice = target.preferredDevice;

        // Two different objects that describe the same device (same id and type) count as
        // unchanged, so a fresh AudioDeviceInfo lookup alone does not force a restart.
        boolean preferredDeviceChanged =
                currentPreferredDevice != preferredDevice &&
                        (currentPreferredDevice == null ||
                                preferredDevice == null ||
                                currentPreferredDevice.getId() != preferredDevice.getId() ||
                                currentPreferredDevice.getType() != preferredDevice.getType());

        // legacyStreamType is a nullable Integer, so it is checked for null before it is unboxed
        // to compare with 3.
        boolean needRecreate =
                preferredDeviceChanged ||
                        target.requireExternalDevice != requireExternalDevice ||
                        target.usage != 1 ||
                        target.contentType != safeContentType ||
                        (target.legacyStreamType == null || target.legacyStreamType != 3);

        // The fields are stored whether or not a restart follows.
        target.preferredDevice = preferredDevice;
        target.requireExternalDevice = requireExternalDevice;
        target.usage = 1;
        target.contentType = safeContentType;
        target.legacyStreamType = 3;

        TtsAudioPlayer.logRoute(
                "CONFIG",
                null,
                preferredDevice,
                requireExternalDevice,
                1,
                safeContentType,
                3,
                null
        );

        // release() followed by start() only happens for a player that is already started; a
        // stopped player only gets the new fields.
        if (target.started && needRecreate) {
            target.release();
            target.start();
        }
    }
}
