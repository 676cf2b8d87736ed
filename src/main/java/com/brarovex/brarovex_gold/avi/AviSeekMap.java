/*
 * Gives seek points for the package's AviExtractor from its AviStreamIndex objects. After all
 * segments are read, the first video stream answers alone; otherwise the stream whose first point
 * sits earliest in the file wins.
 */
package com.brarovex.brarovex_gold.avi;

import androidx.media3.extractor.SeekMap;

public final class AviSeekMap implements SeekMap {
   public final AviExtractor extractor;
   public final long durationUs;

   public AviSeekMap(AviExtractor extractor, long durationUs) {
      this.extractor = extractor;
      this.durationUs = durationUs;
   }

   public boolean isSeekable() {
      return true;
   }

   public long getDurationUs() {
      return this.durationUs;
   }

   public SeekPoints getSeekPoints(long timeUs) {
      if (AviExtractor.isTousSegmentsLus(this.extractor)) {
         AviStreamIndex[] readers = AviExtractor.getChunkReaders(this.extractor);

         // la piste video ("##dc") fait foi
         for (final AviStreamIndex reader : readers) {
            // Only the dc bits of the two high bytes are tested, so any stream number matches.
            if ((reader.chunkId & 0x63640000) == 1667497984) {
               return reader.seekPoints(timeUs);
            }
         }
      }

      SeekPoints result = AviExtractor.getChunkReaders(this.extractor)[0].seekPoints(timeUs);

      // Reader 0 seeds the search, so at least one stream must exist.
      for(int i = 1; i < AviExtractor.getChunkReaders(this.extractor).length; ++i) {
         SeekPoints currentPoints = AviExtractor.getChunkReaders(this.extractor)[i].seekPoints(timeUs);
         if (currentPoints.first.position < result.first.position) {
            result = currentPoints;
         }
      }

      return result;
   }
}
