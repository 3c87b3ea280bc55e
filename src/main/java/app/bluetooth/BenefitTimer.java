package app.bluetooth;

import app.network.ApiClient;
import app.network.TranslationSocketClient;
import app.network.VoxiUtils;
import app.payment.TaskRunnable;
import com.dalvetro.VoxiGo.HomeActivity;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;

/**
 * Accumulates active practice time and periodically deducts benefit units
 * from the backend via {@link ApiClient}.
 *
 * <p>Manages tick scheduling, deduction throttling (10 s batches), UI hints
 * for the 3-minute inactivity timeout, and session finalization.</p>
 */
public final class BenefitTimer {

    public final HomeActivity activity;
    public final TranslationSocketClient benefitStore;
    public final HomeActivity homeActivity;

    /**
     * All ticks and hint timers run on the main looper.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    // ── Timing state ────────────────────────────────────────────────
    public long startTime;
    /**
     * startTime and lastPausedAt are elapsedRealtime milliseconds, where 0 means unset.
     */
    public long lastPausedAt;
    public boolean running;

    // ── Deduction throttle ──────────────────────────────────────────
    public long sessionId;
    /**
     * accumulatedMs is confirmed by the server and pendingMs is sent but unanswered. Both are in
     * the unit chargeBenefit receives, which is elapsedSeconds().
     */
    public long accumulatedMs;
    public long pendingMs;

    public TextView hintView;

    // ── Periodic ticker ─────────────────────────────────────────────

    public final IdleHintTask tickTask = new IdleHintTask(this, 0);
    /**
     * tickTask drives periodic billing, and hideTask removes the hint.
     */
    public final IdleHintTask hideTask = new IdleHintTask(this, 1);

    public BenefitTimer(HomeActivity activity, TranslationSocketClient benefitStore, HomeActivity homeActivity) {
        this.activity = activity;
        this.benefitStore = benefitStore;
        this.homeActivity = homeActivity;
    }

    /** Reads a field from either a JSONObject or a Map-backed response object. */
    public static Object optField(Object obj, String key) {
        // JSON null is mapped to Java null so callers treat it like a missing key.
        if (obj instanceof JSONObject) {
            JSONObject json = (JSONObject) obj;
            Object value = json.opt(key);
            return value == JSONObject.NULL ? null : value;
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).get(key);
        }
        return null;
    }

    /** Trims a CharSequence to a String, returning "" for null. */
    public static String trimOrEmpty(CharSequence value) {
        return value == null ? "" : value.toString().trim();
    }

    /** Returns the elapsed seconds since the session started, or 0 if not started. */
    public final long elapsedSeconds() {
        // Truncates to whole seconds, e.g. 12 999 ms elapsed gives 12.
        return startTime <= 0L
                ? 0L
                : Math.max(0L, SystemClock.elapsedRealtime() - startTime) / 1000L;
    }

    /** Displays a toast with the given message and stops any active session. */
    public final void showMessage(String message) {
        String trimmed = trimOrEmpty(message);
        // The toast needs a live activity, but the stop below runs either way.
        if (!trimmed.isEmpty()
                && homeActivity.isUsable()) {
            VoxiUtils.showToastAtOffset(activity, message,
                    VoxiUtils.getToastOffsetPx(activity));
        }

        // An active home recording is stopped first. Only when none is active is an open socket
        // session ended.
        if (homeActivity.homeRecordingActive) {
            homeActivity.stopHomeRecording(false);
            return;
        }
        if (benefitStore.open) {
            TranslationSocketClient client = homeActivity.socketClient;
            client.endTurn();
            client.disconnect();
            AudioSink router = homeActivity.audioRouter;
            if (router != null) {
                router.stopPlayback(true);
            }
        }
    }

    /** Hides the inactivity hint view with a fade-out animation. */
    public final void hideHint(boolean animated) {
        // The pending auto-hide is cancelled first so it cannot fire on a view already removed.
        handler.removeCallbacks(hideTask);
        View view = hintView;
        if (view == null) {
            return;
        }
        // Cleared before animating so a second call returns early.
        hintView = null;
        view.animate().cancel();
        if (!animated) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            return;
        }
        // Fades out and slides 8 dp down over 160 ms, and the end action receives the view.
        view.animate()
                .alpha(0.0f)
                .translationY(Math.round(8.0f
                        * activity.getResources().getDisplayMetrics().density))
                .setDuration(160L)
                .withEndAction(new TaskRunnable(6, view))
                .start();
    }

    /** Stops the current session, optionally reporting the remaining time first. */
    public final void stopSession(boolean finalize) {
        // The final charge must run before the reset, while running and sessionId still belong to
        // this session.
        long sec = elapsedSeconds();
        if (finalize) {
            chargeBenefit(sec, true);
        }

        handler.removeCallbacks(tickTask);
        startTime = 0L;
        lastPausedAt = 0L;
        running = false;
        // Incrementing sessionId makes every in-flight callback from this session a no-op.
        sessionId++;
        accumulatedMs = 0L;
        pendingMs = 0L;
    }

    /** Schedules the next UI tick aligned to a 1000 ms boundary. */
    public final void scheduleTick() {
        long st = startTime;
        if (st <= 0L) {
            return;
        }

        long elapsedMs = Math.max(0L, SystemClock.elapsedRealtime() - st);
        // Aligns to the next whole second of elapsed time, e.g. 2 300 ms elapsed gives a 700 ms
        // delay.
        long delay = 1000L - elapsedMs % 1000L;
        if (delay <= 0L || delay > 1000L) {
            delay = 1000L;
        }

        long pausedAt = lastPausedAt;
        // While paused, the tick wakes no later than the 180 s timeout, and at least 1 ms ahead.
        if (pausedAt > 0L) {
            long remainTimeoutMs =
                    pausedAt + 180000L - SystemClock.elapsedRealtime();
            if (remainTimeoutMs <= 0L) {
                remainTimeoutMs = 1L;
            }
            delay = Math.min(delay, remainTimeoutMs);
        }

        handler.postDelayed(tickTask, delay);
    }

    /** Charges benefit units to the backend via {@link ApiClient}. */
    public final void chargeBenefit(long elapsedSeconds, boolean closeCounting) {
        if (!running) {
            return;
        }

        long totalMs = Math.max(0L, elapsedSeconds);
        if (totalMs <= 0L) {
            return;
        }

        String topicId = benefitStore.getSessionId();
        if (topicId.isEmpty()) {
            return;
        }

        // Periodic charges bill whole 10-unit blocks, e.g. 37 becomes 30. The final charge bills
        // the exact total.
        long targetMs = closeCounting ? totalMs : (totalMs / 10L) * 10L;
        // Amounts already confirmed or in flight are subtracted so nothing is billed twice.
        long deltaMs = targetMs - accumulatedMs - pendingMs;
        if (deltaMs <= 0L) {
            return;
        }

        if (!closeCounting) {
            // At most one 10-unit batch per periodic call. The success callback chains the next
            // one.
            deltaMs = Math.min(10L, deltaMs);
        }
        if (deltaMs <= 0L) {
            return;
        }

        long session = sessionId;
        // Counted as pending before the request, so a tick arriving before the reply does not
        // resend the same amount.
        pendingMs += deltaMs;
        ApiClient.INSTANCE.reportSceneDuration(
                (int) deltaMs,
                2,
                null,
                new DeductSuccessCallback(this, session, deltaMs, closeCounting, 0),
                new DeductFailureCallback(this, session, deltaMs, 0));
    }
}
