package com.dalvetro.VoxiGo;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The phone's Opus decoder: Robolectric has no Opus codec, so an "audio/opus" MediaCodec hands
 * each packet to concentus (a Java Opus) and gives back 16-bit PCM at the configured rate.
 */
final class HostOpusDecoder implements ShadowMediaCodec.CodecConfig.Codec {
    private OpusDecoder decoder;
    private int channels = 1;

    /** Makes the decoder the phone's "audio/opus" MediaCodec. */
    static void install() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS,
                new ShadowMediaCodec.CodecConfig(4096, 5760 * 2 * 2, new HostOpusDecoder()));
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        try {
            decoder = new OpusDecoder(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels);
        } catch (OpusException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        byte[] packet = new byte[in.remaining()];
        in.get(packet);
        short[] pcm = new short[5760 * channels];
        try {
            int samples = decoder.decode(packet, 0, packet.length, pcm, 0, 5760, false) * channels;
            out.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, 0, samples);
            out.position(out.position() + samples * 2);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }
}
