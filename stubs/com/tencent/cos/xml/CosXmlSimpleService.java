// Stand-in for the Tencent Cloud COS SDK, which no registry serves: only the members the app calls.
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Puts objects into a COS bucket with the XML API: a PUT to
 * {bucket}.cos.{region}.myqcloud.com/{key}, signed with the request's temporary credentials
 * (q-sign-algorithm=sha1 over the method, path and host), its session token in
 * x-cos-security-token. The listener hears the outcome on OkHttp's thread.
 */
public class CosXmlSimpleService {
    public final Context context;
    public final CosXmlServiceConfig config;
    public final OkHttpClient httpClient = new OkHttpClient();

    public CosXmlSimpleService(Context context, CosXmlServiceConfig config) {
        this.context = context;
        this.config = config;
    }

    public void putObjectAsync(PutObjectRequest request, CosXmlResultListener listener) {
        String host = request.bucket + ".cos." + config.region + ".myqcloud.com";
        String path = "/" + request.cosPath;
        String url = (config.https ? "https://" : "http://") + host + path;
        String contentType = request.metadata != null && request.metadata.contentType != null
                ? request.metadata.contentType : "application/octet-stream";
        Request.Builder builder = new Request.Builder()
                .url(url)
                .put(RequestBody.create(request.data, MediaType.parse(contentType)));
        SessionQCloudCredentials credential = request.credential;
        if (credential != null) {
            try {
                builder.header("Authorization", sign(credential, "put", path, host));
            } catch (GeneralSecurityException e) {
                listener.onFail(request, new CosXmlClientException(e), null);
                return;
            }
            if (credential.token != null && !credential.token.isEmpty()) {
                builder.header("x-cos-security-token", credential.token);
            }
        }
        httpClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFail(request, new CosXmlClientException(e), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response closing = response) {
                    if (response.isSuccessful()) {
                        if (request.progressListener != null) {
                            // This stub reports progress once, after a successful response, with
                            // the whole data length as both done and total. The COS SDK reports
                            // progress as the upload proceeds.
                            request.progressListener.onProgress(request.data.length, request.data.length);
                        }
                        listener.onSuccess(request, new CosXmlResult(url, response.code()));
                    } else {
                        ResponseBody body = response.body();
                        listener.onFail(request, null, new CosXmlServiceException(response.code(), body == null ? "" : body.string().trim()));
                    }
                }
            }
        });
    }

    /**
     * The Authorization value for one request, valid over the credential's time span.
     */
    public static String sign(SessionQCloudCredentials credential, String method, String path, String host) throws GeneralSecurityException {
        String keyTime = credential.startTime + ";" + credential.expiredTime;
        String signKey = hex(hmacSha1(credential.secretKey, keyTime));
        String httpString = method + "\n" + path + "\n\nhost=" + host.toLowerCase(java.util.Locale.US) + "\n";
        String stringToSign = "sha1\n" + keyTime + "\n" + hex(MessageDigest.getInstance("SHA-1").digest(httpString.getBytes(StandardCharsets.UTF_8))) + "\n";
        String signature = hex(hmacSha1(signKey, stringToSign));
        return "q-sign-algorithm=sha1&q-ak=" + credential.secretId + "&q-sign-time=" + keyTime + "&q-key-time=" + keyTime
                + "&q-header-list=host&q-url-param-list=&q-signature=" + signature;
    }

    private static byte[] hmacSha1(String key, String text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }
}
