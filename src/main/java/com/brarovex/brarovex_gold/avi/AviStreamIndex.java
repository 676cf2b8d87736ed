/*
 * Per-stream index for the package's AVI extractor. It builds the stream's chunk id from its
 * header type and number, and derives its duration from the header. Key entries are stored as
 * parallel arrays of file positions, sample numbers and per-chunk sample times, with keyCount as
 * the filled length. seekPoints converts a time into stream units, finds the nearest key entry and
 * returns it with its successor. recordBlockSize, reset and describe keep and print per-stream
 * block statistics.
 */
package com.brarovex.brarovex_gold.avi;

import androidx.media3.common.util.Util;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;
import androidx.media3.extractor.TrackOutput;

import z0.o_2;

public final class AviStreamIndex {
   public final int fourCc;
   public final StreamHeader streamHeader;
   public final TrackOutput output;
   public final long durationUs;
   public final int keyChunkId;
   public long initialPosition;
   public long[] filePositions;
   public int[] sampleNumbers;
   public int keyCount;
   public int entryCount;
   public int timeScale;
   public int[] sampleTimes;
   public long lastTimestamp;
   public long lastKeyframe;
   public AviH264PtsReorderer extraChunk;
   public int pendingSize;
   public boolean pendingFlag;
   public String mimeType;
   public int frameSamples;
   public byte[] codecPrivate;
   public int streamIndex;
   public int chunkSamples;
   public boolean indexed;
   public long totalBytes;
   /**
    * Starts at Integer.MAX_VALUE so the first recorded block size always becomes the minimum.
    */
   public int minBlockSize = 2147483647;
   public int maxBlockSize;
   public int emptyChunks;

   public AviStreamIndex(int streamIndex, StreamHeader streamHeader, TrackOutput output) {
      // The header's length seeds timeScale, the unit count that usForSamples divides the duration
      // by; reset restores the same value.
      int timeScale = streamHeader.length;
      this.sampleTimes = new int[0];
      this.minBlockSize = Integer.MAX_VALUE;
      this.streamHeader = streamHeader;
      int streamType = streamHeader.getTrackType();
      o_2.e(streamType == 1 || streamType == 2);
      // identifiant de bloc "NNdc" (video) ou "NNwb" (audio), NN = numero de flux
      int typeCode = streamType == 2 ? 1667497984 : 1651965952;
      // Index 3 gives ('3'<<8)|'0', so the low byte holds the tens digit and the next byte the
      // units digit; describe prints this as 03dc, and index 12 prints as 12.
      int streamNumber = (48 + streamIndex % 10) << 8 | 48 + streamIndex / 10;
      this.fourCc = typeCode | streamNumber;
      // Duration is length times scale times 1,000,000 divided by rate: a length of 1000 with
      // scale 1 and rate 25 gives 40,000,000 µs.
      this.durationUs = Util.scaleLargeTimestamp(timeScale, streamHeader.scale * 1000000L, (long)streamHeader.rate);
      this.output = output;
      // blocs "NNdb" de la video
      this.keyChunkId = streamType == 2 ? (streamNumber | 0x62640000) : -1;
      this.initialPosition = -1L;
      // Both arrays start with room for 512 key entries; only the first keyCount entries are
      // meaningful.
      this.filePositions = new long[512];
      this.sampleNumbers = new int[512];
      this.timeScale = timeScale;
   }

   public boolean isAudioChunk() {
      return (this.fourCc & 0x62770000) == 1651965952;
   }

   // Echantillons par bloc d'une piste audio : la taille de trame connue remplace sampleSize.
   // 0 pour la video, sans sampleSize, ou pour MP3 (1152) et AAC (1024/4096) a une trame par bloc.
   public int samplesPerChunk() {
      int sample = this.streamHeader.sampleSize;
      if (!this.isAudioChunk() || sample == 0) {
         return 0;
      }
      // For AAC with frameSamples 1024 and sampleSize 1, sample is first swapped to 1024; it then
      // matches the one-frame-per-chunk case, and 0 is returned.
      int frame = this.frameSamples;
      if (frame != 0 && sample != frame) {
         sample = frame;
      }
      boolean isMp3 = "audio/mpeg".equals(this.mimeType);
      boolean isAac = "audio/mp4a-latm".equals(this.mimeType);
      if (isMp3 && frame == 1152 && sample == 1152 || isAac && (frame == 1024 || frame == 4096) && sample == frame) {
         return 0;
      }
      return sample;
   }

   /**
    * In the 40,000,000 µs, 1000-unit example, one unit is 40,000 µs. The product is taken in long
    * before dividing.
    */
   public long usForSamples(int position) {
      return (long)position * this.durationUs / (long)this.timeScale;
   }

   /**
    * Audio with samples per chunk scales sampleTimes by scale times 1,000,000 over perChunk times
    * rate. Otherwise, sample number 50 at scale 1 and rate 25 gives 2,000,000 µs.
    */
   public long timeUsAt(int keyIndex) {
      int samples = this.sampleNumbers[keyIndex];
      int sampleTime = this.sampleTimes[keyIndex];
      int rate = this.streamHeader.rate;
      int scale = this.streamHeader.scale;
      int perChunk = this.samplesPerChunk();
      return perChunk != 0 ? Util.scaleLargeTimestamp((long)sampleTime, (long)scale * 1000000L, (long)perChunk * (long)rate) : Util.scaleLargeTimestamp((long)samples, (long)scale * 1000000L, (long)rate);
   }

