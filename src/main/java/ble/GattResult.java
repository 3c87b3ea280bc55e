/*
 * Holds the outcome of a GATT operation: success carries a code, size, text and data with extra
 * fixed at -1, while failure carries only the code, with null text and data and -1 for both size
 * and extra.
 */
package ble;

public final class GattResult {
    public final int code;
    public final boolean ok;
    public final String message;
    public final byte[] data;
    public final int size;
    public final int extra;

    public GattResult(int code, boolean ok, String message, byte[] data, int size, int extra) {
        this.code = code;
        this.ok = ok;
        this.message = message;
        this.data = data;
        this.size = size;
        this.extra = extra;
    }

    public static GattResult success(int code, int size, String text, byte[] data) {
        return new GattResult(code, true, text, data, size, -1);
    }

    public static GattResult failure(int code) {
        return new GattResult(code, false, null, null, -1, -1);
    }
}
