/*
 * Handles the user-info refresh started after a BLE device is activated. A failure is only logged
 * with its trimmed message. A success merges the response into a new profile built from two empty
 * strings and logs that it was saved.
 */
package ble;

import app.network.ErrorCallback2;
import app.network.SuccessCallback;
import app.network.UserSessionManager;

import app.util.UserProfile;

public final class ActivateRefreshCallback implements SuccessCallback, ErrorCallback2 {
    public final BleConnection bleSession;

    public ActivateRefreshCallback(BleConnection bleConnection) {
        this.bleSession = bleConnection;
    }

    @Override
    public void onError(Exception exception) {
        // getClass only forces a null check on the held connection; logging itself is static.
        this.bleSession.getClass();
        BleConnection.log("ACTIVATE", "Refresh user info after BLE activation failed: " + BleConnection.trimToEmpty(exception.getMessage()));
    }

    @Override
    public void onSuccess(Object obj) {
        this.bleSession.getClass();
        UserProfile cachedProfile = new UserProfile("", "");
        UserSessionManager.updateProfile(cachedProfile, obj, true);
        String message = "Refresh user info after BLE activation: saved";
        BleConnection.log("ACTIVATE", message);
    }
}
