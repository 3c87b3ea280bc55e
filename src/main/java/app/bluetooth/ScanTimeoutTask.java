package app.bluetooth;

/**
 * Ends a scan window of the auto connection that found no device: another round while rounds
 * are left, else the attempt fails. A task of an older session or window does nothing.
 */
public final class ScanTimeoutTask implements Runnable {
    public final AutoBleConnector connector;
    public final long sessionId;
    public final long scanDeadline;
    public final int round;

    public ScanTimeoutTask(AutoBleConnector connector, long sessionId, long scanDeadline, int round) {
        this.connector = connector;
        this.sessionId = sessionId;
        this.scanDeadline = scanDeadline;
        this.round = round;
    }

    @Override
    public void run() {
        AutoBleConnector owner = connector;
        if (!owner.isActive() || sessionId != owner.sessionId || scanDeadline != owner.scanDeadline || owner.matchPending || owner.bleMatched) {
            return;
        }
        owner.deviceController.stopScan();
        if (owner.scheduleScanRetry("No BLE device found in scan round " + round)) {
            owner.scheduleScan();
        } else {
            owner.failValidation("No BLE device found after " + round + " scan rounds", false);
        }
    }
}
