/*
 * Callback contract that receives each packet as a byte array.
 */
package app.network;

public interface PacketListener {
    void onPacket(final byte[] packet);
}
