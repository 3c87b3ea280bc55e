package app.network;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes an Ogg Opus stream with one page per packet. The caller advances granulePosition; the
 * writer numbers pages from 0.
 */
public final class OggOpusWriter {
   public int pageSequence;
   public long granulePosition;
   public final FileOutputStream stream;
   public final int serialNumber;
   public final int channelCount;
   public final int inputSampleRate;

   public OggOpusWriter(FileOutputStream stream, int serialNumber, int channelCount, int inputSampleRate) {
      this.stream = stream;
      this.serialNumber = serialNumber;
      // Channel count and sample rate are clamped to at least 1.
      this.channelCount = Math.max(1, channelCount);
      this.inputSampleRate = Math.max(1, inputSampleRate);
   }

   /**
    * Writes the two header packets Opus needs. OpusHead gets flag 2 (beginning of stream) and
    * OpusTags follows; both have granule 0.
    */
   public static void writeHeaders(OggOpusWriter writer) throws IOException {
      byte[] head = new byte[19];
      byte[] headMagic = "OpusHead".getBytes(StandardCharsets.US_ASCII);
      System.arraycopy(headMagic, 0, head, 0, headMagic.length);
      // Version 1.
      head[8] = (byte)1;
      head[9] = (byte)Math.max(1, writer.channelCount);
      // pre-skip of 312 samples, little-endian
      head[10] = (byte)56;
      // 56 + 1 × 256 = 312.
      head[11] = (byte)1;
      // The input rate is informational only; granules still count at 48 kHz.
      OpusCaptureSession.writeIntLe(head, 12, writer.inputSampleRate);
      // Output gain 0 and channel mapping family 0.
      head[16] = (byte)0;
      head[17] = (byte)0;
      head[18] = (byte)0;
      writer.writePacket(head, 2, 0L);
      byte[] tagsMagic = "OpusTags".getBytes(StandardCharsets.US_ASCII);
      byte[] vendor = "Sonaria".getBytes(StandardCharsets.UTF_8);
      // Layout is magic, vendor length, vendor string, then a user comment count of 0: 8 + 4 + 7 +
      // 4 = 23 bytes.
      byte[] tags = new byte[tagsMagic.length + 4 + vendor.length + 4];
      System.arraycopy(tagsMagic, 0, tags, 0, tagsMagic.length);
      int offset = tagsMagic.length;
      OpusCaptureSession.writeIntLe(tags, offset, vendor.length);
      offset += 4;
      System.arraycopy(vendor, 0, tags, offset, vendor.length);
      OpusCaptureSession.writeIntLe(tags, offset + vendor.length, 0);
      writer.writePacket(tags, 0, 0L);
   }

   // Writes one packet as a single Ogg page; the checksum is computed with its field zeroed.
   public final void writePacket(byte[] packet, int headerType, long granule) throws IOException {
      // Lacing splits the packet into 255-byte segments, with at least one segment. For example,
      // 300 bytes gives 2 segments of 255 and 45; a multiple of 255 ends with a 0, so 255 bytes
      // gives 255 and 0, and an empty packet one 0. The count is stored in one byte, so a packet
      // must need at most 255 segments.
      byte[] segments = new byte[packet.length / 255 + 1];
      int remaining = packet.length;

      for(int index = 0; index < segments.length; ++index) {
         int size = Math.min(255, remaining);
         segments[index] = (byte)size;
         remaining -= size;
      }

      // A 27-byte fixed header, then the lacing table, then the packet body.
      byte[] page = new byte[27 + segments.length + packet.length];
      // Bytes 0-3 are the Ogg capture pattern, followed by stream structure version 0 and the
      // header type flags.
      page[0] = (byte)79;
      page[1] = (byte)103;
      page[2] = (byte)103;
      page[3] = (byte)83;
      page[4] = (byte)0;
      page[5] = (byte)headerType;

      // The 64-bit granule is written little-endian into bytes 6-13.
      for(int i = 0; i < 8; ++i) {
         page[i + 6] = (byte)((int)(granule >> i * 8 & 255L));
      }

      OpusCaptureSession.writeIntLe(page, 14, this.serialNumber);
      OpusCaptureSession.writeIntLe(page, 18, this.pageSequence++);
      OpusCaptureSession.writeIntLe(page, 22, 0);
      page[26] = (byte)segments.length;
      System.arraycopy(segments, 0, page, 27, segments.length);
      System.arraycopy(packet, 0, page, segments.length + 27, packet.length);

      // CRC-32 runs over the whole page with initial value 0 and no final XOR, as Ogg requires.
      int crc = 0;
      for(int i = 0; i < page.length; ++i) {
         crc = OpusCaptureSession.crcTable[crc >>> 24 & 255 ^ page[i] & 255] ^ crc << 8;
      }

      OpusCaptureSession.writeIntLe(page, 22, crc);
      this.stream.write(page);
   }
}
