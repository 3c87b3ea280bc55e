/*
 * Implements the COS SDK progress callback; kind only selects a switch branch, and both branches
 * do nothing, as do the two private helpers, so any kind behaves the same.
 */
package app.network;

import com.tencent.cos.xml.listener.CosXmlProgressListener;

/** Progress listener for COS uploads; progress updates are ignored. */
public final class UploadProgressListener implements CosXmlProgressListener {

    public final int kind;

    public UploadProgressListener(int kind) { this.kind = kind; }

    private final void reportBytes(long bytesDone, long totalBytes) { }

    private final void reportTotal(long totalBytes, long uploadedTotal) { }

    @Override public final void onProgress(long uploaded, long total) {
        switch (kind) {
            case 0:
                break;
            default:
                break;
        }
    }
}
