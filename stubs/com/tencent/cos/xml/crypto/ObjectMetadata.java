// Stand-in for the Tencent Cloud COS SDK, which no registry serves: only the members the app calls.
package com.tencent.cos.xml.crypto;

public final class ObjectMetadata {
    public String contentType;

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
