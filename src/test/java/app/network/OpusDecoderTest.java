/*
 * Checks the pure audio helpers: Opus packet duration from its first bytes, PCM duration in whole
 * frames, and channel and rate conversion of 16-bit PCM.
 */
package app.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OpusDecoderTest {

    /**
     * Packs samples as 16-bit little-endian PCM, low byte first.
     */
    private static byte[] pcm(int... samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[i * 2] = (byte) (samples[i] & 0xFF);
            bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    @Test
    public void packetDurationFollowsTheTocByte() {
        // 0x78 and 0x79 differ only in the low two bits, the frame count code, giving one and two
        // 20 ms frames; with code 3 the count comes from the next byte, and without that byte the
        // result is -1.
        assertEquals(20_000L, OpusDecoder.opusPacketDurationUs(new byte[]{0x78}));
        assertEquals(40_000L, OpusDecoder.opusPacketDurationUs(new byte[]{0x79}));
        assertEquals(60_000L, OpusDecoder.opusPacketDurationUs(new byte[]{0x18}));
        assertEquals(7_500L, OpusDecoder.opusPacketDurationUs(new byte[]{(byte) 0x83, 3}));
        assertEquals(-1L, OpusDecoder.opusPacketDurationUs(new byte[]{0x7B, 7}));
        assertEquals(-1L, OpusDecoder.opusPacketDurationUs(new byte[]{0x7B}));
        assertEquals(-1L, OpusDecoder.opusPacketDurationUs(new byte[0]));
    }

    @Test
    public void pcmDurationCountsWholeFramesOnly() {
        // 1920 bytes of two-channel 16-bit samples are 480 frames, 10 ms at 48 kHz; 1923 adds no
        // whole frame, and 3 bytes or a zero rate give -1.
        assertEquals(10_000L, OpusDecoder.computePcmDurationUs(new byte[1920], 48_000, 2));
        assertEquals(10_000L, OpusDecoder.computePcmDurationUs(new byte[1923], 48_000, 2));
        assertEquals(-1L, OpusDecoder.computePcmDurationUs(new byte[3], 48_000, 2));
        assertEquals(-1L, OpusDecoder.computePcmDurationUs(new byte[320], 0, 1));
    }

    @Test
    public void resamplingMixesChannelsAndInterpolatesTheRate() {
        // Stereo to mono averages each pair (100 and 200 give 150); upsampling 8 to 16 kHz inserts
        // the midpoint 50 and repeats the last sample.
        assertArrayEquals(pcm(150, -50), OpusDecoder.resamplePcm(pcm(100, 200, -100, 0), 16_000, 2, 16_000, 1));
        assertArrayEquals(pcm(7, 7, -3, -3), OpusDecoder.resamplePcm(pcm(7, -3), 16_000, 1, 16_000, 2));
        assertArrayEquals(pcm(0, 50, 100, 100), OpusDecoder.resamplePcm(pcm(0, 100), 8_000, 1, 16_000, 1));
        assertArrayEquals(new byte[0], OpusDecoder.resamplePcm(new byte[1], 16_000, 1, 16_000, 1));
    }
}
