/*
 * Checked exception for capture failures. It carries an integer code next to the message and can
 * wrap the runtime exception that caused it.
 */
package app.network;

import androidx.annotation.NonNull;

public final class CaptureException extends Exception {
    public final int code;

    public CaptureException(int code, @NonNull String message) {
        super(message);
        this.code = code;
    }

    public CaptureException(int code, @NonNull String message, @NonNull RuntimeException cause) {
        super(message, cause);
        this.code = code;
    }
}
