/*
 * Undoes the reservation made before a benefit-deduction request when that request fails. Kind 0
 * serves BenefitTimer and any other kind a BleVoiceForegroundService; in both, the failure is
 * ignored unless the owner's session id or timing generation still equals the one captured at
 * request time, so a failure arriving after the session ended changes nothing.
 */
package app.bluetooth;

import app.network.ErrorCallback2;

import com.dalvetro.VoxiGo.ble.voice.BleVoiceForegroundService;

public final class DeductFailureCallback implements ErrorCallback2 {
    public final int kind;
    public final Object owner;
    public final long durationMs;
    public final long sessionId;

    public DeductFailureCallback(Object owner, long sessionId, long durationMs, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.sessionId = sessionId;
        this.durationMs = durationMs;
    }

    @Override
    public final void onError(Exception e) {
        switch (kind) {
            case 0:
                BenefitTimer timer = (BenefitTimer) owner;
                if (sessionId == timer.sessionId) {
                    // Releases the reserved amount, floored at zero; e.g. pendingMs 20 minus 10
                    // gives 10. showMessage then stops the recording or socket session.
                    timer.pendingMs = Math.max(0L, timer.pendingMs - durationMs);
                    timer.showMessage(BenefitTimer.trimOrEmpty(e.getMessage()));
                }
                break;
            default:
                BleVoiceForegroundService service = (BleVoiceForegroundService) owner;
                if (sessionId == service.timingGeneration) {
                    long billed = service.billedSec;
                    service.billedSec = Math.max(0L, billed - durationMs);
                    BleVoiceForegroundService.logEvent(
                            "BENEFIT_DEDUCT_FAIL",
                            "duration=" + durationMs
                                    + " error=" + e.getMessage()
                                    + " " + service.describeState());
                    // The service session is stopped only while recording is active.
                    if (service.recordingActive) {
                        service.stopSession(
                                "benefit_deduct_failed " + e.getMessage(),
                                false);
                    }
                }
                break;
        }
    }
}
