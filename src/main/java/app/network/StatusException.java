/*
 * IOException that keeps the numeric status code alongside its message so callers can inspect it.
 */
package app.network;

import java.io.IOException;

public final class StatusException extends IOException {
    public final int statusCode;

    public StatusException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
