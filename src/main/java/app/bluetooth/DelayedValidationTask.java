package app.bluetooth;

/**
 * A delayed step of the auto connection. Kind 0, for one match (session and token): a BLE link
 * still not validated when its time is up fails and is dropped. Kinds 1 and 2, for one session,
 * generation and audio address: the two retries after a disconnect with status 8 connect again.
 */
public final class DelayedValidationTask implements Runnable {
    public final AutoBleConnector connector;
    public final long sessionId;
    public final long token;
    public final String address;
    public final String name;
    public final int kind;

    public DelayedValidationTask(AutoBleConnector connector, long sessionId, long token, String address, String name, int kind) {
        this.connector = connector;
        this.sessionId = sessionId;
        this.token = token;
        this.address = address;
        this.name = name;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            // The token here is the match's tokenCounter, so a newer match or session wins.
            if (connector.isActive() && sessionId == connector.sessionId && token == connector.tokenCounter && !connector.isBleValidated()) {
                connector.failValidation("BLE validation timed out -> " + name + " (" + address + ")", true);
            }
            return;
        }
        if (!connector.isCurrentSession(sessionId, token, address)) {
            return;
        }
        AutoBleConnector.logEvent("RECOVER", "Retry " + kind + " after status 8 -> " + name);
        connector.connectBleIfNeeded();
    }
}
