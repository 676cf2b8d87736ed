/*
 * Stream name (strn) of one strl list, a NUL-terminated string that becomes the track's label.
 */
package com.brarovex.brarovex_gold.avi;

import java.nio.charset.StandardCharsets;

public final class AviNamedStream implements AviChunk {
   public final String name;

   AviNamedStream(byte[] body) {
      int fin = 0;
      while (fin < body.length && body[fin] != 0) {
         fin++;
      }
      this.name = new String(body, 0, fin, StandardCharsets.UTF_8);
   }

   public int getType() {
      return AviExtractor.FOURCC_strn;
   }
}
