/*
 * Per-stream index for the package's AVI extractor. It builds the stream's chunk id from its
 * header type and number, and derives its duration from the header. Key entries are stored as
 * parallel arrays of file positions, chunk numbers and byte positions, with keyFrameCount as
 * the filled length. seekPoints converts a time into stream units, finds the nearest key entry and
 * returns it with its successor. addChunkSize, resetIndex and describeIndex keep and print per-stream
 * block statistics.
 */
package com.brarovex.brarovex_gold.avi;

import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;
import androidx.media3.extractor.TrackOutput;

import androidx.media3.common.util.Assertions;

public final class AviStreamIndex {
   public final int chunkId;
   public final StreamHeader streamHeader;
   public final TrackOutput trackOutput;
   public final long durationUs;
   public final int alternativeChunkId;
   public long firstChunkPosition;
   public long[] keyFrameOffsets;
   public int[] keyFrameIndices;
   public int keyFrameCount;
   public int chunkCount;
   public int streamHeaderChunkCount;
   public int[] keyFrameBytePositions;
   public long bytesRead;
   public long lastKeyframe;
   public AviH264PtsReorderer reorderer;
   public int currentChunkSize;
   public int bytesRemainingInCurrentChunk;
   public boolean reordererHeaderRead;
   public String mimeType;
   public int blockAlign;
   public byte[] superIndex;
   public int streamIndex;
   public int currentChunkIndex;
   public boolean timestampsFromBytes;
   public long totalBytes;
   /**
    * Starts at Integer.MAX_VALUE so the first recorded block size always becomes the minimum.
    */
   public int minBlockSize = Integer.MAX_VALUE;
   public int maxBlockSize;
   public int emptyChunks;

   public AviStreamIndex(int streamIndex, StreamHeader streamHeader, TrackOutput output) {
      // The header's length seeds streamHeaderChunkCount, the unit count that getChunkTimestampUs divides the duration
      // by; resetIndex restores the same value.
      int length = streamHeader.length;
      this.keyFrameBytePositions = new int[0];
      this.minBlockSize = Integer.MAX_VALUE;
      this.streamHeader = streamHeader;
      int trackType = streamHeader.getTrackType();
      Assertions.checkArgument(trackType == C.TRACK_TYPE_AUDIO || trackType == C.TRACK_TYPE_VIDEO);
      // identifiant de bloc "NNdc" (video) ou "NNwb" (audio), NN = numero de flux
      int typeCode = trackType == C.TRACK_TYPE_VIDEO ? 1667497984 : 1651965952;
      // Index 3 gives ('3'<<8)|'0', so the low byte holds the tens digit and the next byte the
      // units digit; describeIndex prints this as 03dc, and index 12 prints as 12.
      int streamNumber = (48 + streamIndex % 10) << 8 | 48 + streamIndex / 10;
      this.chunkId = typeCode | streamNumber;
      // Duration is length times scale times 1,000,000 divided by rate: a length of 1000 with
      // scale 1 and rate 25 gives 40,000,000 µs.
      this.durationUs = Util.scaleLargeTimestamp(length, streamHeader.scale * C.MICROS_PER_SECOND, streamHeader.rate);
      this.trackOutput = output;
      // blocs "NNdb" de la video
      this.alternativeChunkId = trackType == C.TRACK_TYPE_VIDEO ? (streamNumber | 0x62640000) : -1;
      this.firstChunkPosition = -1L;
      // Both arrays start with room for 512 key entries; only the first keyFrameCount entries are
      // meaningful.
      this.keyFrameOffsets = new long[512];
      this.keyFrameIndices = new int[512];
      this.streamHeaderChunkCount = length;
   }

   public boolean isAudio() {
      return (this.chunkId & 0x62770000) == 1651965952;
   }

