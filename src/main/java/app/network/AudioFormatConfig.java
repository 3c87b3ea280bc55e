/*
 * Plain holder for a PCM format with a field-by-field equality check; sameConfig throws
 * NullPointerException if either argument is null.
 */
package app.network;

public final class AudioFormatConfig {
    public int sampleRate;
    public int channelCount;
    public int bufferSize;


    public static boolean sameConfig(AudioFormatConfig a, AudioFormatConfig b) {
        return a.sampleRate == b.sampleRate && a.channelCount == b.channelCount && a.bufferSize == b.bufferSize;
    }
}
