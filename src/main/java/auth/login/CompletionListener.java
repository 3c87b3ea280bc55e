package auth.login;

/**
 * Told that a login attempt ended without a result: its message, and whether the user cancelled.
 */
public interface CompletionListener {
    void onComplete(String message, boolean cancelled);
}
