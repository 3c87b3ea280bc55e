/*
 * Drives one BleConnection through GATT setup. On connect it requests a 185-byte MTU, then
 * discovers services, checks that the protocol service holds the writeUuid characteristic with
 * write-without-response and notify, and enables notifications by writing the CCC descriptor. Only
 * when that descriptor write succeeds are services marked ready and the queued readable
 * characteristics read one at a time. Each callback first compares its gatt with manager.gatt, so
 * events from an abandoned connection are dropped. Writes and notifications on that characteristic
 * are passed to the manager's write-complete and packet handlers.
 */
package ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.List;

public final class GattCallback extends BluetoothGattCallback {
    /**
     * Connection whose gatt, device, read queue and flags these callbacks read and update.
     */
    public final BleConnection manager;

    public GattCallback(BleConnection manager) {
        this.manager = manager;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A state change for any other gatt belongs to an abandoned connection, so it is closed
        // without touching the current state.
        if (gatt != manager.gatt) {
            BleConnection.closeGatt(gatt);
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // The failing status is kept in retryCount; a successful change resets it to
            // GATT_SUCCESS, which is 0.
            manager.retryCount = status;
            BleConnection.log("CONNECT", "Connection state change failed, status=" + status);
            manager.reportError("BLE connection state change failed with status: " + status);
            manager.resetConnection(false);
            manager.setState(ConnectionState.DISCONNECTED, manager.device);
            return;
        }

        manager.retryCount = BluetoothGatt.GATT_SUCCESS;
        // 2 is BluetoothProfile.STATE_CONNECTED and 0 is STATE_DISCONNECTED; connecting and
        // disconnecting states are ignored.
        if (newState == 2) {
            manager.device = gatt.getDevice();
            BleConnection.log("CONNECT", "Connected -> " + BleConnection.describeDevice(manager.device));
            manager.setState(ConnectionState.CONNECTED, manager.device);
            // If checkPermissions returns false, neither MTU negotiation nor discovery is started
            // from here.
            if (!manager.checkPermissions("requestMtu")) {
                return;
            }
            boolean mtuRequested = false;
            try {
                // requestMtu is asynchronous: on true, discovery starts later from onMtuChanged,
                // and only a false return falls back to discovering services right away.
                mtuRequested = gatt.requestMtu(185);
            } catch (SecurityException e) {
                BleConnection.log("MTU", "MTU request failed with SecurityException: " + e.getMessage());
                manager.reportError("Bluetooth permission error during MTU request.");
                manager.resetConnection(false);
                manager.setState(ConnectionState.DISCONNECTED, manager.device);
                return;
            }
            if (!mtuRequested) {
                BleConnection.log("MTU", "MTU request rejected, fallback to discoverServices.");
                if (!BleConnection.discoverServices(manager, gatt)) {
                    manager.handleConnectFailure(1, "Failed to start BLE service discovery.");
                }
            }
        } else if (newState == 0) {
            BleConnection.log("CONNECT", "Disconnected -> " + BleConnection.describeDevice(gatt.getDevice()));
            manager.resetConnection(false);
            manager.setState(ConnectionState.DISCONNECTED, manager.device);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (gatt != manager.gatt) {
            return;
        }
        // A failed MTU negotiation is reported but not fatal; discovery still follows.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            BleConnection.log("MTU", "MTU request failed, status=" + status + ", mtu=" + mtu);
            manager.reportError("BLE MTU request failed with status: " + status);
        } else {
            BleConnection.log("MTU", "MTU negotiated -> " + mtu);
        }
        if (!BleConnection.discoverServices(manager, gatt)) {
            manager.handleConnectFailure(1, "Failed to start BLE service discovery.");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt != manager.gatt) {
            return;
        }
        // A failed discovery is only reported; no disconnect or connect-failure handling follows.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            BleConnection.log("SERVICE", "Service discovery failed, status=" + status);
            manager.reportError("BLE service discovery failed with status: " + status);
            return;
        }

