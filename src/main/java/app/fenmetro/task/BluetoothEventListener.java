/*
 * Forwards BLE callbacks to a SentenceTestActivity. Status, disconnect, notify and log events are
 * wrapped in small runnables and posted to the UI thread. Received data goes to the activity's
 * send executor, and only while BLE playback is active. Each runnable gets this listener plus an
 * integer that selects its action.
 */
package app.fenmetro.task;

import ble.BleListener;
import ble.ConnectionState;

import app.home.listeners.BooleanRunnable;
import app.network.TaskRunnable;
import app.home.listeners.DispatchRunnable;
import app.payment.ParamRunnable;

import android.bluetooth.BluetoothDevice;

import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;

public final class BluetoothEventListener implements BleListener {
    public final SentenceTestActivity activity;

    public BluetoothEventListener(SentenceTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStatus(int code, String message) {
        // Status code 9 is dropped; every other code is passed with its message to the UI thread.
        if (code == 9) {
            return;
        }

        activity.runOnUiThread(new ParamRunnable(this, message, code, 3));
    }

    @Override
    public final void onStateChanged(ConnectionState state, BluetoothDevice device) {
        // Only the DISCONNECTED state reaches the UI; other transitions are ignored.
        if (state != ConnectionState.DISCONNECTED) {
            return;
        }

        activity.runOnUiThread(new DispatchRunnable(19, this));
    }

    @Override
    public final void onNotifyChanged(boolean enabled) {

        activity.runOnUiThread(new BooleanRunnable(this, 2, enabled));
    }

    @Override
    public final void onDataReceived(byte[] data) {
        if (!activity.isBlePlaybackActive()) {
            return;
        }
        // 交给发送线程处理收到的数据
        activity.sendExecutor.execute(new TaskRunnable(this, 10, data));
    }

    @Override
    public final void onLog(String log) {
        activity.runOnUiThread(new TaskRunnable(this, 9, log));
    }

}
