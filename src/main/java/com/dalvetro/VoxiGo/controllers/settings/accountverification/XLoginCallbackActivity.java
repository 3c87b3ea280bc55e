/*
 * Receives the X login redirect and routes it. If the stored preferences show a login in progress
 * aimed at the personal centre, the redirect is handled here with result and error callbacks.
 * Otherwise the redirect data is forwarded to AccountVerificationActivity, where onNewIntent
 * handles it on an existing instance. The screen closes without animation.
 */
package com.dalvetro.VoxiGo.controllers.settings.accountverification;

import app.network.MainThreadHelper;

import auth.login.XLoginManager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dalvetro.VoxiGo.gesture.BaseLocalizedAppCompatActivity;

import accountverification.XLoginResultCallback;
import accountverification.XLoginErrorCallback;

public final class XLoginCallbackActivity extends BaseLocalizedAppCompatActivity {

    public static final int DEFAULT_STATE = 0;

    public XLoginManager loginManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginManager = new XLoginManager(this);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("x_login_manager", MODE_PRIVATE);
        // The target stays empty unless the in-progress flag is set, so a target left from an
        // earlier login is ignored.
        String callbackTarget = "";
        if (prefs.getBoolean("x_login_manager.login_in_progress", false)) {
            callbackTarget = XLoginManager.normalizeCallbackTarget(
                    prefs.getString("x_login_manager.callback_target", "")
            );
        }
        if ("personal_center".equals(callbackTarget)) {
            if (loginManager == null) {
                finishWithoutAnimation();
                return;
            }
            // The user id from before the redirect is passed to the result callback.
            String originalToken = MainThreadHelper.getUserId();
            if (!loginManager.handleRedirect(
                    getIntent(),
                    new XLoginResultCallback(this, originalToken),
                    new XLoginErrorCallback(this)
            )) {
                // When the redirect is not handled, nothing else will close this screen.
                finishWithoutAnimation();
            }
            return;
        }
        Intent redirectIntent = getIntent();
        Intent accountIntent = new Intent(this, AccountVerificationActivity.class);
        accountIntent.setData(redirectIntent != null ? redirectIntent.getData() : null);
        // CLEAR_TOP with SINGLE_TOP reuses a running verification screen through onNewIntent
        // instead of stacking a new one.
        accountIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(accountIntent);
        finishWithoutAnimation();
    }

    public final void finishWithoutAnimation() {
        finish();
        overridePendingTransition(0, 0);
    }
}
