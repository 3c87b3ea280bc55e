/*
 * Runnable steps for the translation socket client, chosen by mode: 0 sends an end message, 1
 * performs a manual disconnect, and any other value is a scheduled reconnect attempt. They read
 * and write the client's connection fields directly, so they need to run where those fields are
 * otherwise changed.
 */
package app.network;

import okhttp3.WebSocket;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.concurrent.Future;

public final class SocketStateTask implements Runnable {
    public final int mode;
    public final TranslationSocketClient manager;

    public SocketStateTask(TranslationSocketClient manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                TranslationSocketClient endManager = this.manager;
                endManager.getClass();
                // The end message is a one-entry map {"type": "end"} handed to sendMessage.
                LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                map.put("type", "end");
                endManager.sendMessage(map);
                return;
            case 1:
                TranslationSocketClient sessionManager = this.manager;
                // Turning off autoReconnect and clearing the counters first stops this disconnect
                // from scheduling another attempt.
                sessionManager.autoReconnect = false;
                sessionManager.reconnectAttempts = 0;
                sessionManager.reconnectScheduled = false;
                Future<?> task = sessionManager.reconnectTask;
                if (task != null) {
                    // A pending reconnect is cancelled without interrupting it if it is already
                    // running, and the reference is cleared.
                    task.cancel(false);
                    sessionManager.reconnectTask = null;
                }
                WebSocket oldClient = sessionManager.webSocket;
                sessionManager.open = false;
                sessionManager.socketReady = false;
                sessionManager.initSent = false;
                sessionManager.sessionData = Collections.emptyMap();
                // Raising the counter makes callbacks tied to the old connection stale;
                // StateOpenTask, for example, ignores an open with id 4 once the counter has
                // reached 5.
                sessionManager.connectionId = sessionManager.connectionId + 1;
                // The old socket is taken and the field cleared before close, so the client
                // already shows no socket when the close runs.
                sessionManager.webSocket = null;
                if (oldClient != null) {
                    // Code 1000 is the WebSocket normal-closure status.
                    oldClient.close(1000, null);
                }
                sessionManager.log("DISCONNECTED", "allow_reconnect=false manual=true");
                ErrorCallback l = sessionManager.errorListener;
                if (l != null) {
                    // The listener is notified on the callback executor, not on this thread.
                    sessionManager.callbackExecutor.execute(new TaskRunnable(l, 2, null));
                    return;
                }
                return;
            default:
                TranslationSocketClient sessionManager2 = this.manager;
                // The scheduled flag and task reference are cleared first so that a later failure
                // can schedule a new attempt.
                sessionManager2.reconnectScheduled = false;
                sessionManager2.reconnectTask = null;
                // Reconnects only when no connection is open and a non-empty URL is stored;
                // otherwise it does nothing.
                if (!sessionManager2.open) {
                    String url = sessionManager2.url;
                    if (!(url == null || url.isEmpty())) {
                        sessionManager2.connect(sessionManager2.url, false);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
