/*
 * Plain mutable holder for parallel offset, size and time arrays plus index totals.
 */
package com.brarovex.brarovex_gold.avi;

import java.util.List;

public final class AviIndexBuffer {
   public long[] offsets;
   public long[] sizes;
   public long[] times;
   public List<List<long[]>> keyframes;
   public int count;
   public long totalBytes;
   public int minBlockSize;
   public int maxChunkSize;
}
