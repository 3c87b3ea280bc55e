/*
 * Links a connected Bluetooth audio route to a BLE companion device: findActiveAudioDevice picks
 * the route, onAudioDeviceChanged asks ApiClient for the BLE names mapped to it, scheduleScan and
 * onDeviceFound look for a device with one of those names, and tryValidateBle accepts it only when
 * the MAC it reports matches the route's address. State lives in public fields and is changed from
 * callbacks posted to one main-looper handler. sessionId, tokenCounter and generation are bumped
 * on every reset so that delayed tasks and query results captured earlier can detect they are
 * stale. start must run before route events are handled; stop undoes its registrations.
 */
package app.bluetooth;

import androidx.core.content.ContextCompat;

import app.logview.LogOverlay;
import app.audio.AudioRouteInfo;
import app.network.ApiClient;
import app.network.ApiTask;
import app.network.StatusException;
import app.payment.TaskRunnable;
import ble.BleConnection;
import ble.ConnectionState;
import ble.ScanResultCallback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContextWrapper;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AutoBleConnector {
  /**
   * Delay after a match or a reused connection before a DelayedValidationTask runs, giving MAC and
   * client id time to arrive.
   */
  private static final long BLE_VALIDATE_TIMEOUT_MS = 6_000L;
  /**
   * Length of one scan window; a scan started by scheduleScan lasts only for the time left in the
   * current window.
   */
  private static final long SCAN_WINDOW_MS = 8_000L;
  /**
   * Number of scan windows per route: with 2 windows of 8 s each, scanning for one route can span
   * up to 16 s before it stops.
   */
  private static final int SCAN_ROUND_TOTAL = 2;
  /**
   * Delays of the two DelayedValidationTask instances posted after a disconnect with status 8, at
   * 1 s and 3 s.
   */
  private static final long ERROR8_RETRY_FIRST_DELAY_MS = 1_000L;
  private static final long ERROR8_RETRY_SECOND_DELAY_MS = 3_000L;
  /**
   * Upper bound for retryCount on status-8 disconnects; the counter returns to 0 only through
   * bumpGeneration.
   */
  private static final int ERROR8_RETRY_TOTAL = 2;
  public final ContextWrapper context;
  public final BleConnection deviceController;
  public final ScanControl bleClient;
  /**
   * Every posted task and the audio device callback run on this main-looper handler, so the fields
   * below are read and written from one thread.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  public boolean started;
  /**
   * Bumped by every reset, route change and failed validation; query callbacks and scan timeouts
   * compare their captured value against it to drop results from an earlier route.
   */
  public long sessionId;
  /**
   * Incremented for each delayed validation and by bumpToken on every reset, so a captured token
   * no longer equals it once state has moved on.
   */
  public long tokenCounter;
  /**
   * Bumped on reset and on each status-8 retry; isCurrentSession compares a task's token against
   * this value.
   */
  public long generation;
  public int retryCount;
  /**
   * Zero-based index of the current scan window; the log shows it as scanRound + 1 of
   * SCAN_ROUND_TOTAL.
   */
  public int scanRound;
  /**
   * Uptime in ms at which the current scan window ends; 0 means no window is open yet and
   * scheduleScan will open one.
   */
  public long scanDeadline;
  // The scan that scheduleScan started; a reset stops the controller's scan only while it is this one.
  public ScanResultCallback ownScan;
  public boolean queryPending;
  /**
   * matchPending is set when a scan match starts a connection and cleared once the link is ready
   * or dropped; bleMatched stays set until validation succeeds or fails.
   */
  public boolean matchPending;
  public boolean bleMatched;
  public AudioRouteInfo audioDevice;
  /**
   * Lower-cased BLE names mapped to the current audio route; while empty, scanning, connecting and
   * validation all return early.
   */
  public final LinkedHashSet<String> expectedBleNames = new LinkedHashSet<>();
  /**
   * Addresses that failed validation, were blocked, or dropped before validation; onDeviceFound
   * ignores them until the route changes or validation succeeds.
   */
  public final LinkedHashSet<String> rejectedBleAddresses = new LinkedHashSet<>();
  public String audioAddress;
  /**
   * The route address with separators removed and letters upper-cased, as produced by
   * normalizeMacKey, for comparison with the MAC the BLE device reports.
   */
  public String normalizedAudioAddress;
  public String bleAddress;
  public String bleName;
  public String expectedName;
  /**
   * validatedAddress holds the route address for which requestNudge was already sent, so a
   * validated link triggers it once per route.
   */
  public String validatedName;
  public String validatedAddress;
  public String lastAudioState;
  public BluetoothProfile a2dpProfile;
  public BluetoothProfile headsetProfile;
  public final AudioDeviceDispatcher audioDeviceCallback = new AudioDeviceDispatcher(0, this);
  public final ProfileServiceListener profileListener = new ProfileServiceListener(this);
  public AutoBleConnector(ContextWrapper context, BleConnection deviceController, ScanControl bleClient) {
    this.context = context;
    this.deviceController = deviceController;
    this.bleClient = bleClient;
  }
  /**
   * Registers the audio device callback first, so route changes are reported even when the checks
   * below return early because Bluetooth is absent, disabled or not permitted.
   */
  public final void start() {
    started = true;
    lastAudioState = null;
    AudioManager audioManager = context.getSystemService(AudioManager.class);
    if (audioManager != null) {
      audioManager.registerAudioDeviceCallback(audioDeviceCallback, handler);
    }
    BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
    if (bluetoothManager == null) {
      logAudioState("bluetooth_manager=null");
      return;
    }
    BluetoothAdapter adapter = bluetoothManager.getAdapter();
    if (adapter == null) {
      logAudioState("bluetooth_adapter=null");
      return;
    }
    if (!hasConnectPermission()) {
      a2dpProfile = null;
      headsetProfile = null;
      logAudioState("bluetooth_connect_permission_denied");
      return;
    }
    if (!isAdapterEnabled(adapter)) {
      logAudioState("bluetooth_disabled");
      return;
    }
    // Proxies arrive asynchronously through profileListener; each is requested only while its
    // field is still null, so a repeated start does not ask again for a proxy already held.
    try {
      if (a2dpProfile == null) {
        adapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
      }
      if (headsetProfile == null) {
        adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
      }
    } catch (SecurityException error) {
      a2dpProfile = null;
      headsetProfile = null;
      logAudioState("bluetooth_profile_proxy_failed:" + error.getMessage());
    }
  }
  /**
   * Clears route state without keeping an expected name, then bumps sessionId once more so any
   * query result or task already posted is treated as stale.
   */
  public final void stop() {
    started = false;
    resetState(false);
    queryPending = false;
    sessionId++;
    BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
    BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    // Without an adapter or permission the proxies cannot be closed, so the references are only
    // dropped.
    if (adapter == null || !hasConnectPermission()) {
      a2dpProfile = null;
      headsetProfile = null;
    } else {
      if (a2dpProfile != null) {
        try {
          adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
        } catch (SecurityException error) {
          logEvent("CLASSIC_FAIL", "Unable to close A2DP proxy: " + error.getMessage());
        }
      }
      if (headsetProfile != null) {
        try {
          adapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
        } catch (SecurityException error) {
          logEvent("CLASSIC_FAIL", "Unable to close HEADSET proxy: " + error.getMessage());
        }
      }
      a2dpProfile = null;
      headsetProfile = null;
    }
    AudioManager audioManager = context.getSystemService(AudioManager.class);
    if (audioManager != null) {
      audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
    }
  }
  /**
   * Only logs and queues a TaskRunnable on the main handler; the received value itself is not
   * stored here.
   */
  public final void onDeviceMacReceived(String macAddress) {
    logEvent("DEVICE_MAC", "Received BLE device mac=" + macAddress);
    handler.post(new TaskRunnable(5, this));
  }
  public final void onClientIdReceived(String clientId) {
    logEvent("CLIENT_ID", "Received clientId=" + clientId);
    handler.post(new TaskRunnable(5, this));
  }
  /**
   * Opens the next scan window if one remains. Example: scanRound 0 becomes 1, the deadline moves
   * to now + 8000 ms and the log reads "retry round 2/2"; a later call with scanRound 1 returns
   * false because 1 >= 2 - 1.
   */
  public final boolean scheduleScanRetry(String reason) {
    if (scanRound >= (SCAN_ROUND_TOTAL - 1)) {
      return false;
    }
    scanRound++;
    scanDeadline = SystemClock.uptimeMillis() + SCAN_WINDOW_MS;
    logEvent("SCAN", trimOrEmpty(reason) + ", retry round " + (scanRound + 1) + "/" + SCAN_ROUND_TOTAL);
    return true;
  }
  /**
   * Entry point from the audio device callback. Ignored while the connector is not active; a lost
   * route resets state, the same route retries connect and validation, and a new route resets
   * per-route state and starts a BLE name query.
   */
  public final void onAudioDeviceChanged() {
    if (!isActive()) {
      return;
    }
    AudioRouteInfo audioDevice = findActiveAudioDevice();
    if (audioDevice == null) {
      if (this.audioAddress != null) {
        logEvent("AUDIO", "External audio device disconnected, clearing auto BLE state.");
        resetState(shouldSkipBleDisconnect());
      }
      return;
    }
    String address = (String) audioDevice.second;
    // Same route as before: no new query, just continue connecting or validating with the names
    // already known.
    if (address.equals(this.audioAddress)) {
      connectBleIfNeeded();
      tryValidateBle();
      return;
    }
    // When the previous route's BLE link carries one of its mapped names and a reconnect is
    // pending, the resolved BLE name is kept as expectedName and the link is disconnected further
    // down; otherwise expectedName is cleared.
    boolean skipBleDisconnect = this.audioAddress != null && shouldSkipBleDisconnect();
    if (skipBleDisconnect) {
      String fallbackBleName = resolveBleName(deviceController.device);
      if (hasBleIdentity(fallbackBleName)) {
        expectedName = fallbackBleName;
      }
    } else {
      expectedName = null;
    }
    this.audioDevice = audioDevice;
    this.audioAddress = address;
    expectedBleNames.clear();
    rejectedBleAddresses.clear();
    normalizedAudioAddress = normalizeMacKey(address);
    bleAddress = null;
    bleName = null;
    validatedName = null;
    matchPending = false;
    bleMatched = false;
    // Every per-route field is cleared and the three counters are bumped before the query is sent,
    // so results and tasks from the previous route fail their session checks.
    bumpGeneration();
    scanRound = 0;
    scanDeadline = 0L;
    validatedAddress = null;
    queryPending = false;
    sessionId++;
    bumpToken();
    deviceController.stopScan();
    if (skipBleDisconnect && (deviceController.state == ConnectionState.CONNECTING || deviceController.isConnected())) {
      deviceController.disconnect();
    }
    logEvent("AUDIO", "Detected external audio device -> " + AudioRouteInfo.describe(audioDevice));
    // The query callbacks receive this captured sessionId and the route, which they can check
    // against the current state with isSameSession.
    long sessionId = this.sessionId;
    logEvent("QUERY", "Query BLE names for " + AudioRouteInfo.describe(audioDevice));
    ApiClient apiClient = ApiClient.INSTANCE;
    BleNameQueryCallback onSuccess = new BleNameQueryCallback(this, sessionId, audioDevice);
    BleNameQueryCallback onFailure = new BleNameQueryCallback(this, sessionId, audioDevice);
    String macAddress = ApiClient.asTrimmedString(address);
    // Both query parameters are required; an empty MAC or device name is reported to the failure
    // callback with status -1020 or -1021 instead of sending a request.
    if (macAddress.isEmpty()) {
      apiClient.postError(onFailure, new StatusException(-1020, "macaddr is required"));
    } else {
      String deviceName = ApiClient.asTrimmedString((String) audioDevice.first);
      if (deviceName.isEmpty()) {
        apiClient.postError(onFailure, new StatusException(-1021, "device_name is required"));
      } else {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("macaddr", macAddress);
        params.put("device_name", deviceName);
        apiClient.sendRequest(new ApiTask(apiClient, params, onSuccess, onFailure, 3), onFailure);
      }
    }
  }
  /**
   * Picks the audio route to pair against in three stages: a device connected on the A2DP or
   * HEADSET proxy, then a bonded device whose address matches a Bluetooth audio route, then the
   * top-ranked route itself. Returns null when Bluetooth is unavailable or nothing qualifies, and
   * logs a state snapshot each call.
   */
  public final AudioRouteInfo findActiveAudioDevice() {
    BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
    if (bluetoothManager == null) {
      logAudioState("bluetooth_manager=null");
      return null;
    }
    BluetoothAdapter adapter = bluetoothManager.getAdapter();
    if (adapter == null) {
      logAudioState("bluetooth_adapter=null");
      return null;
    }
    if (!hasConnectPermission()) {
      logAudioState("bluetooth_connect_permission_denied");
      return null;
    }
    if (!isAdapterEnabled(adapter)) {
      logAudioState("bluetooth_disabled");
      return null;
    }
    AudioManager audioManager = context.getSystemService(AudioManager.class);
    List<AudioDeviceInfo> audioDevices;
    if (audioManager == null) {
      audioDevices = Collections.emptyList();
    } else {
      // Keyed by device id so a device listed both as output and input appears once, at the
      // position where it was first seen; only types with a priority above 0 are kept.
      LinkedHashMap<Integer, AudioDeviceInfo> deviceMap = new LinkedHashMap<>();
      AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
      int count = devices.length;
      for (int i = 0; i < count; i++) {
        AudioDeviceInfo device = devices[i];
        if (audioDevicePriority(device) > 0) {
          deviceMap.put(device.getId(), device);
        }
      }
      devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
      count = devices.length;
      for (int i = 0; i < count; i++) {
        AudioDeviceInfo device = devices[i];
        if (audioDevicePriority(device) > 0) {
          deviceMap.put(device.getId(), device);
        }
      }
      audioDevices = new ArrayList<>(deviceMap.values());
      audioDevices.sort(new DeviceRankComparator(this));
    }
    LinkedHashMap<String, BluetoothDevice> connectedDeviceMap = new LinkedHashMap<>();
    addConnectedDevices(a2dpProfile, connectedDeviceMap);
    addConnectedDevices(headsetProfile, connectedDeviceMap);
    List<BluetoothDevice> connectedDevices = new ArrayList<>(connectedDeviceMap.values());
    BluetoothDevice matchedClassicDevice = null;
    int matchedClassicPriority = Integer.MIN_VALUE;
    // Devices without a readable address or name are skipped. A device with no matching route gets
    // priority 0; the first device seen is always taken, and a later one replaces it only with a
    // strictly higher priority, so ties keep the earlier device.
    for (BluetoothDevice device : connectedDevices) {
      String address = getDeviceAddress(device);
      String name = getDeviceName(device);
      if (address.isEmpty() || name.isEmpty()) {
        continue;
      }
      AudioDeviceInfo matchedRoute = null;
      for (AudioDeviceInfo candidate : audioDevices) {
        // Before API 28 route addresses are not read, normalizeAddress returns "" and no connected
        // or bonded device can match a route.
        if (address.equals(normalizeAddress(Build.VERSION.SDK_INT < 28 ? null : candidate.getAddress()))) {
          matchedRoute = candidate;
          break;
        }
      }
      int priority = matchedRoute == null ? 0 : audioDevicePriority(matchedRoute);
      if (matchedClassicDevice == null || priority > matchedClassicPriority) {
        if (matchedRoute != null) {
          matchedRoute.getType();
        }
        matchedClassicDevice = device;
        matchedClassicPriority = priority;
      }
    }
    AudioRouteInfo resolvedDevice = null;
    if (matchedClassicDevice != null) {
      String name = getDeviceName(matchedClassicDevice);
      String address = getDeviceAddress(matchedClassicDevice);
      resolvedDevice = new AudioRouteInfo(name, 9, address);
    }
    // The bonded and route-only stages run only when no connected device was found and at least
    // one Bluetooth audio route exists.
    if (resolvedDevice == null && !audioDevices.isEmpty()) {
      List<BluetoothDevice> bondedDevices = Collections.emptyList();
      if (hasConnectPermission()) {
        try {
          Set<BluetoothDevice> bonded = adapter.getBondedDevices();
          bondedDevices = new ArrayList<>(bonded);
        } catch (SecurityException error) {
          logEvent("CLASSIC_FAIL", "Unable to read bonded devices: " + error.getMessage());
        }
      }
      BluetoothDevice matchedBondedDevice = null;
      int matchedBondedPriority = Integer.MIN_VALUE;
      for (BluetoothDevice device : bondedDevices) {
        String address = getDeviceAddress(device);
        String name = getDeviceName(device);
        if (address.isEmpty() || name.isEmpty()) {
          continue;
        }
        AudioDeviceInfo matchedRoute = null;
        for (AudioDeviceInfo candidate : audioDevices) {
          if (address.equals(normalizeAddress(Build.VERSION.SDK_INT < 28 ? null : candidate.getAddress()))) {
            matchedRoute = candidate;
            break;
          }
        }
        // Unlike the connected stage, a bonded device must match a route to be a candidate.
        if (matchedRoute == null) {
          continue;
        }
        int priority = audioDevicePriority(matchedRoute);
        if (matchedBondedDevice == null || priority > matchedBondedPriority) {
          matchedRoute.getType();
          matchedBondedDevice = device;
          matchedBondedPriority = priority;
        }
      }
      if (matchedBondedDevice != null) {
        String name = getDeviceName(matchedBondedDevice);
        String address = getDeviceAddress(matchedBondedDevice);
        resolvedDevice = new AudioRouteInfo(name, 9, address);
      }
      // Last stage: the first route after sorting, accepted only when it has both a valid address
      // and a product name, so before API 28 this stage yields nothing.
      if (resolvedDevice == null && !audioDevices.isEmpty()) {
        AudioDeviceInfo firstAudioDevice = audioDevices.get(0);
        String address = normalizeAddress(Build.VERSION.SDK_INT < 28 ? null : firstAudioDevice.getAddress());
        String name = trimOrEmpty(firstAudioDevice.getProductName());
        if (address.isEmpty() || name.isEmpty()) {
          resolvedDevice = null;
        } else {
          firstAudioDevice.getType();
          resolvedDevice = new AudioRouteInfo(name, 9, address);
        }
      }
    }
    // The snapshot goes through logAudioState, which writes it only when it differs from the
    // previous state line.
    StringBuilder snapshot = new StringBuilder().append("bt_enabled=" + isAdapterEnabled(adapter))
        .append(", a2dp_state=").append(getProfileStateName(adapter, BluetoothProfile.A2DP))
        .append(", headset_state=").append(getProfileStateName(adapter, BluetoothProfile.HEADSET))
        .append(", audio_routes=");
    String audioRoutes = "[]";
    if (!audioDevices.isEmpty()) {
      ArrayList<String> routeNames = new ArrayList<>();
      for (AudioDeviceInfo device : audioDevices) {
        int type = device.getType();
        String typeName = type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ? "BT_SCO"
            : type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ? "BT_A2DP"
            : type == AudioDeviceInfo.TYPE_HEARING_AID ? "HEARING_AID"
            : type == AudioDeviceInfo.TYPE_BLE_HEADSET ? "BLE_HEADSET"
            : type == AudioDeviceInfo.TYPE_BLE_SPEAKER ? "BLE_SPEAKER"
            : String.valueOf(type);
        routeNames.add(typeName + ":" + trimOrEmpty(device.getProductName()) + "@"
            + normalizeAddress(Build.VERSION.SDK_INT < 28 ? null : device.getAddress()));
      }
      audioRoutes = routeNames.toString();
    }
    snapshot.append(audioRoutes).append(", classic_devices=");
    String classicDevices = "[]";
    if (!connectedDevices.isEmpty()) {
      ArrayList<String> classicNames = new ArrayList<>();
      for (BluetoothDevice device : connectedDevices) {
        String deviceName = getDeviceName(device);
        String deviceAddress = getDeviceAddress(device);
        classicNames.add((deviceName.isEmpty() ? "unnamed" : deviceName) + "@" + (deviceAddress.isEmpty() ? "unknown" : deviceAddress));
      }
      classicDevices = classicNames.toString();
    }
    snapshot.append(classicDevices).append(", resolved=")
        .append(resolvedDevice != null ? AudioRouteInfo.describe(resolvedDevice) : "none");
    logAudioState(snapshot.toString());
    return resolvedDevice;
  }
  /**
   * Below API 31 there is no runtime BLUETOOTH_CONNECT permission; from 31 on the check must
   * return 0, which is PERMISSION_GRANTED.
   */
  public final boolean hasConnectPermission() {
    return Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == 0;
  }
  /**
   * Returns "" when the device is null, permission is missing, the call throws, or the address
   * fails normalizeAddress, so callers test isEmpty instead of null.
   */
  public final String getDeviceAddress(BluetoothDevice device) {
    if (device == null || !hasConnectPermission()) {
      return "";
    }
    try {
      return normalizeAddress(device.getAddress());
    } catch (SecurityException error) {
      logEvent("CLASSIC_FAIL", "Unable to read bluetooth device address: " + error.getMessage());
      return "";
    }
  }
  public final String getDeviceName(BluetoothDevice device) {
    if (device == null || !hasConnectPermission()) {
      return "";
    }
    try {
      return trimOrEmpty(device.getName());
    } catch (SecurityException error) {
      logEvent("CLASSIC_FAIL", "Unable to read bluetooth device name: " + error.getMessage());
      return "";
    }
  }
  /**
   * Integer.MIN_VALUE marks a state that could not be read and is reported as UNAVAILABLE; any
   * value not listed falls through to DISCONNECTED.
   */
  public final String getProfileStateName(BluetoothAdapter adapter, int profile) {
    int state = BluetoothProfile.STATE_DISCONNECTED;
    if (!hasConnectPermission()) {
      state = Integer.MIN_VALUE;
    } else {
      try {
        state = adapter.getProfileConnectionState(profile);
      } catch (SecurityException error) {
        logEvent("CLASSIC_FAIL", "Unable to read " + profileName(profile) + " state: " + error.getMessage());
        state = Integer.MIN_VALUE;
      }
    }
    if (state == Integer.MIN_VALUE) {
      return "UNAVAILABLE";
    }
    if (state == BluetoothProfile.STATE_CONNECTED) {
      return "CONNECTED";
    }
    if (state == BluetoothProfile.STATE_CONNECTING) {
      return "CONNECTING";
    }
    if (state == BluetoothProfile.STATE_DISCONNECTING) {
      return "DISCONNECTING";
    }
    return "DISCONNECTED";
  }
  /**
   * True only when the controller reports a pending reconnect and one of the current BLE names
   * (validated name, scan name, or the controller's device name, all lower-cased) is among the
   * names mapped to the route.
   */
  public final boolean shouldSkipBleDisconnect() {
    if (!deviceController.checkPendingReconnect()) {
      return false;
    }
    LinkedHashSet<String> expectedNames = expectedBleNames;
    if (expectedNames.isEmpty()) {
      logEvent("AUDIO", "Skip BLE disconnect: no BLE name mapping for disconnected classic device.");
      return false;
    }
    LinkedHashSet<String> currentNames = new LinkedHashSet<>();
    String normalizedValidatedName = normalizeName(validatedName);
    if (!normalizedValidatedName.isEmpty()) {
      currentNames.add(normalizedValidatedName);
    }
    String normalizedBleName = normalizeName(bleName);
    if (!normalizedBleName.isEmpty()) {
      currentNames.add(normalizedBleName);
    }
    String normalizedControllerName = normalizeName(getDeviceName(deviceController.device));
    if (!normalizedControllerName.isEmpty()) {
      currentNames.add(normalizedControllerName);
    }
    for (String currentName : currentNames) {
      if (expectedNames.contains(currentName)) {
        return true;
      }
    }
    logEvent("AUDIO", "Skip BLE disconnect: connected BLE names=" + currentNames + ", mapped names=" + expectedNames);
    return false;
  }
  /**
   * Work happens only after start, while Bluetooth is ready and while bleClient reports neither
   * scanning nor connected.
   */
  public final boolean isActive() {
    return started && bleClient.isBluetoothReady() && !bleClient.isScanning() && !bleClient.isConnected();
  }
  /**
   * value must be non-blank, but the result otherwise depends only on whether expectedName,
   * validatedName or validatedAddress holds text.
   */
  public final boolean hasBleIdentity(String value) {
    if (trimOrEmpty(value).isEmpty()) {
      return false;
    }
    String currentExpectedName = trimOrEmpty(expectedName);
    String currentValidatedName = trimOrEmpty(validatedName);
    String currentValidatedAddress = trimOrEmpty(validatedAddress);
    return !currentExpectedName.isEmpty()
        || !currentValidatedName.isEmpty()
        || !currentValidatedAddress.isEmpty();
  }
  /**
   * Starts one scan limited to the time left in the current window. Example: with no window open,
   * the deadline becomes now + 8000, the scan runs 8 s and the timeout task fires at 8060 ms. An
   * expired window opens the next one if scheduleScanRetry allows.
   */
  public final void scheduleScan() {
    if (!isActive() || audioDevice == null || expectedBleNames.isEmpty()
        || deviceController.state == ConnectionState.SCANNING) {
      return;
    }
    long now = SystemClock.uptimeMillis();
    if (scanDeadline <= 0L) {
      scanDeadline = now + SCAN_WINDOW_MS;
    }
    long remaining = scanDeadline - now;
    if (remaining <= 0L) {
      if (!scheduleScanRetry("Scan window expired before restart")) {
        logEvent("SCAN", "Skip scan because scan windows are exhausted");
        return;
      }
      remaining = scanDeadline - SystemClock.uptimeMillis();
      if (remaining <= 0L) {
        logEvent("SCAN", "Skip scan because next scan window could not be prepared");
        return;
      }
    }
    int round = scanRound + 1;
    long sessionId = this.sessionId;
    // The captured deadline and round let ScanTimeoutTask tell whether the window it was posted
    // for is still the current one.
    long scanDeadline = this.scanDeadline;
    logEvent("SCAN", "Start scan round " + round + "/" + SCAN_ROUND_TOTAL + " for " + String.format(Locale.US, "%.2fs", remaining / 1000.0F) + " names=" + expectedBleNames);
    deviceController.startScan(remaining);
    // Recorded so resetState stops the controller's scan only while it is still this connector's
    // scan.
    ownScan = deviceController.scanCallback;
    handler.postDelayed(new ScanTimeoutTask(this, sessionId, scanDeadline, round), remaining + 60L);
  }
  /**
   * Drives the connection: an already validated link only records the route address; a connected
   * link is kept, reused or dropped by name; otherwise it checks permissions and schedules a scan.
   * Returns early while a match or connection is in progress.
   */
  public final void connectBleIfNeeded() {
    if (!isActive() || audioDevice == null || expectedBleNames.isEmpty()) {
      return;
    }
    if (isBleValidated()) {
      BluetoothDevice device = deviceController.device;
      String name = getDeviceName(device);
      if (!name.isEmpty()) {
        validatedName = name;
      }
      String audioAddress = trimOrEmpty(this.audioAddress);
      String validatedAddress = trimOrEmpty(this.validatedAddress);
      // The log line is written only the first time the validated link is seen for this route.
      if (!audioAddress.equals(validatedAddress)) {
        logEvent("CONNECT", "BLE already validated -> " + (name.isEmpty() ? getDeviceAddress(device) : name));
      }
      this.validatedAddress = this.audioAddress;
      return;
    }
    BluetoothDevice device = deviceController.device;
    String name = getDeviceName(device);
    ConnectionState state = deviceController.state;
    if (deviceController.isConnected()) {
      // Without a pending reconnect the connected link is treated as manual and left alone.
      if (!deviceController.checkPendingReconnect()) {
        logEvent("CONNECT", "Keep manual BLE connection -> " + trimOrEmpty(getDeviceName(deviceController.device)));
        return;
      }
      if (isExpectedName(name)) {
        if (deviceController.isBlocked(name)) {
          logEvent("CONNECT", "Disconnect blocked auto BLE -> " + name);
          deviceController.disconnect();
          return;
        }
        matchPending = false;
        bleMatched = true;
        String address = getDeviceAddress(device);
        if (!address.isEmpty()) {
          bleAddress = address;
        }
        if (!name.isEmpty()) {
          bleName = name;
        }
        // A fresh token and the current sessionId let the delayed validation task recognise
        // whether state changed in the meantime.
        long token = ++tokenCounter;
        long sessionId = this.sessionId;
        if (device != null) {
          String validationAddress = getDeviceAddress(device);
          String validationName = getDeviceName(device);
          handler.postDelayed(new DelayedValidationTask(this, sessionId, token, validationAddress, validationName, 0), BLE_VALIDATE_TIMEOUT_MS);
        }
        logEvent("CONNECT", "Reuse current auto BLE connection -> " + (name.isEmpty() ? getDeviceAddress(device) : name));
        tryValidateBle();
        return;
      }
      logEvent("CONNECT", "Disconnect mismatched auto BLE -> " + trimOrEmpty(getDeviceName(deviceController.device)));
      deviceController.disconnect();
      return;
    }
    if (matchPending || bleMatched || state == ConnectionState.CONNECTING || state == ConnectionState.SCANNING) {
      return;
    }
    ArrayList<String> missingPermissions = deviceController.getMissingPermissions();
    if (!missingPermissions.isEmpty()) {
      // queryPending makes bleClient.ensureScanning with the missing permissions run once. It stays set
      // until a reset, or until no permissions are missing.
      if (!queryPending) {
        queryPending = true;
        bleClient.ensureScanning(missingPermissions.toArray(new String[0]));
      }
      return;
    }
    queryPending = false;
    scheduleScan();
  }
  /**
   * The controller's link counts as validated only when its name is mapped to the route and its
   * MAC matches the route address after normalizeMacKey. Example: route "AA:BB:CC:11:22:33" and
   * reported "aabbcc112233" both become "AABBCC112233".
   */
  public final boolean isBleValidated() {
    BluetoothDevice device = deviceController.device;
    if (!deviceController.isBluetoothEnabled() || device == null || expectedBleNames.isEmpty()) {
      return false;
    }
    if (!isExpectedName(getDeviceName(device))) {
      return false;
    }
    String expectedMac = normalizeMacKey(normalizedAudioAddress);
    String actualMac = normalizeMacKey(deviceController.macAddress);
    return !expectedMac.isEmpty() && expectedMac.equals(actualMac);
  }
  /**
   * Drops the name mapping and match state but keeps audioAddress and audioDevice, so a later
   * event for the same route finds no names and does nothing further; the link is disconnected
   * only when asked and a reconnect is pending.
   */
  public final void failValidation(String reason, boolean shouldDisconnect) {
    logEvent("VALIDATE_FAIL", trimOrEmpty(reason));
    expectedBleNames.clear();
    rejectedBleAddresses.clear();
    normalizedAudioAddress = null;
    bleAddress = null;
    bleName = null;
    validatedName = null;
    expectedName = null;
    matchPending = false;
    bleMatched = false;
    scanRound = 0;
    scanDeadline = 0L;
    queryPending = false;
    bumpGeneration();
    sessionId++;
    bumpToken();
    deviceController.stopScan();
    if (shouldDisconnect && deviceController.checkPendingReconnect() && (deviceController.state == ConnectionState.CONNECTING || deviceController.isConnected())) {
      deviceController.disconnect();
    }
  }
  /**
   * Accepts the connected BLE device once its name is mapped and its reported MAC equals the route
   * address. Returns without a decision while the device is ready but lacks a client id or MAC, or
   * is activating, or while either MAC is empty.
   */
  public final void tryValidateBle() {
    if (!isActive() || !bleMatched || expectedBleNames.isEmpty()) {
      return;
    }
    BluetoothDevice device = deviceController.device;
    if (deviceController.isConnected() && device != null) {
      String connectedBleName = getDeviceName(device);
      if (!isExpectedName(connectedBleName)) {
        failValidation("Connected BLE name is not expected -> " + connectedBleName + ", expected=" + expectedBleNames, deviceController.checkPendingReconnect());
        return;
      }
      String connectedBleAddress = getDeviceAddress(device);
      if (!connectedBleAddress.isEmpty()) {
        bleAddress = connectedBleAddress;
      }
      if (deviceController.isDeviceReady()) {
        String currentClientId = deviceController.clientId;
        if (currentClientId == null || currentClientId.trim().isEmpty() || !deviceController.hasMacAddress() || deviceController.activating) {
          return;
        }
      }
      if (!deviceController.isBluetoothEnabled()) {
        return;
      }
      String expectedMac = normalizeMacKey(normalizedAudioAddress);
      String actualMacRaw = trimOrEmpty(deviceController.macAddress);
      String actualMac = normalizeMacKey(actualMacRaw);
      String clientId = trimOrEmpty(deviceController.clientId);
      if (expectedMac.isEmpty() || actualMac.isEmpty()) {
        return;
      }
      // A MAC mismatch records the device address as rejected before failValidation;
      // failValidation clears rejectedBleAddresses as part of its reset.
      if (!expectedMac.equals(actualMac)) {
        if (!connectedBleAddress.isEmpty()) {
          rejectedBleAddresses.add(connectedBleAddress);
        }
        failValidation("BLE mac mismatch expected=" + expectedMac + ", actual=" + actualMac + ", name=" + connectedBleName, deviceController.checkPendingReconnect());
        return;
      }
      String bleLabel = trimOrEmpty(connectedBleName);
      String bleAddressLabel = trimOrEmpty(connectedBleAddress);
      if (bleLabel.isEmpty()) {
        bleLabel = bleAddressLabel;
      } else if (!bleAddressLabel.isEmpty()) {
        bleLabel = bleLabel + " (" + bleAddressLabel + ")";
      }
      logEvent("VALIDATE",
          "BLE validated -> classic=" + (this.audioDevice == null ? "unknown" : AudioRouteInfo.describe(this.audioDevice))
              + ", ble=" + bleLabel
              + ", clientId=" + clientId + ", bleMac=" + actualMacRaw);
      // On success the match flags, scan window and rejected list reset and counters advance so
      // pending validation tasks become stale.
      matchPending = false;
      bleMatched = false;
      validatedName = connectedBleName.isEmpty() ? trimOrEmpty(bleName) : connectedBleName;
      bleAddress = null;
      bleName = null;
      scanRound = 0;
      scanDeadline = 0L;
      rejectedBleAddresses.clear();
      bumpToken();
      bumpGeneration();
      deviceController.stopScan();
      // requestNudge is sent once per route: validatedAddress is set to the route address whenever
      // a name is available to send.
      if (audioAddress != null && !audioAddress.equals(validatedAddress)) {
        String scanName = trimOrEmpty(validatedName);
        if (scanName.isEmpty()) {
          scanName = trimOrEmpty(bleName);
        }
        if (scanName.isEmpty()) {
          scanName = trimOrEmpty(getDeviceName(deviceController.device));
        }
        if (!scanName.isEmpty()) {
          validatedAddress = audioAddress;
          bleClient.requestNudge(scanName);
        }
      }
    }
  }
  /**
   * Fallback order: expectedName, validatedName, bleName, the given device's name, then the
   * controller's device name; the first non-blank one is returned trimmed, or "".
   */
  public final String resolveBleName(BluetoothDevice device) {
    String resolvedName = trimOrEmpty(expectedName);
    if (resolvedName.isEmpty()) {
      resolvedName = trimOrEmpty(validatedName);
    }
    if (resolvedName.isEmpty()) {
      resolvedName = trimOrEmpty(bleName);
    }
    if (resolvedName.isEmpty()) {
      resolvedName = trimOrEmpty(getDeviceName(device));
    }
    if (resolvedName.isEmpty()) {
      resolvedName = trimOrEmpty(getDeviceName(deviceController.device));
    }
    return resolvedName;
  }
  /**
   * Names are compared lower-cased and trimmed, matching how collectBleNames stores them.
   */
  public final boolean isExpectedName(String name) {
    String normalizedName = normalizeName(name);
    return !normalizedName.isEmpty() && expectedBleNames.contains(normalizedName);
  }
  /**
   * Resetting retryCount here means only a generation bump from a reset or failed reconnect gives
   * status-8 retries a fresh budget.
   */
  public final void bumpGeneration() {
    generation++;
    retryCount = 0;
  }
  public final void bumpToken() {
    tokenCounter++;
  }
  /**
   * Clears all per-route state. An expected name is kept only when asked and a reconnect is
   * pending, and then a connecting or connected link is also disconnected.
   */
  public final void resetState(boolean preserveExpectedName) {
    boolean shouldPreserveExpectedName = preserveExpectedName && deviceController.checkPendingReconnect();
    if (shouldPreserveExpectedName) {
      String fallbackBleName = resolveBleName(deviceController.device);
      if (hasBleIdentity(fallbackBleName)) {
        expectedName = fallbackBleName;
      }
    } else {
      expectedName = null;
    }
    audioDevice = null;
    audioAddress = null;
    expectedBleNames.clear();
    rejectedBleAddresses.clear();
    normalizedAudioAddress = null;
    bleAddress = null;
    bleName = null;
    validatedName = null;
    matchPending = false;
    bleMatched = false;
    bumpGeneration();
    scanRound = 0;
    scanDeadline = 0L;
    queryPending = false;
    validatedAddress = null;
    sessionId++;
    bumpToken();
    if (ownScan != null && ownScan == deviceController.scanCallback) {
      deviceController.stopScan();
    }
    if (shouldPreserveExpectedName && (deviceController.state == ConnectionState.CONNECTING || deviceController.isConnected())) {
      deviceController.disconnect();
    }
  }
  // Reacts to BLE connection state changes, keyed by the state's ordinal.
  public final void onConnectionStateChanged(ConnectionState state, BluetoothDevice device) {
    // Ordinal 2 records the address and name of the device being connected, 3 re-validates while a
    // match is in progress, 4 clears matchPending and validates, and 5 handles a disconnect.
    int ordinal = state.ordinal();
    if (ordinal == 2) {
      if (device != null) {
        String address = getDeviceAddress(device);
        if (!address.isEmpty()) {
          bleAddress = address;
        }
        String name = getDeviceName(device);
        if (!name.isEmpty()) {
          bleName = name;
        }
        logEvent("CONNECT", "Connecting -> " + (!name.isEmpty() ? name + " (" + address + ")" : address));
      }
    } else if (ordinal == 3) {
      if (matchPending || bleMatched) {
        tryValidateBle();
      }
    } else if (ordinal == 4) {
      matchPending = false;
      if (device != null) {
        String name = getDeviceName(device);
        if (!name.isEmpty()) {
          bleName = name;
        }
        logEvent("CONNECT", "BLE ready -> " + (name.isEmpty() ? getDeviceAddress(device) : name));
      }
      tryValidateBle();
    } else if (ordinal == 5) {
      // Status 8 from the controller can be retried only when no match was in progress, an
      // identity is known, fewer than 2 retries were used, the resolved name is mapped, and the
      // route currently found has the same address.
      boolean wasMatching = matchPending || bleMatched;
      String pendingAddress = bleAddress;
      String resolvedName = resolveBleName(device);
      boolean hasIdentity = hasBleIdentity(resolvedName);
      int status = deviceController.retryCount;
      boolean shouldRetry = false;
      if (!wasMatching && hasIdentity && status == 8 && retryCount < ERROR8_RETRY_TOTAL && audioDevice != null
          && audioAddress != null && !expectedBleNames.isEmpty() && isExpectedName(resolvedName)) {
        String currentAddress = trimOrEmpty(audioAddress);
        AudioRouteInfo currentDevice = audioDevice;
        if (!currentAddress.isEmpty() && currentDevice != null) {
          AudioRouteInfo activeDevice = findActiveAudioDevice();
          if (activeDevice != null) {
            String activeAddress = (String) activeDevice.second;
            shouldRetry = currentAddress.equals(activeAddress) || ((String) currentDevice.second).equals(activeAddress);
          }
        }
      }
      matchPending = false;
      bleMatched = false;
      bleAddress = null;
      bleName = null;
      validatedName = null;
      if (shouldRetry) {
        expectedName = resolvedName;
      } else {
        expectedName = null;
        validatedAddress = null;
        bumpGeneration();
      }
      bumpToken();
      // A device that drops while matching is rejected so the next scan skips its address.
      if (!trimOrEmpty(pendingAddress).isEmpty() && wasMatching) {
        rejectedBleAddresses.add(pendingAddress);
        logEvent("CONNECT_FAIL", "Disconnected before validation -> " + pendingAddress);
      }
      // Example: the first status-8 drop raises retryCount to 1, the second to 2; a third fails
      // the retryCount < 2 check, removes the device from bleClient and, through bumpGeneration,
      // resets retryCount to 0.
      if (shouldRetry) {
        retryCount++;
        // Both retry tasks carry this new generation as their token, so any later generation bump
        // makes them fail isCurrentSession.
        long retryGeneration = ++generation;
        long retrySessionId = sessionId;
        String retryAddress = trimOrEmpty(audioAddress);
        logEvent("RECOVER", "BLE disconnected with retryable status=8, retry " + retryCount + "/" + ERROR8_RETRY_TOTAL + " -> " + resolvedName);
        handler.postDelayed(new DelayedValidationTask(this, retrySessionId, retryGeneration, retryAddress, resolvedName, 1), ERROR8_RETRY_FIRST_DELAY_MS);
        handler.postDelayed(new DelayedValidationTask(this, retrySessionId, retryGeneration, retryAddress, resolvedName, 2), ERROR8_RETRY_SECOND_DELAY_MS);
      } else {
        if (hasIdentity) {
          bleClient.removeDevice(resolvedName);
        }
        connectBleIfNeeded();
      }
    }
  }
  /**
   * Scan result handler: only a mapped, unblocked device with a new address that has not been
   * rejected starts a connection; a blocked name adds its address to the rejected list.
   */
  public final void onDeviceFound(BluetoothDevice device, String name) {
    if (!isActive() || expectedBleNames.isEmpty()) {
      return;
    }
    String scanName = trimOrEmpty(name);
    if (scanName.isEmpty()) {
      scanName = getDeviceName(device);
    }
    if (!isExpectedName(scanName)) {
      return;
    }
    String address = getDeviceAddress(device);
    if (deviceController.isBlocked(scanName)) {
      if (!address.isEmpty()) {
        rejectedBleAddresses.add(address);
      }
      logEvent("SCAN_SKIP", "Skip blocked BLE device -> " + scanName);
    } else if (!address.isEmpty() && !address.equals(bleAddress) && !rejectedBleAddresses.contains(address)) {
      // The scan is stopped before connecting, then a validation task is posted for 6 s later with
      // a fresh token.
      if (deviceController.state == ConnectionState.SCANNING) {
        deviceController.stopScan();
      }
      bleAddress = getDeviceAddress(device);
      bleName = scanName;
      validatedName = null;
      matchPending = true;
      bleMatched = true;
      logEvent("SCAN_MATCH", "Matched BLE device -> " + scanName + " (" + bleAddress + ")");
      long token = ++tokenCounter;
      long sessionId = this.sessionId;
      String validationAddress = getDeviceAddress(device);
      String validationName = getDeviceName(device);
      handler.postDelayed(new DelayedValidationTask(this, sessionId, token, validationAddress, validationName, 0), BLE_VALIDATE_TIMEOUT_MS);
      deviceController.nextState = 3;
      deviceController.connect(device);
    }
  }
  /**
   * True only while the connector is active, the route address is unchanged and no reset has
   * bumped sessionId since the caller captured it.
   */
  public final boolean isSameSession(long sessionId, AudioRouteInfo device) {
    return isActive() && audioAddress != null && audioAddress.equals((String) device.second) && sessionId == this.sessionId;
  }
  /**
   * token is compared with generation, not tokenCounter, and blueAddress must equal the trimmed
   * route address.
   */
  public final boolean isCurrentSession(long sessionId, long token, String blueAddress) {
    return isActive() && sessionId == this.sessionId && token == generation && !blueAddress.isEmpty() && blueAddress.equals(trimOrEmpty(audioAddress));
  }
  /**
   * Repeated identical state lines are suppressed; only a change is logged.
   */
  public final void logAudioState(String value) {
    if (value.equals(lastAudioState)) {
      return;
    }
    lastAudioState = value;
    logEvent("AUDIO_STATE", value);
  }

  /**
   * Ranks Bluetooth audio types from A2DP 5 down to hearing aid 1; any other type returns 0 and is
   * left out of route matching.
   */
  public static int audioDevicePriority(AudioDeviceInfo device) {
    int type = device.getType();
    if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
      return 5;
    } else if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
      return 4;
    } else if (type == AudioDeviceInfo.TYPE_BLE_HEADSET) {
      return 3;
    } else if (type == AudioDeviceInfo.TYPE_BLE_SPEAKER) {
      return 2;
    } else if (type == AudioDeviceInfo.TYPE_HEARING_AID) {
      return 1;
    }
    return 0;
  }
  /**
   * Numbers are truncated with intValue and strings parsed after trimming. Example: 3.9 gives 3, "
   * 42 " gives 42, while "", "x" or any other type give null.
   */
  public static Integer parseIntOrNull(Object value) {
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    if (value instanceof String) {
      String text = trimOrEmpty((String) value);
      if (text.isEmpty()) {
        return null;
      }
      try {
        return Integer.parseInt(text);
      } catch (NumberFormatException error) {
        return null;
      }
    }
    return null;
  }

  public static boolean isAdapterEnabled(BluetoothAdapter adapter) {
    try {
      return adapter.isEnabled();
    } catch (SecurityException error) {
      logEvent("CLASSIC_FAIL", "Unable to read bluetooth adapter state: " + error.getMessage());
      return false;
    }
  }

  public static String profileName(int profile) {
    if (profile == BluetoothProfile.A2DP) {
      return "A2DP";
    }
    if (profile == BluetoothProfile.HEADSET) {
      return "HEADSET";
    }
    return String.valueOf(profile);
  }

  public final void addConnectedDevices(BluetoothProfile profile, LinkedHashMap<String, BluetoothDevice> devices) {
    if (profile == null || !hasConnectPermission()) {
      return;
    }
    try {
      for (BluetoothDevice device : profile.getConnectedDevices()) {
        String address = getDeviceAddress(device);
        if (!address.isEmpty()) {
          devices.put(address, device);
        }
      }
    } catch (SecurityException error) {
      logEvent("CLASSIC_FAIL", "Unable to read connected classic devices: " + error.getMessage());
    }
  }

  /**
   * Adds names from a scalar, an array or an iterable, recursing through nested containers;
   * objects and maps are passed to collectNestedBleNames. Each scalar is trimmed and lower-cased,
   * and blanks are dropped.
   */
  public static void collectBleNames(Object source, LinkedHashSet names) {
    if (source instanceof JSONObject || source instanceof Map) {
      collectNestedBleNames(source, names);
      return;
    }
    if (source instanceof JSONArray) {
      JSONArray array = (JSONArray) source;
      for (int index = 0; index < array.length(); index++) {
        collectBleNames(array.opt(index), names);
      }
      return;
    }
    if (source instanceof Iterable) {
      for (Object value : (Iterable<?>) source) {
        collectBleNames(value, names);
      }
      return;
    }
    String name = normalizeName(source);
    if (!name.isEmpty()) {
      names.add(name);
    }
  }

  /**
   * Collects only values under "ble_names" keys, at any depth. Example: {"a":{"ble_names":["Foo
   * "," bar"]}} yields "foo" and "bar", while other scalar values are ignored.
   */
  public static void collectNestedBleNames(Object source, LinkedHashSet names) {
    if (source instanceof JSONObject) {
      JSONObject object = (JSONObject) source;
      collectBleNames(object.opt("ble_names"), names);
      JSONArray keys = object.names();
      if (keys == null) {
        return;
      }
      for (int index = 0; index < keys.length(); index++) {
        collectNestedBleNames(object.opt(keys.optString(index)), names);
      }
      return;
    }
    if (source instanceof JSONArray) {
      JSONArray array = (JSONArray) source;
      for (int index = 0; index < array.length(); index++) {
        collectNestedBleNames(array.opt(index), names);
      }
      return;
    }
    if (source instanceof Map) {
      Map<?, ?> map = (Map<?, ?>) source;
      collectBleNames(map.get("ble_names"), names);
      for (Object value : map.values()) {
        collectNestedBleNames(value, names);
      }
      return;
    }
    if (source instanceof Iterable) {
      for (Object value : (Iterable<?>) source) {
        collectNestedBleNames(value, names);
      }
    }
  }

  /**
   * Returns "" for blank text or text the platform address check rejects; otherwise the trimmed
   * address is returned upper-cased.
   */
  public static String normalizeAddress(String address) {
    String trimmed = trimOrEmpty(address);
    if (trimmed.isEmpty() || !BluetoothAdapter.checkBluetoothAddress(trimmed)) {
      return "";
    }
    return trimmed.toUpperCase(Locale.US);
  }

  public static Object getJsonValue(Object source, String key) {
    if (source instanceof JSONObject) {
      return ((JSONObject) source).opt(key);
    }
    if (source instanceof Map) {
      return ((Map<?, ?>) source).get(key);
    }
    return null;
  }

  /**
   * Keeps only letters and digits, upper-cased, so separators do not matter. Example: "aa:bb-cc
   * 11:22:33" becomes "AABBCC112233".
   */
  public static String normalizeMacKey(String value) {
    String trimmed = trimOrEmpty(value);
    if (trimmed.isEmpty()) {
      return "";
    }
    StringBuilder normalized = new StringBuilder(trimmed.length());
    for (int index = 0; index < trimmed.length(); index++) {
      char current = trimmed.charAt(index);
      if (Character.isLetterOrDigit(current)) {
        normalized.append(Character.toUpperCase(current));
      }
    }
    return normalized.toString();
  }

  /**
   * Objects that are not text are turned into strings first, so 12 becomes "12"; null or blank
   * input gives "".
   */
  public static String normalizeName(Object value) {
    String text;
    if (value == null) {
      text = "";
    } else if (value instanceof CharSequence) {
      text = trimOrEmpty((CharSequence) value);
    } else {
      text = String.valueOf(value).trim();
    }
    if (text.isEmpty()) {
      return "";
    }
    return text.toLowerCase(Locale.US);
  }

  public static String trimOrEmpty(CharSequence value) {
    return value == null ? "" : value.toString().trim();
  }

  /**
   * Each stage is prefixed with "AUTO_" before it goes to the log overlay.
   */
  public static void logEvent(String stage, String message) {
    LogOverlay.INSTANCE.logBle("AUTO_" + stage, message);
  }
}
