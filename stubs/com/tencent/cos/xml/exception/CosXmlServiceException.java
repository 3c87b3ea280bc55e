// Stand-in for the Tencent Cloud COS SDK, which no registry serves: only the members the app calls.
package com.tencent.cos.xml.exception;

/**
 * The service refused a request: the HTTP status and the reply's text.
 */
public final class CosXmlServiceException extends Exception {
    public final int statusCode;

    public CosXmlServiceException(int statusCode, String message) {
        super("COS request failed: HTTP " + statusCode + (message.isEmpty() ? "" : " " + message));
        this.statusCode = statusCode;
    }
}
