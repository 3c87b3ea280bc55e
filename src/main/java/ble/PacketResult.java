package ble;

/**
 * One packet from the earbuds, decoded: its type, whether the device reports success, and its
 * text, audio data or number (such as the battery percent).
 */
public final class PacketResult {
    public final int type;
    public final boolean success;
    public final String text;
    public final byte[] data;
    public final int value;

    public PacketResult(int type, boolean success, String text, byte[] data, int value) {
        this.type = type;
        this.success = success;
        this.text = text;
        this.data = data;
        this.value = value;
    }
}
