package scan;

import app.actions.model.ActionEntry;
import app.network.VoxiUtils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import ble.BleConnection;
import ble.BleListener;
import ble.ConnectionState;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.AddDeviceActivity;

import java.util.LinkedHashMap;

/**
 * The add-device screen's presenter: the devices that the BLE scan finds, one row each by
 * address, and the state of the row being connected (see ActionEntry).
 */
public final class DeviceScanner implements BleListener {
    public final AddDeviceActivity activity;
    public final BleConnection bleConnection;
    public final Context context;
    public final LinkedHashMap<String, ActionEntry> devices = new LinkedHashMap<>();
    public String selectedAddress;
    public String selectedName;

    public DeviceScanner(AddDeviceActivity activity, BleConnection bleConnection, Context context) {
        this.activity = activity;
        this.bleConnection = bleConnection;
        this.context = context;
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, String advertisedName) {
        String address = BleConnection.trimToEmpty(device.getAddress());
        if (address.isEmpty()) {
            return;
        }
        ActionEntry known = devices.get(address);
        devices.put(address, new ActionEntry(device, address, BleConnection.trimToEmpty(advertisedName), known == null ? 1 : known.state));
        refreshDevices();
    }

    @Override
    public void onStateChanged(ConnectionState state, BluetoothDevice device) {
        if (state == ConnectionState.SCANNING) {
            activity.showEmptyMessage(context.getString(R.string.add_device_scanning));
        } else if (state == ConnectionState.IDLE && devices.isEmpty()) {
            activity.showEmptyMessage(context.getString(R.string.app_home_scan_idle_stopped));
        } else if (selectedAddress != null && (state == ConnectionState.CONNECTED || state == ConnectionState.READY)) {
            updateState(3, selectedAddress);
        } else if (selectedAddress != null && state == ConnectionState.DISCONNECTED) {
            // A link that drops while connecting failed; one that was up is no longer connected.
            ActionEntry selected = devices.get(selectedAddress);
            if (selected != null && (selected.state == 2 || selected.state == 3)) {
                updateState(selected.state == 2 ? 4 : 1, selectedAddress);
            }
        }
    }

    /** A failure the connection reports, such as a refused binding, is shown to the user. */
    @Override
    public void onWarning(String message) {
        VoxiUtils.showToastAtOffset(activity, message, VoxiUtils.getToastOffsetPx(activity));
    }

    /** Sets the row's state; the link is one at a time, so another row that read connected is no longer. */
    public final void updateState(int state, String address) {
        ActionEntry entry = devices.get(address);
        if (entry != null) {
            for (ActionEntry other : devices.values().toArray(new ActionEntry[0])) {
                if (other.state == 3) {
                    devices.put(other.address, new ActionEntry(other.device, other.address, other.name, 1));
                }
            }
            devices.put(address, new ActionEntry(entry.device, address, entry.name, state));
            refreshDevices();
        }
    }

    public final void refreshDevices() {
        activity.deviceAdapter.items.clear();
        activity.deviceAdapter.items.addAll(devices.values());
        activity.deviceAdapter.notifyDataSetChanged();
        if (activity.countView != null) {
            activity.countView.setText(context.getString(R.string.add_device_found_fmt, devices.size()));
        }
    }
}