   public SeekPoint seekPointAt(int keyIndex) {
      // The time here comes from usForSamples(1), truncated per unit, so it can differ slightly
      // from timeUsAt for the same entry.
      return new SeekPoint((long)this.sampleNumbers[keyIndex] * this.usForSamples(1), this.filePositions[keyIndex]);
   }

   public SeekMap.SeekPoints seekPoints(long timeUs) {
      if (this.indexed && this.keyCount > 0) {
         int scale = this.streamHeader.scale;
         int rate = this.streamHeader.rate;
         int floor;
         // The target time is turned into the units of the searched array and clamped to
         // Integer.MAX_VALUE before the int cast.
         if (this.samplesPerChunk() != 0) {
            long scaled = Util.scaleLargeTimestamp(timeUs, (long)rate * (long)this.samplesPerChunk(), (long)scale * 1000000L);
            floor = Util.binarySearchFloor(this.sampleTimes, (int)Math.min(scaled, 2147483647L), true, true);
         } else {
            long scaled = Util.scaleLargeTimestamp(timeUs, (long)rate, (long)scale * 1000000L);
            floor = Util.binarySearchFloor(this.sampleNumbers, (int)Math.min(scaled, 2147483647L), true, true);
         }

         // The scaled estimate can land off by one. These loops step to the last entry whose
         // timeUsAt does not exceed timeUs, stopping at entry 0.
         while(true) {
            int next = floor + 1;
            if (next >= this.keyCount || this.timeUsAt(next) > timeUs) {
               break;
            }

            floor = next;
         }

         while(floor > 0 && this.timeUsAt(floor) > timeUs) {
            --floor;
         }

         SeekPoint point = new SeekPoint(this.timeUsAt(floor), this.filePositions[floor]);
         // An exact hit, or the last key, yields a single point; otherwise the next key is added
         // as a second choice.
         if (this.timeUsAt(floor) == timeUs || floor + 1 >= this.keyCount) {
            return new SeekMap.SeekPoints(point);
         }

         ++floor;
         return new SeekMap.SeekPoints(point, new SeekPoint(this.timeUsAt(floor), this.filePositions[floor]));
      } else if (this.keyCount == 0) {
         return new SeekMap.SeekPoints(new SeekPoint(0L, this.initialPosition));
      } else {
         int sample = (int)(timeUs / this.usForSamples(1));
         int floor = Util.binarySearchFloor(this.sampleNumbers, sample, true, true);
         if (this.sampleNumbers[floor] == sample) {
            return new SeekMap.SeekPoints(this.seekPointAt(floor));
         } else {
            SeekPoint point = this.seekPointAt(floor);
            return floor + 1 < this.filePositions.length ? new SeekMap.SeekPoints(point, this.seekPointAt(floor + 1)) : new SeekMap.SeekPoints(point);
         }
      }
   }

   // Accumule la taille d'un bloc dans les statistiques de la piste.
   public void recordBlockSize(int blockSize) {
      this.totalBytes += (long)blockSize;
      this.minBlockSize = Math.min(this.minBlockSize, blockSize);
      this.maxBlockSize = Math.max(this.maxBlockSize, blockSize);
      // A zero-size block also drags minBlockSize down to 0.
      if (blockSize == 0) {
         ++this.emptyChunks;
      }
   }

   // Remet l'index et les statistiques de la piste a zero.
   public void reset() {
      this.initialPosition = -1L;
      this.filePositions = new long[512];
      this.sampleNumbers = new int[512];
      this.sampleTimes = new int[0];
      this.keyCount = 0;
      this.entryCount = 0;
      this.lastTimestamp = 0L;
      this.totalBytes = 0L;
      this.minBlockSize = Integer.MAX_VALUE;
      this.maxBlockSize = 0;
      this.emptyChunks = 0;
      this.indexed = false;
      this.lastKeyframe = 0L;
      this.chunkSamples = 0;
      this.timeScale = this.streamHeader.length;
   }

   public String describe() {
      StringBuilder cc = new StringBuilder();
      int blocMin = 0;

      // Bytes are printed lowest first, so the chunk id reads in the NNdc or NNwb order named in
      // the constructor. Non-printable bytes show as '?'.
      for(int shift = 0; shift < 4; ++shift) {
         int octet = this.fourCc >> shift * 8 & 255;
         cc.append(octet >= 32 && octet <= 126 ? (char)octet : '?');
      }

      StringBuilder sb = new StringBuilder("piste ").append(cc).append(" idx1 entrees=").append(this.entryCount).append(" cles=").append(this.keyCount).append(" octets=").append(this.totalBytes).append(" blocMin=");
      // Without entries, minBlockSize still holds Integer.MAX_VALUE, so 0 is printed instead.
      if (this.entryCount != 0) {
         blocMin = this.minBlockSize;
      }

      // pasUs, the duration per counted unit, is -1 when timeScale is 0, which avoids dividing by
      // zero.
      sb.append(blocMin).append(" blocMax=").append(this.maxBlockSize).append(" vides=").append(this.emptyChunks).append(" | strh scale=").append(this.streamHeader.scale).append(" rate=").append(this.streamHeader.rate).append(" sampleSize=").append(this.streamHeader.sampleSize).append(" length=").append(this.streamHeader.length).append(" initialFrames=").append(this.streamHeader.initialFrames).append(" | blocsComptes=").append(this.timeScale).append(" dureeUs=").append(this.durationUs).append(" pasUs=").append(this.timeScale > 0 ? this.durationUs / (long)this.timeScale : -1L);
      return sb.toString();
   }
}
