/*
 * Unchecked exception with constructors for a cause, a message, or both, plus one that adds the
 * parcel's current data position and size to the message.
 */
package app.parcel;

import android.os.Parcel;

public final class ParcelReadException extends RuntimeException {

    public ParcelReadException(Exception e) {
        super("An exception was thrown by an Executor", e);
    }

    public ParcelReadException(String description) {
        super(description);
    }

    public ParcelReadException(String description, Throwable cause) {
        super(description, cause);
    }

    public ParcelReadException(String string, Parcel parcel) {
        super(describe(string, parcel));
    }

    /**
     * The builder is presized: 13 and 6 are the lengths of the literals " Parcel: pos=" and "
     * size=". For "bad tag" at position 8 of a 40-byte parcel, the result is "bad tag Parcel:
     * pos=8 size=40".
     */
    private static String describe(String string, Parcel parcel) {
        int pos = parcel.dataPosition();
        int size = parcel.dataSize();

        int stringLen = String.valueOf(string).length();
        int posLen = String.valueOf(pos).length();
        int sizeLen = String.valueOf(size).length();

        return new StringBuilder(stringLen + 13 + posLen + 6 + sizeLen)
                .append(string)
                .append(" Parcel: pos=")
                .append(pos)
                .append(" size=")
                .append(size)
                .toString();
    }

    public ParcelReadException(Throwable cause) {
        super(cause);
    }
}
