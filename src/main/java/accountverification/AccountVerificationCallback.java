/*
 * Routes the outcomes of account-verification requests back into AccountVerificationActivity. The
 * int mode, fixed at construction, chooses which busy flag is cleared and what happens next. Each
 * onError branch clears its flag first. Then, only while isActivityActive() holds, it refreshes
 * the buttons, shows the message as a toast, and in some modes closes the screen or restarts the
 * resend countdown. onResult passes the String carried in its ActivityHolder to
 * loginWithAccessToken with fresh mode 3 and 4 instances. onComplete clears isLoginInProgress
 * whatever the mode. The activity's flags are shared mutable state that the click listener reads
 * to block overlapping requests.
 */
package accountverification;

import app.network.VoxiUtils;

import android.os.CountDownTimer;

import com.dalvetro.VoxiGo.controllers.settings.accountverification.AccountVerificationActivity;

import app.holder.ActivityHolder;

import auth.login.AuthResultListener;
import auth.ErrorListener;
import auth.login.CompletionListener;

public final class AccountVerificationCallback implements AuthResultListener, ErrorListener, CompletionListener {
    public final AccountVerificationActivity activity;
    /**
     * Selects the onError branch: 1 and 2 clear isLoading, 3 and 4 clear isLoginInProgress, and 6
     * and any other value clear isCodeSending. Modes 1 and 3 also finish the activity, and mode 6
     * restarts the resend countdown.
     */
    public final int mode;

    public AccountVerificationCallback(AccountVerificationActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * The flag is cleared even when the activity is no longer active, so it does not stay set
     * after the screen goes away. When the activity is active and the call is not cancelled, msg
     * must be non-null because isEmpty is called on it.
     */
    @Override
    public final void onComplete(String msg, boolean cancelled) {
        AccountVerificationActivity accountVerificationActivity = this.activity;
        accountVerificationActivity.isLoginInProgress = false;
        if (accountVerificationActivity.isActivityActive()) {
            accountVerificationActivity.refreshButtonStates();
            // A cancelled call or an empty message still refreshes the buttons, but shows no
            // toast.
            if (!cancelled && !msg.isEmpty()) {
                VoxiUtils.showToastAtOffset(accountVerificationActivity, msg, VoxiUtils.getToastOffsetPx(accountVerificationActivity));
            }
        }
    }

    /**
     * Every branch writes its flag before the isActivityActive check, so a late callback on a
     * closed screen still leaves the flags consistent; UI calls run only while the screen is
     * active.
     */
    @Override
    public final void onError(String errorMsg) {
        switch (this.mode) {
            case 1:
                AccountVerificationActivity accountVerificationActivity = this.activity;
                accountVerificationActivity.isLoading = false;
                if (accountVerificationActivity.isActivityActive()) {
                    accountVerificationActivity.refreshButtonStates();
                    VoxiUtils.showToastAtOffset(accountVerificationActivity, errorMsg, VoxiUtils.getToastOffsetPx(accountVerificationActivity));
                    // -1 equals Activity.RESULT_OK; it is set before finish so the caller receives
                    // it when the screen closes.
                    accountVerificationActivity.setResult(-1);
                    accountVerificationActivity.finish();
                    break;
                }
                break;
            case 2:
                AccountVerificationActivity accountVerificationActivity2 = this.activity;
                accountVerificationActivity2.isLoading = false;
                if (accountVerificationActivity2.isActivityActive()) {
                    accountVerificationActivity2.refreshButtonStates();
                    VoxiUtils.showToastAtOffset(accountVerificationActivity2, errorMsg, VoxiUtils.getToastOffsetPx(accountVerificationActivity2));
                    break;
                }
                break;
            case 3:
                AccountVerificationActivity accountVerificationActivity3 = this.activity;
                accountVerificationActivity3.isLoginInProgress = false;
                if (accountVerificationActivity3.isActivityActive()) {
                    accountVerificationActivity3.refreshButtonStates();
                    VoxiUtils.showToastAtOffset(accountVerificationActivity3, errorMsg, VoxiUtils.getToastOffsetPx(accountVerificationActivity3));
                    accountVerificationActivity3.setResult(-1);
                    accountVerificationActivity3.finish();
                    break;
                }
                break;
            case 4:
                AccountVerificationActivity accountVerificationActivity4 = this.activity;
                accountVerificationActivity4.isLoginInProgress = false;
                if (accountVerificationActivity4.isActivityActive()) {
                    accountVerificationActivity4.refreshButtonStates();
                    VoxiUtils.showToastAtOffset(accountVerificationActivity4, errorMsg, VoxiUtils.getToastOffsetPx(accountVerificationActivity4));
                    break;
                }
                break;
            case 6:
                AccountVerificationActivity accountVerificationActivity5 = this.activity;
                accountVerificationActivity5.isCodeSending = false;
                if (accountVerificationActivity5.isActivityActive()) {
                    // Any running timer is cancelled and dropped first, so two countdowns never
                    // write to the same countdownRemaining.
                    CountDownTimer countDownTimer = accountVerificationActivity5.sendCodeTimer;
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        accountVerificationActivity5.sendCodeTimer = null;
                    }
                    // Seeding 60 lets the refresh below show the full wait before the new timer's
                    // first tick overwrites the value.
                    accountVerificationActivity5.countdownRemaining = 60L;
                    accountVerificationActivity5.refreshButtonStates();
                    CountDownTimer countDownTimer2 = new ResendCountdownTimer(accountVerificationActivity5);
                    accountVerificationActivity5.sendCodeTimer = countDownTimer2;
                    countDownTimer2.start();
                    accountVerificationActivity5.refreshButtonStates();
                    VoxiUtils.showToastAtOffset(accountVerificationActivity5, errorMsg, VoxiUtils.getToastOffsetPx(accountVerificationActivity5));
                    break;
                }
                break;
            default:
                AccountVerificationActivity accountVerificationActivity6 = this.activity;
                accountVerificationActivity6.isCodeSending = false;
                if (accountVerificationActivity6.isActivityActive()) {
                    accountVerificationActivity6.refreshButtonStates();
                    VoxiUtils.showToastAtOffset(accountVerificationActivity6, errorMsg, VoxiUtils.getToastOffsetPx(accountVerificationActivity6));
                    break;
                }
                break;
        }
    }

    @Override
    public final void onResult(ActivityHolder result) {
        // Whatever this instance's mode, the String in result.value is used as the access token,
        // and a non-String value throws ClassCastException. The mode 3 instance is passed second
        // and the mode 4 instance third. On onError, mode 3 finishes the screen with RESULT_OK,
        // while mode 4 keeps it open.
        this.activity.inputValidator.loginWithAccessToken((String) result.value, new AccountVerificationCallback(this.activity, 3), new AccountVerificationCallback(this.activity, 4));
    }
}
