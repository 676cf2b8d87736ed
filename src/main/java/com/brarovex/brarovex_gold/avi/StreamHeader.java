/*
 * Stream header (strh) of one strl list: stream type and handler fourccs, time base (scale/rate),
 * length in those units, sample size and buffer hint. getTrackType maps vids/auds/txts to media3
 * track types.
 */
package com.brarovex.brarovex_gold.avi;

import androidx.media3.common.C;
import androidx.media3.common.util.ParsableByteArray;

public final class StreamHeader implements AviChunk {
   public final int streamType;
   public final int handler;
   public final int initialFrames;
   public final int scale;
   public final int rate;
   public final int length;
   public final int suggestedBufferSize;
   public final int sampleSize;

   /** AVISTREAMHEADER: fccType, fccHandler, dwFlags, wPriority, wLanguage, dwInitialFrames, ... */
   StreamHeader(ParsableByteArray body) {
      this.streamType = body.readLittleEndianInt();
      this.handler = body.readLittleEndianInt();
      body.skipBytes(8); // dwFlags, wPriority, wLanguage
      this.initialFrames = body.readLittleEndianInt();
      this.scale = body.readLittleEndianInt();
      this.rate = body.readLittleEndianInt();
      body.skipBytes(4); // dwStart
      this.length = body.readLittleEndianInt();
      this.suggestedBufferSize = body.readLittleEndianInt();
      body.skipBytes(4); // dwQuality
      this.sampleSize = body.readLittleEndianInt();
   }

   public int getTrackType() {
      switch (this.streamType) {
         case AviExtractor.FOURCC_vids:
            return C.TRACK_TYPE_VIDEO;
         case AviExtractor.FOURCC_auds:
            return C.TRACK_TYPE_AUDIO;
         case AviExtractor.FOURCC_txts:
            return C.TRACK_TYPE_TEXT;
         default:
            return C.TRACK_TYPE_UNKNOWN;
      }
   }

   public int getType() {
      return AviExtractor.FOURCC_strh;
   }
}
