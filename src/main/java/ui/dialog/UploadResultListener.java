/*
 * Turns a finished COS upload into either a URL for the caller or a reported failure; the fetcher
 * supplies the URL builder and the main-thread handler, and the credential supplies the bucket and
 * region that the URL names.
 */
package ui.dialog;

import app.network.CosCredentialFetcher;
import app.network.ErrorCallback2;
import app.network.StringCallback;
import app.network.UploadCredential;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

/**
 * Merged holder; kinds 1 (the avatar) and 2 (a feedback attachment) hear how a COS upload
 * ended: the uploaded object's URL goes to the handler on the main thread, a failure to the error
 * callback.
 */
public final class UploadResultListener implements CosXmlResultListener {
    public final CosCredentialFetcher fetcher;
    public final UploadCredential credential;
    public final String objectKey;
    public final StringCallback handler;
    public final ErrorCallback2 errorCallback;
    public final int kind;

    public UploadResultListener(CosCredentialFetcher fetcher, UploadCredential credential, String objectKey, StringCallback handler, ErrorCallback2 errorCallback, int kind) {
        this.fetcher = fetcher;
        this.credential = credential;
        this.objectKey = objectKey;
        this.handler = handler;
        this.errorCallback = errorCallback;
        this.kind = kind;
    }

    @Override
    public void onSuccess(CosXmlRequest request, CosXmlResult result) {
        // The URL is built from the credential's bucket and region plus this listener's object
        // key, so the key has to be the one the upload request used.
        String url = CosCredentialFetcher.buildCosUrl(fetcher, credential.bucket, credential.region, objectKey);
        // The handler runs through the fetcher's main handler, not on the thread that delivered
        // the result.
        fetcher.mainHandler.post(() -> handler.accept(url));
    }

    @Override
    public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
        // The client-side exception is passed when there is one, else the service's; if both are
        // null, null goes on.
        fetcher.notifyFailure(errorCallback, clientException != null ? clientException : serviceException);
    }
}
