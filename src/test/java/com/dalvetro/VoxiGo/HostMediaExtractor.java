package com.dalvetro.VoxiGo;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's media extraction for the files and addresses the app opens (robolectric.properties
 * installs it): Robolectric's extractor only knows tracks registered beforehand, so this one reads
 * what the app opens and registers what it holds, here a PCM16 WAV file as an "audio/raw" track,
 * with a decoder for that track that hands the samples on unchanged.
 */
@Implements(MediaExtractor.class)
public class HostMediaExtractor extends ShadowMediaExtractor {

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        String scheme = String.valueOf(uri.getScheme());
        // The platform's extractor reads a file, content or a web address (with a plain GET) alike.
        try (InputStream in = scheme.startsWith("http") ? new URL(uri.toString()).openStream()
                : "file".equals(scheme) ? new FileInputStream(uri.getPath()) : context.getContentResolver().openInputStream(uri)) {
            register(DataSource.toDataSource(context, uri, headers), in.readAllBytes());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        super.setDataSource(context, uri, headers);
    }

    private static void register(DataSource source, byte[] file) {
        ByteBuffer wav = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (file.length < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
            return;
        }
        int rate = 0;
        int channels = 0;
        for (int at = 12; at + 8 <= file.length; at += 8 + wav.getInt(at + 4)) {
            int size = wav.getInt(at + 4);
            if (wav.getInt(at) == 0x20746d66) {
                channels = wav.getShort(at + 10);
                rate = wav.getInt(at + 12);
            } else if (wav.getInt(at) == 0x61746164) {
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
                ShadowMediaExtractor.addTrack(source, format, Arrays.copyOfRange(file, at + 8, Math.min(file.length, at + 8 + size)));
                ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                        new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
                return;
            }
        }
    }
}
