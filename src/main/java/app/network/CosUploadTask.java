/*
 * Uploads a file's bytes to COS object storage once a credential response arrives, and can also
 * queue an auth request on a login manager's handler. The six constructor fields are cast to
 * different types depending on which method runs, so each instance is built for one path only. In
 * onSuccess, the response is parsed into a success flag, a message and an UploadCredential, which
 * are checked in turn. An object key is then built from pathPrefix and the first non-blank
 * credential path, and an async put is started. Any failure before or while starting the put goes
 * to notifyFailure on the owner, with the same FeedbackAttachmentHandler.
 */
package app.network;

import android.content.Context;

import app.feedback.ui.FeedbackAttachmentHandler;
import app.feedback.ui.FeedbackTextCollector;
import app.home.listeners.DispatchRunnable;
import app.wrapper.TaggedHolder;
import auth.login.AuthResultListener;
import auth.login.XLoginManager;
import app.recognition.settings.LanguageSelection;
import app.holder.ActivityHolder;
import text.StringUtils;
import ui.dialog.UploadResultListener;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.CosXmlSimpleService;
import com.tencent.cos.xml.crypto.ObjectMetadata;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import java.util.List;

/**
 * Fields are cast per use. In enqueue, owner is a TaggedHolder and data a listener. In onSuccess,
 * owner is a CosCredentialFetcher, data the file bytes, task a FeedbackTextCollector and callback a
 * FeedbackAttachmentHandler.
 */
public final class CosUploadTask implements SuccessCallback {
    public final Object owner; public final Object data; public final String pathPrefix; public final String fileName; public final Object task; public final Object callback;
    public CosUploadTask(Object owner, Object data, String pathPrefix, String fileName, Object task, Object callback) {
        this.owner = owner; this.data = data; this.pathPrefix = pathPrefix; this.fileName = fileName; this.task = task; this.callback = callback;
    }

    /**
     * For this path, task and callback must hold Strings, since both are cast to String and passed
     * into the ActivityHolder along with pathPrefix, fileName, intent and feedback.
     */
    public void enqueue(String intent, String feedback) {
        final TaggedHolder holder = (TaggedHolder) owner;
        final ActivityHolder request = new ActivityHolder(pathPrefix, fileName, intent, feedback, (String) task, (String) callback);
        XLoginManager loginManager = (XLoginManager) holder.third;
        // The DispatchRunnable is posted, not run inline, so it runs on the login manager's
        // handler with the fixed code 15 and the listener held in data.
        loginManager.handler.post(new DispatchRunnable(loginManager, ((AuthResultListener) data), request, 15));
    }

