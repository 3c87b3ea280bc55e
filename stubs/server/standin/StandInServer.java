/*
 * Stand-in (test-side, never part of the app) for the servers the app calls: backend.example,
 * api.server.example, server.example, translate.example, status.service.example, X's api.x.com and
 * the COS bucket host. They do not exist here, so one HTTPS server on this machine's port 443, on
 * okhttp3's mockwebserver, answers all of them; the hosts file beside it points those names at this
 * machine and its certificate is made trusted by this JVM's default trust. Each answer is computed
 * from the request and the state kept in memory (accounts and their tokens).
 */
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import com.tencent.cos.xml.CosXmlSimpleService;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer extends Dispatcher {
    /** The names the certificate is issued for: the hosts file's names. */
    static final String[] HOSTS = {"backend.example", "api.server.example", "server.example", "translate.example",
            "status.service.example", "api.x.com", "x.com", "standin-bucket.cos.local.myqcloud.com", "localhost"};
    static final long TOKEN_SECONDS = 7200;
    /** The sign-in clients registered with X and Google: the app's configured ids. */
    static final String X_CLIENT_ID = "voxigo-x-client";
    static final String X_REDIRECT_URI = "voxigo://x-login";
    static final String GOOGLE_CLIENT_ID = "voxigo-google-server";
    static final String BUCKET = "standin-bucket";
    /** The merchant's WeChat Pay app and account, and the key the server signs the app's pay request with. */
    static final String WECHAT_APP_ID = "wxvoxigostandin";
    static final String WECHAT_MERCHANT_ID = "1900000001";
    static final String WECHAT_MERCHANT_KEY = "standin-merchant-key";
    static final String REGION = "local";

    private static StandInServer instance;

    public final MockWebServer server = new MockWebServer();
    final Map<String, Account> accountsByDevice = new HashMap<>();
    final Map<String, Account> accountsByToken = new HashMap<>();
    /** Accounts by how they sign in: "phone:", "email:", "google:" or "x:" and the id. */
    final Map<String, Account> accountsBySignIn = new HashMap<>();
    /** Codes sent by SMS or e-mail, by "phone:" or "email:" and the address, until used. */
    final Map<String, String> sentCodes = new HashMap<>();
    /** X's side: authorization codes with their PKCE challenge and user, tokens with their user. */
    final Map<String, String[]> xCodes = new HashMap<>();
    /** X users so far: each sign-in at X is a user of its own. */
    final AtomicInteger xUsers = new AtomicInteger();
    final Map<String, String> xTokens = new HashMap<>();
    /** COS temporary keys by secret id: the secret key, session token, expiry and allowed prefix. */
    final Map<String, String[]> cosKeys = new HashMap<>();
    /** Feedback as sent, with the user id of its account. */
    public final java.util.List<JSONObject> feedback = new java.util.ArrayList<>();
    /** WeChat Pay orders by out_trade_no: the goods, the account's user id, whether paid, how often queried. */
    public final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private int nextUserId = 1000;
    /** The translation socket's sessions, by session id, and whose each one is. */
    public final Map<String, TranslateSession> sessions = new LinkedHashMap<>();
    final Map<String, Account> sessionAccounts = new HashMap<>();
    /** Which account each bound MAC belongs to. */
    final Map<String, Account> deviceOwners = new HashMap<>();
    /** Files it serves (speech, images), by path, with their types. */
    public final Map<String, byte[]> media = new HashMap<>();
    final Map<String, String> mediaTypes = new HashMap<>();

    /** Starts the server once per JVM and returns it. */
    public static synchronized StandInServer start() throws Exception {
        if (instance == null) {
            StandInServer created = new StandInServer();
            created.listen();
            instance = created;
        }
        return instance;
    }

    private void listen() throws Exception {
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in CA").build();
        HeldCertificate.Builder leaf = new HeldCertificate.Builder().commonName(HOSTS[0]).signedBy(root);
        for (String host : HOSTS) {
            leaf.addSubjectAlternativeName(host);
        }
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(leaf.build(), root.certificate()).build();
        trust(root);
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.setProtocols(java.util.Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    /** Adds the stand-in's root to this JVM's default trust, for HttpURLConnection and OkHttp alike. */
    private static void trust(HeldCertificate root) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("standin", root.certificate());
        File file = File.createTempFile("standin-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "standin".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SSLContext context = new HandshakeCertificates.Builder().addTrustedCertificate(root.certificate()).build().sslContext();
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            String path = request.getRequestUrl().encodedPath();
            if ("GET".equals(request.getMethod()) && media.containsKey(path)) {
                return new MockResponse().setHeader("Content-Type", mediaTypes.get(path)).setBody(new Buffer().write(media.get(path)));
            }
            if ("PUT".equals(request.getMethod()) && String.valueOf(request.getHeader("Host")).endsWith(".myqcloud.com")) {
                return cosPut(request, path);
            }
            JSONObject body = jsonBody(request);
            // The switch looks only at the path and never at the Host header, so every name in
            // HOSTS answers every path. Each real service answers only its own paths, and a path
            // that two of them shared could not be told apart here.
            switch (path) {
                case "/api/v1/login_device_id":
                    return loginDevice(request, body);
                case "/api/v1/user_info":
                    return withAccount(request, body, this::userInfo);
                case "/api/v1/dual_ear_translate":
                    return withAccount(request, body, this::translate);
                case "/api/v1/benefit_quota_list":
                    return withAccount(request, body, this::benefitQuota);
                case "/api/v1/benefit_deduct":
                    return withAccount(request, body, this::benefitDeduct);
                case "/api/v1/macaddr_bind":
                    return withAccount(request, body, this::macBind);
                case "/api/v1/macaddr_bind_list":
                    return withAccount(request, body, (account, query) -> ok(new JSONObject()
                            .put("bindings", new JSONArray(account.devices.values()))));
                case "/api/v1/macaddr_unbind":
                    return withAccount(request, body, this::macUnbind);
                case "/":
                    // status.service.example: reachable.
                    return new MockResponse().setResponseCode(200);
                case "/api/v1/device_ble_names_query":
                    return withAccount(request, body, (account, query) -> ok(new JSONObject()
                            .put("ble_names", new JSONArray().put(bleName(query.optString("device_name"), query.optString("macaddr"))))));
                case "/api/v1/oral_practice_scene_list":
                    return withAccount(request, body, this::sceneList);
                case "/api/v1/oral_practice_scene_favorite_create":
                    return withAccount(request, body, (account, scene) -> sceneChange(account.favoriteScenes, scene));
                case "/api/v1/oral_practice_scene_delete":
                    return withAccount(request, body, (account, scene) -> sceneChange(account.deletedScenes, scene));
                case "/api/v1/oral_practice_scene_detail":
                    return withAccount(request, body, this::sceneDetail);
                case "/api/v1/oral_practice_submit":
                    return withAccount(request, body, this::practiceSubmit);
                case "/api/v1/text_translate":
                    return textTranslate(body);
                case "/api/v1/text_to_speech":
                    return textToSpeech(body);
                case "/api/v1/word_image":
                    return wordImage(body);
                case "/api/v1/sms_send_code":
                    return sendCode(request, "phone:" + body.optString("phone_no").trim());
                case "/api/v1/email_send_code":
                    return sendCode(request, "email:" + body.optString("email").trim().toLowerCase(Locale.US));
                case "/api/v1/login_sms":
                    return loginWithCode("phone:" + body.optString("phone_no").trim(), body);
                case "/api/v1/login_email":
                    return loginWithCode("email:" + body.optString("email").trim().toLowerCase(Locale.US), body);
                case "/api/v1/login_google2":
                    return loginGoogle(body);
                case "/api/v1/login_x":
                    return loginX(body);
                case "/i/oauth2/authorize":
                    return xAuthorize(request);
                case "/2/oauth2/token":
                    return xToken(request);
                case "/2/users/me":
                    return xUser(request);
                case "/api/v1/user_nickname_update":
                    return withAccount(request, body, this::nicknameUpdate);
                case "/api/v1/cos_upload_credential":
                    return withAccount(request, body, this::cosCredential);
                case "/api/v1/user_avatar_update":
                    return withAccount(request, body, this::avatarUpdate);
                case "/api/v1/user_cancel":
                    return withAccount(request, body, this::cancel);
                case "/api/v1/user_feedback_create":
                    return withAccount(request, body, this::feedbackCreate);
                case "/api/v1/goods_category_list":
                    return withAccount(request, body, (account, query) -> ok(new JSONObject().put("categories", loadData("goods.json"))));
                case "/api/v1/wechat_pay":
                    return withAccount(request, body, this::weChatPay);
                case "/api/v1/wechat_pay_query":
                    return withAccount(request, body, this::weChatPayQuery);
                default:
                    return new MockResponse().setResponseCode(404).setBody("{\"code\":404,\"message\":\"no such path: " + path + "\"}");
            }
        } catch (JSONException e) {
            return error(400, "malformed request: " + e.getMessage());
        }
    }

    // ---- sign-in ----

    /** An account for each device id; a second call for the same device finds the same account. */
    private MockResponse loginDevice(RecordedRequest request, JSONObject body) throws JSONException {
        String deviceId = request.getHeader("X-Device-ID");
        if (deviceId == null || deviceId.trim().isEmpty()) {
            return error(400, "X-Device-ID is required");
        }
        Account account = accountsByDevice.get(deviceId);
        if (account == null) {
            account = new Account("u" + nextUserId++, body.optString("nation"));
            account.deviceId = deviceId;
            accountsByDevice.put(deviceId, account);
        }
        return ok(issueTokens(account).put("device_id", deviceId));
    }

    /** New tokens for the account: its user fields beside the access and refresh tokens. */
    JSONObject issueTokens(Account account) throws JSONException {
        accountsByToken.remove(account.accessToken);
        account.accessToken = "at-" + UUID.randomUUID();
        account.refreshToken = "rt-" + UUID.randomUUID();
        accountsByToken.put(account.accessToken, account);
        return new JSONObject()
                .put("access_token", account.accessToken)
                .put("refresh_token", account.refreshToken)
                .put("expires_in", TOKEN_SECONDS)
                .put("user_id", account.userId)
                .put("display_name", account.nickname);
    }

    /** "Sends" a code to a phone or address: printed, as the message would deliver it, and kept. */
    private MockResponse sendCode(RecordedRequest request, String to) throws JSONException {
        if (request.getHeader("X-Device-ID") == null || to.endsWith(":")) {
            return error(400, "X-Device-ID and the phone number or address are required");
        }
        String code = String.format(Locale.US, "%06d", new java.security.SecureRandom().nextInt(1000000));
        sentCodes.put(to, code);
        System.out.println("[stand-in server] message to " + to.substring(to.indexOf(':') + 1) + ": your code is " + code);
        return ok(new JSONObject());
    }

    /** The code last sent to that phone or address, as its owner reads it in the message. */
    public synchronized String sentCode(String phoneOrAddress) {
        String key = phoneOrAddress.contains("@") ? "email:" + phoneOrAddress.toLowerCase(Locale.US) : "phone:" + phoneOrAddress;
        return sentCodes.get(key);
    }

    /** Signs in with the code sent there; the phone or address finds its account, or gets a new one. */
    private MockResponse loginWithCode(String signIn, JSONObject body) throws JSONException {
        String code = sentCodes.get(signIn);
        if (code == null || !code.equals(body.optString("code").trim())) {
            return json(200, new JSONObject().put("code", -1).put("message", "The verification code is wrong."));
        }
        sentCodes.remove(signIn);
        Account account = signInAccount(signIn, "");
        if (signIn.startsWith("phone:")) {
            account.phone = signIn.substring(6);
        } else {
            account.email = signIn.substring(6);
        }
        return signedIn(account);
    }

    /** Google's ID token (the stand-in hub's unsigned JWT) for this server's client names the account. */
    private MockResponse loginGoogle(JSONObject body) throws JSONException {
        String[] parts = body.optString("id_token").split("\\.");
        // A Google ID token is an RS256-signed JWT that carries iss and exp claims. Only the
        // payload's aud and sub are read here, so the signature, issuer and expiry go unchecked.
        JSONObject claims = parts.length < 2 ? new JSONObject()
                : new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        if (!GOOGLE_CLIENT_ID.equals(claims.optString("aud")) || claims.optString("sub").isEmpty()) {
            return json(200, new JSONObject().put("code", -1).put("message", "The Google sign-in is not valid."));
        }
        Account account = signInAccount("google:" + claims.getString("sub"), body.optString("nation"));
        account.google = claims.optString("email");
        if (account.email == null) {
            account.email = account.google;
        }
        return signedIn(account);
    }

    /** X's access token names the X user, whose account signs in. */
    private MockResponse loginX(JSONObject body) throws JSONException {
        String xUser = xTokens.get(body.optString("access_token"));
        if (xUser == null) {
            return json(200, new JSONObject().put("code", -1).put("message", "The X sign-in is not valid."));
        }
        Account account = signInAccount("x:" + xUser, body.optString("nation"));
        account.x = xUsername(xUser);
        return signedIn(account);
    }

    private Account signInAccount(String signIn, String nation) {
        Account account = accountsBySignIn.get(signIn);
        if (account == null) {
            account = new Account("u" + nextUserId++, nation);
            accountsBySignIn.put(signIn, account);
        }
        return account;
    }

    private MockResponse signedIn(Account account) throws JSONException {
        JSONObject tokens = issueTokens(account);
        return ok(new JSONObject()
                .put("token_info", new JSONObject().put("access_token", tokens.get("access_token"))
                        .put("refresh_token", tokens.get("refresh_token")).put("expires_in", TOKEN_SECONDS))
                .put("user_info", new JSONObject().put("user_id", account.userId).put("nickname", account.nickname)));
    }

    // ---- X's OAuth ----

    /** The browser's visit: the user (a new X user here) allows the app, and goes back with a code. */
    private MockResponse xAuthorize(RecordedRequest request) {
        okhttp3.HttpUrl url = request.getRequestUrl();
        // X also accepts the plain challenge method, but only S256 gets through here.
        if (!X_CLIENT_ID.equals(url.queryParameter("client_id")) || !X_REDIRECT_URI.equals(url.queryParameter("redirect_uri"))
                || !"S256".equals(url.queryParameter("code_challenge_method"))) {
            return new MockResponse().setResponseCode(400).setBody("Unknown client, redirect or challenge method.");
        }
        // X shows its sign-in and consent page at this step; here the redirect comes at once. Each
        // visit makes a new X user, so two sign-ins through X never reach the same account.
        String code = "xc-" + UUID.randomUUID();
        String userId = String.valueOf(7000 + xUsers.incrementAndGet());
        xCodes.put(code, new String[]{url.queryParameter("code_challenge"), userId});
        try {
            return new MockResponse().setResponseCode(302).setHeader("Location", X_REDIRECT_URI + "?state="
                    + java.net.URLEncoder.encode(String.valueOf(url.queryParameter("state")), "UTF-8") + "&code=" + code);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The code for a token, once the PKCE verifier hashes to the challenge it was issued with. */
    private MockResponse xToken(RecordedRequest request) throws JSONException {
        okhttp3.HttpUrl form = okhttp3.HttpUrl.parse("https://x.com/?" + request.getBody().clone().readUtf8());
        String[] issued = xCodes.remove(String.valueOf(form.queryParameter("code")));
        String verifier = String.valueOf(form.queryParameter("code_verifier"));
        String hashed;
        try {
            hashed = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // OAuth 2.0 requires the redirect_uri sent at this step to match the one that was
        // authorized, but it is not read here. Only the code, verifier, client_id and grant_type
        // decide the answer.
        if (issued == null || !hashed.equals(issued[0]) || !X_CLIENT_ID.equals(form.queryParameter("client_id"))
                || !"authorization_code".equals(form.queryParameter("grant_type"))) {
            return json(400, new JSONObject().put("error", "invalid_request")
                    .put("error_description", "Value passed for the authorization code or verifier was invalid."));
        }
        String token = "xt-" + UUID.randomUUID();
        xTokens.put(token, issued[1]);
        // The scope names offline.access, for which X also returns a refresh_token, yet none is
        // given here. The token kept in xTokens never expires, whereas X's access tokens stop
        // working after two hours.
        return json(200, new JSONObject().put("token_type", "bearer").put("access_token", token)
                .put("expires_in", TOKEN_SECONDS).put("scope", "tweet.read users.read offline.access"));
    }

    private MockResponse xUser(RecordedRequest request) throws JSONException {
        String authorization = String.valueOf(request.getHeader("Authorization"));
        String userId = xTokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (userId == null) {
            return json(401, new JSONObject().put("title", "Unauthorized").put("detail", "Unauthorized"));
        }
        return json(200, new JSONObject().put("data", new JSONObject().put("id", userId)
                .put("name", "X user " + userId).put("username", xUsername(userId))));
    }

    private static String xUsername(String userId) {
        return "xuser" + userId;
    }

    // ---- feedback ----

    /** Keeps the feedback; each attachment must be an object of the bucket that it holds. */
    private MockResponse feedbackCreate(Account account, JSONObject body) throws JSONException {
        if (body.optString("issue_description").trim().isEmpty()) {
            return json(200, new JSONObject().put("code", -1).put("message", "issue_description is required"));
        }
        JSONArray attachments = body.optJSONArray("attachments") == null ? new JSONArray() : body.getJSONArray("attachments");
        for (int i = 0; i < attachments.length(); i++) {
            okhttp3.HttpUrl url = okhttp3.HttpUrl.parse(attachments.optString(i));
            if (url == null || !url.host().endsWith(".myqcloud.com") || !media.containsKey(url.encodedPath())) {
                return json(200, new JSONObject().put("code", -1).put("message", "Unknown attachment: " + attachments.optString(i)));
            }
        }
        feedback.add(new JSONObject(body.toString()).put("user_id", account.userId));
        // No message: the app thanks the user in its own words.
        return json(200, new JSONObject().put("code", 1).put("data", new JSONObject().put("feedback_id", feedback.size())));
    }

    // ---- purchase ----

    /**
     * An order for the goods that the WeChat product id names, with the six parameters of the
     * app's pay request, signed over appid, timestamp, noncestr and prepayid.
     */
    private MockResponse weChatPay(Account account, JSONObject body) throws JSONException {
        String productId = body.optString("platform_goods_id").trim();
        JSONObject goods = null;
        JSONArray categories = loadData("goods.json");
        for (int i = 0; i < categories.length(); i++) {
            JSONArray items = categories.getJSONObject(i).getJSONArray("goods");
            for (int j = 0; j < items.length(); j++) {
                if (items.getJSONObject(j).getJSONArray("platforms").toString().contains("\"" + productId + "\"")) {
                    goods = items.getJSONObject(j);
                }
            }
        }
        if (productId.isEmpty() || goods == null) {
            return json(200, new JSONObject().put("code", -1).put("message", "No goods have this product id."));
        }
        String outTradeNo = "VG" + System.currentTimeMillis() + orders.size();
        // The prepay id is made locally here, rather than returned by WeChat Pay's order call.
        String prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String sign;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(WECHAT_MERCHANT_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // WeChat Pay signs this same four-line string with the merchant's RSA private key
            // (SHA256withRSA). Here an HMAC-SHA256 with a shared key is sent instead, so the sign
            // field matches no WeChat Pay signature.
            sign = Base64.getEncoder().encodeToString(mac.doFinal((WECHAT_APP_ID + "\n" + timestamp + "\n" + nonce + "\n"
                    + prepayId + "\n").getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        orders.put(outTradeNo, new JSONObject().put("user_id", account.userId).put("goods_id", goods.getInt("id"))
                .put("prepay_id", prepayId).put("paid", false).put("queries", 0));
        return ok(new JSONObject().put("appid", WECHAT_APP_ID).put("partnerid", WECHAT_MERCHANT_ID)
                .put("prepayid", prepayId).put("package", "Sign=WXPay").put("noncestr", nonce)
                .put("timestamp", timestamp).put("sign", sign).put("out_trade_no", outTradeNo));
    }

    /** The order's state as the server holds it: no payment reaches it here, so never paid. */
    private MockResponse weChatPayQuery(Account account, JSONObject body) throws JSONException {
        JSONObject order = orders.get(body.optString("out_trade_no"));
        if (order == null || !account.userId.equals(order.getString("user_id"))) {
            return json(200, new JSONObject().put("code", -1).put("message", "No such order."));
        }
        order.put("queries", order.getInt("queries") + 1);
        return ok(new JSONObject().put("out_trade_no", body.optString("out_trade_no"))
                .put("trade_state", order.getBoolean("paid") ? "SUCCESS" : "NOTPAY").put("paid", order.getBoolean("paid")));
    }

    // ---- profile ----

    private MockResponse nicknameUpdate(Account account, JSONObject body) throws JSONException {
        String nickname = body.optString("nickname").trim();
        if (nickname.isEmpty()) {
            return json(200, new JSONObject().put("code", -1).put("message", "nickname is required"));
        }
        account.nickname = nickname;
        return ok(new JSONObject().put("user_info", new JSONObject().put("user_id", account.userId).put("nickname", nickname)));
    }

    private MockResponse avatarUpdate(Account account, JSONObject body) throws JSONException {
        account.avatar = body.optString("avatar").trim();
        return ok(new JSONObject().put("user_info", new JSONObject().put("user_id", account.userId).put("avatar", account.avatar)));
    }

    /** Removes the account: its tokens, sign-ins and devices are gone. */
    private MockResponse cancel(Account account, JSONObject body) throws JSONException {
        accountsByToken.values().remove(account);
        accountsByDevice.values().remove(account);
        accountsBySignIn.values().remove(account);
        deviceOwners.values().removeIf(owner -> owner == account);
        return ok(new JSONObject().put("user_id", account.userId));
    }

    /** Whether the account is still kept. */
    public synchronized boolean exists(Account account) {
        return accountsByToken.containsValue(account) || accountsByDevice.containsValue(account) || accountsBySignIn.containsValue(account);
    }

    // ---- COS ----

    /** Temporary keys for the account's own folder of the bucket, for half an hour. */
    private MockResponse cosCredential(Account account, JSONObject body) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        String secretId = "AKID" + UUID.randomUUID().toString().replace("-", "");
        String secretKey = UUID.randomUUID().toString().replace("-", "");
        String token = "st-" + UUID.randomUUID();
        String prefix = "uploads/" + account.userId + "/";
        cosKeys.put(secretId, new String[]{secretKey, token, String.valueOf(now + 1800), prefix});
        return ok(new JSONObject().put("bucket", BUCKET).put("region", REGION)
                .put("allow_prefixes", new JSONArray().put(prefix))
                .put("credential", new JSONObject().put("startTime", now).put("expiredTime", now + 1800)
                        .put("credentials", new JSONObject().put("tmpSecretId", secretId)
                                .put("tmpSecretKey", secretKey).put("sessionToken", token))));
    }

    /**
     * An object put into the bucket: its q-sign signature (sha1, over the method, path and host)
     * must come from keys handed out, unexpired, with their session token, inside their folder.
     */
    private MockResponse cosPut(RecordedRequest request, String path) {
        String authorization = String.valueOf(request.getHeader("Authorization"));
        Map<String, String> sign = new HashMap<>();
        for (String pair : authorization.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                sign.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        String[] key = cosKeys.get(sign.get("q-ak"));
        // Only q-key-time bounds the time here; COS also enforces the separate q-sign-time window
        // of the signature.
        String[] span = String.valueOf(sign.get("q-key-time")).split(";");
        long now = System.currentTimeMillis() / 1000;
        boolean valid = false;
        if (key != null && span.length == 2 && span[0].matches("\\d+") && span[1].matches("\\d+")) {
            long start = Long.parseLong(span[0]);
            long end = Long.parseLong(span[1]);
            try {
                // The signature the keys give over this request, by the COS signing rule.
                String expected = CosXmlSimpleService.sign(new SessionQCloudCredentials(sign.get("q-ak"), key[0], key[1], start, end),
                        "put", path, String.valueOf(request.getHeader("Host")));
                valid = expected.equals(authorization) && key[1].equals(request.getHeader("x-cos-security-token"))
                        && start <= now && now <= end && end <= Long.parseLong(key[2]);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!valid) {
            // The error body holds only the Code element, where COS also sends Message, Resource
            // and RequestId.
            return new MockResponse().setResponseCode(403).setBody("<Error><Code>SignatureDoesNotMatch</Code></Error>");
        }
        if (!path.startsWith("/" + key[3])) {
            return new MockResponse().setResponseCode(403).setBody("<Error><Code>AccessDenied</Code></Error>");
        }
        serve(path, String.valueOf(request.getHeader("Content-Type")), request.getBody().readByteArray());
        // For a simple upload, COS gives the object's MD5 as the ETag. Here it is the hash code of
        // the path, so it says nothing about the content.
        return new MockResponse().setResponseCode(200).setHeader("ETag", "\"" + path.hashCode() + "\"");
    }

    private MockResponse userInfo(Account account, JSONObject body) throws JSONException {
        JSONObject bindings = new JSONObject()
                .put("phone", account.phone == null ? "" : account.phone)
                .put("email", account.email == null ? "" : account.email)
                .put("google", account.google == null ? "" : account.google)
                .put("x", account.x == null ? "" : account.x)
                .put("apple", false);
        JSONObject userInfo = new JSONObject()
                .put("user_id", account.userId)
                .put("nickname", account.nickname)
                .put("avatar", account.avatar == null ? "" : account.avatar)
                .put("extra_info", new JSONObject().put("nation", account.nation))
                .put("account_bindings", bindings);
        JSONObject benefitInfo = new JSONObject()
                .put("remaining_duration", account.remainingSeconds())
                .put("need_bind", false);
        return ok(new JSONObject().put("user_info", userInfo).put("benefit_info", benefitInfo));
    }

    // ---- translation and benefits ----

    private MockResponse translate(Account account, JSONObject body) {
        TranslateSession session = new TranslateSession("s" + (sessions.size() + 1));
        sessions.put(session.sessionId, session);
        sessionAccounts.put(session.sessionId, account);
        return new MockResponse().withWebSocketUpgrade(session);
    }

    /**
     * The account's quota: what is left of its seconds, whether it is a member, and its one benefit,
     * the free minutes of a new account, valid for 30 days from its creation.
     */
    private MockResponse benefitQuota(Account account, JSONObject body) throws JSONException {
        JSONObject freeMinutes = new JSONObject().put("detail_id", "free-" + account.userId)
                .put("source_type", "welcome_gift").put("benefit_name", "Free minutes")
                .put("remaining_seconds", account.remainingSeconds()).put("total_seconds", Account.FREE_SECONDS)
                .put("is_infinite", false).put("expire_at", account.createdAt / 1000 + 30L * 24 * 3600)
                .put("next_reset_at", JSONObject.NULL).put("consume_status", account.remainingSeconds() > 0 ? "active" : "used_up")
                .put("consume_order", 1).put("device_serial_no", "");
        return ok(new JSONObject()
                .put("total_remaining_seconds", account.remainingSeconds())
                .put("is_infinite", false)
                .put("is_vip", account.member)
                .put("benefit_details", new JSONArray().put(freeMinutes)));
    }

    /** Takes the seconds of a session off the account; refuses once none are left. */
    private MockResponse benefitDeduct(Account account, JSONObject body) throws JSONException {
        long duration = body.optLong("duration");
        String sessionId = body.optString("session_id");
        if (duration <= 0 || sessionAccounts.get(sessionId) != account) {
            return json(200, new JSONObject().put("code", -1).put("message", "Unknown session or duration."));
        }
        if (account.remainingSeconds() <= 0) {
            return json(200, new JSONObject().put("code", -2).put("message", "No speaking time is left on this account."));
        }
        account.usedSeconds += Math.min(duration, account.remainingSeconds());
        return ok(new JSONObject().put("remaining_seconds", account.remainingSeconds()));
    }

    // ---- devices ----

    /**
     * The BLE name that earbuds advertise beside their classic name and address: the classic name,
     * "LE" and the address's last four hex digits. The earbuds stand-in follows the same rule.
     */
    public static String bleName(String classicName, String classicAddress) {
        String hex = classicAddress.replace(":", "").toUpperCase(Locale.US);
        return classicName.trim() + " LE " + hex.substring(Math.max(0, hex.length() - 4));
    }

    /** Binds the MAC to the account; a MAC that another account holds is refused. */
    private MockResponse macBind(Account account, JSONObject body) throws JSONException {
        String mac = body.optString("macaddr").trim().toUpperCase(Locale.US);
        if (mac.isEmpty() || body.optString("client_code").trim().isEmpty()) {
            return json(200, new JSONObject().put("code", -1).put("message", "macaddr and client_code are required"));
        }
        Account holder = deviceOwners.get(mac);
        if (holder != null && holder != account) {
            return json(200, new JSONObject().put("code", -3).put("message", "This device is bound to another account."));
        }
        deviceOwners.put(mac, account);
        JSONObject binding = new JSONObject().put("macaddr", mac).put("client_code", body.optString("client_code"))
                .put("device_name", body.optString("device_name")).put("mac_type", body.optInt("mac_type", 1));
        account.devices.put(mac, binding);
        return ok(binding);
    }

    /** Frees the MAC from the account that holds it. */
    private MockResponse macUnbind(Account account, JSONObject body) throws JSONException {
        String mac = body.optString("macaddr").trim().toUpperCase(Locale.US);
        if (account.devices.remove(mac) == null) {
            return json(200, new JSONObject().put("code", -1).put("message", "This device is not bound to the account."));
        }
        deviceOwners.remove(mac);
        return ok(new JSONObject().put("macaddr", mac));
    }

    // ---- practice ----

    /** The scenes of the data file beside the server, by id, in order. */
    private final Map<Integer, JSONObject> scenes = loadScenes();

    private static Map<Integer, JSONObject> loadScenes() {
        try {
            JSONArray list = loadData("scenes.json");
            Map<Integer, JSONObject> byId = new LinkedHashMap<>();
            for (int i = 0; i < list.length(); i++) {
                byId.put(list.getJSONObject(i).getInt("scene_id"), list.getJSONObject(i));
            }
            return byId;
        } catch (JSONException e) {
            throw new IllegalStateException("scenes.json", e);
        }
    }

    /** A data file beside the server (scenes, goods). */
    static JSONArray loadData(String name) {
        try {
            File file = new File(new File(System.getProperty("jdk.net.hosts.file")).getParentFile(), name);
            return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** One page of the account's scenes (or its favourites), without the sentences. */
    private MockResponse sceneList(Account account, JSONObject body) throws JSONException {
        boolean favourites = body.optBoolean("is_favorite") || body.optInt("is_favorite") == 1;
        int page = Math.max(1, body.optInt("page", 1));
        int size = Math.max(1, body.optInt("page_size", 20));
        JSONArray listed = new JSONArray();
        int total = 0;
        int favouriteTotal = 0;
        for (JSONObject scene : scenes.values()) {
            int id = scene.getInt("scene_id");
            if (account.deletedScenes.contains(id)) {
                continue;
            }
            total++;
            if (account.favoriteScenes.contains(id)) {
                favouriteTotal++;
            }
            if (favourites && !account.favoriteScenes.contains(id)) {
                continue;
            }
            JSONObject item = new JSONObject(scene.toString());
            item.remove("sentences");
            item.put("sentence_count", scene.getJSONArray("sentences").length());
            item.put("is_favorite", account.favoriteScenes.contains(id));
            listed.put(item);
        }
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(listed.length(), page * size); i++) {
            items.put(listed.get(i));
        }
        JSONObject data = new JSONObject().put("items", items).put("has_more", page * size < listed.length());
        return json(200, new JSONObject().put("code", 1).put("total", total).put("page", page)
                .put("favorite_total", favouriteTotal).put("data", data));
    }

    /** Adds the scene to the account's favourites or deleted scenes. */
    private MockResponse sceneChange(Set<Integer> scenesOfAccount, JSONObject body) throws JSONException {
        int id = Integer.parseInt(String.valueOf(body.opt("scene_id")));
        if (!scenes.containsKey(id)) {
            return error(404, "No such scene.");
        }
        scenesOfAccount.add(id);
        return ok(new JSONObject().put("scene_id", id));
    }

    /** The scene with its sentences, each with the URL of its spoken form. */
    private MockResponse sceneDetail(Account account, JSONObject body) throws JSONException {
        JSONObject scene = scenes.get(body.optInt("scene_id"));
        if (scene == null || account.deletedScenes.contains(body.optInt("scene_id"))) {
            return json(200, new JSONObject().put("code", -1).put("message", "No such scene."));
        }
        JSONObject detail = new JSONObject(scene.toString());
        JSONArray sentences = detail.getJSONArray("sentences");
        for (int i = 0; i < sentences.length(); i++) {
            JSONObject sentence = sentences.getJSONObject(i);
            String path = serve("/media/sentence/" + sentence.getInt("sentence_id") + ".wav", "audio/wav",
                    Media.wav(Media.tone(TranslateSession.RATE, sentence.getString("sentence").length() * 60, 440), TranslateSession.RATE));
            sentence.put("audio_url", "https://backend.example" + path);
        }
        return ok(detail);
    }

    /** Takes in the words for the account's practice. */
    private MockResponse practiceSubmit(Account account, JSONObject body) throws JSONException {
        JSONArray words = body.optJSONArray("word_items");
        if (words == null || words.length() == 0) {
            return json(200, new JSONObject().put("code", -1).put("message", "word_items is required"));
        }
        for (int i = 0; i < words.length(); i++) {
            account.practiceWords.add(words.getJSONObject(i).getString("word_content"));
        }
        return ok(new JSONObject().put("accepted", words.length()));
    }

    /** The plain stand-in of translation: the text marked with the target language. */
    private MockResponse textTranslate(JSONObject body) throws JSONException {
        String text = body.optString("text").trim();
        String target = body.optString("target_language").trim();
        if (text.isEmpty() || target.isEmpty()) {
            return json(200, new JSONObject().put("code", -1).put("message", "text and target_language are required"));
        }
        return ok(new JSONObject().put("translated_text", "[" + target.toLowerCase(Locale.US) + "] " + text));
    }

    // ---- speech and images ----

    /** Speech for the text: a WAV tone whose length follows the text, served at the URL it gives. */
    private MockResponse textToSpeech(JSONObject body) throws JSONException {
        String text = body.optString("text").trim();
        if (text.isEmpty() || body.optString("language").trim().isEmpty()) {
            return json(200, new JSONObject().put("code", -1).put("message", "text and language are required"));
        }
        String path = serve("/media/speech/" + (media.size() + 1) + ".wav", "audio/wav",
                Media.wav(Media.tone(TranslateSession.RATE, text.length() * 60, 440), TranslateSession.RATE));
        return ok(new JSONObject().put("audio_url", "https://backend.example" + path));
    }

    /** A picture for the word: a plain PNG in a colour made from the word. */
    private MockResponse wordImage(JSONObject body) throws JSONException {
        String word = body.optString("word").trim();
        if (word.isEmpty()) {
            return json(200, new JSONObject().put("code", -1).put("message", "word is required"));
        }
        String path = serve("/media/image/" + (media.size() + 1) + ".png", "image/png", Media.png(word));
        return ok(new JSONObject().put("image_url", "https://backend.example" + path));
    }

    String serve(String path, String type, byte[] bytes) {
        media.put(path, bytes);
        mediaTypes.put(path, type);
        return path;
    }

    // ---- helpers ----

    /** The account that names the request's Bearer token. */
    public synchronized Account account(String accessToken) {
        return accountsByToken.get(accessToken);
    }

    interface AccountCall {
        MockResponse answer(Account account, JSONObject body) throws JSONException;
    }

    private MockResponse withAccount(RecordedRequest request, JSONObject body, AccountCall call) throws JSONException {
        String authorization = request.getHeader("Authorization");
        Account account = authorization != null && authorization.startsWith("Bearer ")
                ? accountsByToken.get(authorization.substring(7).trim()) : null;
        if (account == null) {
            return error(401, "The sign-in has expired.");
        }
        return call.answer(account, body);
    }

    static JSONObject jsonBody(RecordedRequest request) throws JSONException {
        String text = request.getBody().clone().readUtf8();
        return text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
    }

    static MockResponse ok(JSONObject data) throws JSONException {
        return json(200, new JSONObject().put("code", 1).put("message", "ok").put("data", data));
    }

    static MockResponse error(int status, String message) {
        try {
            return json(status, new JSONObject().put("code", -status).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=UTF-8").setBody(body.toString());
    }
}
