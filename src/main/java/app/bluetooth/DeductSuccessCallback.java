/*
 * Applies a successful benefit-deduction reply to the owner that sent it: kind 0 a BenefitTimer,
 * any other kind a BleVoiceForegroundService. Each branch first checks that the owner's session
 * counter still equals the one captured at send time, then moves the amount from the pending total
 * to the confirmed total. When manualReport is false it asks the owner to charge again right away,
 * so deductions chain one batch after another until confirmed time catches up with elapsed time.
 */
package app.bluetooth;

import app.network.SuccessCallback;

import com.dalvetro.VoxiGo.ble.voice.BleVoiceForegroundService;

public final class DeductSuccessCallback implements SuccessCallback {
    public final int kind;
    public final Object owner;
    public final long durationMs;
    public final long sessionId;
    public final boolean manualReport;

    public DeductSuccessCallback(Object owner, long sessionId, long durationMs, boolean manualReport, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.sessionId = sessionId;
        this.durationMs = durationMs;
        this.manualReport = manualReport;
    }

    @Override
    public final void onSuccess(Object response) {
        Integer code;
        int i = this.kind;
        Object obj = this.owner;
        switch (i) {
            case 0:
                BenefitTimer benefitTimer = (BenefitTimer) obj;
                if (this.sessionId == benefitTimer.sessionId) {
                    Object optField = BenefitTimer.optField(response, "code");
                    if (optField instanceof Number) {
                        code = ((Number) optField).intValue();
                    } else {
                        // The code may be a number, text or another object; text is trimmed and
                        // parsed, and empty or unparsable text becomes null.
                        String codeText = optField instanceof CharSequence ? BenefitTimer.trimOrEmpty((CharSequence) optField) : optField != null ? String.valueOf(optField).trim() : "";
                        if (codeText.isEmpty()) {
                            code = null;
                        } else {
                            try {
                                code = Integer.parseInt(codeText);
                            } catch (NumberFormatException e) {
                                code = null;
                            }
                        }
                    }
                    long j = this.durationMs;
                    // Only a missing code, 1 or 200 count as success; any other code is treated as
                    // a rejection.
                    if (code == null || code.intValue() == 1 || code.intValue() == 200) {
                        long max = Math.max(0L, benefitTimer.pendingMs - j);
                        benefitTimer.pendingMs = max;
                        // Example: pendingMs 10, accumulatedMs 30 and durationMs 10 give pendingMs
                        // 0 and accumulatedMs 40.
                        benefitTimer.accumulatedMs += j;
                        if (!this.manualReport) {
                            // chargeBenefit rounds elapsed seconds down to a multiple of 10 and
                            // sends at most 10 more, so a backlog drains one batch per reply.
                            benefitTimer.chargeBenefit(benefitTimer.elapsedSeconds(), false);
                            return;
                        }
                        return;
                    }
                    // On rejection the reservation is released but nothing is confirmed;
                    // showMessage shows the server text, message before msg, and ends the session.
                    long max2 = Math.max(0L, benefitTimer.pendingMs - j);
                    benefitTimer.pendingMs = max2;
                    Object optField2 = BenefitTimer.optField(response, "message");
                    String trimOrEmpty = BenefitTimer.trimOrEmpty(optField2 instanceof CharSequence ? (CharSequence) optField2 : optField2 != null ? String.valueOf(optField2) : null);
                    if (trimOrEmpty.isEmpty()) {
                        Object optField3 = BenefitTimer.optField(response, "msg");
                        trimOrEmpty = BenefitTimer.trimOrEmpty(optField3 instanceof CharSequence ? (CharSequence) optField3 : optField3 != null ? String.valueOf(optField3) : null);
                    }
                    benefitTimer.showMessage(trimOrEmpty);
                    return;
                }
                return;
            default:
                BleVoiceForegroundService bleVoiceForegroundService = (BleVoiceForegroundService) obj;
                if (this.sessionId == bleVoiceForegroundService.timingGeneration) {
                    long j2 = this.durationMs;
                    // Unlike kind 0, the reply code is not inspected here, so every successful
                    // response is counted.
                    long max3 = Math.max(0L, bleVoiceForegroundService.billedSec - j2);
                    bleVoiceForegroundService.billedSec = max3;
                    bleVoiceForegroundService.accountedBenefitSec += j2;
                    if (!this.manualReport) {
                        bleVoiceForegroundService.sendBilledBenefit(bleVoiceForegroundService.elapsedSec(), false);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
