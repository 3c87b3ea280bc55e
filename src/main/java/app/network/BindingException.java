/*
 * Checked exception that carries only a message string.
 */
package app.network;

public final class BindingException extends Exception {
    public BindingException(String message) {
        super(message);
    }
}