        // Drops reads left from an earlier discovery before the new readable characteristics are
        // queued.
        manager.readQueue.clear();
        manager.readPending = false;
        List<BluetoothGattService> services = gatt.getServices();
        if (services.isEmpty()) {
            BleConnection.log("SERVICE", "No GATT services discovered.");
        } else {
            for (BluetoothGattService service : services) {
                StringBuilder serviceText = new StringBuilder()
                        .append("Service ")
                        .append(service.getUuid())
                        .append(" type=");
                int serviceType = service.getType();
                String typeText = serviceType == BluetoothGattService.SERVICE_TYPE_PRIMARY
                        ? "PRIMARY"
                        : serviceType == BluetoothGattService.SERVICE_TYPE_SECONDARY
                            ? "SECONDARY"
                            : "UNKNOWN(" + serviceType + ")";
                serviceText.append(typeText);
                BleConnection.log("SERVICE", serviceText.toString());

                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                if (characteristics.isEmpty()) {
                    BleConnection.log("CHAR", "Service " + service.getUuid() + " has no characteristics.");
                    continue;
                }
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    String info = BleConnection.describeCharacteristic(characteristic);
                    // Readable characteristics are queued and read only after notify is enabled;
                    // the rest log their cached value now.
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ)
                            != 0) {
                        manager.readQueue.addLast(characteristic);
                        BleConnection.log("CHAR", info + " value=<read pending>");
                        continue;
                    }
                    BleConnection.log("CHAR", info + " value="
                            + BleConnection.describeBytes(characteristic.getValue(), true));
                }
            }
        }

        // The service, the characteristic and both required properties must all be present;
        // missing ones fail with codes 2, 3 and 1 respectively.
        BluetoothGattService service = gatt.getService(BleConnection.serviceUuid);
        if (service == null) {
            manager.handleConnectFailure(2, "BLE service FF40 was not found.");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleConnection.writeUuid);
        if (characteristic == null) {
            manager.handleConnectFailure(3, "BLE characteristic FF41 was not found.");
            return;
        }
        int props = characteristic.getProperties();
        if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0
                || (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            manager.handleConnectFailure(1,
                    "BLE characteristic FF41 properties mismatch: "
                            + BleConnection.describeProperties(characteristic.getProperties()));
            return;
        }

        BleConnection.log("SERVICE", "Protocol service/characteristic discovered.");
        // Stored before notify setup, because the descriptor lookup below reads it from the
        // manager.
        manager.writeCharacteristic = characteristic;
        if (manager.gatt == null) {
            manager.handleConnectFailure(1,
                    "BLE characteristic is unavailable for notify setup.");
            return;
        }
        // This enables delivery on the local side only; the peer also needs the CCC descriptor
        // write below.
        if (!manager.gatt.setCharacteristicNotification(characteristic, true)) {
            manager.handleConnectFailure(1,
                    "Failed to enable local BLE notifications.");
            return;
        }

        BluetoothGattDescriptor descriptor = manager.writeCharacteristic.getDescriptor(BleConnection.notifyUuid);
        if (descriptor == null) {
            manager.handleConnectFailure(1, "BLE CCC descriptor is missing.");
            return;
        }

        // Writes a copy of ENABLE_NOTIFICATION_VALUE rather than the shared array itself.
        byte[] value = java.util.Arrays.copyOf(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.length);
        // From API 33 writeDescriptor takes the value and returns a status code; older versions
        // set the value on the descriptor and return a boolean. Either way this only means the
        // write was started, and its result arrives in onDescriptorWrite.
        boolean waiting = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? manager.gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
                : writeNotificationLegacy(descriptor, value);
        BleConnection.log("SUBSCRIBE_TX", "2902 -> " + BleConnection.toHex(value));
        if (!waiting) {
            BleConnection.log("SUBSCRIBE_TX_FAIL", "2902 -> " + BleConnection.toHex(value));
            manager.handleConnectFailure(1, "Failed to write BLE CCC descriptor.");
        }
    }

    /**
     * The API 33 variant delivers the value directly, while the deprecated one below takes it from
     * the characteristic; both feed the same handler.
     */
    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                     byte[] value, int status) {
        if (gatt != manager.gatt) {
            return;
        }
        BleConnection.onCharacteristicRead(manager, characteristic, value, status);
    }

    @Deprecated
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                     int status) {
        if (gatt != manager.gatt) {
            return;
        }
        BleConnection.onCharacteristicRead(manager, characteristic, characteristic.getValue(), status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (gatt != manager.gatt) {
            return;
        }
        // Only the CCC descriptor write completes setup; writes to other descriptors are ignored.
        if (!BleConnection.notifyUuid.equals(descriptor.getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            BleConnection.log("NOTIFY", "Enable notify failed, status=" + status);
            manager.reportError("BLE notify enable failed with status: " + status);
            return;
        }
        BleConnection.log("NOTIFY", "Notify enabled for FF41.");
        // Both flags are set before reads start, and readNextCharacteristic then works through
        // readQueue.
        manager.servicesReady = true;
        manager.readyPending = true;
        manager.readNextCharacteristic();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
        // Only write completions on the protocol characteristic reach onWriteComplete, which
        // receives their status.
        if (gatt == manager.gatt && BleConnection.writeUuid.equals(characteristic.getUuid())) {
            manager.onWriteComplete(status);
        }
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                        byte[] value) {
        if (gatt == manager.gatt && BleConnection.writeUuid.equals(characteristic.getUuid())) {
            BleConnection.handlePacket(manager, value);
        }
    }

    @Deprecated
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // On API 33 and later the byte[] overload above handles packets, so this guard keeps a
        // packet from being handled twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (gatt == manager.gatt && BleConnection.writeUuid.equals(characteristic.getUuid())) {
            BleConnection.handlePacket(manager, characteristic.getValue());
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean writeNotificationLegacy(BluetoothGattDescriptor descriptor, byte[] value) {
        descriptor.setValue(value);
        return manager.gatt.writeDescriptor(descriptor);
    }
}
