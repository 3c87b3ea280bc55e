/*
 * Ends XLoginCallbackActivity after a login step. The message is shown as a toast only while the
 * activity is neither finishing nor destroyed, and finishWithoutAnimation is called in every case.
 * onComplete also skips the toast when cancelled is true or msg is empty. When the activity is
 * alive and the call is not cancelled, msg must be non-null to reach that test.
 */
package accountverification;

import app.network.VoxiUtils;

import com.dalvetro.VoxiGo.controllers.settings.accountverification.XLoginCallbackActivity;

import auth.login.CompletionListener;
import auth.ErrorListener;

public final class XLoginErrorCallback implements CompletionListener, ErrorListener {
    public final XLoginCallbackActivity activity;

    public XLoginErrorCallback(XLoginCallbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onComplete(String msg, boolean cancelled) {
        int defaultState = XLoginCallbackActivity.DEFAULT_STATE;
        XLoginCallbackActivity xLoginCallbackActivity = this.activity;
        if (!xLoginCallbackActivity.isFinishing() && !xLoginCallbackActivity.isDestroyed() && !cancelled && !msg.isEmpty()) {
            VoxiUtils.showToastAtOffset(xLoginCallbackActivity, msg, VoxiUtils.getToastOffsetPx(xLoginCallbackActivity));
        }
        // Finishing does not depend on whether a toast was shown, so every outcome closes the
        // screen.
        xLoginCallbackActivity.finishWithoutAnimation();
    }

    @Override
    public final void onError(String errorMsg) {
        int defaultState = XLoginCallbackActivity.DEFAULT_STATE;
        XLoginCallbackActivity xLoginCallbackActivity = this.activity;
        if (!xLoginCallbackActivity.isFinishing() && !xLoginCallbackActivity.isDestroyed()) {
            VoxiUtils.showToastAtOffset(xLoginCallbackActivity, errorMsg, VoxiUtils.getToastOffsetPx(xLoginCallbackActivity));
        }
        xLoginCallbackActivity.finishWithoutAnimation();
    }
}
