/*
 * Stream format (strf) of one strl list turned into a media3 Format, for video (BITMAPINFOHEADER,
 * codec from biCompression) and audio (WAVEFORMATEX, codec from wFormatTag) streams alike. parse
 * gives null for a codec no decoder of the project reads (raw RGB video among them), and the
 * extractor then drops the stream.
 */
package com.brarovex.brarovex_gold.avi;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.WavUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public final class AviVideoStream implements AviChunk {
   public final Format format;

   private AviVideoStream(Format format) {
      this.format = format;
   }

   /**
    * Reads the format by stream type: a video strf needs at least 20 bytes, up to biCompression at
    * offset 16, and an audio strf at least 16, up to wBitsPerSample at offset 14. A video strf
    * shorter than 20 bytes falls through to the audio check and gets null there.
    */
   static @Nullable AviVideoStream parse(StreamHeader header, byte[] strf) {
      if (header.streamType == AviExtractor.FOURCC_vids && strf.length >= 20) {
         String mime;
         // The fourcc is upper-cased first, so "h264" and "H264" both pick H.264.
         switch (new String(strf, 16, 4, StandardCharsets.ISO_8859_1).toUpperCase(Locale.ROOT)) {
            case "MJPG":
            case "AVRN":
            case "DMB1":
               mime = MimeTypes.VIDEO_MJPEG;
               break;
            case "XVID":
            case "DIVX":
            case "DX50":
            case "FMP4":
            case "MP4V":
            case "3IV2":
               mime = MimeTypes.VIDEO_MP4V;
               break;
            case "H264":
            case "X264":
            case "AVC1":
            case "DAVC":
               mime = MimeTypes.VIDEO_H264;
               break;
            default:
               return null;
         }
         return new AviVideoStream(new Format.Builder()
             .setSampleMimeType(mime)
             .setWidth(entier(strf, 4))
             .setHeight(Math.abs(entier(strf, 8)))
             .build());
      }
      if (header.streamType != AviExtractor.FOURCC_auds || strf.length < 16) {
         return null;
      }
      int tag = court(strf, 0);
      int bits = court(strf, 14);
      // WAVE_FORMAT_EXTENSIBLE : le vrai format est en tete du GUID de sous-format.
      if (tag == WavUtil.TYPE_WAVE_FORMAT_EXTENSIBLE && strf.length >= 26) {
         tag = court(strf, 24);
      }
      Format.Builder builder = new Format.Builder()
          .setChannelCount(court(strf, 2))
          .setSampleRate(entier(strf, 4));
      switch (tag) {
         case WavUtil.TYPE_PCM:
            // The bit depth picks the PCM encoding (16 gives 16-bit PCM); a depth with no encoding
            // makes the stream unreadable, hence null.
            int encoding = Util.getPcmEncoding(bits);
            if (encoding == C.ENCODING_INVALID) {
               return null;
            }
            builder.setSampleMimeType(MimeTypes.AUDIO_RAW).setPcmEncoding(encoding);
            break;
         case WavUtil.TYPE_FLOAT:
            if (bits != 32) {
               return null;
            }
            builder.setSampleMimeType(MimeTypes.AUDIO_RAW).setPcmEncoding(C.ENCODING_PCM_FLOAT);
            break;
         case 0x0050:
            builder.setSampleMimeType(MimeTypes.AUDIO_MPEG_L2);
            break;
         case 0x0055:
            builder.setSampleMimeType(MimeTypes.AUDIO_MPEG);
            break;
         case 0x00FF: // AAC : AudioSpecificConfig dans les cbSize octets qui suivent
            builder.setSampleMimeType(MimeTypes.AUDIO_AAC);
            // A 16- or 17-byte strf has no cbSize, so it counts as 0. The AudioSpecificConfig is
            // copied only when all cbSize bytes are present; otherwise the AAC format has no
            // initialization data.
            int cbSize = strf.length >= 18 ? court(strf, 16) : 0;
            if (cbSize > 0 && strf.length >= 18 + cbSize) {
               builder.setInitializationData(
                   Collections.singletonList(Arrays.copyOfRange(strf, 18, 18 + cbSize)));
            }
            break;
         case 0x2000:
            builder.setSampleMimeType(MimeTypes.AUDIO_AC3);
            break;
         case 0x2001:
            builder.setSampleMimeType(MimeTypes.AUDIO_DTS);
            break;
         default:
            return null;
      }
      return new AviVideoStream(builder.build());
   }

   /**
    * Unsigned little-endian 16-bit read: bytes 10 27 give 0x2710, that is 10000.
    */
   private static int court(byte[] b, int i) {
      return b[i] & 0xFF | (b[i + 1] & 0xFF) << 8;
   }

   /**
    * Little-endian 32-bit read built from two halves; shifting the high half by 16 keeps the sign
    * bit, so FF FF in the high half gives a negative int.
    */
   private static int entier(byte[] b, int i) {
      return court(b, i) | court(b, i + 2) << 16;
   }

   public int getType() {
      return AviExtractor.FOURCC_strf;
   }
}
