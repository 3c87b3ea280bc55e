/*
 * Holds the state of one Opus capture session created from the home screen, along with static
 * helpers for Ogg pages. The recording flag and the packet list are guarded by lock, and reset
 * clears both under it. OggOpusWriter builds pages with the CRC table and writeIntLe, and
 * AudioSaveTask takes a stream serial from serialCounter and reads appContext and sessionTag to
 * place and name files. The executor runs its work on a daemon thread from OpusThreadFactory.
 */
package app.network;

import android.content.Context;

import com.dalvetro.VoxiGo.HomeActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class OpusCaptureSession {
    public static final AtomicInteger serialCounter = new AtomicInteger(1);
    public static final int[] crcTable;
    public boolean recording;
    public long sessionStart;
    /**
     * volatile, so a value set on one thread is seen on another without taking lock.
     */
    public volatile boolean cancelled;
    public final Object lock;
    public final ArrayList packets;
    public final ExecutorService executor;
    public int sampleRate;
    public int channels;
    public String codec;
    public final Context appContext;
    public final String sessionTag;

    public final void reset() {
        synchronized (this.lock) {
            this.recording = false;
            this.packets.clear();
        }
    }

    // Lowercases and keeps [a-z0-9], collapsing other runs into a single '_'
    public static String sanitizeTag(final String s) {
        final StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ++i) {
            final char lowerCase = Character.toLowerCase(s.charAt(i));
            if ((lowerCase >= 'a' && lowerCase <= 'z') || (lowerCase >= '0' && lowerCase <= '9')) {
                sb.append(lowerCase);
            }
            else if (sb.length() != 0 && sb.charAt(sb.length() - 1) != '_') {
                sb.append('_');
            }
        }
        // Trailing separators are removed here; leading ones never appear, because '_' is only
        // appended after some kept character. For example "Home Mic!" becomes "home_mic", and
        // input with no letters or digits gives "opus".
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '_') {
            sb.deleteCharAt(sb.length() - 1);
        }
        String string;
        if (sb.length() > 0) {
            string = sb.toString();
        }
        else {
            string = "opus";
        }
        return string;
    }

    /**
     * Stores n2 in array[n..n+3], low byte first; the caller must leave four bytes of room from n.
     */
    public static void writeIntLe(final byte[] array, final int n, final int n2) {
        array[n] = (byte)(n2 & 0xFF);
        array[n + 1] = (byte)(n2 >> 8 & 0xFF);
        array[n + 2] = (byte)(n2 >> 16 & 0xFF);
        array[n + 3] = (byte)(n2 >> 24 & 0xFF);
    }

    // CRC-32 table (polynomial 0x04C11DB7, no reflection) for Ogg page checksums
    static {
        final int[] crc_TABLE = new int[256];
        for (int i = 0; i < 256; ++i) {
            // Each entry is the index byte placed in the top eight bits and shifted through eight
            // steps of polynomial division.
            int n = i << 24;
            for (int j = 0; j < 8; ++j) {
                if ((Integer.MIN_VALUE & n) != 0x0) {
                    n = (n << 1 ^ 0x4C11DB7);
                }
                else {
                    n <<= 1;
                }
            }
            crc_TABLE[i] = n;
        }
        crcTable = crc_TABLE;
    }

    public OpusCaptureSession(final HomeActivity homeActivity) {
        this.lock = new Object();
        this.packets = new ArrayList();
        this.executor = Executors.newSingleThreadExecutor(new OpusThreadFactory());
        // Defaults to 16000 Hz mono Opus until these fields are changed.
        this.sampleRate = 16000;
        this.channels = 1;
        this.codec = "opus";
        this.appContext = homeActivity.getApplicationContext();
        // The fixed string home is passed through sanitizeTag and prefixes every saved file name.
        this.sessionTag = sanitizeTag("home");
    }

}
