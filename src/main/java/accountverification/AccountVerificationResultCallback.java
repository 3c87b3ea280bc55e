/*
 * Reports failures of the locked flow on AccountVerificationActivity, reaching the activity
 * through an ObjectAdapter whose target is cast back to that type. Both modes clear isLoginLocked
 * even when the screen is no longer active. Then, while it is active, they refresh the buttons and
 * show the message. Mode 0 also sets RESULT_OK (-1) and finishes, while any other mode keeps the
 * screen open.
 */
package accountverification;

import app.compat.ObjectAdapter;

import app.network.VoxiUtils;

import com.dalvetro.VoxiGo.controllers.settings.accountverification.AccountVerificationActivity;

import auth.ErrorListener;

public final class AccountVerificationResultCallback implements ErrorListener {
    public final ObjectAdapter owner;
    public final int mode;

    public AccountVerificationResultCallback(ObjectAdapter owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onError(String errorMsg) {
        switch (this.mode) {
            case 0:
                // The cast throws ClassCastException if the adapter's target is anything other
                // than this activity type.
                AccountVerificationActivity accountVerificationActivity = (AccountVerificationActivity) this.owner.target;
                accountVerificationActivity.isLoginLocked = false;
                if (accountVerificationActivity.isActivityActive()) {
                    accountVerificationActivity.refreshButtonStates();
                    VoxiUtils.showToastAtOffset(accountVerificationActivity, errorMsg, VoxiUtils.getToastOffsetPx(accountVerificationActivity));
                    accountVerificationActivity.setResult(-1);
                    accountVerificationActivity.finish();
                    break;
                }
                break;
            default:
                AccountVerificationActivity accountVerificationActivity2 = (AccountVerificationActivity) this.owner.target;
                accountVerificationActivity2.isLoginLocked = false;
                if (accountVerificationActivity2.isActivityActive()) {
                    accountVerificationActivity2.refreshButtonStates();
                    VoxiUtils.showToastAtOffset(accountVerificationActivity2, errorMsg, VoxiUtils.getToastOffsetPx(accountVerificationActivity2));
                    break;
                }
                break;
        }
    }
}
