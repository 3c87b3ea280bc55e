package auth.login;


import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.dalvetro.VoxiGo.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

/**
 * A screen's Google sign-in. Its launcher is registered when the screen is created; runGuarded
 * starts one sign-in at a time, and the answer goes to callback: the ID token through onError, with
 * which the login goes on, or through onComplete a failure message (or a cancel, with none).
 */
public final class AuthTask implements ActivityResultCallback<ActivityResult> {
    public static final int SIGN_IN_CANCELLED = 12501;

    public final ComponentActivity activity;
    public final ActivityResultLauncher<Intent> launcher;
    public ResultListener callback;
    public boolean running;
    public boolean pending;
    public Exception exception;

    public AuthTask(ComponentActivity activity) {
        this.activity = activity;
        this.launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);
    }

    public final void runGuarded(ResultListener callback) {
        if (running) {
            return;
        }
        String serverClientId = activity.getString(R.string.google_server_client_id);
        // An ID token needs the server's client id; without one the sign-in fails at once.
        if (serverClientId.isEmpty()) {
            callback.onComplete(activity.getString(R.string.account_error_login_failed), false);
            return;
        }
        this.callback = callback;
        running = true;
        pending = true;
        exception = null;
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .build();
        launcher.launch(GoogleSignIn.getClient(activity, options).getSignInIntent());
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        running = false;
        pending = false;
        ResultListener target = callback;
        if (target == null) {
            return;
        }
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(result.getData()).getResult(ApiException.class);
            target.onError(account.getIdToken());
        } catch (ApiException e) {
            exception = e;
            boolean cancelled = e.getStatusCode() == SIGN_IN_CANCELLED;
            target.onComplete(cancelled ? "" : activity.getString(R.string.account_error_login_failed), cancelled);
        }
    }
}
