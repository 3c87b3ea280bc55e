package holders;

import app.home.listeners.DispatchRunnable;
import app.payment.CallbackHandler;
import auth.login.ResultListener;

import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;

/**
 * Merged holder of the personal page's work: the page, the signed-in user's token when the work
 * began, the step (kind) and a flag. Kind 8 takes the page's Google sign-in: the ID token logs the
 * account in, and either answer comes back to the page through DispatchRunnable 18.
 */
public final class PersonalHolder implements ResultListener {
    public final Object activity;
    public final String token;
    public final int kind;
    public final boolean flag;

    public PersonalHolder(Object activity, String token, int kind, boolean flag) {
        this.activity = activity;
        this.token = token;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void onError(String idToken) {
        PersonalActivity page = (PersonalActivity) activity;
        CallbackHandler done = new CallbackHandler(this, 18, token);
        page.authRepository.loginWithIdToken(idToken, done, done);
    }

    @Override
    public void onComplete(String message, boolean cancelled) {
        PersonalActivity page = (PersonalActivity) activity;
        // A cancel ends the attempt quietly; a failure shows its message.
        if (cancelled) {
            page.socialLoginInProgress = false;
            return;
        }
        page.runOnUiThread(new DispatchRunnable(this, message, token, 18));
    }
}
