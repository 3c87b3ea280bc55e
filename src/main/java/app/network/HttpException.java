/*
 * IOException with a message and an optional cause; one constructor builds an out-of-space report
 * from position, limit and length, and another builds an HTTP status line.
 */
package app.network;

import java.io.IOException;

public final class HttpException extends IOException {
    public HttpException(String message) {
        super(message);
    }
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
    public HttpException(long pos, long limit, int len, IndexOutOfBoundsException cause) {
        super("CodedOutputStream was writing to a flat byte array and ran out of space.: " + "Pos: " + pos + ", limit: " + limit + ", len: " + len, cause);
    }
    /**
     * Code 404 with "Not Found" gives "HTTP 404: Not Found"; an empty message gives just "HTTP
     * 404".
     */
    public HttpException(int code, String message) {
        super("HTTP " + code + (message.isEmpty() ? "" : ": " + message));
    }
}
