/*
 * Bundles a byte array with a time and a duration; the constructor stores the array reference as
 * given, without copying it.
 */
package app.network;

public final class EncodedChunk {
  public final byte[] data;
  public final long timeUs;
  public final long durationUs;

  public EncodedChunk(byte[] data, long timeUs, long durationUs) {
    this.data = data;
    this.timeUs = timeUs;
    this.durationUs = durationUs;
  }
}
