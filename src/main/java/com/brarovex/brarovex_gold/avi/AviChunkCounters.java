/*
 * Holds three mutable public ints for a chunk type, a size and a list type.
 */
package com.brarovex.brarovex_gold.avi;

public final class AviChunkCounters {
   public int chunkType;
   public int size;
   public int listType;
}
