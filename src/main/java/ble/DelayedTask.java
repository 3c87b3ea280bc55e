/*
 * Runs one of two delayed BLE jobs: mode 0 stops scanning; any other mode times out the
 * connection's pending command.
 */
package ble;

public final class DelayedTask implements Runnable {
    public final int mode;
    public final BleConnection bleSession;

    public DelayedTask(BleConnection bleSession, int mode) {
        this.mode = mode;
        this.bleSession = bleSession;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                bleSession.stopScan();
                return;
            default:
                BleConnection bleSession = this.bleSession;
                int pendingCommand = bleSession.pendingCommand;
                if (pendingCommand == 1) {
                    return;
                }
                BleConnection.log("TIMEOUT", BleConnection.opName(pendingCommand).concat(" timed out."));
                // The pending command is cleared, its failure reported, and then the write queue
                // is processed so later queued writes are not held up.
                bleSession.clearPendingCommand(pendingCommand);
                bleSession.failCommand(pendingCommand, "Timed out waiting for BLE response.");
                bleSession.processWriteQueue();
        }
    }
}
