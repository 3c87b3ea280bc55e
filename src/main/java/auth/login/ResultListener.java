package auth.login;

/**
 * Told how a Google sign-in ended: with the account's ID token, or with a message and whether the
 * user cancelled.
 */
public interface ResultListener extends CompletionListener {
    void onError(String idToken);
}
