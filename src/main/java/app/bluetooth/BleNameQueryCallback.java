/*
 * Handles the reply to a backend lookup that maps a classic audio device to the BLE names the
 * connector should look for. Both outcomes are dropped unless the connector's isSameSession still
 * matches the token and device captured at request time, so late replies cannot overwrite newer
 * state. On success the reply is parsed leniently, the names replace the connector's expected set,
 * scan bookkeeping restarts with an 8 s deadline, and connectBleIfNeeded runs only when at least
 * one name was found.
 */
package app.bluetooth;

import app.audio.AudioRouteInfo;
import app.network.ErrorCallback2;
import app.network.SuccessCallback;

import android.os.SystemClock;

import java.util.LinkedHashSet;

public final class BleNameQueryCallback implements SuccessCallback, ErrorCallback2 {
    public final AutoBleConnector owner;
    public final AudioRouteInfo device;
    public final long sessionToken;

    public BleNameQueryCallback(AutoBleConnector connector, long sessionToken, AudioRouteInfo device) {
        this.owner = connector;
        this.sessionToken = sessionToken;
        this.device = device;
    }

    @Override
    public void onError(Exception e) {
        if (owner.isSameSession(sessionToken, device)) {
            AutoBleConnector.logEvent("QUERY_FAIL", "Failed to query BLE names for " + AudioRouteInfo.describe(device) + ": " + e.getMessage());
        }
    }

    @Override
    public void onSuccess(Object response) {
        if (owner.isSameSession(sessionToken, device)) {
            LinkedHashSet<String> mappedBleNames = new LinkedHashSet<>();
            // "success" may arrive as a boolean, a number or a text flag
            Object successValue = AutoBleConnector.getJsonValue(response, "success");
            Boolean success;
            if (successValue instanceof Boolean) {
                success = (Boolean) successValue;
            } else if (successValue instanceof Number) {
                success = ((Number) successValue).intValue() != 0;
            } else if (successValue instanceof String) {
                String successText = AutoBleConnector.trimOrEmpty((String) successValue);
                if ("true".equalsIgnoreCase(successText) || "1".equals(successText)) {
                    success = Boolean.TRUE;
                } else if ("false".equalsIgnoreCase(successText) || "0".equals(successText)) {
                    success = Boolean.FALSE;
                } else {
                    success = null;
                }
            } else {
                success = null;
            }
            // A missing or unrecognised success flag counts as success; only an explicit false
            // skips name collection.
            if (success == null || success) {
                Integer businessCode = AutoBleConnector.parseIntOrNull(AutoBleConnector.getJsonValue(response, "code"));
                // A missing code, or 1, 2 or 200, is accepted; any other code leaves the set
                // empty, which then clears the connector's expected names below.
                if (businessCode == null
                        || businessCode == 1
                        || businessCode == 2
                        || businessCode == 200) {
                    // data.ble_names is read first and top-level ble_names only if that gave
                    // nothing; collectNestedBleNames adds to the set either way, and the
                    // LinkedHashSet keeps first-seen order without duplicates.
                    AutoBleConnector.collectBleNames(AutoBleConnector.getJsonValue(AutoBleConnector.getJsonValue(response, "data"), "ble_names"), mappedBleNames);
                    if (mappedBleNames.isEmpty()) {
                        AutoBleConnector.collectBleNames(AutoBleConnector.getJsonValue(response, "ble_names"), mappedBleNames);
                    }
                    AutoBleConnector.collectNestedBleNames(response, mappedBleNames);
                }
            }
            // The code is parsed again for the log, so it is logged even when the check above
            // rejected the reply.
            Integer loggedCode = AutoBleConnector.parseIntOrNull(AutoBleConnector.getJsonValue(response, "code"));
            StringBuilder append = new StringBuilder().append("BLE name query finished code=");
            Object obj = loggedCode;
            if (loggedCode == null) {
                obj = "null";
            }
            // message wins over msg; a non-text value of either counts as empty.
            Object messageValue = AutoBleConnector.getJsonValue(response, "message");
            String message = AutoBleConnector.trimOrEmpty(messageValue instanceof CharSequence ? (CharSequence) messageValue : null);
            if (message.isEmpty()) {
                Object msgValue = AutoBleConnector.getJsonValue(response, "msg");
                message = AutoBleConnector.trimOrEmpty(msgValue instanceof CharSequence ? (CharSequence) msgValue : null);
            }
            AutoBleConnector.logEvent("QUERY", append.append(obj).append(", message=").append(message.isEmpty() ? "" : message).append(", count=").append(mappedBleNames.size()).append(", names=").append(mappedBleNames).toString());
            // The expected names are replaced even by an empty set, and rejected addresses and the
            // round counter are reset so the next scan starts over.
            owner.expectedBleNames.clear();
            owner.expectedBleNames.addAll(mappedBleNames);
            owner.rejectedBleAddresses.clear();
            owner.scanRound = 0;
            // For example, a reply at uptime 50000 ms sets the deadline to 58000 ms.
            owner.scanDeadline = SystemClock.uptimeMillis() + 8000L;
            if (owner.expectedBleNames.isEmpty()) {
                AutoBleConnector.logEvent("QUERY", "No BLE name mapping for " + AudioRouteInfo.describe(device));
                return;
            }
            AutoBleConnector.logEvent("QUERY", "Mapped BLE names -> " + owner.expectedBleNames + ", expectedMac=" + owner.normalizedAudioAddress);
            owner.connectBleIfNeeded();
        }
    }
}
