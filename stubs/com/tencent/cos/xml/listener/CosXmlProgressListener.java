// Stand-in for the Tencent Cloud COS SDK, which no registry serves: only the members the app calls.
package com.tencent.cos.xml.listener;

/**
 * Hears how many bytes of an upload are done out of the total.
 */
public interface CosXmlProgressListener {
    void onProgress(long complete, long target);
}
