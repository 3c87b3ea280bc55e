/*
 * Keeps one WebSocket connection over OkHttp and delivers its outcomes to optional listeners.
 * Public requests such as connectWithDefaultUrl, disconnect, endTurn and sendBinary are queued on
 * a single-thread scheduler, so they run one at a time in call order, and listeners run on a
 * separate single-thread callback executor. connect builds a fresh HTTP client, adds an auth
 * header from the token manager and opens the socket with a listener tagged by connectionId.
 * handleDisconnect resets the connection state, moves connectionId on and may schedule a reconnect
 * with growing delay. sendInit sends a one-time init message once the socket reports ready.
 */
package app.network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.payment.UiTaskRunnable;
import app.home.listeners.DispatchRunnable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

public final class TranslationSocketClient {
    /**
     * Shared instance created when the class loads.
     */
    public static final TranslationSocketClient INSTANCE = new TranslationSocketClient();
    /**
     * A single thread, so listener callbacks and log entries arrive in the order they were
     * submitted.
     */
    public final ExecutorService callbackExecutor;
    public volatile MapListener sessionListener;
    public volatile ErrorCallback errorListener;
    public volatile VoidCallback connectListener;
    public volatile DoneNotifier readyListener;
    public volatile StatusListener messageListener;
    public volatile BinaryListener binaryListener;
    public volatile StatusListener2 statusListener;
    public volatile EventListener eventListener;
    /**
     * Read only by connect, so a change applies at the next connection; a value of zero or less
     * turns off OkHttp ping frames.
     */
    public volatile double pingIntervalSeconds;
    public final ScheduledExecutorService scheduler;
    /**
     * Pending reconnect; connect cancels it when resetAttempts is true.
     */
    public ScheduledFuture reconnectTask;
    public volatile ResultListener transcriptListener;
    public final ExecutorService ttsExecutor;
    public volatile MapConsumer audioListener;
    public volatile PairCallback logListener;
    /**
     * Incremented on every connect and every handleDisconnect, so the id given to an older
     * socket's listener no longer equals the current one.
     */
    public long connectionId;
    /**
     * Cleared on each connect and disconnect; sendInit does nothing until it is true.
     */
    public volatile boolean socketReady;
    /**
     * Replaced as a whole map rather than edited in place, and reset to empty on connect and
     * disconnect.
     */
    public volatile Map sessionData;
    public volatile boolean autoReconnect;
    public int reconnectAttempts;
    /**
     * While true, handleDisconnect schedules no further reconnect; connect with resetAttempts
     * clears it.
     */
    public boolean reconnectScheduled;
    /**
     * A value of zero or less removes the cap on reconnect attempts.
     */
    public volatile int maxReconnectAttempts;
    public volatile double reconnectDelaySeconds;
    /**
     * sendInit sends nothing unless this holds exactly two entries.
     */
    public List languages;
    public String asrType;
    public boolean enableTts;
    public OkHttpClient httpClient;
    public WebSocket webSocket;
    public String url;
    /**
     * While true, connect returns at once.
     */
    public volatile boolean open;
    public volatile boolean initSent;

