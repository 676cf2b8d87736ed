/*
 * Plain mutable holder for the OpenDML read plan: parallel zone start, zone end and skip end
 * arrays, the ix## entries of each zone, plus index totals.
 */
package com.brarovex.brarovex_gold.avi;

import java.util.List;

public final class AviIndexBuffer {
   public long[] zoneEnds;
   public long[] zoneStarts;
   public long[] skipEnds;
   public List<List<long[]>> entriesByZone;
   public int entryCount;
   public long totalBytes;
   public int minBlockSize;
   public int jumpCount;
}
