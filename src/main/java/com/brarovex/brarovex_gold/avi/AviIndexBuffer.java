/*
 * Plain mutable holder for parallel offset, size and time arrays plus index totals.
 */
package com.brarovex.brarovex_gold.avi;

import java.util.ArrayList;

public final class AviIndexBuffer {
   public long[] offsets;
   public long[] sizes;
   public long[] times;
   public ArrayList keyframes;
   public int count;
   public long totalBytes;
   public int minBlockSize;
}
