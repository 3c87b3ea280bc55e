/*
 * Small mutable record used in two unrelated ways. PcmRecorder gets back the chosen AudioRecord
 * with its rate, channel count and buffer size in bytes. addPosition() instead treats source as a
 * growing int array of (layout position, pixel distance) pairs, with count as the number of pairs.
 */
package app.network;

import android.media.AudioRecord;

import java.util.Arrays;

public final class PrefetchRegistry {
    // Holds the AudioRecord of a recording config, or the prefetch position pairs.
    public Object source;
    public int sampleRate;
    public int channelCount;
    public int count;

    public PrefetchRegistry(AudioRecord source, int sampleRate, int channelCount, int count) {
        this.source = source;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.count = count;
    }

    
        /**
         * Works only when source is null or an int[]; an AudioRecord there makes the cast throw
         * ClassCastException. Example: the first call allocates [p, d, -1, -1]. The third call has
         * storagePosition 4, equal to the length, so the array grows to 8 and the old 4 entries
         * are copied.
         */
        public void addPosition(int layoutPosition, int pixelDistance) {
            if (layoutPosition < 0) {
                throw new IllegalArgumentException("Layout positions must be non-negative");
            }
            if (pixelDistance < 0) {
                throw new IllegalArgumentException("Pixel distance must be non-negative");
            }
            int storagePosition = this.count * 2;
            int[] positions = (int[]) this.source;
            if (positions == null) {
                positions = new int[4];
                this.source = positions;
                Arrays.fill(positions, -1);
            } else if (storagePosition >= positions.length) {
                int[] grown = new int[storagePosition * 2];
                System.arraycopy(positions, 0, grown, 0, positions.length);
                this.source = grown;
            }
            int[] current = (int[]) this.source;
            current[storagePosition] = layoutPosition;
            current[storagePosition + 1] = pixelDistance;
            this.count++;
        }

        public PrefetchRegistry() {
        }
    }
