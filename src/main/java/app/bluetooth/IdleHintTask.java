/*
 * Runnable behind BenefitTimer's two scheduled jobs: kind 0 is the per-second tick and any other
 * kind removes the idle hint. The tick charges the next benefit batch, syncs the home screen and
 * reschedules itself until a pause has lasted 180 s; then it stops recording and shows an
 * idle-stopped message.
 */
package app.bluetooth;

import app.network.VoxiUtils;
import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.R;

import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class IdleHintTask implements Runnable {
    public final int kind;
    public final BenefitTimer controller;

    public IdleHintTask(BenefitTimer benefitTimer, int i) {
        this.kind = i;
        this.controller = benefitTimer;
    }

    @Override
    public final void run() {
        int i = this.kind;
        BenefitTimer benefitTimer = this.controller;
        switch (i) {
            case 0:
                long j = 0;
                // Ends the tick chain when recording has stopped or the timer was reset, since
                // nothing reschedules it from here.
                if (!benefitTimer.homeActivity.homeRecordingActive || benefitTimer.startTime <= 0) {
                    return;
                }
                if (benefitTimer.lastPausedAt > 0) {
                    // Whole seconds paused; e.g. 179.9 s gives 179, so ticking continues and
                    // scheduleTick caps the next delay at the time left before 180 s.
                    j = Math.max(0L, SystemClock.elapsedRealtime() - benefitTimer.lastPausedAt) / 1000;
                }
                if (j < 180) {
                    benefitTimer.chargeBenefit(benefitTimer.elapsedSeconds(), false);
                    benefitTimer.homeActivity.syncSessionState();
                    benefitTimer.scheduleTick();
                    return;
                }
                // Recording stops first; the message is shown only if the activity is still
                // usable.
                benefitTimer.homeActivity.stopHomeRecording(true);
                HomeActivity homeActivity = benefitTimer.homeActivity;
                if (homeActivity.isUsable()) {
                    HomeActivity homeActivity2 = benefitTimer.activity;
                    ViewGroup viewGroup = (ViewGroup) homeActivity2.findViewById(android.R.id.content);
                    // Without a FrameLayout content root the message falls back to a toast view
                    // through VoxiUtils.
                    if (!(viewGroup instanceof FrameLayout)) {
                        int offset = homeActivity.toastBottomOffset();
                        TextView toastView = (TextView) LayoutInflater.from(homeActivity2).inflate(R.layout.view_toast_text, null, false);
                        toastView.setText(R.string.home_recording_idle_stopped);
                        VoxiUtils.showToastView(homeActivity2, toastView, offset, 1);
                        return;
                    }
                    // Removes any current hint without animation before hintView is replaced.
                    benefitTimer.hideHint(false);
                    FrameLayout frameLayout = (FrameLayout) viewGroup;
                    TextView textView = (TextView) homeActivity2.getLayoutInflater().inflate(R.layout.view_toast_text, frameLayout, false);
                    textView.setText(R.string.home_recording_idle_stopped);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
                    // 81 is Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; -2 is WRAP_CONTENT.
                    layoutParams.gravity = 81;
                    layoutParams.bottomMargin = homeActivity.toastBottomOffset();
                    frameLayout.addView(textView, layoutParams);
                    benefitTimer.hintView = textView;
                    // Starts transparent and 8 dp lower, then fades and slides up over 180 ms;
                    // hideHint reverses this.
                    textView.setAlpha(0.0f);
                    textView.setTranslationY(Math.round(8.0f * benefitTimer.activity.getResources().getDisplayMetrics().density));
                    textView.animate().alpha(1.0f).translationY(0.0f).setDuration(180L).start();
                    Handler handler = benefitTimer.handler;
                    Runnable runnable = benefitTimer.hideTask;
                    handler.removeCallbacks(runnable);
                    // The kind-1 task hides the hint after 2.5 s; removing first leaves only one
                    // pending hide.
                    handler.postDelayed(runnable, 2500L);
                    return;
                }
                return;
            default:
                benefitTimer.hideHint(true);
                return;
        }
    }
}
