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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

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

    private static StandInServer instance;

    public final MockWebServer server = new MockWebServer();
    final Map<String, Account> accountsByDevice = new HashMap<>();
    final Map<String, Account> accountsByToken = new HashMap<>();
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
            JSONObject body = jsonBody(request);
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
            account = new Account("u" + (accountsByDevice.size() + 1000), body.optString("nation"));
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

    private MockResponse userInfo(Account account, JSONObject body) throws JSONException {
        JSONObject bindings = new JSONObject()
                .put("phone", account.phone == null ? "" : account.phone)
                .put("email", account.email == null ? "" : account.email)
                .put("google", account.google)
                .put("x", account.x)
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

    /** The account's quota: what is left of its seconds, and whether it is a member. */
    private MockResponse benefitQuota(Account account, JSONObject body) throws JSONException {
        return ok(new JSONObject()
                .put("total_remaining_seconds", account.remainingSeconds())
                .put("is_infinite", false)
                .put("is_vip", account.member));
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
            File file = new File(new File(System.getProperty("jdk.net.hosts.file")).getParentFile(), "scenes.json");
            JSONArray list = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            Map<Integer, JSONObject> byId = new LinkedHashMap<>();
            for (int i = 0; i < list.length(); i++) {
                byId.put(list.getJSONObject(i).getInt("scene_id"), list.getJSONObject(i));
            }
            return byId;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("scenes.json", e);
        }
    }

    /** One page of the account's scenes (or its favourites), without the sentences. */
    private MockResponse sceneList(Account account, JSONObject body) throws JSONException {
        boolean favourites = body.optBoolean("is_favorite") || body.optInt("is_favorite") == 1;
        int page = Math.max(1, body.optInt("page", 1));
        int size = Math.max(1, body.optInt("page_size", 20));
        JSONArray listed = new JSONArray();
        int total = 0;
        for (JSONObject scene : scenes.values()) {
            int id = scene.getInt("scene_id");
            if (account.deletedScenes.contains(id)) {
                continue;
            }
            total++;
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
                .put("favorite_total", account.favoriteScenes.size()).put("data", data));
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
