/*
 * Background job with two behaviours picked by which constructor is used. Mode 0 streams an HTTP
 * GET response into a local file, posting the resulting File to the client's main handler on
 * success and passing any failure to the ErrorForwarder2. Mode 1 begins an upload: it wraps the
 * bytes, url and path in a CosUploadTask and hands that over as the success callback of a
 * credential POST made through ApiCallback. The untyped fields are cast according to mode inside
 * run, so each field's real type depends on the constructor that set it.
 */
package app.network;

import app.feedback.ui.FeedbackAttachmentHandler;
import app.feedback.ui.FeedbackTextCollector;
import app.payment.CallbackHandler;
import app.payment.UiTaskRunnable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class DownloadTask implements Runnable {
    /**
     * 0 for a file download, 1 for an upload; run switches on it.
     */
    public final int mode;
    public final Object owner;
    public final String url;
    /**
     * Holds a header Map in mode 0 and the upload byte array in mode 1.
     */
    public final Object payload;
    public final String path;
    /**
     * ErrorForwarder2 in mode 0, FeedbackTextCollector in mode 1.
     */
    public final Object callback;
    /**
     * StringCallback2 in mode 0, FeedbackAttachmentHandler in mode 1.
     */
    public final Object listener;

    public DownloadTask(ApiClient owner, String url, Map headers, ErrorForwarder2 callback, String path, StringCallback2 listener) {
        this.mode = 0;
        this.owner = owner;
        this.url = url;
        this.payload = headers;
        this.callback = callback;
        this.path = path;
        this.listener = listener;
    }

    public DownloadTask(CosCredentialFetcher owner, byte[] payload, String url, String path, FeedbackTextCollector callback, FeedbackAttachmentHandler listener) {
        this.mode = 1;
        this.owner = owner;
        this.payload = payload;
        this.url = url;
        this.path = path;
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ApiClient downloader = (ApiClient) this.owner;
                String url = this.url;
                Map<String, String> headers = (Map) this.payload;
                ErrorForwarder2 callback = (ErrorForwarder2) this.callback;
                String destPath = this.path;
                // Fails fast with a NullPointerException when no client was given, before any
                // connection is opened.
                downloader.getClass();
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    // Connect and read each give up after 30 seconds; a timeout surfaces as an
                    // exception and goes to the catch below.
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    ApiClient.applyHeaders(connection, headers);
                    int status = connection.getResponseCode();
                    // Only 2xx codes are treated as success; for example 204 is saved to the file,
                    // while 304 or 404 take the error branch.
                    if (status >= 200 && status < 300) {
                        connection.getContentLengthLong();
                        File destFile = new File(destPath);
                        File parent = destFile.getParentFile();
                        // Writing goes ahead when there is no parent, it already exists, or mkdirs
                        // creates it; the last exists check covers mkdirs returning false because
                        // the directory appeared meanwhile.
                        if (parent == null || parent.exists() || parent.mkdirs() || parent.exists()) {
                            try (InputStream is = new BufferedInputStream(connection.getInputStream())) {
                                try (FileOutputStream fos = new FileOutputStream(destFile)) {
                                    // Copies in 8 KB chunks and writes only the count each read
                                    // returned; for example a last read of 100 bytes writes 100,
                                    // not 8192.
                                    byte[] buffer = new byte[8192];
                                    while (true) {
                                        int read = is.read(buffer);
                                        if (read == -1) {
                                            break;
                                        }
                                        fos.write(buffer, 0, read);
                                    }
                                    fos.flush();
                                }
                            }
                            // Success is delivered through the main handler, whereas every failure
                            // path here calls the callback directly on this worker thread.
                            downloader.mainHandler.post(new UiTaskRunnable((StringCallback2) this.listener, 18, destFile));
                        } else {
                            callback.onFailure(new IOException("Unable to create destination directory."));
                        }
                    } else {
                        InputStream errStream = connection.getErrorStream();
                        byte[] err = ApiClient.readAllBytes(errStream);
                        // A null or zero-length error body becomes an empty string; otherwise the
                        // bytes are decoded as UTF-8 for the HttpException.
                        String errorBody = (err == null || err.length == 0) ? "" : new String(err, StandardCharsets.UTF_8);
                        callback.onFailure(new HttpException(status, errorBody));
                    }
                    return;
                } catch (Exception e) {
                    callback.onFailure(e);
                    return;
                } finally {
                    // Runs after every outcome, including the early returns, so the connection is
                    // released whether the download succeeded or not.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            default:
                CosCredentialFetcher fetcher = (CosCredentialFetcher) this.owner;
                FeedbackAttachmentHandler attachmentHandler = (FeedbackAttachmentHandler) this.listener;
                // The upload task is not run here; it becomes the success callback of the
                // credential request below.
                CosUploadTask task = new CosUploadTask(fetcher, (byte[]) this.payload, this.url, this.path, (FeedbackTextCollector) this.callback, attachmentHandler);
                ApiClient network = ApiClient.INSTANCE;
                CallbackHandler callbackHandler = new CallbackHandler(fetcher, 6, attachmentHandler);
                // Mode 1 of ApiCallback posts to the upload credential endpoint.
                ApiCallback apiCallback = new ApiCallback(network, task, callbackHandler, 1);
                // The same CallbackHandler is passed both to sendRequest and, through ApiCallback,
                // to the credential POST, so errors from either stage reach one handler.
                network.sendRequest(apiCallback, callbackHandler);
                return;
        }
    }
}