    /**
     * Numbers are truncated with intValue, so 0.5 counts as false; a string counts as true only if
     * it is "true" in any case or "1" after trimming; null and other types are false.
     */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        return false;
    }

    /**
     * names() is null for an empty object, which yields an empty map; nested objects and arrays
     * are converted recursively through toJavaValue.
     */
    public static LinkedHashMap toMap(JSONObject json) {
        LinkedHashMap map = new LinkedHashMap();
        JSONArray names = json.names();
        if (names == null) {
            return map;
        }
        for (int i = 0; i < names.length(); i++) {
            String key = names.optString(i);
            map.put(key, toJavaValue(json.opt(key)));
        }
        return map;
    }

    /**
     * JSONObject.NULL becomes Java null, so the resulting maps and lists may hold null entries.
     */
    public static Object toJavaValue(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList list = new ArrayList(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toJavaValue(array.opt(i)));
            }
            return list;
        }
        return value;
    }

    /**
     * Keys are cast to String, so the map must use String keys; values go through wrapForJson.
     */
    public static JSONObject toJson(Map map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            json.put((String) entry.getKey(), wrapForJson(entry.getValue()));
        }
        return json;
    }

    /**
     * Limits text to 120 characters: a 150-character string keeps its first 117 characters plus
     * "...", which is 120 in total; null becomes "".
     */
    public static String abbreviate(String text) {
        String trimmed = trimOrEmpty(text);
        return trimmed.length() <= 120 ? trimmed : trimmed.substring(0, 117) + "...";
    }

    /**
     * Strings are trimmed, and numbers and booleans become their text form (42 becomes "42");
     * null, JSON null, maps and lists all become "".
     */
    public static String toStringValue(Object value) {
        return (value == null || value == JSONObject.NULL) ? "" : value instanceof String ? ((String) value).trim() : (value instanceof Number) || (value instanceof Boolean) ? String.valueOf(value) : "";
    }

    public static String trimOrEmpty(String text) {
        return text != null ? text.trim() : "";
    }

    /**
     * Converts maps, iterables and object arrays element by element, so nested Java collections
     * become nested JSON; values that are already JSON are returned unchanged, and anything else
     * goes to JSONObject.wrap.
     */
    public static Object wrapForJson(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (!(value instanceof JSONObject) && !(value instanceof JSONArray) && value != JSONObject.NULL) {
            if (value instanceof Map) {
                return toJson((Map) value);
            }
            if (value instanceof Iterable) {
                JSONArray array = new JSONArray();
                Iterator it = ((Iterable) value).iterator();
                while (it.hasNext()) {
                    array.put(wrapForJson(it.next()));
                }
                return array;
            } else if (value.getClass().isArray()) {
                JSONArray array = new JSONArray();
                for (Object element : (Object[]) value) {
                    array.put(wrapForJson(element));
                }
                return array;
            } else {
                return JSONObject.wrap(value);
            }
        }
        return value;
    }

    /**
     * Defaults: a 20-second ping, automatic reconnect with at most 5 attempts, and a 1-second base
     * delay.
     */
    public TranslationSocketClient() {
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("WSManager-Queue", 4));
        this.callbackExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("WSManager-Callback", 4));
        this.ttsExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("WSManager-TTSCallback", 4));
        this.pingIntervalSeconds = 20.0d;
        this.autoReconnect = true;
        this.maxReconnectAttempts = 5;
        this.reconnectDelaySeconds = 1.0d;
        this.sessionData = Collections.emptyMap();
        this.languages = Collections.emptyList();
        this.asrType = "double";
    }

    public final void connect(String url, boolean resetAttempts) {
        // A live or pending socket blocks a second connection; handleDisconnect clears both
        // conditions.
        if (this.open || this.webSocket != null) {
            return;
        }
        ApiClient.INSTANCE.initSession();
        ApiClient.saveAuthTokens();
        TokenManager tokenManager = TokenManager.INSTANCE;
        boolean tokenValid;
        // The token check and every later read of token fields take the token manager's lock.
        synchronized (tokenManager.lock) {
            tokenValid = tokenManager.isTokenValid();
        }
        if (!tokenValid) {
            // No valid token yet: hand the connection over to the token manager's executor.
            tokenManager.queue.execute(new UiTaskRunnable(tokenManager, 22, new PendingConnectTask(this, url, resetAttempts)));
        } else {
            // A fresh connect starts the backoff over and drops any reconnect still waiting to
            // run.
            if (resetAttempts) {
                this.reconnectAttempts = 0;
                this.reconnectScheduled = false;
                ScheduledFuture scheduledFuture = this.reconnectTask;
                if (scheduledFuture != null) {
                    scheduledFuture.cancel(false);
                    this.reconnectTask = null;
                }
            }
            this.url = url;
            this.socketReady = false;
            this.initSent = false;
            this.sessionData = Collections.emptyMap();
            // The old client is torn down only after its replacement is built; failures are
            // ignored so the teardown cannot stop the new connection.
            OkHttpClient previousClient = this.httpClient;
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
            httpClientBuilder.retryOnConnectionFailure(true);
            double interval = this.pingIntervalSeconds;
            if (interval > 0.0d) {
                // For example, 20 seconds becomes 20000 ms, while 0.0004 seconds rounds to 0 and
                // is raised to 1 ms.
                long intervalMs = Math.round(interval * 1000.0d);
                if (intervalMs < 1) {
                    intervalMs = 1;
                }
                httpClientBuilder.pingInterval(intervalMs, TimeUnit.MILLISECONDS);
            }
            this.httpClient = httpClientBuilder.build();
            if (previousClient != null) {
                try {
                    previousClient.dispatcher().executorService().shutdown();
                } catch (Exception ignored) {
                }
                try {
                    previousClient.connectionPool().evictAll();
                } catch (Exception ignored) {
                }
            }
            // The header value is "type token", so "Bearer" and "abc" give "Bearer abc"; without a
            // type it is the bare token, and without a token no header is added.
            String header;
            synchronized (tokenManager.lock) {
                String accessToken = tokenManager.accessToken;
                if (accessToken != null && !accessToken.isEmpty()) {
                    String tokenType = tokenManager.tokenType;
                    if (tokenType != null && !tokenType.isEmpty()) {
                        header = tokenManager.tokenType + " " + tokenManager.accessToken;
                    } else {
                        header = tokenManager.accessToken;
                    }
                } else {
                    header = "";
                }
            }
            String authorization = trimOrEmpty(header);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            if (!authorization.isEmpty()) {
                String headerName;
                synchronized (tokenManager.lock) {
                    headerName = tokenManager.authHeaderName;
                }
                // A blank configured header name falls back to "Authorization".
                headerName = trimOrEmpty(headerName);
                if (headerName.isEmpty()) {
                    headerName = "Authorization";
                }
                requestBuilder.header(headerName, authorization);
            }
            // The new id is passed to the listener, so events from this socket carry it.
            this.connectionId++;
            OkHttpClient client = this.httpClient;
            Request request = requestBuilder.build();
            ActivityRef activityRef = new ActivityRef(this, this.connectionId, 0);
            // OkHttp adds the upgrade headers and rejects a caller-supplied
            // Sec-WebSocket-Extensions header; the handshake completes asynchronously and only
            // the listener learns whether it opened.
            WebSocket webSocketClient = client.newWebSocket(request, activityRef);
            // Later connect calls return early until handleDisconnect clears it.
            this.webSocket = webSocketClient;
        }
    }

    public final void connectWithDefaultUrl() {
        String defaultUrl = trimOrEmpty("wss://translate.example/api/v1/dual_ear_translate");
        if (defaultUrl.isEmpty()) {
            return;
        }
        // Only the log entry is written here; the connection itself happens on the scheduler, in
        // order with other queued work.
        log("CONNECT_REQ", "url=" + defaultUrl);
        this.scheduler.execute(new TaskRunnable(this, 1, defaultUrl));
    }

    /**
     * Returns "" while no session data is present, for example right after connect or disconnect.
     */
    public final String getSessionId() {
        return toStringValue(this.sessionData.get("session_id"));
    }

    public final void disconnect() {
        log("DISCONNECT_REQ", "manual=true");
        // The teardown is queued on the scheduler, so it runs after work already queued there.
        this.scheduler.execute(new SocketStateTask(this, 1));
    }

    public final void log(String event, String detail) {
        // Without a listener, nothing is queued and log costs nothing.
        PairCallback listener = this.logListener;
        if (listener != null) {
            this.callbackExecutor.execute(new DispatchRunnable(listener, event, detail, 12));
        }
    }

    public final void handleDisconnect(boolean allowReconnect, Exception error) {
        // State is reset before the socket is cancelled, so isReady is already false when the
        // cancellation runs.
        this.open = false;
        this.socketReady = false;
        this.initSent = false;
        this.sessionData = Collections.emptyMap();
        WebSocket webSocketClient = this.webSocket;
        this.webSocket = null;
        this.connectionId++;
        if (webSocketClient != null) {
            webSocketClient.cancel();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("allow_reconnect=");
        sb.append(allowReconnect);
        // A blank exception message is replaced by the class name, for example
        // "error=SocketTimeoutException".
        sb.append(error == null ? "" : " error=" + abbreviate(trimOrEmpty(error.getMessage()).isEmpty() ? error.getClass().getSimpleName() : error.getMessage()));
        log("DISCONNECTED", sb.toString());
        ErrorCallback errorCallback = this.errorListener;
        if (errorCallback != null) {
            // The error passed to the listener may be null for a disconnect without an error.
            this.callbackExecutor.execute(new TaskRunnable(errorCallback, 2, error));
        }
        if (!allowReconnect || !this.autoReconnect || this.reconnectScheduled) {
            return;
        }
        String lastUrl = this.url;
        // There is no reconnect without a remembered URL, or once the attempt count reaches a
        // positive cap: with the cap at 5, the sixth failure stops here.
        if (lastUrl == null || lastUrl.isEmpty() || this.maxReconnectAttempts > 0 && this.reconnectAttempts >= this.maxReconnectAttempts) {
            return;
        }
        this.reconnectScheduled = true;
        this.reconnectAttempts++;
        // Exponential backoff: the delay doubles with every attempt.
        long delayMs = Math.round(Math.pow(2.0d, this.reconnectAttempts - 1) * Math.max(0.0d, this.reconnectDelaySeconds) * 1000.0d);
        if (delayMs < 0) {
            delayMs = 0;
        }
        log("RECONNECT_SCHEDULED", "attempt=" + this.reconnectAttempts + " delay_ms=" + delayMs);
        // The future is kept so a later connect with resetAttempts can cancel it.
        this.reconnectTask = this.scheduler.schedule(new SocketStateTask(this, 2), delayMs, TimeUnit.MILLISECONDS);
    }

    public final boolean isReady() {
        // The socket must be open, reported ready and have accepted the init message.
        return this.open && this.socketReady && this.initSent;
    }

    public final void sendBinary(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        // The bytes are copied, so changes the caller makes afterwards do not affect the queued
        // send; null and empty arrays are dropped.
        this.scheduler.execute(new UiTaskRunnable(this, 28, Arrays.copyOf(data, data.length)));
    }

    public final void endTurn() {
        log("TX_END", "manual=true");
        this.scheduler.execute(new SocketStateTask(this, 0));
    }

    public final void sendInit() {
        // The init message is sent at most once per connection, and only after the socket reports
        // ready.
        if (this.webSocket == null || this.initSent || !this.socketReady) {
            return;
        }
        List list = this.languages;
        if (list.size() != 2) {
            return;
        }
        LinkedHashMap message = new LinkedHashMap();
        message.put("type", "init");
        message.put("asr_type", this.asrType);
        message.put("languages", new ArrayList(list));
        message.put("enable_tts", Boolean.valueOf(this.enableTts));
        log("TX_INIT", "languages=" + this.languages + " asr_type=" + this.asrType + " enable_tts=" + this.enableTts);
        try {
            String json = toJson(message).toString();
            if (json.isEmpty()) {
                return;
            }
            // A false return means OkHttp did not accept the message; this is treated as a broken
            // link and a reconnect may follow.
            if (!this.webSocket.send(json)) {
                handleDisconnect(true, new IOException("Failed to enqueue WebSocket init message."));
                return;
            }
            // Set only after OkHttp accepts the message; if JSON building fails, it stays false so
            // a later call can try again.
            this.initSent = true;
            DoneNotifier doneNotifier = this.readyListener;
            if (doneNotifier != null) {
                this.callbackExecutor.execute(new app.payment.TaskRunnable(16, doneNotifier));
            }
        } catch (JSONException ignored) {
        }
    }

    public final void sendMessage(LinkedHashMap message) {
        // Empty messages, and messages sent while no socket exists, are dropped silently.
        if (message.isEmpty()) {
            return;
        }
        try {
            String json = toJson(message).toString();
            if (json.isEmpty() || this.webSocket == null) {
                return;
            }
            if (this.webSocket.send(json)) {
                return;
            }
            // An unaccepted text frame is handled like a lost connection, with a reconnect
            // allowed.
            handleDisconnect(true, new IOException("Failed to enqueue WebSocket text message."));
        } catch (JSONException ignored) {
        }
    }
}
