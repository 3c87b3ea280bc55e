/*
 * Turns PCM into Opus packets for one capture session through a single MediaCodec encoder. The
 * caller runs start once, then encode for each PCM chunk, then finish to flush, then release;
 * every public method is synchronized, so these steps never interleave. queue feeds one input
 * buffer and moves the running presentation time; drain copies out whatever packets are ready. The
 * codec field is the shared state: null before start and after release, and queue refuses to run
 * while it is null.
 */
package app.network;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one Opus MediaCodec encoder for a capture session: 16-bit PCM goes in, Opus packets come
 * out, each as its own byte array. Like OpusDecoder, the presentation time advances by the PCM's
 * duration.
 */
public final class OpusEncoder {
    public final int sessionId;
    public final int sampleRate;
    public final int channelCount;
    public final int bitRate;
    /**
     * Reused by every drain call; after each dequeue it holds that output buffer's offset, size
     * and flags.
     */
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public MediaCodec codec;
    /**
     * Starts at 0 and only grows: each queued chunk adds its duration in microseconds.
     */
    public long presentationTimeUs;

    public OpusEncoder(int sessionId, int sampleRate, int channelCount, int bitRate) {
        // Zero is rejected because the timestamp step divides by channelCount * sampleRate.
        if (sampleRate <= 0 || channelCount <= 0 || bitRate <= 0) {
            throw new IllegalArgumentException("Invalid Opus encoder format: rate=" + sampleRate + ", channels=" + channelCount + ", bitRate=" + bitRate);
        }
        this.sessionId = sessionId;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitRate = bitRate;
    }

    public synchronized void start() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        // Null means no regular encoder on the device accepts this Opus format.
        String name = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);
        if (name == null) {
            throw new IOException("No Opus encoder on this device.");
        }
        codec = MediaCodec.createByCodecName(name);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    public synchronized List<byte[]> encode(byte[] pcm) throws IOException {
        queue(pcm, 0);
        return drain(false);
    }

    /**
     * Ends the stream and returns the packets still inside the codec.
     */
    public synchronized List<byte[]> finish() throws IOException {
        // An empty input buffer carries the end-of-stream flag and adds no time.
        queue(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        return drain(true);
    }

    public synchronized void release() {
        MediaCodec mediaCodec = codec;
        // The field is cleared first, so any later encode or finish fails in queue with "not
        // started".
        codec = null;
        if (mediaCodec != null) {
            try {
                // stop can throw IllegalStateException in some codec states; it is ignored so
                // release still runs.
                mediaCodec.stop();
            } catch (IllegalStateException ignored) {
            }
            mediaCodec.release();
        }
    }

    private void queue(byte[] pcm, int flags) throws IOException {
        MediaCodec mediaCodec = codec;
        if (mediaCodec == null) {
            throw new IOException("Opus encoder is not started.");
        }
        // Waits at most 10 ms for a free input buffer.
        int inputIndex = mediaCodec.dequeueInputBuffer(10_000L);
        if (inputIndex < 0) {
            throw new IOException("No input buffer available for Opus encoder.");
        }
        ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputIndex);
        if (inputBuffer == null) {
            throw new IOException("Opus encoder returned a null input buffer.");
        }
        inputBuffer.clear();
        // A chunk larger than the input buffer makes put throw BufferOverflowException.
        inputBuffer.put(pcm);
        mediaCodec.queueInputBuffer(inputIndex, 0, pcm.length, presentationTimeUs, flags);
        // 2 bytes a sample: 640 bytes of 16 kHz mono are 20 ms.
        presentationTimeUs += pcm.length * 1_000_000L / (2L * channelCount * sampleRate);
    }

    /**
     * Collects the packets the codec has ready; at the end of the stream, until it says so.
     */
    private List<byte[]> drain(boolean untilEnd) {
        ArrayList<byte[]> packets = new ArrayList<>();
        // Counts empty waits, but only while draining to the end: 50 waits of up to 10 ms each is
        // about half a second.
        int idleSpins = 0;
        while (true) {
            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10_000L);
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // During encode, the first empty wait ends the call and returns the packets
                // collected so far.
                if (!untilEnd || ++idleSpins >= 50) {
                    return packets;
                }
                continue;
            }
            // Other status codes, such as a format change, are skipped and not counted as idle.
            if (outputIndex < 0) {
                continue;
            }
            ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
            // The codec's configuration data (the Opus header) is not a packet of the stream.
            if (outputBuffer != null && bufferInfo.size > 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                // Works on a duplicate so the codec's own buffer keeps its position and limit.
                ByteBuffer duplicate = outputBuffer.duplicate();
                duplicate.position(bufferInfo.offset);
                duplicate.limit(bufferInfo.offset + bufferInfo.size);
                byte[] packet = new byte[bufferInfo.size];
                duplicate.get(packet);
                packets.add(packet);
            }
            // Each buffer goes back to the codec whether or not a packet was copied out of it.
            codec.releaseOutputBuffer(outputIndex, false);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return packets;
            }
        }
    }
}
