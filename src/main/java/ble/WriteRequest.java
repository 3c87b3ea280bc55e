package ble;

/**
 * A command waiting to be written to the earbuds: its op, its payload, whether a reply is awaited,
 * and whether it goes ahead of a pending command.
 */
public final class WriteRequest {
    public final int op;
    public final byte[] payload;
    public final boolean awaitsResponse;
    public final boolean urgent;

    public WriteRequest(int op, byte[] payload, boolean awaitsResponse, boolean urgent) {
        this.op = op;
        this.payload = payload;
        this.awaitsResponse = awaitsResponse;
        this.urgent = urgent;
    }
}
