/*
 * Unchecked exception that carries a message and, if one is given, the cause that triggered it.
 */
package app.error;

public final class AppRuntimeException extends RuntimeException {
    public AppRuntimeException(String message) {
        super(message);
    }

    public AppRuntimeException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
