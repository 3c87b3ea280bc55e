/*
 * Completes one benefit deduction request. Each callback first drops the response when its
 * requestId no longer equals the activity's sequenceNumber, so only the latest request changes
 * state. Both paths remove this request's duration from inFlightDuration, floored at 0. A success
 * also adds the duration to submittedDuration and, unless this was the final submission, submits
 * the next deduction straight away, so deductions chain one after another.
 */
package app.fenmetro.task;

import app.network.ErrorCallback2;
import app.network.SuccessCallback;

import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;

public final class SubmitCallback implements SuccessCallback, ErrorCallback2 {
    public final SentenceTestActivity activity;
    public final long requestId;
    public final long duration;
    public final int sceneId;
    public final String sessionId;
    public final boolean finalSubmission;

    public SubmitCallback(SentenceTestActivity activity, long requestId, long duration, int sceneId, String sessionId, boolean finalSubmission) {
        this.activity = activity;
        this.requestId = requestId;
        this.duration = duration;
        this.sceneId = sceneId;
        this.sessionId = sessionId;
        this.finalSubmission = finalSubmission;
    }

    @Override
    public void onError(Exception e) {
        SentenceTestActivity activity = this.activity;
        if (requestId != activity.sequenceNumber) {
            return;
        }
        // The floor keeps the total from going negative: with 30 in flight and a duration of 45,
        // the result is 0, not -15.
        activity.inFlightDuration = Math.max(0L, activity.inFlightDuration - duration);
        SentenceTestActivity.logBenefit("FAIL", "duration=" + duration + ", sceneId=" + sceneId + ", sessionId=" + sessionId + ", finalSubmission=" + finalSubmission + ", error=" + e.getMessage());
        activity.onDeductFailed(duration, SentenceTestActivity.trimToEmpty(e.getMessage()), e);
    }

    @Override
    public void onSuccess(Object obj) {
        SentenceTestActivity activity = this.activity;
        if (requestId != activity.sequenceNumber) {
            return;
        }
        // The code may arrive as a number or as text. Text that does not parse, or a missing code,
        // leaves code null, and a null code counts as success.
        Object codeValue = SentenceTestActivity.readField(obj, "code");
        Integer code = null;
        if (codeValue instanceof Number) {
            code = Integer.valueOf(((Number) codeValue).intValue());
        } else {
            String trimmedStr = codeValue instanceof CharSequence ? SentenceTestActivity.trimToEmpty((CharSequence) codeValue) : codeValue != null ? String.valueOf(codeValue).trim() : "";
            if (!trimmedStr.isEmpty()) {
                try {
                    code = Integer.valueOf(Integer.parseInt(trimmedStr));
                } catch (NumberFormatException e) {
                }
            }
        }
        // Only 1 and 200 count as success codes. For example, "403" parses to 403 and fails, while
        // " 200 " is trimmed to 200 and passes.
        if (code != null && code.intValue() != 1 && code.intValue() != 200) {
            activity.inFlightDuration = Math.max(0L, activity.inFlightDuration - duration);
            // The failure text is taken from message, or from msg when message trims to empty.
            String msg = SentenceTestActivity.trimToEmpty(SentenceTestActivity.asCharSequence(SentenceTestActivity.readField(obj, "message")));
            if (msg.isEmpty()) {
                msg = SentenceTestActivity.trimToEmpty(SentenceTestActivity.asCharSequence(SentenceTestActivity.readField(obj, "msg")));
            }
            activity.onDeductFailed(duration, msg, null);
            return;
        }
        activity.inFlightDuration = Math.max(0L, activity.inFlightDuration - duration);
        activity.submittedDuration += duration;
        SentenceTestActivity.logBenefit("RESPONSE", "duration=" + duration + ", sceneId=" + sceneId + ", sessionId=" + sessionId + ", submitted=" + activity.submittedDuration + ", finalSubmission=" + finalSubmission + ", response=" + obj);
        // A non-final success submits the seconds elapsed so far right away; a final submission
        // ends the chain here.
        if (!finalSubmission) {
            activity.submitDeduction(activity.elapsedSeconds(), false);
        }
    }
}
