/*
 * Runs one of three posted jobs, chosen by the constructor through kind. Kind 0 logs and delivers
 * a recording notify flag to a BLE listener. Kind 1 resumes a translation socket after a token
 * refresh. Kind 2 builds feedback upload payloads and posts the outcome to the activity's main
 * handler. The data, command, listener and flag fields mean different things for each kind.
 */
package ble;

import app.feedback.ui.FeedbackFinishAction;

import app.network.TranslationSocketClient;

import app.payment.PaymentTask;

import android.os.Handler;

import com.dalvetro.VoxiGo.controllers.settings.feedback.FeedbackActivity;

import java.io.IOException;
import java.util.ArrayList;

public final class DeliveryTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object data;
    public final String command;
    public final String listener;
    public final boolean flag;

    /**
     * Kind 0: data is the listener to notify; command and listener are only logged.
     */
    public DeliveryTask(BleConnection target, String command, String listener, BleListener data, boolean flag) {
        kind = 0;
        this.target = target;
        this.command = command;
        this.listener = listener;
        this.data = data;
        this.flag = flag;
    }

    /**
     * Kind 1: data is the refresh error or null; command is the refreshed token text; listener and
     * flag are passed to connect.
     */
    public DeliveryTask(TranslationSocketClient target, Exception data, String command, String listener, boolean flag) {
        kind = 1;
        this.target = target;
        this.data = data;
        this.command = command;
        this.listener = listener;
        this.flag = flag;
    }

    /**
     * Kind 2: data holds file paths, flag says whether the upload is online, and both strings are
     * passed on to PaymentTask.
     */
    public DeliveryTask(FeedbackActivity target, ArrayList data, boolean flag, String command, String listener) {
        kind = 2;
        this.target = target;
        this.data = data;
        this.flag = flag;
        this.command = command;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                BleConnection connection = (BleConnection) target;
                connection.getClass();
                BleConnection.log("EVENT_DELIVER",
                        "device_recording_command=" + command
                                + " listener=" + listener
                                + " deliver_thread=" + Thread.currentThread().getName());
                ((BleListener) data).onNotifyChanged(flag);
                return;
            case 1:
                TranslationSocketClient manager = (TranslationSocketClient) target;
                Exception error = (Exception) data;
                String command = this.command;
                String listener = this.listener;
                boolean flag = this.flag;
                // Only acts when the socket is neither open nor holding a websocket, so a
                // connection made meanwhile is not replaced.
                if (!manager.open && manager.webSocket == null) {
                    // Example: no error and command " abc " trims to non-empty, so connect runs.
                    // No error with a blank command produces an IOException, so handleDisconnect
                    // always receives an error.
                    if (error == null && !TranslationSocketClient.trimOrEmpty(command).isEmpty()) {
                        manager.connect(listener, flag);
                    } else {
                        if (error == null) {
                            error = new IOException("Token refresh failed.");
                        }
                        manager.handleDisconnect(manager.autoReconnect, error);
                    }
                }
                return;
            default:
                ArrayList paths = (ArrayList) data;
                boolean isOnline = this.flag;
                FeedbackActivity activity = (FeedbackActivity) target;
                Handler resultHandler = activity.mainHandler;
                ArrayList builtPayloads;
                try {
                    // A failed build posts FeedbackFinishAction; a successful one posts
                    // PaymentTask with the payloads.
                    builtPayloads = activity.buildUploadPayloads(paths, isOnline);
                } catch (Exception exception) {
                    resultHandler.post(new FeedbackFinishAction(activity, 1));
                    return;
                }
                resultHandler.post(new PaymentTask(
                        activity, builtPayloads, this.command, this.listener, 4));
                return;
        }
    }
}
