/*
 * Decodes one Opus packet per call into 16-bit little-endian PCM using Android MediaCodec, and
 * always returns audio converted to 16 kHz mono. decode lazily creates the codec through
 * ensureDecoder and queues the packet. Each packet's timestamp is the running presentationTimeUs,
 * which advances by the packet duration read from its TOC byte, or by the last measured duration
 * when the TOC cannot be read. decode then drains the output, remembers any output-format change
 * the codec reports, and converts with resamplePcm when that format differs from the defaults.
 * releaseCodec and ensureDecoder both reset the shared timing and format fields.
 */
package app.network;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class OpusDecoder {
  /**
   * These defaults are the target format for every decode result; Math.max keeps both at 1 or
   * more.
   */
  public final int defaultSampleRate = Math.max(1, 16000);
  public final int defaultChannelCount = Math.max(1, 1);
  public MediaCodec codec;
  public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
  /**
   * This is the timestamp given to the next queued packet.
   */
  public long presentationTimeUs;
  /**
   * This holds the last known per-packet duration, taken from the TOC byte or from measured PCM.
   */
  public long frameDurationUs;
  /**
   * This holds the duration of the last non-empty PCM result, measured after conversion to the
   * defaults.
   */
  public long measuredDurationUs;
  /**
   * This is the output format the codec last reported; it is reset to the defaults whenever the
   * codec is created or released.
   */
  public int sampleRate = defaultSampleRate;
  public int channelCount = defaultChannelCount;

  public synchronized byte[] decode(byte[] opusData) throws IOException {
    ensureDecoder();
    MediaCodec mediaCodec = codec;
    if (mediaCodec == null) {
      throw new IOException("Opus decoder is unavailable.");
    }

    // On a fresh codec, both fallbacks are 0, so an unreadable packet does not advance the
    // timestamp.
    long durationUs = opusPacketDurationUs(opusData);
    if (durationUs <= 0L) {
      durationUs = measuredDurationUs > 0L ? measuredDurationUs : frameDurationUs;
    }
    long pts = presentationTimeUs;

    // This waits up to 10 ms (the value is in microseconds) for a free input buffer.
    int inputIndex = mediaCodec.dequeueInputBuffer(10_000L);
    if (inputIndex < 0) {
      throw new IOException("No input buffer available for Opus decoder.");
    }
    ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputIndex);
    if (inputBuffer == null) {
      throw new IOException("Opus decoder returned a null input buffer.");
    }
    inputBuffer.clear();
    inputBuffer.put(opusData);
    mediaCodec.queueInputBuffer(inputIndex, 0, opusData.length, pts, 0);
    // For example, a 20 ms packet queued at pts 40,000 moves the next pts to 60,000. This advance
    // still happens even if no PCM comes out.
    if (durationUs > 0L) {
      presentationTimeUs = pts + durationUs;
      frameDurationUs = durationUs;
    }

    ByteArrayOutputStream pcmStream = new ByteArrayOutputStream();
    boolean sawOutput = false;
    int idleSpins = 0;
    // Once some output has arrived, the first try-again ends the drain. Four try-agains with no
    // output at all (about 40 ms of waiting) return an empty array. Format changes and other
    // negative codes do not count as idle waits.
    while (true) {
      int outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10_000L);
      if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
        if (sawOutput) {
          break;
        }
        idleSpins++;
        if (idleSpins >= 4) {
          return new byte[0];
        }
        continue;
      }
      if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        MediaFormat format = mediaCodec.getOutputFormat();
        sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
          ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
          : defaultSampleRate;
        channelCount = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
          ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
          : defaultChannelCount;
        continue;
      }
      // Any other negative status from dequeueOutputBuffer is skipped without releasing a buffer.
      if (outputIndex < 0) {
        continue;
      }

      ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputIndex);
      if (outputBuffer != null && bufferInfo.size > 0) {
        // The bytes are copied through a duplicate so that the codec's buffer keeps its own
        // position and limit. The copy must finish before releaseOutputBuffer returns the buffer
        // to the codec.
        ByteBuffer duplicate = outputBuffer.duplicate();
        duplicate.position(bufferInfo.offset);
        duplicate.limit(bufferInfo.offset + bufferInfo.size);
        byte[] chunk = new byte[bufferInfo.size];
        duplicate.get(chunk);
        pcmStream.write(chunk, 0, chunk.length);
        sawOutput = true;
      }
      // Every dequeued output buffer must be released, or the codec runs out of buffers.
      mediaCodec.releaseOutputBuffer(outputIndex, false);

      if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
        break;
      }
    }

    byte[] pcm = pcmStream.toByteArray();
    if (pcm.length == 0) {
      return pcm;
    }

    // This is the fast path when the codec already outputs 16 kHz mono. For example, 640 bytes
    // gives 320 frames, which is 20,000 µs.
    if (sampleRate == defaultSampleRate && channelCount == defaultChannelCount) {
      long pcmDurationUs = computePcmDurationUs(pcm, defaultSampleRate, defaultChannelCount);
      if (pcmDurationUs > 0L) {
        measuredDurationUs = pcmDurationUs;
        frameDurationUs = pcmDurationUs;
      }
      return pcm;
    }

    // A typical case is 48 kHz mono: 1,920 bytes is 960 frames, which becomes 320 frames (640
    // bytes, 20,000 µs) at 16 kHz.
    byte[] resampled = resamplePcm(
      pcm,
      sampleRate,
      channelCount,
      defaultSampleRate,
      defaultChannelCount
    );
    long pcmDurationUs = computePcmDurationUs(resampled, defaultSampleRate, defaultChannelCount);
    if (pcmDurationUs > 0L) {
      measuredDurationUs = pcmDurationUs;
      frameDurationUs = pcmDurationUs;
    }
    return resampled;
  }

  /**
   * The null check runs without the lock. Any codec still present once the lock is held is
   * released and replaced.
   */
  public void ensureDecoder() throws IOException {
    if (codec != null) {
      return;
    }

    synchronized (this) {
      releaseCodec();
      // The codec is configured for 48 kHz, while decode converts its output down to the 16 kHz
      // default.
      MediaFormat format = MediaFormat.createAudioFormat(
        MediaFormat.MIMETYPE_AUDIO_OPUS,
        48_000,
        defaultChannelCount
      );
      // This is an OpusHead header whose channel byte follows defaultChannelCount.
      byte[] csd0 = new byte[] {
        'O', 'p', 'u', 's', 'H', 'e', 'a', 'd',
        1,
        (byte) defaultChannelCount,
        0x38, 0x01,
        (byte) 0x80, (byte) 0xBB, 0x00, 0x00,
        0x00, 0x00,
        0x00
      };
      format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
      // csd-1 and csd-2 each hold one 8-byte long in native byte order; this division gives
      // 6,500,000 and the next one gives 80,000,000.
      format.setByteBuffer(
        "csd-1",
        java.nio.ByteBuffer.wrap(java.nio.ByteBuffer.allocate(8)
          .order(java.nio.ByteOrder.nativeOrder())
          .putLong(312_000_000_000L / 48_000L)
          .array())
      );
      format.setByteBuffer(
        "csd-2",
        java.nio.ByteBuffer.wrap(java.nio.ByteBuffer.allocate(8)
          .order(java.nio.ByteOrder.nativeOrder())
          .putLong(3_840_000_000_000L / 48_000L)
          .array())
      );
      // Opus allows up to 48 frames of at most 1275 bytes each in one packet.
      format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1275 * 48);

      MediaCodec decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
      decoder.configure(format, null, null, 0);
      decoder.start();
      // The field is set only after start returns, so decode never sees a codec that is only
      // partly configured.
      codec = decoder;
      sampleRate = defaultSampleRate;
      channelCount = defaultChannelCount;
      presentationTimeUs = 0L;
      frameDurationUs = 0L;
      measuredDurationUs = 0L;
    }
  }

  public synchronized void releaseCodec() {
    // Fields are cleared before stop and release, so the state is reset even if either call
    // throws.
    MediaCodec current = codec;
    codec = null;
    sampleRate = defaultSampleRate;
    channelCount = defaultChannelCount;
    presentationTimeUs = 0L;
    frameDurationUs = 0L;
    measuredDurationUs = 0L;
    if (current == null) {
      return;
    }
    try {
      current.stop();
    } catch (RuntimeException ignored) {
      // Ignore codec stop errors during cleanup.
    }
    try {
      current.release();
    } catch (RuntimeException ignored) {
      // Ignore codec release errors during cleanup.
    }
  }

  /**
   * Returns -1 for fewer than 2 bytes, a non-positive rate or channel count, or less than one
   * whole frame (for example, 3 bytes of stereo). Otherwise the result is floored, with a minimum
   * of 1 µs.
   */
  public static long computePcmDurationUs(byte[] pcm, int sampleRate, int channelCount) {
    if (pcm.length < 2 || sampleRate <= 0 || channelCount <= 0) {
      return -1L;
    }
    long frameSizeBytes = channelCount * 2L;
    if (frameSizeBytes <= 0L) {
      return -1L;
    }
    long frameCount = pcm.length / frameSizeBytes;
    if (frameCount <= 0L) {
      return -1L;
    }
    return Math.max(1L, (frameCount * 1_000_000L) / sampleRate);
  }

  public static long opusPacketDurationUs(byte[] packet) {
    if (packet == null || packet.length == 0) {
      return -1L;
    }
    // The top five bits select the frame length and the low two bits select the frame-count code.
    int toc = packet[0] & 0xFF;
    int config = toc >> 3;
    long frameDurationUs;
    if (config >= 16) {
      // For example, TOC 0xF8 gives config 31, so the frame length is 2,500 << 3 = 20,000 µs, with
      // one frame.
      frameDurationUs = 2_500L << (config & 0x03);
    } else if (config >= 12) {
      frameDurationUs = 10_000L << (config & 0x01);
    } else {
      int base = config & 0x03;
      // For configs 0–11, the low two bits select 10, 20 or 40 ms, and the value 3 selects 60 ms.
      frameDurationUs = base == 3 ? 60_000L : 10_000L << base;
    }

    int frameCount;
    switch (toc & 0x03) {
      case 0:
        frameCount = 1;
        break;
      case 1:
      case 2:
        frameCount = 2;
        break;
      default:
        // For code 3, the frame count is in the low six bits of the second byte; a one-byte packet
        // gives -1.
        frameCount = packet.length < 2 ? -1 : packet[1] & 0x3F;
        break;
    }

    if (frameDurationUs <= 0L || frameCount <= 0) {
      return -1L;
    }
    long totalUs = frameDurationUs * frameCount;
    // Totals above 120,000 µs are rejected; for example, three 60 ms frames give -1.
    return totalUs > 0L && totalUs <= 120_000L ? totalUs : -1L;
  }

  public static byte[] resamplePcm(
    byte[] rawPcm,
    int sourceRate,
    int sourceChannels,
    int targetRate,
    int targetChannels
  ) {
    short[] source;
    if (rawPcm.length < 2) {
      source = new short[0];
    } else {
      // Samples are read as 16-bit little-endian values, and an odd trailing byte is dropped.
      ByteBuffer buffer = ByteBuffer.wrap(rawPcm).order(ByteOrder.LITTLE_ENDIAN);
      source = new short[rawPcm.length / 2];
      buffer.asShortBuffer().get(source);
    }
    if (source.length == 0) {
      return new byte[0];
    }

    int safeSourceChannels = Math.max(sourceChannels, 1);
    // A trailing partial frame is dropped; when the channel count is unchanged, the copy below is
    // trimmed to whole frames.
    int frameCount = source.length / safeSourceChannels;
    short[] mixed = frameCount <= 0 || sourceChannels <= 0 || targetChannels <= 0
      ? new short[0]
      : sourceChannels == targetChannels
        ? Arrays.copyOf(source, frameCount * sourceChannels)
        : new short[frameCount * targetChannels];

    if (mixed.length > 0 && sourceChannels != targetChannels) {
      for (int frame = 0; frame < frameCount; frame++) {
        int sourceFrameOffset = frame * sourceChannels;
        int targetFrameOffset = frame * targetChannels;
        // Mono output averages all source channels, using a long sum so the addition cannot
        // overflow; for example, stereo (1000, -3000) becomes -1000.
        if (targetChannels == 1) {
          long sum = 0L;
          for (int channel = 0; channel < sourceChannels; channel++) {
            sum += source[sourceFrameOffset + channel];
          }
          mixed[targetFrameOffset] = (short) (sum / sourceChannels);
        } else {
          for (int channel = 0; channel < targetChannels; channel++) {
            // Target channels beyond the source count repeat the last source channel, so mono
            // becomes identical left and right.
            int sourceChannel = Math.min(channel, sourceChannels - 1);
            mixed[targetFrameOffset + channel] = source[sourceFrameOffset + sourceChannel];
          }
        }
      }
    }

    if (mixed.length == 0) {
      return new byte[0];
    }

    short[] resampled;
    if (sourceRate == targetRate) {
      resampled = mixed;
    } else if (frameCount <= 0 || sourceRate <= 0 || targetRate <= 0 || targetChannels <= 0) {
      resampled = new short[0];
    } else {
      // The frame count is rounded and kept at least 1; for example, 960 frames at 48,000 → 16,000
      // gives 320.
      int targetFrameCount = Math.max(
        1,
        (int) Math.round((double) frameCount * targetRate / sourceRate)
      );
      resampled = new short[targetFrameCount * targetChannels];
      for (int targetFrame = 0; targetFrame < targetFrameCount; targetFrame++) {
        // This is linear interpolation between neighbouring frames. At 48,000 → 16,000, target
        // frame 1 maps to source position 3.0 with ratio 0, so every third frame is taken as is.
        double sourcePosition = ((double) targetFrame * sourceRate) / targetRate;
        int firstFrame = (int) Math.floor(sourcePosition);
        // The second frame is clamped to the last frame. The branch below also pins the read to
        // the last frame when rounding pushes the position past the end.
        int secondFrame = Math.min(firstFrame + 1, frameCount - 1);
        double ratio = sourcePosition - firstFrame;
        if (firstFrame >= frameCount) {
          firstFrame = frameCount - 1;
          secondFrame = frameCount - 1;
          ratio = 0.0;
        }
        for (int channel = 0; channel < targetChannels; channel++) {
          short first = mixed[(firstFrame * targetChannels) + channel];
          short second = mixed[(secondFrame * targetChannels) + channel];
          double interpolated = first + ((second - first) * ratio);
          // The interpolated value is clamped to the 16-bit range before rounding.
          if (interpolated > Short.MAX_VALUE) {
            resampled[(targetFrame * targetChannels) + channel] = Short.MAX_VALUE;
          } else if (interpolated < Short.MIN_VALUE) {
            resampled[(targetFrame * targetChannels) + channel] = Short.MIN_VALUE;
          } else {
            resampled[(targetFrame * targetChannels) + channel] = (short) Math.round(interpolated);
          }
        }
      }
    }

    // The samples are written back as little-endian 16-bit PCM, matching the input layout.
    byte[] bytes = new byte[resampled.length * 2];
    for (int index = 0; index < resampled.length; index++) {
      short value = resampled[index];
      bytes[(index * 2)] = (byte) (value & 0xFF);
      bytes[(index * 2) + 1] = (byte) ((value >> 8) & 0xFF);
    }
    return bytes;
  }
}
