// Stand-in for the Tencent Cloud COS SDK, which no registry serves: only the members the app calls.
package com.tencent.cos.xml.model;

/**
 * A finished request: the object's URL and the HTTP status.
 */
public final class CosXmlResult {
    public final String accessUrl;
    public final int httpCode;

    public CosXmlResult(String accessUrl, int httpCode) {
        this.accessUrl = accessUrl;
        this.httpCode = httpCode;
    }
}
