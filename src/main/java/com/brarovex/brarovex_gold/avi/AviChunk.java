/*
 * Declares one method through which implementors report an integer type code.
 */
package com.brarovex.brarovex_gold.avi;

public interface AviChunk {
   int getType();
}
