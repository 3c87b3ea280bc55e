/*
 * Runnable posted to the voice service's main handler that does one of two jobs chosen by mode.
 * Mode 0 is the recurring blank-content tick, and any other mode marks the websocket init as sent
 * while recording is active.
 */
package com.dalvetro.VoxiGo.ble.voice;

final public class ServiceTask implements Runnable {
    public final int mode;
    public final BleVoiceForegroundService service;

    public ServiceTask(BleVoiceForegroundService service, int what) {
        this.mode = what;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Blank tick: end the session after too long without content, otherwise keep ticking
                if (!service.recordingActive || service.recordingStartedAt <= 0L) {
                    break;
                }
                final long blankSec = service.blankDurationSec();
                // At 180 or more blank seconds the session stops; below that the elapsed time is
                // reported and the next tick is scheduled, for example 179 keeps ticking.
                if (blankSec >= 180L) {
                    service.stopSession("no_content_timeout blankSeconds=" + service.blankDurationSec(), true);
                } else {
                    final long elapsed = service.elapsedSec();
                    service.sendBilledBenefit(elapsed, false);
                    service.scheduleBlankTick();
                }
                break;
            }
            default: {
                if (service.recordingActive) {
                    service.wsInitSent = true;
                }
                break;
            }
        }
    }
}
