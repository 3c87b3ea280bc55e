/*
 * Drives the resend wait on AccountVerificationActivity with a 60-second CountDownTimer that ticks
 * once per second. Each tick writes the seconds left into countdownRemaining and refreshes the
 * buttons while the screen is active, and only onFinish sets the value to 0.
 */
package accountverification;

import android.os.CountDownTimer;

import com.dalvetro.VoxiGo.controllers.settings.accountverification.AccountVerificationActivity;

public final class ResendCountdownTimer extends CountDownTimer {
    public final AccountVerificationActivity activity;

    public ResendCountdownTimer(AccountVerificationActivity activity) {
        super(60000L, 1000L);
        this.activity = activity;
    }

    @Override
    public final void onFinish() {
        AccountVerificationActivity accountVerificationActivity = this.activity;
        accountVerificationActivity.countdownRemaining = 0L;
        if (accountVerificationActivity.isActivityActive()) {
            accountVerificationActivity.refreshButtonStates();
        }
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Rounds up to whole seconds with a floor of 1: 59001 ms gives (59001+999)/1000 = 60, 1500
        // ms gives 2 and 200 ms gives 1, so 0 appears only after onFinish.
        long max = Math.max(1L, (millisUntilFinished + 999) / 1000);
        AccountVerificationActivity accountVerificationActivity = this.activity;
        accountVerificationActivity.countdownRemaining = max;
        if (accountVerificationActivity.isActivityActive()) {
            accountVerificationActivity.refreshButtonStates();
        }
    }
}
