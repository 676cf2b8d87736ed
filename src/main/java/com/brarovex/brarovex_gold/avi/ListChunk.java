/*
 * A LIST chunk of the AVI header (hdrl, strl, odml), read from its body. Its avih, strh, strf, strn
 * and nested LIST chunks become children; the raw strh and strf bodies, the indx super-index body
 * and the dmlh frame count are kept as they are for the extractor's logs and OpenDML index pass.
 * A truncated chunk ends the list.
 */
package com.brarovex.brarovex_gold.avi;

import androidx.annotation.Nullable;
import androidx.media3.common.util.ParsableByteArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ListChunk implements AviChunk {
   public final int listType;
   public final List<AviChunk> children = new ArrayList<>();
   public @Nullable byte[] streamHeaderData;
   public @Nullable byte[] streamFormatData;
   public @Nullable byte[] indexData;
   /** dwTotalFrames of a dmlh child (odml list), -1 without one. */
   public long totalFrames = -1;

   private ListChunk(int listType) {
      this.listType = listType;
   }

   /** Reads the chunks of body from its position to its limit. */
   public static ListChunk parseFrom(int listType, ParsableByteArray body) {
      ListChunk list = new ListChunk(listType);
      @Nullable StreamHeader header = null;
      while (body.bytesLeft() >= 8) {
         int type = body.readLittleEndianInt();
         int size = body.readLittleEndianInt();
         int debut = body.getPosition();
         if (size < 0 || size > body.bytesLeft()) {
            break;
         }
         int fin = debut + size;
         byte[] donnees = Arrays.copyOfRange(body.getData(), debut, fin);
         if (type == AviExtractor.FOURCC_LIST && size >= 4) {
            ParsableByteArray sousListe = new ParsableByteArray(body.getData(), fin);
            sousListe.setPosition(debut + 4);
            list.children.add(parseFrom(body.readLittleEndianInt(), sousListe));
         } else if (type == AviExtractor.FOURCC_avih && size >= 20) {
            list.children.add(new AviHeader(new ParsableByteArray(donnees)));
         } else if (type == AviExtractor.FOURCC_strh && size >= 48) {
            header = new StreamHeader(new ParsableByteArray(donnees));
            list.children.add(header);
            list.streamHeaderData = donnees;
         } else if (type == AviExtractor.FOURCC_strf) {
            list.streamFormatData = donnees;
            @Nullable AviVideoStream format = header == null ? null : AviVideoStream.parse(header, donnees);
            if (format != null) {
               list.children.add(format);
            }
         } else if (type == AviExtractor.FOURCC_strn) {
            list.children.add(new AviNamedStream(donnees));
         } else if (type == AviExtractor.FOURCC_indx) {
            list.indexData = donnees;
         } else if (type == AviExtractor.FOURCC_dmlh && size >= 4) {
            list.totalFrames = new ParsableByteArray(donnees).readLittleEndianUnsignedInt();
         }
         // Les blocs de taille impaire sont suivis d'un octet de bourrage.
         body.setPosition(Math.min(fin + (size & 1), body.limit()));
      }
      return list;
   }

   public @Nullable <T extends AviChunk> T getChild(Class<T> type) {
      for (AviChunk child : this.children) {
         if (type.isInstance(child)) {
            return type.cast(child);
         }
      }
      return null;
   }

   public int getType() {
      return this.listType;
   }
}
