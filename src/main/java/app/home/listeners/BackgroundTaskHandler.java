/*
 * Implements several callback and listener interfaces in one class, so a single instance can be
 * handed to database, network and BLE code; the integer fixed at construction picks what
 * addListener, onComplete and onError do. loadTransportContexts reads transport contexts from an
 * SQLite database into built holder objects. onMessage forwards socket messages to the on-screen
 * log. addListener reports a fixed BLE state to the listener it is given.
 */
package app.home.listeners;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import app.logview.LogOverlay;
import app.network.VoidCallback;
import app.network.ErrorCallback2;
import app.network.EventListener;
import app.network.PairCallback;
import app.network.ResultListener;

import app.priority.PriorityMapping;

import app.wrapper.TaggedHolder;

import ble.BleListener;
import ble.PacketResult;
import ble.ListenerRegistry;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.ble.voice.BleVoiceForegroundService;
import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;

import dbstore.DbCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import model.SceneRef;

/**
 * Shared callback adapter; {@code kind} selects the behaviour of the methods used in several places.
 */
public final class BackgroundTaskHandler implements
        VoidCallback,
        ListenerRegistry,
        ErrorCallback2,
        ResultListener,
        PairCallback,
        EventListener,
        DbCallback {
    /**
     * Selects the branch in the switch-based methods: cases 1 to 5 matter to addListener, case 7
     * to onError and case 0 to onComplete, and unlisted values fall to each switch's default.
     */
    public final int kind;

    public BackgroundTaskHandler(int kind) {
        this.kind = kind;
    }

    private final void ignoreError(Exception exception) {}

    @Override
    public void onComplete() {
        switch (kind) {
            case 0: {
                final int kSrc = HomeActivity.DEFAULT_SOURCE_CODE;
                return;
            }
            default: {
                Pattern pattern = SentenceTestActivity.SENTENCE_PATTERN;
                return;
            }
        }
    }

    @Override
    public void onError(Exception exception) {
        switch (kind) {
            case 7: {
                Pattern pattern = SentenceTestActivity.SENTENCE_PATTERN;
                return;
            }
            default:
                return;
        }
    }

    @Override
    public Object loadTransportContexts(Object database) {
        Cursor databaseRootCursor = ((SQLiteDatabase) database).rawQuery(
                "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                new String[0]);
        try {
            ArrayList contexts = new ArrayList<>();
            // Per row, column 1 is the backend name, column 2 an integer priority turned into a
            // priority value by PriorityMapping, and column 3 optional Base64 extras.
            while (databaseRootCursor.moveToNext()) {
                TaggedHolder initialTransportContext = SceneRef.newHolder();
                initialTransportContext.setBackendName(
                        databaseRootCursor.getString(1));
                initialTransportContext.third =
                        PriorityMapping.toPriority(databaseRootCursor.getInt(2));
                String str4 = databaseRootCursor.getString(3);
                // Flag 0 is Base64.DEFAULT; a NULL extras column stays null rather than becoming
                // an empty array.
                initialTransportContext.second =
                        str4 == null ? null : Base64.decode(str4, 0);
                contexts.add(initialTransportContext.build());
            }
            return contexts;
        } finally {
            // Closing in finally releases the cursor even when decoding or building a row throws.
            databaseRootCursor.close();
        }
    }

    @Override
    public void onEvent(String topic, LinkedHashMap payload) {
        boolean running = BleVoiceForegroundService.serviceRunning;
    }

    @Override
    public void addListener(BleListener listener) {
        // Kinds 1 and 2 leave the listener uncalled; 3 reports readiness, 4 and the default report
        // disabled, and 5 reports enabled.
        switch (kind) {
            case 1: {
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                listener.onReady();
                return;
            }
            case 4: {
                listener.onEnabledChanged(false);
                return;
            }
            case 5: {
                listener.onEnabledChanged(true);
                return;
            }
            default: {
                listener.onEnabledChanged(false);
                return;
            }
        }
    }

    @Override
    public void onResult(String command, LinkedHashMap payload) {
        Pattern pattern = SentenceTestActivity.SENTENCE_PATTERN;
    }

    @Override
    public void onMessage(String topic, String payloadJson) {
        boolean running = BleVoiceForegroundService.serviceRunning;
        // Tags the entry with the topic, so topic "status" is logged under "BG_WS_status".
        LogOverlay.INSTANCE.logBle("BG_WS_".concat(topic), payloadJson);
    }

    /**
     * The token is not stored; every instance built this way has kind 3, so addListener calls
     * onReady on its listener.
     */
    public BackgroundTaskHandler(PacketResult listenerToken) {
        this.kind = 3;
    }
}
