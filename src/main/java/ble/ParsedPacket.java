package ble;

/**
 * A frame from the earbuds as parsed, before it becomes a PacketResult: its type, whether the
 * device accepted the command, its text, audio or number, and the length of an audio frame that
 * was too short (-1 when the frame is valid).
 */
public final class ParsedPacket {
    public final int type;
    public final boolean success;
    public final String text;
    public final byte[] data;
    public final int value;
    public final int invalidLength;

    public ParsedPacket(int type, boolean success, String text, byte[] data, int value, int invalidLength) {
        this.type = type;
        this.success = success;
        this.text = text;
        this.data = data;
        this.value = value;
        this.invalidLength = invalidLength;
    }

    public static ParsedPacket success(int type, int value, String text, byte[] data) {
        return new ParsedPacket(type, true, text, data, value, -1);
    }

    public static ParsedPacket failure(int type) {
        return new ParsedPacket(type, false, null, null, -1, -1);
    }
}
