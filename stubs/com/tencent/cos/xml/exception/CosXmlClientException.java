// Stand-in for the Tencent Cloud COS SDK, which no registry serves: only the members the app calls.
package com.tencent.cos.xml.exception;

public final class CosXmlClientException extends Exception {
    public CosXmlClientException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
