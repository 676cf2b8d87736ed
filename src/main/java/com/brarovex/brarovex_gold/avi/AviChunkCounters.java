/*
 * Holds three mutable public ints for a chunk type, a count and a size.
 */
package com.brarovex.brarovex_gold.avi;

public final class AviChunkCounters {
   public int chunkType;
   public int chunkCount;
   public int chunkSize;
}
