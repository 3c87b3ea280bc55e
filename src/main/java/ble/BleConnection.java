/*
 * Runs one Bluetooth LE link to a device: it scans, opens a GATT connection, reads a queued set of
 * characteristics, then marks the link ready and asks the device for its client id and MAC.
 * handlePacket and onCharacteristicRead are static entry points that receive the instance, parse
 * device frames and advance the state. The two ids then trigger a bind request through ApiClient.
 * Writes go through one queue with at most one write in flight and at most one command awaiting
 * its reply, guarded by a 5 s timeout. Every state change, reply and error reaches the registered
 * listeners as tasks posted to the main-thread handler.
 */
package ble;

import app.bluetooth.CallbackAdapter;
import androidx.core.content.ContextCompat;
import page.PageMode;
import app.home.listeners.BackgroundTaskHandler;
import app.logview.LogOverlay;
import app.network.ApiClient;
import app.network.ApiTask;
import app.network.RequestErrorHandler;
import app.network.StatusException;
import app.payment.CallbackHandler;
import app.payment.UiTaskRunnable;
import app.util.MacFormatter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dalvetro.VoxiGo.VoxiGoApplication;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import com.dalvetro.VoxiGo.R;

/**
 * Most fields are public and unsynchronized, so callers must touch them on the thread that drives
 * this object; only the audio summary counters take a lock.
 */
public final class BleConnection {
    // The three UUIDs are placeholders of this project's own: a device must offer the same ones.
    public static final UUID serviceUuid = UUID.fromString("" + "6e5a0001-3c8b-4d2f-9a61-5f2b7c1e0a01".toUpperCase(Locale.US) + "");
    public static final UUID writeUuid = UUID.fromString("" + "6e5a0002-3c8b-4d2f-9a61-5f2b7c1e0a01".toUpperCase(Locale.US) + "");
    public static final UUID notifyUuid = UUID.fromString("6e5a0003-3c8b-4d2f-9a61-5f2b7c1e0a01");

    /**
     * The application context, so this long-lived object holds no reference to an activity.
     */
    public final Context context;
    /**
     * Bound to the main looper; both timeout tasks and every listener delivery are posted here.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BluetoothManager bluetoothManager;
    public final BluetoothAdapter bluetoothAdapter;
    /**
     * Fetched again from the adapter by each startScan; stopScan uses it together with
     * scanCallback.
     */
    public BluetoothLeScanner scanner;
    /**
     * Guards only notifyCount and lastNotifyTime in the audio branch of handlePacket.
     */
    public final Object lock = new Object();
    /**
     * Keys are addresses passed through toUpperAlphanumeric; connect and requestActivation read
     * it, and nothing in this class adds to it.
     */
    public final Set blacklistedMacs = Collections.synchronizedSet(new HashSet<>());
    /**
     * Keyed like blacklistedMacs; the value becomes the error text when a blacklisted bind fails
     * while lastState is 2.
     */
    public final Map macNameMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds lower-cased names from buildMacCandidates; blockMac writes it and isBlocked reads it,
     * both under the set's own monitor.
     */
    public final Set blockedMacs = Collections.synchronizedSet(new HashSet<>());
    /**
     * Posted for 5000 ms when a write that awaits a reply is sent. clearPendingCommand,
     * resetConnection, connect and disconnect remove it.
     */
    public final DelayedTask writeTimeoutTask;

    public final GattCallback gattCallback;
    /**
     * Secondary listeners; the primary one lives in listener. The copy-on-write list lets
     * snapshots iterate while other threads add or remove entries.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();
    /**
     * Urgent requests enter at the head and the rest at the tail; writePending allows one
     * outstanding write at a time.
     */
    public final ArrayDeque writeQueue = new ArrayDeque<>();
    /**
     * Characteristics still to read before the link is marked ready; readNextCharacteristic drains
     * it one read at a time.
     */
    public final ArrayDeque readQueue = new ArrayDeque<>();
    public ScanResultCallback scanCallback;
    public boolean scanning;
    /**
     * Raised by one on every connect and handed to the activation callbacks, so each callback
     * holds the generation of the connect it was issued under.
     */
    public long connectionGeneration = 0L;
    /**
     * The primary listener; snapshots put it first, and only it receives audio frames.
     */
    public volatile BleListener listener;

    /**
     * -1 means unknown; connect, resetConnection and disconnect restore it.
     */
    public int batteryLevel = -1;
    /**
     * 1 means no command is awaiting a reply; any other value is the op whose reply is awaited,
     * and it holds back non-urgent writes.
     */
    public int pendingCommand = 1;
    public BluetoothGatt gatt;
    public BluetoothDevice device;
    public BluetoothGattCharacteristic writeCharacteristic;
    public boolean servicesReady;
    public ConnectionState state = ConnectionState.IDLE;
    /**
     * The request handed to the GATT layer whose completion onWriteComplete has not yet handled.
     */
    public WriteRequest pendingWrite;
    public boolean writePending;
    public boolean readPending;
    /**
     * Makes markReady act once; markReady clears it on its first run.
     */
    public boolean readyPending;
    public String clientId = null;
    public String macAddress = null;
    /**
     * activating stays true from the start of a bind attempt so requestActivation does not start a
     * second one; resets clear it.
     */
    public boolean activating = false;
    public boolean activated = false;
    public boolean activationRequested = false;
    /**
     * connect copies nextState into this field. checkPendingReconnect tests it for 3, and
     * requestActivation chooses the failure path by testing it for 2.
     */
    public int lastState = 1;
    /**
     * Reset to 2 after each connect; a value of 3 makes connect check blacklistedMacs first.
     */
    public int nextState = 2;
    /**
     * Posted by startScan only when a positive timeout is given.
     */
    public final DelayedTask scanTimeoutTask;
    /**
     * Volatile; connect and disconnect set it back to 0.
     */
    public volatile int retryCount = 0;
    /**
     * Frames counted since the last audio summary; read and written under lock.
     */
    public int notifyCount = 0;
    public long lastNotifyTime = 0L;

    /**
     * If the system has no BluetoothManager, both manager and adapter stay null, and
     * checkBluetoothReady then reports the device as unsupported. The two DelayedTask instances
     * are created once and reused, so removeCallbacks can find the exact task that was posted.
     */
    public BleConnection(VoxiGoApplication application) {
        this.context = application.getApplicationContext();
        this.bluetoothManager = this.context.getSystemService(BluetoothManager.class);
        this.bluetoothAdapter = this.bluetoothManager == null ? null : this.bluetoothManager.getAdapter();
        this.gattCallback = new GattCallback(this);
        this.scanTimeoutTask = new DelayedTask(this, 0);
        this.writeTimeoutTask = new DelayedTask(this, 1);
    }

    /**
     * Builds a log text from a length, a hex part and, when every byte is printable ASCII
     * (32..126), an ascii part. For example, bytes 'H','i' give len=2 with ascii="Hi"; one byte of
     * 0x0A removes the ascii part.
     */
    public static String describeBytes(byte[] data, boolean allowText) {
        if (data != null && data.length != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("len=").append(data.length);
            sb.append(" hex=").append(toHex(data));

            StringBuilder ascii = new StringBuilder();
            boolean allPrintable = true;
            // Stops at the first unprintable byte, so a mixed buffer gets no partial ascii text.
            for (byte value : data) {
                int unsigned = value & 255;
                if (unsigned < 32 || unsigned > 126) {
                    allPrintable = false;
                    break;
                }
                ascii.append((char)unsigned);
            }

            if (allPrintable && ascii.length() > 0) {
                sb.append(" ascii=\"").append(ascii).append('"');
            }

            return sb.toString();
        } else {
            // A null array and an empty array give the same text; allowText only picks which
            // placeholder is used.
            return allowText ? "<not readable or empty>" : "<empty>";
        }
    }

