/*
 * Continues a login on XLoginCallbackActivity. onResult takes the String in the ActivityHolder as
 * an access token and passes it to a new AuthRepository's loginWithAccessToken. It supplies a
 * fresh instance of this class with the same expectedState, plus an XLoginErrorCallback, as the
 * two callbacks. onError compares the trimmed expectedState with MainThreadHelper.getUserId() and
 * calls releaseBle on a mismatch. It then shows a toast while the activity is alive and always
 * finishes it.
 */
package accountverification;

import app.network.VoxiUtils;
import app.network.MainThreadHelper;

import android.os.Handler;

import com.dalvetro.VoxiGo.controllers.settings.accountverification.XLoginCallbackActivity;

import auth.AuthRepository;

import app.holder.ActivityHolder;

import auth.login.AuthResultListener;
import auth.ErrorListener;

public final class XLoginResultCallback implements AuthResultListener, ErrorListener {
    public final XLoginCallbackActivity activity;
    public final String expectedState;

    public XLoginResultCallback(XLoginCallbackActivity activity, String str) {
        this.activity = activity;
        this.expectedState = str;
    }

    @Override
    public final void onError(String msg) {
        int defaultState = XLoginCallbackActivity.DEFAULT_STATE;
        XLoginCallbackActivity xLoginCallbackActivity = this.activity;
        String str = this.expectedState;
        String trimmed;
        // A null expectedState is compared as an empty string.
        if (str != null) {
            Handler handler = MainThreadHelper.mainHandler;
            trimmed = str.trim();
        } else {
            trimmed = "";
        }
        if (!trimmed.equals(MainThreadHelper.getUserId())) {
            MainThreadHelper.releaseBle(xLoginCallbackActivity);
        }
        if (!xLoginCallbackActivity.isFinishing() && !xLoginCallbackActivity.isDestroyed()) {
            VoxiUtils.showToastAtOffset(xLoginCallbackActivity, msg, VoxiUtils.getToastOffsetPx(xLoginCallbackActivity));
        }
        xLoginCallbackActivity.finishWithoutAnimation();
    }

    @Override
    public final void onResult(ActivityHolder result) {
        int defaultState = XLoginCallbackActivity.DEFAULT_STATE;
        XLoginCallbackActivity xLoginCallbackActivity = this.activity;
        AuthRepository authRepository = new AuthRepository(xLoginCallbackActivity);
        // A repository is built from the activity for each result; result.value must be a String
        // or the cast throws.
        authRepository.loginWithAccessToken((String) result.value, new XLoginResultCallback(xLoginCallbackActivity, this.expectedState), new XLoginErrorCallback(xLoginCallbackActivity));
    }
}