   // Octets par unite d'une piste audio a debit constant : nBlockAlign, s'il est connu, remplace sampleSize.
   // 0 pour la video, sans sampleSize, ou pour MP3 (1152) et AAC (1024/4096) a une trame par bloc.
   public int bytesPerUnit() {
      int sample = this.streamHeader.sampleSize;
      if (!this.isAudio() || sample == 0) {
         return 0;
      }
      // For AAC with blockAlign 1024 and sampleSize 1, sample is first swapped to 1024; it then
      // matches the one-frame-per-chunk case, and 0 is returned.
      int frame = this.blockAlign;
      if (frame != 0 && sample != frame) {
         sample = frame;
      }
      boolean isMp3 = MimeTypes.AUDIO_MPEG.equals(this.mimeType);
      boolean isAac = MimeTypes.AUDIO_AAC.equals(this.mimeType);
      if (isMp3 && frame == 1152 && sample == 1152 || isAac && (frame == 1024 || frame == 4096) && sample == frame) {
         return 0;
      }
      return sample;
   }

   /**
    * In the 40,000,000 µs, 1000-unit example, one unit is 40,000 µs. The product is taken in long
    * before dividing.
    */
   public long getChunkTimestampUs(int position) {
      return position * this.durationUs / this.streamHeaderChunkCount;
   }

   /**
    * Audio timed by bytes scales keyFrameBytePositions by scale times 1,000,000 over perChunk times
    * rate. Otherwise, sample number 50 at scale 1 and rate 25 gives 2,000,000 µs.
    */
   public long timeUsAt(int keyIndex) {
      int samples = this.keyFrameIndices[keyIndex];
      int bytePosition = this.keyFrameBytePositions[keyIndex];
      int rate = this.streamHeader.rate;
      int scale = this.streamHeader.scale;
      int perChunk = this.bytesPerUnit();
      return perChunk != 0 ? Util.scaleLargeTimestamp(bytePosition, scale * C.MICROS_PER_SECOND, (long)perChunk * rate) : Util.scaleLargeTimestamp(samples, scale * C.MICROS_PER_SECOND, rate);
   }

   public SeekPoint seekPointAt(int keyIndex) {
      // The time here comes from getChunkTimestampUs(1), truncated per unit, so it can differ slightly
      // from timeUsAt for the same entry.
      return new SeekPoint(this.keyFrameIndices[keyIndex] * this.getChunkTimestampUs(1), this.keyFrameOffsets[keyIndex]);
   }

   public SeekMap.SeekPoints seekPoints(long timeUs) {
      if (this.timestampsFromBytes && this.keyFrameCount > 0) {
         int scale = this.streamHeader.scale;
         int rate = this.streamHeader.rate;
         int floor;
         // The target time is turned into the units of the searched array and clamped to
         // Integer.MAX_VALUE before the int cast.
         if (this.bytesPerUnit() != 0) {
            long scaled = Util.scaleLargeTimestamp(timeUs, (long)rate * this.bytesPerUnit(), scale * C.MICROS_PER_SECOND);
            floor = Util.binarySearchFloor(this.keyFrameBytePositions, (int)Math.min(scaled, Integer.MAX_VALUE), true, true);
         } else {
            long scaled = Util.scaleLargeTimestamp(timeUs, rate, scale * C.MICROS_PER_SECOND);
            floor = Util.binarySearchFloor(this.keyFrameIndices, (int)Math.min(scaled, Integer.MAX_VALUE), true, true);
         }

         // The scaled estimate can land off by one. These loops step to the last entry whose
         // timeUsAt does not exceed timeUs, stopping at entry 0.
         while(true) {
            int next = floor + 1;
            if (next >= this.keyFrameCount || this.timeUsAt(next) > timeUs) {
               break;
            }

            floor = next;
         }

         while(floor > 0 && this.timeUsAt(floor) > timeUs) {
            --floor;
         }

         SeekPoint point = new SeekPoint(this.timeUsAt(floor), this.keyFrameOffsets[floor]);
         // An exact hit, or the last key, yields a single point; otherwise the next key is added
         // as a second choice.
         if (this.timeUsAt(floor) == timeUs || floor + 1 >= this.keyFrameCount) {
            return new SeekMap.SeekPoints(point);
         }

         ++floor;
         return new SeekMap.SeekPoints(point, new SeekPoint(this.timeUsAt(floor), this.keyFrameOffsets[floor]));
      } else if (this.keyFrameCount == 0) {
         return new SeekMap.SeekPoints(new SeekPoint(0L, this.firstChunkPosition));
      } else {
         int sample = (int)(timeUs / this.getChunkTimestampUs(1));
         int floor = Util.binarySearchFloor(this.keyFrameIndices, sample, true, true);
         if (this.keyFrameIndices[floor] == sample) {
            return new SeekMap.SeekPoints(this.seekPointAt(floor));
         } else {
            SeekPoint point = this.seekPointAt(floor);
            return floor + 1 < this.keyFrameCount ? new SeekMap.SeekPoints(point, this.seekPointAt(floor + 1)) : new SeekMap.SeekPoints(point);
         }
      }
   }

