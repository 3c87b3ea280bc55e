package auth.login;

import app.holder.ActivityHolder;

/**
 * Gets the tokens and the X account of a finished X authorization.
 */
public interface AuthResultListener {
    void onResult(ActivityHolder result);
}
