// Stand-in for Google sign-in's hub screen (play-services-auth): it signs in with the first Google
// account on the device, with an ID token for the server client id it was given (an unsigned JWT:
// the stand-in server reads its audience and subject), and cancels when the device has none.
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignInHubActivity extends Activity {
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType("com.google");
        String audience = getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID);
        if (accounts.length == 0 || audience == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String email = accounts[0].name;
        String id = Integer.toHexString(email.hashCode());
        try {
            String claims = new JSONObject().put("iss", "accounts.google.com").put("aud", audience)
                    .put("sub", id).put("email", email).toString();
            String idToken = encode("{\"alg\":\"none\"}") + "." + encode(claims) + ".";
            GoogleSignInAccount account = GoogleSignInAccount.zaa(id, idToken, email, email, null, null, null,
                    System.currentTimeMillis() / 1000 + 3600, id, Collections.emptySet());
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account));
        } catch (JSONException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