   // Accumule la taille d'un bloc dans les statistiques de la piste.
   public void addChunkSize(int blockSize) {
      this.totalBytes += blockSize;
      this.minBlockSize = Math.min(this.minBlockSize, blockSize);
      this.maxBlockSize = Math.max(this.maxBlockSize, blockSize);
      // A zero-size block also drags minBlockSize down to 0.
      if (blockSize == 0) {
         ++this.emptyChunks;
      }
   }

   // Remet l'index et les statistiques de la piste a zero.
   public void resetIndex() {
      this.firstChunkPosition = -1L;
      this.keyFrameOffsets = new long[512];
      this.keyFrameIndices = new int[512];
      this.keyFrameBytePositions = new int[0];
      this.keyFrameCount = 0;
      this.chunkCount = 0;
      this.bytesRead = 0L;
      this.totalBytes = 0L;
      this.minBlockSize = Integer.MAX_VALUE;
      this.maxBlockSize = 0;
      this.emptyChunks = 0;
      this.timestampsFromBytes = false;
      this.lastKeyframe = 0L;
      this.currentChunkIndex = 0;
      this.streamHeaderChunkCount = this.streamHeader.length;
   }

   public String describeIndex() {
      StringBuilder cc = new StringBuilder();
      int blocMin = 0;

      // Bytes are printed lowest first, so the chunk id reads in the NNdc or NNwb order named in
      // the constructor. Non-printable bytes show as '?'.
      for(int shift = 0; shift < 4; ++shift) {
         int octet = this.chunkId >> shift * 8 & 255;
         cc.append(octet >= 32 && octet <= 126 ? (char)octet : '?');
      }

      StringBuilder sb = new StringBuilder("piste ").append(cc).append(" idx1 entrees=").append(this.chunkCount).append(" cles=").append(this.keyFrameCount).append(" octets=").append(this.totalBytes).append(" blocMin=");
      // Without entries, minBlockSize still holds Integer.MAX_VALUE, so 0 is printed instead.
      if (this.chunkCount != 0) {
         blocMin = this.minBlockSize;
      }

      // pasUs, the duration per counted unit, is -1 when streamHeaderChunkCount is 0, which avoids dividing by
      // zero.
      sb.append(blocMin).append(" blocMax=").append(this.maxBlockSize).append(" vides=").append(this.emptyChunks).append(" | strh scale=").append(this.streamHeader.scale).append(" rate=").append(this.streamHeader.rate).append(" sampleSize=").append(this.streamHeader.sampleSize).append(" length=").append(this.streamHeader.length).append(" initialFrames=").append(this.streamHeader.initialFrames).append(" | blocsComptes=").append(this.streamHeaderChunkCount).append(" dureeUs=").append(this.durationUs).append(" pasUs=").append(this.streamHeaderChunkCount > 0 ? this.durationUs / this.streamHeaderChunkCount : -1L);
      return sb.toString();
   }
}