    /**
     * From API 31 the scan and connect runtime permissions replace the legacy Bluetooth
     * permissions and fine location.
     */
    public static List getRequiredPermissions() {
        return Build.VERSION.SDK_INT >= 31 ? Arrays.asList(new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}) : Arrays.asList(new String[]{"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.ACCESS_FINE_LOCATION"});
    }

    public static void log(String event, String detail) {
        LogOverlay.INSTANCE.logBle(event, detail);
    }

    /**
     * Keeps only hex digits and upper-cases them, so "aa:bb-0c" becomes "AABB0C"; null or the text
     * "null" gives "".
     */
    public static String normalizeHex(Object mac) {
        String str = trimToEmpty(mac);
        if (str.isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder(str.length());

            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a' && c <= 'f') {
                    sb.append(Character.toUpperCase(c));
                }
            }

            return sb.toString();
        }
    }

    /**
     * Numbers are truncated by intValue (3.9 gives 3); strings are trimmed and parsed, so "12a" or
     * "" gives null, as does any other type.
     */
    public static Integer toInteger(Object value) {
        if (value instanceof Number) {
            return ((Number)value).intValue();
        } else if (!(value instanceof String)) {
            return null;
        } else {
            String str = trimToEmpty((String)value);
            if (str.isEmpty()) {
                return null;
            } else {
                try {
                    return Integer.parseInt(str);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
    }

    /**
     * Keeps letters and digits, including non-ASCII letters, and upper-cases them, so "aa:bb-01"
     * becomes "AABB01"; used as the key form of blacklistedMacs and macNameMap.
     */
    public static String toUpperAlphanumeric(String value) {
        String str = trimToEmpty(value);
        if (str.isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder(str.length());

            for(int i = 0; i < str.length(); ++i) {
                char c = str.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    sb.append(Character.toUpperCase(c));
                }
            }

            return sb.toString();
        }
    }

    /**
     * Reads a field from either a JSONObject or a Map; any other source, including null, yields
     * null.
     */
    public static Object getField(Object source, String name) {
        if (source instanceof JSONObject) {
            return ((JSONObject)source).opt(name);
        } else {
            return source instanceof Map ? ((Map)source).get(name) : null;
        }
    }

    /**
     * Tries "message" before "msg"; blank values and the text "null" count as missing, so the
     * fallback is returned.
     */
    public static String extractMessage(Object response, String fallback) {
        String msg = trimToEmpty(getField(response, "message"));
        if (msg.isEmpty()) {
            msg = trimToEmpty(getField(response, "msg"));
        }

        return !msg.isEmpty() ? msg : fallback;
    }

    /**
     * From API 31 reading device data can throw SecurityException without the connect permission;
     * a fixed placeholder is returned then.
     */
    public static String getDeviceAddress(BluetoothDevice device) {
        try {
            return device.getAddress();
        } catch (SecurityException e) {
            log("DEVICE", "Read device address failed: " + e.getMessage());
            return "unknown-address";
        }
    }

    /**
     * Returns null both when the platform has no name and when permission is missing.
     */
    public static String getDeviceName(BluetoothDevice device) {
        try {
            return device.getName();
        } catch (SecurityException e) {
            log("DEVICE", "Read device name failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Turns a name of the form base_suffix into names with a six-digit suffix. Example: name
     * "Voxi_1A2B" with mac "AA:BB:CC:DD:EE:FF" gives ["Voxi_001A2B", "Voxi_00EEFF"]. A six-digit
     * suffix starting with 00 is kept as is, and a four-digit suffix gets 00 in front. The last
     * four hex digits of the mac add a second candidate.
     */
    public static ArrayList buildMacCandidates(Object macRaw, String nameRaw) {
        String name = trimToEmpty(nameRaw);
        String hexName = normalizeHex(macRaw);
        String fallbackSuffix = hexName.length() < 4 ? "" : hexName.substring(hexName.length() - 4);
        ArrayList result = new ArrayList();
        // 95 is the '_' character; an underscore at the first or last position does not count as a
        // separator.
        int sep = name.lastIndexOf(95);
        boolean parsed = false;
        if (sep > 0 && sep < name.length() - 1) {
            String baseName = name.substring(0, sep);
            String suffix = normalizeHex(name.substring(sep + 1));
            ArrayList suffixes = new ArrayList();
            if (suffix.length() == 6 && suffix.startsWith("00")) {
                if (!suffixes.contains(suffix)) {
                    suffixes.add(suffix);
                }
            } else if (suffix.length() == 4) {
                String asMac = "00".concat(suffix);
                if (!suffixes.contains(asMac)) {
                    suffixes.add(asMac);
                }
            }

            if (fallbackSuffix.length() == 4) {
                String asMac = "00".concat(fallbackSuffix);
                if (!suffixes.contains(asMac)) {
                    suffixes.add(asMac);
                }
            }

            for (String mac : (ArrayList<String>) suffixes) {
                String candidate = baseName + "_" + mac;
                if (!result.contains(candidate)) {
                    result.add(candidate);
                }
                parsed = true;
            }
        }

        // When no suffix could be built (no separator, or a suffix of another length with a mac
        // shorter than 4 digits), the trimmed name itself is the only candidate; an empty name
        // gives an empty list.
        if (!parsed && !name.isEmpty() && !result.contains(name)) {
            result.add(name);
        }

        return result;
    }

    public static String describeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return "Characteristic " + characteristic.getUuid() + " props=" + describeProperties(characteristic.getProperties());
    }

    /**
     * Checks the platform's characteristic property bits in order. For example 26 (2+8+16) gives
     * [READ, WRITE, NOTIFY], and 0 gives [NONE].
     */
    public static String describeProperties(int props) {
        ArrayList list = new ArrayList();
        if ((props & 1) != 0) {
            list.add("BROADCAST");
        }

        if ((props & 2) != 0) {
            list.add("READ");
        }

        if ((props & 4) != 0) {
            list.add("WRITE_NO_RESP");
        }

        if ((props & 8) != 0) {
            list.add("WRITE");
        }

        if ((props & 16) != 0) {
            list.add("NOTIFY");
        }

        if ((props & 32) != 0) {
            list.add("INDICATE");
        }

        if ((props & 64) != 0) {
            list.add("SIGNED_WRITE");
        }

        if ((props & 128) != 0) {
            list.add("EXTENDED_PROPS");
        }

        if (list.isEmpty()) {
            list.add("NONE");
        }

        return list.toString();
    }

    /**
     * Never fails on null; an unreadable or blank name shows as "unnamed".
     */
    public static String describeDevice(BluetoothDevice device) {
        if (device == null) {
            return "unknown-device";
        } else {
            String name = getDeviceName(device);
            if (name == null || name.trim().isEmpty()) {
                name = "unnamed";
            }

            return name + " (" + getDeviceAddress(device) + ")";
        }
    }

    /**
     * Uses the identity hash, so two equal listeners still log as different entries.
     */
    public static String describeListener(BleListener candidate) {
        return candidate == null ? "null" : candidate.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(candidate));
    }

    /**
     * Treats null, whitespace and the text "null" in any case alike; JSONObject.NULL also turns
     * into "".
     */
    public static String trimToEmpty(Object value) {
        if (value == null) {
            return "";
        } else {
            String str = String.valueOf(value).trim();
            return "null".equalsIgnoreCase(str) ? "" : str;
        }
    }

    public static String toHex(byte[] value) {
        StringBuilder sb = new StringBuilder(value.length * 2);

        for (byte b : value) {
            sb.append(String.format(Locale.US, "", b));
        }

        return sb.toString();
    }

    /**
     * Parses one notification and acts on it. It first maps the bytes to a ParsedPacket, then logs
     * the result, then clears the matching pending command, updates fields and dispatches events.
     * A null buffer or one shorter than 2 bytes is reported and dropped.
     */
    public static void handlePacket(BleConnection instance, byte[] value) {
        if (value == null || value.length < 2) {
            log("RX_FAIL", "Invalid BLE packet.");
            instance.reportError("Received invalid BLE packet.");
            return;
        }

        // Audio frames (command byte 7) skip this raw log because they are summarized in the audio
        // branch below.
        int opFirst = value[1] & 255;
        if (opFirst != 7) {
            log("", toHex(value));
        }

        // Read once before parsing; it only matters for a two-byte MAC frame, which counts as a
        // rejection of op 2 while op 2 awaits its reply.
        int pendingOp = instance.pendingCommand;
        ParsedPacket packet;
        // Frames start with 0x41, then the command byte; replies carry a status byte (0 = accepted, 1 = rejected).
        parse: {
            if (value.length >= 2 && (value[0] & 255) == 65) {
                switch (value[1] & 255) {
                    case 0:
                        // Status 0 means accepted; bytes after the status are read as US-ASCII
                        // text, so a three-byte frame gives an empty client id.
                        if (value.length >= 3 && value[2] == 0) {
                            packet = ParsedPacket.success(2, -1,
                                    3 >= value.length ? ""
                                    : new String(value, 3, value.length - 3, StandardCharsets.US_ASCII), null);
                            break parse;
                        }
                        break;
                    case 1:
                        if (value.length == 2 && pendingOp == 2) {
                            packet = ParsedPacket.failure(2);
                            break parse;
                        }
                        if (value.length >= 3 && value[2] == 0) {
                            String mac;
                            decode: {
                                if (3 >= value.length) {
                                    mac = "";
                                } else {
                                    byte[] raw = Arrays.copyOfRange(value, 3, value.length);
                                    String text = new String(raw, StandardCharsets.US_ASCII).trim();
                                    if (!text.isEmpty()) {
                                        StringBuilder hexDigits = new StringBuilder();
                                        for (int i = 0; i < text.length(); i++) {
                                            char c = text.charAt(i);
                                            if (c >= '0' && c <= '9' || c >= 'A' && c <= 'F'
                                                    || c >= 'a' && c <= 'f') {
                                                hexDigits.append(c);
                                            }
                                        }
                                        // Text such as "aa:bb:cc:dd:ee:ff" keeps exactly 12 hex
                                        // digits and is formatted. If the count differs or
                                        // MacFormatter returns "", the raw bytes are used.
                                        if (hexDigits.length() == 12) {
                                            mac = MacFormatter.format(hexDigits.toString());
                                            if (!mac.isEmpty()) {
                                                break decode;
                                            }
                                        }
                                    }
                                    // Not a readable MAC string, so use the raw bytes as hex.
                                    StringBuilder rawHex = new StringBuilder(raw.length * 2);
                                    for (byte b : raw) {
                                        rawHex.append(String.format(Locale.US, "", b));
                                    }
                                    mac = MacFormatter.format(rawHex.toString());
                                }
                            }
                            packet = ParsedPacket.success(3, -1, mac, null);
                            break parse;
                        }
                        if (value.length >= 3 && value[2] == 1) {
                            packet = ParsedPacket.failure(3);
                            break parse;
                        }
                        break;
                    case 2:
                        if (value.length >= 3 && value[2] == 0) {
                            packet = ParsedPacket.success(4, -1, null, null);
                            break parse;
                        }
                        if (value.length >= 3 && value[2] == 1) {
                            packet = ParsedPacket.failure(4);
                            break parse;
                        }
                        break;
                    case 3:
                        if (value.length >= 3 && value[2] == 0) {
                            packet = ParsedPacket.success(5, -1, null, null);
                            break parse;
                        }
                        if (value.length >= 3 && value[2] == 1) {
                            packet = ParsedPacket.failure(5);
                            break parse;
                        }
                        break;
                    case 4:
                        if (value.length == 2) {
                            packet = ParsedPacket.success(10, -1, null, null);
                            break parse;
                        }
                        break;
                    case 5:
                        if (value.length == 2) {
                            packet = ParsedPacket.success(11, -1, null, null);
                            break parse;
                        }
                        break;
                    case 6:
                        if (value.length >= 3 && value[2] == 0) {
                            packet = ParsedPacket.success(8, -1,
                                    3 >= value.length ? ""
                                    : new String(value, 3, value.length - 3, StandardCharsets.US_ASCII), null);
                            break parse;
                        }
                        if (value.length >= 3 && value[2] == 1) {
                            packet = ParsedPacket.failure(8);
                            break parse;
                        }
                        break;
                    case 7:
                        // A valid audio frame is 42 bytes: the start byte, the command byte and 40
                        // data bytes. Any other length records that length in invalidLength.
                        if (value.length != 42) {
                            packet = new ParsedPacket(1, false, null, null, -1, value.length);
                            break parse;
                        }
                        packet = ParsedPacket.success(12, -1, null, Arrays.copyOfRange(value, 2, value.length));
                        break parse;
                    case 8:
                        if (value.length >= 4 && value[2] == 0) {
                            // Needs a fourth byte, read unsigned, so the stored level ranges from
                            // 0 to 255.
                            packet = ParsedPacket.success(9, value[3] & 255, null, null);
                            break parse;
                        }
                        if (value.length >= 3 && value[2] == 1) {
                            packet = ParsedPacket.failure(9);
                            break parse;
                        }
                        break;
                    default:
                        break;
                }
                // Reached by every break out of the switch: an unknown command, a status other
                // than 0 or 1, or a wrong length. invalidLength stays -1, so no length error is
                // reported.
                packet = new ParsedPacket(1, false, null, null, -1, -1);
            } else {
                packet = new ParsedPacket(1, false, null, null, -1, -1);
            }
        }

        int invalidLength = packet.invalidLength;
        PacketResult result;
        // Only a wrong-length audio frame sets invalidLength; it raises an error and becomes a
        // failed type-1 result that the second switch ignores.
        if (invalidLength >= 0) {
            log("RX_FAIL", "Invalid Opus packet length=" + invalidLength);
            instance.reportError("Invalid Opus BLE packet length: " + invalidLength);
            result = new PacketResult(1, false, (String)null, (byte[])null, -1);
        } else {
            result = new PacketResult(packet.type, packet.success, packet.text, packet.data, packet.value);
        }
        switch (PageMode.ordinal(result.type)) {
            case 1:
            case 2:
            case 7:
                log("RX_RESULT", opName(result.type) + " success=" + result.success
                        + (result.success ? " text=" + result.text : ""));
                break;
            case 3:
            case 4:
                log("RX_RESULT", opName(result.type) + " success=" + result.success);
                break;
            case 8:
                log("RX_RESULT", opName(result.type) + " success=" + result.success
                        + (result.success ? " percent=" + result.value : ""));
                break;
            case 9:
            case 10:
                log("RX_RESULT", opName(result.type) + " notify received");
                break;
            default:
                break;
        }

        // Each reply branch clears its own pending op, which opens the gate in processWriteQueue,
        // and then calls processWriteQueue to send the next queued write.
        switch (PageMode.ordinal(result.type)) {
            case 1:
                if (result.success) {
                    instance.clearPendingCommand(2);
                    instance.clientId = result.text;
                    EventDispatch clientIdTask = new EventDispatch(result, 0);
                    instance.dispatch(clientIdTask);
                    // Does nothing until both clientId and macAddress are set, so whichever of the
                    // two replies arrives second starts the bind.
                    instance.requestActivation();
                } else {
                    instance.clearPendingCommand(2);
                    instance.failCommand(2, "Device rejected ClientId request.");
                }

                // Sends what markReady queued behind the client id request, such as the MAC
                // request.
                instance.processWriteQueue();
                return;
            case 2:
                if (result.success) {
                    instance.clearPendingCommand(3);
                    instance.macAddress = result.text;
                    EventDispatch macTask = new EventDispatch(result, 1);
                    instance.dispatch(macTask);
                    instance.requestActivation();
                } else {
                    instance.clearPendingCommand(3);
                    instance.failCommand(3, "Device rejected MAC address request.");
                }

                instance.processWriteQueue();
                return;
            case 3:
                if (result.success) {
                    instance.clearPendingCommand(4);
                    instance.dispatch(new BackgroundTaskHandler(1));
                } else {
                    instance.clearPendingCommand(4);
                    instance.failCommand(4, "Device rejected start recording command.");
                }

                instance.processWriteQueue();
                return;
            case 4:
                if (result.success) {
                    instance.clearPendingCommand(5);
                    instance.dispatch(new BackgroundTaskHandler(2));
                } else {
                    instance.clearPendingCommand(5);
                    instance.failCommand(5, "Device rejected stop recording command.");
                }

                instance.processWriteQueue();
                return;
            case 7:
                if (result.success) {
                    instance.clearPendingCommand(8);
                    EventDispatch versionTask = new EventDispatch(result, 2);
                    instance.dispatch(versionTask);
                } else {
                    instance.clearPendingCommand(8);
                    instance.failCommand(8, "Device rejected firmware version request.");
                }

                instance.processWriteQueue();
                return;
            case 8:
                if (result.success) {
                    instance.clearPendingCommand(9);
                    // Stored before the event is dispatched; any later read of batteryLevel gets
                    // this percent.
                    instance.batteryLevel = result.value;
                    BackgroundTaskHandler batteryTask = new BackgroundTaskHandler(result);
                    instance.dispatch(batteryTask);
                } else {
                    instance.clearPendingCommand(9);
                    instance.failCommand(9, "Device rejected battery level request.");
                }

                instance.processWriteQueue();
                return;
            case 9:
                log("EVENT", "Device requested start recording.");
                // Answers the device's own start request; enqueueWrite puts the urgent ack at the
                // head of the queue. If the link is not ready the ack fails through failCommand,
                // yet listeners are still told below.
                WriteRequest startReq = new WriteRequest(6, new byte[]{(byte) 'A', 4}, false, true);
                instance.enqueueWrite(startReq);
                instance.dispatchRecordingCommand(true);
                return;
            case 10:
                log("EVENT", "Device requested stop recording.");
                WriteRequest stopReq = new WriteRequest(7, new byte[]{(byte) 'A', 5}, false, true);
                instance.enqueueWrite(stopReq);
                instance.dispatchRecordingCommand(false);
                return;
            case 11:
                byte[] audioData = result.data;
                BleListener listener = instance.listener;
                // Only the primary listener gets audio, and empty or missing data is dropped.
                if (listener != null && audioData != null && audioData.length != 0) {
                    LogOverlay overlay = LogOverlay.INSTANCE;
                    throttled: {
                        if (audioData.length != 0 && overlay.visible) {
                            overlay.log("", "OPUS_RX", (String)null, "bytes=" + audioData.length + " hex=" + toHex(audioData));
                            String preview;
                            synchronized(instance.lock) {
                                // Every frame is counted, even when no summary follows. Example:
                                // after a summary at 1000 ms, frames at 1050, 1100, 1150 and 1210
                                // ms give one summary at 1210 with frames=4.
                                instance.notifyCount++;
                                long now = SystemClock.uptimeMillis();
                                // Summarize at most every 200 ms.
                                if (now - instance.lastNotifyTime < 200L) {
                                    break throttled;
                                }

                                int count = instance.notifyCount;
                                instance.notifyCount = 0;
                                instance.lastNotifyTime = now;

                                // The preview holds at most the first 16 bytes, and "..." marks a
                                // longer frame.
                                int previewLen = Math.min(audioData.length, 16);
                                preview = "frames=" + count + " last_bytes=" + audioData.length
                                            + " last_hex=" + toHex(Arrays.copyOf(audioData, previewLen))
                                            + (previewLen < audioData.length ? "..." : "");
                            }
                            overlay.log("", "OPUS_RX", preview, (String)null);
                        }
                    }

                    // Break throttled leaves only the logging block, so a skipped summary never
                    // drops a frame from delivery.
                    listener.onDataReceived(audioData);
                }
                return;
            default:
                log("RX_FAIL", "Unknown packet -> " + toHex(value));
        }
    }

    /**
     * Ignores read callbacks that arrive when no read is pending. Status 0 is the GATT success
     * code; either outcome moves on to the next queued read.
     */
    public static void onCharacteristicRead(BleConnection instance, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        if (instance.readPending) {
            instance.readPending = false;
            if (status == 0) {
                log("CHAR_VALUE", describeCharacteristic(characteristic) + " value=" + describeBytes(value, false));
            } else {
                log("CHAR_READ_FAIL", describeCharacteristic(characteristic) + " status=" + status);
            }

            instance.readNextCharacteristic();
        }
    }

    /**
     * Returns false when discovery could not start. Only a SecurityException tears the link down
     * here; a plain false from the platform leaves cleanup to the caller.
     */
    public static boolean discoverServices(BleConnection instance, BluetoothGatt gatt) {
        boolean started;
        try {
            started = gatt.discoverServices();
        } catch (SecurityException e) {
            log("SERVICE", "discoverServices failed with SecurityException: " + e.getMessage());
            instance.reportError("Bluetooth permission error during service discovery.");
            instance.resetConnection(false);
            instance.setState(ConnectionState.DISCONNECTED, instance.device);
            started = false;
        }

        return started;
    }

    /**
     * Null-tolerant, and it swallows a permission error so cleanup paths can keep going.
     */
    public static void closeGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        try {
            gatt.close();
        } catch (SecurityException e) {
            log("CONNECT", "Close GATT failed with SecurityException: " + e.getMessage());
        }
    }

    /**
     * Names ops for logs after mapping them through PageMode.ordinal; unknown ops give "NONE".
     */
    public static String opName(int op) {
        switch (PageMode.ordinal(op)) {
            case 1:
                return "REQUEST_CLIENT_ID";
            case 2:
                return "REQUEST_MAC_ADDRESS";
            case 3:
                return "START_RECORDING";
            case 4:
                return "STOP_RECORDING";
            case 5:
                return "ACK_DEVICE_START_RECORDING";
            case 6:
                return "ACK_DEVICE_STOP_RECORDING";
            case 7:
                return "REQUEST_FIRMWARE_VERSION";
            case 8:
                return "REQUEST_BATTERY_LEVEL";
            case 9:
                return "DEVICE_START_RECORDING_NOTIFY";
            case 10:
                return "DEVICE_STOP_RECORDING_NOTIFY";
            case 11:
                return "OPUS_AUDIO";
            default:
                return "NONE";
        }
    }


    /**
     * Skips the primary listener and duplicates, so one object is not stored twice.
     */
    public final void addListener(BleListener candidate) {
        if (candidate != this.listener && !this.listeners.contains(candidate)) {
            this.listeners.add(candidate);
        }
    }

    /**
     * Reports the whole missing list in one error and returns false.
     */
    public final boolean checkPermissions(String action) {
        ArrayList missing = this.getMissingPermissions();
        if (!missing.isEmpty()) {
            this.reportError("Missing BLE permissions for " + action + ": " + missing);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Collects candidate names from the given name and from the current device's name, both paired
     * with the stored macAddress. They are stored lower-cased, which is the form isBlocked looks
     * up.
     */
    public final void blockMac(String mac) {
        ArrayList candidates = buildMacCandidates(macAddress, mac);
        BluetoothDevice dev = device;
        if (dev != null) {
            String currentName = getDeviceName(dev);
            candidates.addAll(buildMacCandidates(macAddress, currentName));
        }

        if (!candidates.isEmpty()) {
            ArrayList added = new ArrayList();
            synchronized(blockedMacs) {
                for (String c : (ArrayList<String>) candidates) {
                    String cand = trimToEmpty(c);
                    // Blank candidates are dropped, so an empty name never blocks everything.
                    String keyX = cand.isEmpty() ? "" : cand.toLowerCase(Locale.US);
                    if (!keyX.isEmpty()) {
                        blockedMacs.add(keyX);
                        added.add(trimToEmpty(c));
                    }
                }
            }

            if (!added.isEmpty()) {
                log("AUTO_BLOCK", "Auto connect blocked for current run: " + added);
            }

        }
    }

    /**
     * Clears the activation flags before disconnecting so a later connect starts a fresh bind.
     */
    public final void handleActivateFailure(String logMsg, String errorMsg) {
        this.activated = false;
        this.activationRequested = false;
        log("ACTIVATE_FAIL", logMsg);
        log("ERROR", errorMsg);
        dispatch(new StringEventDispatch(errorMsg, 0));
        this.disconnect();
    }

    /**
     * With an open GATT it only asks the GATT to disconnect; without one it resets at once and
     * reports DISCONNECTED.
     */
    public final void handleConnectFailure(int statusCode, String errorMsg) {
        log("CONNECT_FAIL", errorMsg);
        log("ERROR", errorMsg);
        this.dispatch(new SideSheetStateSetter(errorMsg, statusCode, 0));
        BluetoothGatt current = this.gatt;
        if (current != null) {
            this.disconnectGatt(current);
        } else {
            this.resetConnection(false);
            this.setState(ConnectionState.DISCONNECTED, this.device);
        }
    }

    /**
     * Finishes the current write. A stray completion with no request only restarts the queue.
     */
    public final void onWriteComplete(int status) {
        WriteRequest req = this.pendingWrite;
        this.pendingWrite = null;
        this.writePending = false;
        if (req == null) {
            this.processWriteQueue();
            return;
        }

        boolean notify = req.awaitsResponse;
        int op = req.op;
        // On a failed write the pending op is cleared first, if this write awaited a reply, so the
        // timeout does not fire later for it.
        if (status != 0) {
            if (notify) {
                this.clearPendingCommand(op);
            }

            log("TX_FAIL", opName(op) + " status=" + status);
            this.failCommand(op, "Characteristic write failed with status: " + status);
            this.processWriteQueue();
        } else {
            log("", opName(op) + " status=" + status);
            // A successful write that awaits a reply keeps the queue paused until handlePacket
            // sees the reply or the timeout fires; urgent ones continue at once.
            if (!notify) {
                this.processWriteQueue();
            } else if (req.urgent) {
                this.processWriteQueue();
            }

        }
    }

    public final boolean hasMacAddress() {
        return this.macAddress != null && !this.macAddress.trim().isEmpty();
    }

    public final boolean isBlocked(String mac) {
        ArrayList candidates = buildMacCandidates(macAddress, mac);
        synchronized(blockedMacs) {
            for (String c : (ArrayList<String>) candidates) {
                String cand = trimToEmpty(c);
                String keyX = cand.isEmpty() ? "" : cand.toLowerCase(Locale.US);
                if (!keyX.isEmpty() && blockedMacs.contains(keyX)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean checkPendingReconnect() {
        return this.lastState == 3;
    }

    public final boolean isBluetoothEnabled() {
        boolean enabled = false;
        if (!this.hasConnectPermission()) {
            return false;
        } else {
            try {
                enabled = this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled();
            } catch (SecurityException e) {
                log("STATE", "Read bluetooth enabled state failed: " + e.getMessage());
            }

            return enabled;
        }
    }

    public final boolean isConnected() {
        return this.gatt != null && this.device != null && (this.state == ConnectionState.CONNECTED || this.state == ConnectionState.READY);
    }

    public final boolean isArmedStateReady() {
        return this.isDeviceReady() && this.clientId != null && !this.clientId.trim().isEmpty() && this.hasMacAddress() && this.activated;
    }

    public final boolean isDeviceReady() {
        return this.state == ConnectionState.READY && this.gatt != null && this.writeCharacteristic != null && this.servicesReady;
    }

    /**
     * Needs a GATT, a write characteristic and no write in flight. A request is taken off the
     * queue only after the gate check, so a blocked head request stays first.
     */
    public final void processWriteQueue() {
        if (this.gatt != null && this.writeCharacteristic != null && !this.writePending) {
            if (this.writeQueue.isEmpty()) {
                return;
            }

            WriteRequest next = (WriteRequest)this.writeQueue.peek();
            if (next == null) {
                return;
            }

            // While a command awaits its reply, only urgent writes go out.
            if (this.pendingCommand != 1 && !next.urgent) {
                return;
            }

            WriteRequest req = (WriteRequest)this.writeQueue.poll();
            if (req == null) {
                return;
            }

            boolean success = false;
            BluetoothGatt safeGatt = this.gatt;
            byte[] payload = req.payload;
            if (safeGatt != null && this.writeCharacteristic != null) {
                // Before API 33 the value is set on the shared characteristic object; write type 1
                // is the platform's write-without-response.
                if (Build.VERSION.SDK_INT < 33) {
                    this.writeCharacteristic.setWriteType(1);
                    this.writeCharacteristic.setValue(payload);
                    success = this.gatt.writeCharacteristic(this.writeCharacteristic);
                } else {
                    // From API 33 the call returns a status code, and 0 means the write was
                    // started.
                    success = safeGatt.writeCharacteristic(this.writeCharacteristic, payload, 1) == 0;
                }
            }

            int op = req.op;
            log("", opName(op) + " -> " + toHex(payload));
            // The failed request is already off the queue and no write is marked pending; the rest
            // of the queue waits for the next call.
            if (!success) {
                this.failCommand(op, "Failed to initiate BLE characteristic write.");
                return;
            }

            this.pendingWrite = req;
            this.writePending = true;
            // Only requests that await a reply set pendingCommand and arm the 5000 ms timeout.
            if (req.awaitsResponse) {
                this.pendingCommand = op;
                this.handler.removeCallbacks(this.writeTimeoutTask);
                this.handler.postDelayed(this.writeTimeoutTask, 5000L);
            }

            // Write-without-response gets no callback, so complete it right away.
            if (this.writeCharacteristic != null && (this.writeCharacteristic.getProperties() & 4) != 0) {
                this.onWriteComplete(0);
            }
        }
    }

    /**
     * 0 means no error; other codes go through PageMode.ordinal to a string resource, and an
     * unmapped code gives null.
     */
    public final String getErrorMessage(int errorCode) {
        if (errorCode == 0) {
            return null;
        } else {
            String message;
            switch (PageMode.ordinal(errorCode)) {
                case 0:
                    message = this.context.getString(R.string.ble_error_bluetooth_off);
                    break;
                case 1:
                    message = this.context.getString(R.string.ble_error_not_connected);
                    break;
                case 2:
                    message = this.context.getString(R.string.ble_error_service_missing);
                    break;
                case 3:
                    message = this.context.getString(R.string.ble_error_write_failed);
                    break;
                case 4:
                    message = this.context.getString(R.string.ble_error_timeout);
                    break;
                case 5:
                    message = this.context.getString(R.string.ble_error_unknown);
                    break;
                default:
                    message = null;
            }

            return message;
        }
    }

    /**
     * Checks in order: missing permission 1, no adapter 2, Bluetooth off 3, not connected 4, no
     * write characteristic 5, services not ready or not activated 6, otherwise 0. A connected link
     * awaiting its bind gives 6.
     */
    public final int getStatusCode() {
        if (!this.getMissingPermissions().isEmpty()) {
            return 1;
        } else if (this.bluetoothAdapter == null) {
            return 2;
        } else if (!this.isBluetoothEnabled()) {
            return 3;
        } else {
            return this.isConnected() && this.device != null ? (this.writeCharacteristic == null ? 5 : (!this.servicesReady ? 6 : (!this.activated ? 6 : 0))) : 4;
        }
    }

    /**
     * Below API 31 there is no runtime connect permission, so it counts as granted.
     */
    public final boolean hasConnectPermission() {
        return Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(this.context, "android.permission.BLUETOOTH_CONNECT") == 0;
    }

    /**
     * Returns the missing permissions in the order of getRequiredPermissions, and an empty list
     * when all are granted.
     */
    public final ArrayList getMissingPermissions() {
        ArrayList missing = new ArrayList();
        for (String permission : (List<String>) getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(this.context, permission) != 0) {
                missing.add(permission);
            }
        }

        return missing;
    }

    /**
     * The field changes at once, while listeners hear of it later through posted tasks.
     */
    public final void setState(ConnectionState newState, BluetoothDevice dev) {
        this.state = newState;
        CallbackHandler stateTask = new CallbackHandler(newState, 2, dev);
        this.dispatch(stateTask);
    }

    /**
     * Only a matching op clears the gate and the timeout, so a late reply to some other command
     * cannot cancel the one in flight.
     */
    public final void clearPendingCommand(int op) {
        if (this.pendingCommand == op) {
            this.pendingCommand = 1;
            this.handler.removeCallbacks(this.writeTimeoutTask);
        }

    }

    /**
     * Checks the stored state against the system's view of the link, and acts only while the state
     * is CONNECTED or READY and the connect permission is held.
     */
    public final void checkGattState() {
        BluetoothDevice dev = this.device;
        if (dev != null && this.bluetoothManager != null) {
            if (this.state == ConnectionState.CONNECTED || this.state == ConnectionState.READY) {
                if (this.hasConnectPermission()) {
                    try {
                        // 7 is the platform's GATT profile id; the returned states 1 and 2 are
                        // connecting and connected.
                        int systemState = this.bluetoothManager.getConnectionState(dev, 7);
                        if (systemState != 2 && systemState != 1) {
                            log("STATE", "System reports GATT disconnected, correcting state -> " + describeDevice(dev) + " systemState=" + systemState);
                            // Clears the device too, so ids, activation flags and the state fields
                            // start over.
                            this.resetConnection(true);
                            this.setState(ConnectionState.DISCONNECTED, dev);
                        }
                    } catch (SecurityException e) {
                        log("STATE", "Read system GATT connection state failed: " + e.getMessage());
                    }

                }
            }
        }
    }

    /**
     * Removes only secondary listeners; the primary listener field is left alone.
     */
    public final void removeListener(BleListener candidate) {
        if (candidate != null) {
            this.listeners.remove(candidate);
        }
    }

    /**
     * Drops the link and all queued work. The identity fields (ids, battery, activation, lastState
     * and nextState) are cleared only when a GATT was open or clearDevice is set.
     */
    public final void resetConnection(boolean clearDevice) {
        BluetoothGatt oldGatt = this.gatt;
        this.gatt = null;
        this.writeCharacteristic = null;
        this.servicesReady = false;
        this.writePending = false;
        this.readPending = false;
        this.readyPending = false;
        this.pendingWrite = null;
        this.writeQueue.clear();
        this.readQueue.clear();
        this.handler.removeCallbacks(this.writeTimeoutTask);
        this.pendingCommand = 1;
        if (oldGatt != null) {
            closeGatt(oldGatt);
        }

        if (clearDevice) {
            this.device = null;
        }

        if (clearDevice || oldGatt != null) {
            this.clientId = null;
            this.macAddress = null;
            this.batteryLevel = -1;
            this.activating = false;
            this.activated = false;
            this.activationRequested = false;
            this.lastState = 1;
            this.nextState = 2;
        }
    }

    /**
     * Runs once per connection because readyPending is cleared first. It queues the client id
     * request (op 2) and then the MAC request (op 3); both await replies, so the second is sent
     * only after the first reply or its timeout.
     */
    public final void markReady() {
        if (this.readyPending) {
            this.readyPending = false;
            this.setState(ConnectionState.READY, this.device);
            this.sendCommand(new byte[]{(byte) 'A', 0}, 2);
            this.sendCommand(new byte[]{(byte) 'A', 1}, 3);
            this.processWriteQueue();
        }

    }

    /**
     * Connect requires checkBluetoothReady and checkPermissions to pass. When nextState is 3, a
     * blacklisted address is refused: scanning stops, and the current link is dropped if it is
     * that same device.
     */
    public final void connect(BluetoothDevice dev) {
        if (this.checkBluetoothReady("connect")) {
            if (this.checkPermissions("connect")) {
                if (this.nextState == 3) {
                    String addr = toUpperAlphanumeric(getDeviceAddress(dev));
                    if (!addr.isEmpty() && this.blacklistedMacs.contains(addr)) {
                        log("CONNECT", "Reject connection because MAC is blacklisted for activation in this app run -> " + describeDevice(dev));
                        this.stopScan();
                        this.nextState = 2;
                        BluetoothDevice currentDevice = this.device;
                        if (currentDevice != null) {
                            String currentAddr = toUpperAlphanumeric(getDeviceAddress(currentDevice));
                            // Addresses are compared after toUpperAlphanumeric, so case and
                            // separators do not matter.
                            if (!currentAddr.isEmpty() && currentAddr.equals(addr)) {
                                if (this.gatt != null) {
                                    this.disconnect();
                                    return;
                                }

                                if (this.state == ConnectionState.CONNECTING || this.state == ConnectionState.CONNECTED || this.state == ConnectionState.READY) {
                                    this.disconnect();
                                    return;
                                }
                            }
                        }

                        this.setState(ConnectionState.DISCONNECTED, dev);
                        return;
                    }
                }

                // Clears all per-link work before the new GATT opens, so no stale write, read or
                // timeout carries over.
                this.stopScan();
                this.handler.removeCallbacks(this.writeTimeoutTask);
                this.pendingCommand = 1;
                this.pendingWrite = null;
                this.writeQueue.clear();
                this.readQueue.clear();
                this.writePending = false;
                this.readPending = false;
                this.readyPending = false;
                this.servicesReady = false;
                this.writeCharacteristic = null;
                // If a GATT was open this also sets nextState back to 2 before the next lines copy
                // it, so lastState gets 3 only when no GATT was open.
                this.resetConnection(false);
                this.retryCount = 0;
                this.clientId = null;
                this.macAddress = null;
                this.batteryLevel = -1;
                this.activating = false;
                this.activated = false;
                this.activationRequested = false;
                // Raised before the connect so callbacks from an earlier bind attempt carry an
                // older generation.
                ++this.connectionGeneration;
                this.lastState = this.nextState;
                this.nextState = 2;
                this.device = dev;
                log("CONNECT", "Connect request -> " + describeDevice(dev));
                this.setState(ConnectionState.CONNECTING, dev);

                BluetoothGatt newGatt;
                try {
                    // autoConnect is false for a direct connect, and transport 2 is the platform's
                    // LE transport.
                    newGatt = dev.connectGatt(this.context, false, this.gattCallback, 2);
                } catch (SecurityException e) {
                    newGatt = null;
                    log("CONNECT", "Connect failed with SecurityException: " + e.getMessage());
                }

                this.gatt = newGatt;
                // A null GATT, from a permission error or a platform refusal, ends as DISCONNECTED
                // with an error.
                if (this.gatt == null) {
                    this.setState(ConnectionState.DISCONNECTED, dev);
                    log("CONNECT", "Failed to open GATT -> " + describeDevice(dev));
                    this.reportError("Failed to open BLE GATT connection.");
                }

            }
        }
    }

    /**
     * Tells listeners that op failed; the pending op and queue are left as they are.
     */
    public final void failCommand(int op, String reason) {
        SideSheetStateSetter commandFailTask = new SideSheetStateSetter(reason, op, 1);
        this.dispatch(commandFailTask);
    }

    /**
     * Reads one characteristic at a time and calls markReady when the queue is empty, when there
     * is no GATT, or when permission is missing.
     */
    public final void readNextCharacteristic() {
        if (this.readPending) {
            return;
        }
        if (this.gatt == null) {
            this.markReady();
            return;
        }
        if (!this.checkPermissions("readCharacteristicSnapshot")) {
            this.readQueue.clear();
            this.markReady();
            return;
        }
        while (!this.readQueue.isEmpty()) {
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) this.readQueue.pollFirst();
            if (ch != null) {
                // A read that fails to start is logged and skipped, and the loop tries the next
                // characteristic.
                if (this.gatt.readCharacteristic(ch)) {
                    this.readPending = true;
                    log("CHAR_READ", describeCharacteristic(ch));
                    return;
                }
                log("CHAR_READ_FAIL", describeCharacteristic(ch) + " startRead=false");
            }
        }
        this.markReady();
    }

    /**
     * Logs the listener list and posting thread, then posts one DeliveryTask per listener on the
     * main handler.
     */
    public final void dispatchRecordingCommand(boolean startRecord) {
        String type = startRecord ? "start" : "stop";
        ArrayList snapshot = this.snapshotListeners();
        String listenerText;
        if (snapshot.isEmpty()) {
            listenerText = "[]";
        } else {
            ArrayList result = new ArrayList(snapshot.size());
            for (BleListener item : (ArrayList<BleListener>) snapshot) {
                result.add(describeListener(item));
            }

            listenerText = result.toString();
        }

        log("EVENT_DISPATCH", "device_recording_command=" + type + " listener=" + listenerText + " post_thread=" + Thread.currentThread().getName());
        if (!snapshot.isEmpty()) {
            for (BleListener item : (ArrayList<BleListener>) snapshot) {
                String id = describeListener(item);
                this.handler.post(new DeliveryTask(this, type, id, item, startRecord));
            }

        }
    }

    /**
     * Logs and tells listeners; the connection state is not changed.
     */
    public final void reportError(String errorMsg) {
        log("ERROR", errorMsg);
        StringEventDispatch errorTask = new StringEventDispatch(errorMsg, 1);
        this.dispatch(errorTask);
    }

    /**
     * Starts a bind only with both ids present and no attempt running or done. If the link is not
     * ready yet nothing happens and activating stays false, so a later call can still start it.
     */
    public final void requestActivation() {
        String cli = trimToEmpty(this.clientId);
        String mac = trimToEmpty(this.macAddress);
        if (!cli.isEmpty() && !mac.isEmpty() && !this.activating && !this.activated) {
            String macKey = toUpperAlphanumeric(mac);
            if (!macKey.isEmpty() && this.blacklistedMacs.contains(macKey)) {
                // Set even on this refusal so later replies do not try again.
                this.activating = true;
                String logMsg = "Skip BLE device activation because MAC is blacklisted for this app run, mac=".concat(mac);
                // With lastState 2 the user sees an error, taken from macNameMap or the
                // bind-failure string; otherwise it disconnects with only a log line.
                if (this.lastState == 2) {
                    String errorMsg = toUpperAlphanumeric(mac);
                    String nameMsg;
                    if (errorMsg.isEmpty() || (nameMsg = trimToEmpty(this.macNameMap.get(errorMsg))).isEmpty()) {
                        nameMsg = context.getString(R.string.ble_error_bind_failed);
                    }

                    this.handleActivateFailure(logMsg, nameMsg);
                } else {
                    this.activated = false;
                    this.activationRequested = false;
                    log("ACTIVATE_FAIL", logMsg);
                    this.disconnect();
                }

            } else if (this.isDeviceReady()) {
                BluetoothDevice dev = this.device;
                if (dev != null && this.gatt != null) {
                    this.activating = true;
                    this.activationRequested = true;
                    // Captured now so the callbacks can compare it with connectionGeneration once
                    // the request returns.
                    long generation = this.connectionGeneration;
                    String name = trimToEmpty(getDeviceName(dev));
                    String details = "clientId=" + cli + ", mac=" + mac + ", deviceName=" + name;
                    log("ACTIVATE_REQ", "Bind BLE device -> " + details);
                    ApiClient api = ApiClient.INSTANCE;
                    EventRetryTask onSuccess = new EventRetryTask(this, generation, mac, details);
                    CallbackAdapter onError = new CallbackAdapter(this, generation, details, 2);
                    String macParam = ApiClient.asTrimmedString(mac);
                    String clientParam = ApiClient.asTrimmedString(cli);
                    String nameParam = ApiClient.asTrimmedString(name);
                    LinkedHashMap params = new LinkedHashMap<>();
                    params.put("macaddr", macParam);
                    params.put("mac_type", 1);
                    if (!clientParam.isEmpty()) {
                        params.put("client_code", clientParam);
                    }
                    params.put("device_name", nameParam);
                    // Checks fields in order mac, device name, client code; the first blank one
                    // goes to onError with its own status code and no request is sent.
                    if (macParam.isEmpty()) {
                        StatusException error = new StatusException(-1016, "macaddr is required");
                        ApiClient.logMacBindFailure("validation", params, error);
                        api.postError(onError, error);
                    } else if (nameParam.isEmpty()) {
                        StatusException error = new StatusException(-1019, "device_name is required");
                        ApiClient.logMacBindFailure("validation", params, error);
                        api.postError(onError, error);
                    } else if (clientParam.isEmpty()) {
                        StatusException error = new StatusException(-1018, "client_code is required for BLE");
                        ApiClient.logMacBindFailure("validation", params, error);
                        api.postError(onError, error);
                    } else {
                        String requestLog = "url=https://server.example/api/v1/macaddr_bind, params=" + ApiClient.toJsonString(params);
                        LogOverlay overlay = LogOverlay.INSTANCE;
                        overlay.logBle("MAC_BIND_REQ", requestLog);
                        overlay.logNet("MAC_BIND_REQ", requestLog);
                        // Hands the request to ApiClient; onSuccess and onError carry the
                        // generation, mac and details text.
                        api.sendRequest(new ApiTask(api, params, onSuccess, onError, 11), new RequestErrorHandler(api, params, onError));
                    }
                }
            }
        }
    }

    /**
     * Safe to call when no scan is running. The log, the IDLE state and the listener event happen
     * only if a scan was running; the state changes only if it was still SCANNING.
     */
    public final void stopScan() {
        this.handler.removeCallbacks(this.scanTimeoutTask);
        if (this.scanner != null && this.scanCallback != null) {
            this.scanner.stopScan(this.scanCallback);
        }

        this.scanCallback = null;
        if (this.scanning) {
            this.scanning = false;
            log("SCAN", "Stop scan.");
            if (this.state == ConnectionState.SCANNING) {
                this.setState(ConnectionState.IDLE, this.device);
            }

            ListenerRegistry scanStopTask = new BackgroundTaskHandler(4);
            this.dispatch(scanStopTask);
        }
    }

    /**
     * Stops any earlier scan first, so only one scan callback is registered. An unavailable
     * scanner, for example with Bluetooth off, is reported and no scan starts.
     */
    public final void startScan(long timeoutMs) {
        if (this.checkBluetoothReady("startScan")) {
            if (this.checkPermissions("startScan")) {
                this.stopScan();
                if ((this.scanner = this.bluetoothAdapter.getBluetoothLeScanner()) == null) {
                    log("SCAN", "Scanner unavailable.");
                    this.reportError("BLE scanner is unavailable.");
                } else {
                    List<ScanFilter> filters = Collections.emptyList();
                    // Mode 2 is the platform's low-latency scan, and the empty filter list matches
                    // all devices.
                    ScanSettings settings = new ScanSettings.Builder().setScanMode(2).build();
                    ScanResultCallback callback = this.scanCallback = new ScanResultCallback(this);

                    this.scanner.startScan(filters, settings, callback);
                    this.scanning = true;
                    log("SCAN", "Start scan, filter=ALL");
                    this.setState(ConnectionState.SCANNING, this.device);
                    ListenerRegistry scanStartTask = new BackgroundTaskHandler(5);
                    this.dispatch(scanStartTask);
                    // A zero or negative timeout leaves the scan running until stopScan.
                    if (timeoutMs > 0L) {
                        this.handler.removeCallbacks(this.scanTimeoutTask);
                        this.handler.postDelayed(this.scanTimeoutTask, timeoutMs);
                    }
                }
            }
        }
    }

    /**
     * Without the connect permission the enabled check is skipped and true is returned, so the
     * following checkPermissions call reports the real cause.
     */
    public final boolean checkBluetoothReady(String action) {
        if (this.bluetoothManager != null && this.bluetoothAdapter != null) {
            if (!this.hasConnectPermission()) {
                return true;
            } else if (!this.bluetoothAdapter.isEnabled()) {
                this.reportError("Bluetooth is disabled. Operation: " + action);
                return false;
            } else {
                return true;
            }
        } else {
            this.reportError("BLE is not supported on this device. Operation: " + action);
            return false;
        }
    }

    /**
     * Refuses all writes until isDeviceReady, and reports the failure for the request's op.
     */
    public final boolean enqueueWrite(WriteRequest req) {
        if (!this.isDeviceReady()) {
            this.failCommand(req.op, "BLE link is not ready.");
            return false;
        } else {
            if (req.urgent) {
                this.writeQueue.addFirst(req);
            } else {
                this.writeQueue.addLast(req);
            }

            this.processWriteQueue();
            return true;
        }
    }

    /**
     * Queues a command at the tail that holds the queue until its reply or timeout.
     */
    public final boolean sendCommand(byte[] payload, int op) {
        WriteRequest req = new WriteRequest(op, payload, true, false);
        return this.enqueueWrite(req);
    }

    /**
     * The primary listener comes first, then the secondary ones in order, with no duplicates.
     */
    public final ArrayList snapshotListeners() {
        ArrayList result = new ArrayList(this.listeners.size() + 1);
        BleListener current = this.listener;
        if (current != null) {
            result.add(current);
        }

        for (BleListener item : (CopyOnWriteArrayList<BleListener>) this.listeners) {
            if (item != current && !result.contains(item)) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Drops queued work and activationRequested but keeps clientId, macAddress and activated; with
     * no GATT it reports DISCONNECTED at once.
     */
    public final void disconnect() {
        this.retryCount = 0;
        this.handler.removeCallbacks(this.writeTimeoutTask);
        this.writeQueue.clear();
        this.readQueue.clear();
        this.pendingWrite = null;
        this.pendingCommand = 1;
        this.writePending = false;
        this.readPending = false;
        this.readyPending = false;
        this.servicesReady = false;
        this.writeCharacteristic = null;
        this.activationRequested = false;
        this.batteryLevel = -1;
        BluetoothGatt currentGatt = this.gatt;
        if (currentGatt != null) {
            BluetoothDevice currentDevice = currentGatt.getDevice();
            log("CONNECT", "Disconnect request -> " + describeDevice(currentDevice));
            this.disconnectGatt(currentGatt);
        } else {
            this.setState(ConnectionState.DISCONNECTED, this.device);
        }

    }

    /**
     * On a permission error the GATT is closed and reset here, since no disconnect callback can be
     * counted on.
     */
    public final void disconnectGatt(BluetoothGatt target) {
        try {
            target.disconnect();
        } catch (SecurityException e) {
            log("CONNECT", "Disconnect failed with SecurityException: " + e.getMessage());
            closeGatt(target);
            this.resetConnection(false);
            this.setState(ConnectionState.DISCONNECTED, this.device);
        }

    }

    /**
     * Posts one UiTaskRunnable per listener snapshot to the main thread; listeners added after the
     * snapshot miss this event.
     */
    public final void dispatch(ListenerRegistry task) {
        ArrayList snapshot = this.snapshotListeners();

        if (!snapshot.isEmpty()) {
            for (BleListener item : (ArrayList<BleListener>) snapshot) {
                this.handler.post(new UiTaskRunnable(task, 14, item));
            }
        }
    }
}
