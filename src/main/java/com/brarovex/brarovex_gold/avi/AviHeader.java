/*
 * Main AVI header (avih) of the hdrl list: microseconds per frame, the flags word (AVIF_HASINDEX is
 * 0x10) and the frame count of the first RIFF segment.
 */
package com.brarovex.brarovex_gold.avi;

import androidx.media3.common.util.ParsableByteArray;

public final class AviHeader implements AviChunk {
   public final int frameDurationUs;
   public final int flags;
   public final int totalFrames;

   /** Reads dwMicroSecPerFrame, dwFlags (after dwMaxBytesPerSec and dwPaddingGranularity) and dwTotalFrames. */
   AviHeader(ParsableByteArray body) {
      this.frameDurationUs = body.readLittleEndianInt();
      body.skipBytes(8);
      this.flags = body.readLittleEndianInt();
      this.totalFrames = body.readLittleEndianInt();
   }

   public int getType() {
      return AviExtractor.FOURCC_avih;
   }
}