    @Override public void onSuccess(Object response) {
        byte[] fileBytes = (byte[]) data; FeedbackTextCollector typeName = (FeedbackTextCollector) task; String moduleName = fileName; final CosCredentialFetcher uploadHelper = (CosCredentialFetcher) CosUploadTask.this.owner;
        // The trimmed fileName becomes the content type, which is set on the request only when it
        // is non-empty.
        String mimeType = CosCredentialFetcher.toTrimmedString(moduleName);
        // The parsed result is used with first as the success flag, second as the error message
        // and third as the UploadCredential.
        LanguageSelection languageSelection = CosCredentialFetcher.parseCredentialResponse(response);
        FeedbackAttachmentHandler callback3 = (FeedbackAttachmentHandler) CosUploadTask.this.callback;
        if (!languageSelection.first) {
            // A non-empty message from the response is kept; an empty one is replaced by the
            // default text before failure is reported.
            String message = ((String) languageSelection.second); if (!message.isEmpty()) { } else { message = "Failed to obtain upload credential."; } uploadHelper.notifyFailure(callback3, new HttpException(message));
        } else {
        UploadCredential credential = (UploadCredential) languageSelection.third;
        // Only bucket, region, secretId and secretKey are checked for emptiness; token and the
        // start and expiry times are passed on unchecked.
        if (credential == null || credential.bucket.isEmpty() || credential.region.isEmpty() || credential.secretId.isEmpty() || credential.secretKey.isEmpty()) { uploadHelper.notifyFailure(callback3, new HttpException("Upload credential payload is incomplete.")); } else {
        Context cosXmlServiceConfig = CosCredentialFetcher.currentAppContext();
        // The application context is required to build the CosXmlService, so the upload cannot
        // start without it.
        if (cosXmlServiceConfig == null) { uploadHelper.notifyFailure(callback3, new HttpException("Application context is unavailable.")); } else {
        List pathList = credential.paths;
        // The object file name is taken from the trimmed pathPrefix, not from fileName.
        String region = CosCredentialFetcher.toTrimmedString(pathPrefix);
        String cosKey = "";
        if (!region.isEmpty()) {
            // Keep safe characters only; runs of other characters become a single '_'.
            StringBuilder sb = new StringBuilder(); boolean lastUnderscore = false;
            // For example, "(a b)" becomes "a_b": the leading '(' is dropped because nothing has
            // been appended yet, the space becomes '_', and the trailing '_' from ')' is removed
            // below.
            for (int j = 0; j < region.length(); j++) {
                char c = region.charAt(j);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') { sb.append(c); lastUnderscore = false; }
                else if (!lastUnderscore && sb.length() > 0) { sb.append('_'); lastUnderscore = true; }
            }
            // This also removes underscores that were literally at the end of the input, so "a_"
            // becomes "a".
            while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '_') { sb.deleteCharAt(sb.length() - 1); }
            cosKey = sb.toString();
        }
        // The timestamp name is used when pathPrefix is empty or has no allowed characters.
        if (cosKey.isEmpty()) { cosKey = "feedback_" + System.currentTimeMillis() + ".dat"; }
        String resolvedPath = "";
        // The first entry that is non-blank after trimming wins; later paths are ignored.
        for (String s : (List<String>) pathList) { s = CosCredentialFetcher.toTrimmedString(s); if (!s.isEmpty()) { resolvedPath = s; break; } }
        if (resolvedPath.isEmpty()) { resolvedPath = "feedback/"; }
        // Leading slashes are stripped, so "/logs/" becomes "logs/".
        while (resolvedPath.startsWith("/")) { resolvedPath = resolvedPath.substring(1); }
        // A '*' in the path template is replaced by the file name.
        int wildcardIdx = resolvedPath.lastIndexOf(42);
        String objectKey;
        if (wildcardIdx >= 0) { objectKey = resolvedPath.substring(0, wildcardIdx) + cosKey + resolvedPath.substring(wildcardIdx + 1); }
        else if (resolvedPath.endsWith("/")) { objectKey = StringUtils.concat(resolvedPath, cosKey); }
        else { objectKey = StringUtils.concat(resolvedPath, "/", cosKey); }
        // These are temporary session credentials: the secret pair plus token and validity window,
        // attached to this one request.
        SessionQCloudCredentials sessionCredentials = new SessionQCloudCredentials(
                credential.secretId, credential.secretKey, credential.token, credential.startTime, credential.expiredTime);
        // Exceptions from building the service or the request go to the same failure callback as
        // the checks above.
        try {
            CosXmlServiceConfig cosXmlConfig = new CosXmlServiceConfig.Builder()
                    .setRegion(credential.region).isHttps(true).builder();
            CosXmlSimpleService cosXmlSimpleService = new CosXmlService(cosXmlServiceConfig.getApplicationContext(), cosXmlConfig);
            PutObjectRequest putObjectRequest = new PutObjectRequest(credential.bucket, objectKey, fileBytes);
            putObjectRequest.setCredential(sessionCredentials);
            if (!mimeType.isEmpty()) {
                ObjectMetadata metadata = new ObjectMetadata();
                metadata.setContentType(mimeType); putObjectRequest.setMetadata(metadata);
            }
            putObjectRequest.setProgressListener(new UploadProgressListener(1));
            // The put is asynchronous; its outcome is reported by UploadResultListener, which
            // receives the credential, the final key, the text collector and the handler.
            cosXmlSimpleService.putObjectAsync(putObjectRequest,
                    new UploadResultListener(uploadHelper, credential, objectKey, typeName, callback3, 2));
        } catch (Exception putException) {
            uploadHelper.notifyFailure(callback3, putException);
        }
        }
        }
        }
    }
}
