/*
 * Stand-in (test-side) for a pair of translation earbuds, played through Robolectric's Bluetooth
 * shadows: a classic address with an A2DP link, a BLE address that advertises its name to the app's
 * scans, and a GATT profile with the app's placeholder service, characteristic and descriptor. It
 * reads what the app writes and answers in the frames the app parses: 0x41, the command, a status
 * byte (0 accepted) and the data (0 client id, 1 MAC as 12 hex digits, 2/3 start and stop
 * acknowledged, 4/5 the button pressed and released, 7 audio, 8 battery).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import ble.BleConnection;

import com.dalvetro.VoxiGo.HostAudioManager;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class Earbuds {
    public final String name;
    public final String classicAddress;
    public final String bleAddress;
    public final String clientId;
    public int battery = 76;
    /** Every frame the app wrote to the earbuds, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

    private final BluetoothManager manager;
    private final BluetoothAdapter adapter;
    private final BluetoothA2dp a2dp;
    private final AudioManager audio;
    private final BluetoothDevice ble;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic characteristic;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public Earbuds(Context context, String name, String classicAddress, String bleAddress) {
        this.name = name;
        this.classicAddress = classicAddress;
        this.bleAddress = bleAddress;
        this.clientId = "client-" + classicAddress.replace(":", "").toLowerCase();
        manager = context.getSystemService(BluetoothManager.class);
        adapter = manager.getAdapter();
        // The phone's Bluetooth is on, its A2DP profile there even while nothing is linked.
        shadowOf(adapter).setEnabled(true);
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        audio = context.getSystemService(AudioManager.class);
        ble = adapter.getRemoteDevice(bleAddress);
        shadowOf(ble).setName(StandInServer.bleName(name, classicAddress));
        shadowOf(ble).setType(BluetoothDevice.DEVICE_TYPE_LE);
        service = new BluetoothGattService(BleConnection.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(BleConnection.writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BleConnection.notifyUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(ble).setGattConnectionInterceptor(this::accept);
    }

    /** The earbuds' name as they advertise it over BLE. */
    public String bleName() {
        return StandInServer.bleName(name, classicAddress);
    }

    /**
     * The phone's classic Bluetooth audio link to the earbuds (A2DP) comes up: the profile lists
     * them, and the phone's audio gains their Bluetooth route.
     */
    public void linkClassic() {
        BluetoothDevice classic = adapter.getRemoteDevice(classicAddress);
        shadowOf(classic).setName(name);
        shadowOf(a2dp).addDevice(classic, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        AudioDeviceInfo route = HostAudioManager.sink(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, classicAddress, name);
        main.post(() -> shadowOf(audio).addOutputDevice(route, true));
    }

    /** Whether some scan of the app is listening. */
    public boolean scanned() {
        return adapter.getBluetoothLeScanner() != null
                && !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /** Advertises once: each scan the app runs hears the earbuds' BLE name. */
    public void advertise() {
        byte[] nameBytes = bleName().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        ScanResult result = new ScanResult(ble, ScanRecord.parseFromBytes(record.toByteArray()), -52,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Whether the app holds a GATT link to the earbuds. */
    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The earbuds' button: pressed starts a recording, released stops it. */
    public void pressButton(boolean pressed) {
        notifyApp(new byte[]{0x41, (byte) (pressed ? 4 : 5)});
    }

    /**
     * The wearer speaks for this long (a tone), then is silent for a second: the earbuds stream it
     * as they record, one 20 ms Opus frame of 40 bytes at a time (cmd 7).
     */
    public void speak(int millis) throws OpusException {
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(16000);
        encoder.setUseVBR(false);
        short[] voice = Media.tone(16000, millis + 1000, 300);
        Arrays.fill(voice, 16 * millis, voice.length, (short) 0);
        for (int frame = 0; frame * 320 < voice.length; frame++) {
            byte[] packet = new byte[42];
            packet[0] = 0x41;
            packet[1] = 7;
            if (encoder.encode(voice, frame * 320, 320, packet, 2, 40) != 40) {
                throw new IllegalStateException("an Opus frame is not 40 bytes");
            }
            main.postDelayed(() -> notifyNow(packet), frame * 20L);
        }
    }

    /** Sends the app one frame of the earbuds' own. */
    public void notifyApp(byte[] frame) {
        main.post(() -> notifyNow(frame));
    }

    private void notifyNow(byte[] frame) {
        if (connected()) {
            app.onCharacteristicChanged(gatt, characteristic, frame);
        }
    }

    /** The app opens a GATT link: the earbuds offer their profile and accept the link. */
    private void accept(BluetoothGatt opened) {
        ShadowBluetoothGatt shadow = shadowOf(opened);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        gatt = opened;
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, ble);
        main.post(() -> shadow.notifyConnection(bleAddress));
    }

    /** Answers one frame the app wrote. */
    private void answer(byte[] frame) {
        if (frame == null || frame.length < 2 || frame[0] != 0x41) {
            return;
        }
        int command = frame[1];
        switch (command) {
            case 0:
                notifyApp(reply(0, clientId.getBytes(StandardCharsets.US_ASCII)));
                break;
            case 1:
                notifyApp(reply(1, classicAddress.replace(":", "").getBytes(StandardCharsets.US_ASCII)));
                break;
            case 2:
            case 3:
                notifyApp(reply(command, new byte[0]));
                break;
            case 8:
                notifyApp(reply(8, new byte[]{(byte) battery}));
                break;
            default:
                break;
        }
    }

    private static byte[] reply(int command, byte[] data) {
        byte[] frame = new byte[3 + data.length];
        frame[0] = 0x41;
        frame[1] = (byte) command;
        System.arraycopy(data, 0, frame, 3, data.length);
        return frame;
    }

    /** The app's GATT callback, with the app's writes read on the way. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_DISCONNECTED, ble);
            }
            app.onConnectionStateChange(link, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt link, int mtu, int status) {
            app.onMtuChanged(link, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt link, int status) {
            app.onServicesDiscovered(link, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(link, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic written, int status) {
            byte[] frame = written.getValue() == null ? new byte[0] : written.getValue().clone();
            received.add(frame);
            app.onCharacteristicWrite(link, written, status);
            main.post(() -> answer(frame));
        }
    }
}
