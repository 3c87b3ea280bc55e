/*
 * Adds retry bookkeeping to stored events and schedules the next context write for a scene. It
 * also drops a stale new-words download and applies a BLE activation response that is still
 * current. Each path checks that its response or request is still current, comparing a generation
 * or request id with its owner, before it changes any state.
 */
package ble;

import app.bluetooth.TransportContextWriter;

import app.network.ApiClient;
import app.network.BindingRepository;
import app.network.ErrorCallback2;
import app.network.SuccessCallback;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;

import data.SceneRepository;

import events.DropReason;

import model.SceneRef;

import persistence.SessionFactory;

import util.TaskCallback;

import java.io.File;
import com.dalvetro.VoxiGo.R;

/**
 * Shared callback for three owners. execute() serves a scene repository, onError a new-words activity
 * and onSuccess a BLE connection, and the fields must be set to match.
 */
public final class EventRetryTask implements SuccessCallback, ErrorCallback2, TaskCallback {
    public final Object owner;
    public final Object payload;
    public final Object key;
    public final long delayMillis;

    /**
     * For execute: key holds the event ids, payload the scene and delayMillis the delay before the
     * next write.
     */
    public EventRetryTask(SceneRepository sceneRepository, Iterable iterable, SceneRef sceneRef, long j) {
        this.owner = sceneRepository;
        this.key = iterable;
        this.payload = sceneRef;
        this.delayMillis = j;
    }

    /**
     * For onError: owner is the activity, delayMillis the request id, key the reference and
     * payload the output File. For onSuccess: owner is the connection, delayMillis its generation,
     * key the MAC and payload the uid.
     */
    public EventRetryTask(Object obj, long j, String str, Object obj2) {
        this.owner = obj;
        this.delayMillis = j;
        this.key = str;
        this.payload = obj2;
    }

    @Override
    public Object execute() {
        SceneRepository sceneRepository = (SceneRepository) this.owner;
        SessionFactory store = (SessionFactory) sceneRepository.sessionFactory;
        store.getClass();
        Iterable eventIds = (Iterable) this.key;
        // With no ids the database work is skipped, but the next write is still scheduled.
        if (eventIds.iterator().hasNext()) {
            String sql = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in " + SessionFactory.toInClause(eventIds);
            SQLiteDatabase database = store.getDatabase();
            // Increment, count and delete run in one transaction; an exception before
            // setTransactionSuccessful rolls all of it back.
            database.beginTransaction();
            try {
                database.execSQL(sql);
                Cursor cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name", null);
                try {
                    while (cursor.moveToNext()) {
                        int count = cursor.getInt(0);
                        String transportName = cursor.getString(1);
                        store.recordDropped(count, DropReason.MAX_RETRIES_REACHED, transportName);
                    }
                } finally {
                    cursor.close();
                }
                database.execSQL("DELETE FROM events WHERE num_attempts >= 16");
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
        long now = sceneRepository.clock.getTime();
        long delay = this.delayMillis;
        SceneRef sceneRef = (SceneRef) this.payload;
        // Example: time 1000 and delay 500 schedule the writer for 1500.
        store.execute(new TransportContextWriter(now + delay, sceneRef));
        return null;
    }

    @Override
    public void onError(Exception exception) {
        int defaultIndex = NewWordsActivity.DEFAULT_INDEX;
        NewWordsActivity activity = (NewWordsActivity) this.owner;
        long id = this.delayMillis;
        String reference = (String) this.key;
        // A response for a request that is no longer current does nothing.
        if (activity.isCurrentRequest(id, reference)) {
            File outputFile = (File) this.payload;
            // The partial output file is removed before the pending state is cleared.
            if (outputFile.exists()) {
                outputFile.delete();
            }
            activity.clearPendingIfCurrent(id, reference);
        }
    }

    @Override
    public void onSuccess(Object o) {
        BleConnection bleConnection = (BleConnection) this.owner;
        long generation = bleConnection.connectionGeneration;
        // Example: a response for generation 3 that arrives after the connection moved to 4 is
        // logged and ignored, as is one with no device or GATT.
        boolean current = this.delayMillis == generation && bleConnection.isDeviceReady()
                && bleConnection.device != null && bleConnection.gatt != null;
        String uid = (String) this.payload;
        if (!current) {
            BleConnection.log("ACTIVATE", "Ignore stale activation response -> " + uid);
            return;
        }
        // Only a current response clears the request flag, for both success and rejection.
        bleConnection.activationRequested = false;
        Object code = BleConnection.toInteger(BleConnection.getField(o, "code"));
        Integer codeInteger = BleConnection.toInteger(BleConnection.getField(o, "code"));
        // Only a code above zero counts as success; a missing, zero or negative code is a
        // rejection.
        boolean codeOk = codeInteger != null && codeInteger.intValue() > 0;
        String message = BleConnection.extractMessage(o,
                codeOk ? "MAC 地址绑定完成" : bleConnection.context.getString(R.string.ble_error_bind_failed));
        if (codeOk) {
            bleConnection.activated = true;
            bleConnection.activating = false;
            BleConnection.log("ACTIVATE", "BLE device activated -> code=" + code + ", message=" + message + ", " + uid);
            // The same callback object type handles both outcomes of the benefits refresh.
            ApiClient.INSTANCE.fetchAllBenefits(new ActivateRefreshCallback(bleConnection), new ActivateRefreshCallback(bleConnection));
            BindingRepository.INSTANCE.requestBindings(new ActivationCallback(0, bleConnection));
            // READY is set before the follow-up command is sent.
            bleConnection.setState(ConnectionState.READY, bleConnection.device);
            byte[] commandBytes = new byte[]{(byte) 65, (byte) 8};
            bleConnection.sendCommand(commandBytes, 9);
        } else {
            String value = (String) this.key;
            // An empty normalized MAC is neither blacklisted nor mapped, but the rejection is
            // still handled.
            String normalizedMac = BleConnection.toUpperAlphanumeric(value);
            if (!normalizedMac.isEmpty()) {
                bleConnection.blacklistedMacs.add(normalizedMac);
                String messageText = BleConnection.trimToEmpty(message);
                if (!messageText.isEmpty()) {
                    bleConnection.macNameMap.put(normalizedMac, messageText);
                }
                BleConnection.log("ACTIVATE_BLACKLIST", "Add MAC to app-run activation blacklist, mac=".concat(normalizedMac));
            }
            StringBuilder sb = new StringBuilder("BLE device activation rejected: code=");
            sb.append(code == null ? "null" : code);
            sb.append(", message=");
            sb.append(message);
            sb.append(", ");
            sb.append(uid);
            // The detailed text goes to the log and the server message to the user.
            bleConnection.handleActivateFailure(sb.toString(), message);
        }
    }
}
