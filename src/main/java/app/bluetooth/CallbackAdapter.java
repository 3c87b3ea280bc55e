package app.bluetooth;

import app.network.ErrorCallback2;

import ble.BleConnection;

/**
 * Merged error callback; kind 2: the BLE device's bind request (macaddr_bind) failed. An answer
 * for an older connection, or after the link is gone, is only logged; otherwise the activation
 * fails with the bind error.
 */
public final class CallbackAdapter implements ErrorCallback2 {
    public final Object owner;
    public final long generation;
    public final String details;
    public final int kind;

    public CallbackAdapter(Object owner, long generation, String details, int kind) {
        this.owner = owner;
        this.generation = generation;
        this.details = details;
        this.kind = kind;
    }

    @Override
    public void onError(Exception exception) {
        BleConnection connection = (BleConnection) owner;
        boolean current = generation == connection.connectionGeneration && connection.isDeviceReady()
                && connection.device != null && connection.gatt != null;
        if (!current) {
            BleConnection.log("ACTIVATE", "Ignore stale activation error -> " + details);
            return;
        }
        connection.activationRequested = false;
        String logMsg = "BLE device activation failed: " + BleConnection.trimToEmpty(exception.getMessage()) + ", " + details;
        connection.handleActivateFailure(logMsg, connection.context.getString(com.dalvetro.VoxiGo.R.string.ble_error_bind_failed));
    }
}
