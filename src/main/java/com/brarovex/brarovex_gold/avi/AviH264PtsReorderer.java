/*
 * Gives the H.264 frames of an AVI stream, stored in decode order one chunk slot each, their
 * presentation dates. readHeader peeks the start of each chunk for the SPS, the PPS and the first
 * slice header; submitFrame turns the slice's picture order count into a display slot counted
 * from the last IDR frame (two POC units per frame), dated with the frame duration of the SPS
 * timing info, and hands the frame to the callback at once, since its data already sits in the
 * track. A stream it cannot follow (no SPS or timing info, POC type 1, no slice in the peeked
 * bytes, a date given twice) makes it fail; the extractor then dates the frames in decode order.
 */
package com.brarovex.brarovex_gold.avi;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.util.Log;
import androidx.media3.container.NalUnitUtil;
import androidx.media3.container.ParsableNalUnitBitArray;
import androidx.media3.extractor.ExtractorInput;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.TreeSet;

public final class AviH264PtsReorderer {
   /** Receives each frame's date, flags and size, in decode order. */
   public interface Sortie {
      void echantillon(long timeUs, int flags, int size);
   }

   /** Octets lus au plus en tete de bloc pour trouver la premiere tranche. */
   private static final int OCTETS_LUS_MAX = 1 << 16;

   private final String id;
   private final Sortie sortie;

   /** Slice headers read and not yet submitted: {pic_order_cnt_lsb, IDR, nal_ref_idc, delta bottom}. */
   public final ArrayDeque<int[]> reorderQueue = new ArrayDeque<>();
   /** Dated frames waiting for the callback: {chunk index, size, flags, date}. */
   public final ArrayDeque<long[]> pendingFrames = new ArrayDeque<>();
   /** Dates given since the last IDR frame. */
   public final TreeSet<Long> timestampQueue = new TreeSet<>();
   public long lastTimestampUs;
   /** False until the first frame after creation or a seek is dated; that frame starts a GOP. */
   public boolean outputStarted;
   /** Size of the chunk being submitted, 0 between chunks (for the logs). */
   public int currentChunkSize;
   /** Reason of the failure, null while the reorderer dates frames. */
   public @Nullable String failure;
   /** Chunk index of the last frame handed to the callback. */
   public int lastFrameIndex = -1;

   // SPS / PPS
   private boolean spsLu;
   private boolean separateColourPlane;
   private boolean frameMbsOnly = true;
   private int frameNumBits;
   private int pocType;
   private int pocLsbBits;
   private long frameDurationUs;
   private boolean bottomFieldPocPresent;
   // Etat du calcul du POC (type 0) et debut du GOP courant.
   private int prevPocMsb;
   private int prevPocLsb;
   private int indexIdr;
   private int pocIdr;
   private int imagesDatees;

   /** strf: BITMAPINFOHEADER, whose extra bytes after 40 may hold the SPS and PPS in Annex B. */
   public AviH264PtsReorderer(String id, Sortie sortie, @Nullable byte[] strf) {
      this.id = id;
      this.sortie = sortie;
      if (strf != null && strf.length > 40) {
         try {
            lireNals(strf, 40, strf.length);
         } catch (RuntimeException e) {
            fail("SPS/PPS du strf illisibles : " + e);
         }
      }
   }

   /** Peeks the start of a chunk of chunkSize bytes, leaving the input where it was. */
   public void readHeader(ExtractorInput input, int chunkSize) throws IOException {
      if (failure != null) {
         return;
      }
      int n = Math.min(chunkSize, OCTETS_LUS_MAX);
      byte[] octets = new byte[n];
      input.peekFully(octets, 0, n);
      input.resetPeekPosition();
      if (!lireNals(octets, 0, n)) {
         throw new IllegalStateException("aucune tranche H.264 dans les " + n + " premiers octets");
      }
   }

   /**
    * Dates a frame whose header was read and hands it to the callback. False when the frame is
    * left to the extractor: no header read, POC type 2 (decode order is display order), or a
    * frame that is no key frame before the first dated one.
    */
   public boolean submitFrame(int index, int size, int flags, boolean isKeyframe) {
      int[] tranche = reorderQueue.poll();
      if (tranche == null || !AviExtractor.DATES_H264_DANS_L_ORDRE_D_AFFICHAGE || pocType == 2) {
         return false;
      }
      if (pocType != 0) {
         throw new IllegalStateException("POC de type " + pocType + " non suivi");
      }
      if (frameDurationUs <= 0) {
         throw new IllegalStateException("SPS sans timing_info : duree d'image inconnue");
      }
      boolean idr = tranche[1] == 1;
      boolean nouveauGop = idr || !outputStarted;
      if (nouveauGop) {
         if (!idr && !isKeyframe) {
            return false;
         }
         prevPocMsb = 0;
         prevPocLsb = idr ? 0 : tranche[0];
      }
      int lsb = tranche[0];
      int demi = 1 << (pocLsbBits - 1);
      int msb = prevPocMsb;
      if (lsb < prevPocLsb && prevPocLsb - lsb >= demi) {
         msb += 2 * demi;
      } else if (lsb > prevPocLsb && lsb - prevPocLsb > demi) {
         msb -= 2 * demi;
      }
      int poc = Math.min(msb + lsb, msb + lsb + tranche[3]);
      if (tranche[2] != 0) {
         prevPocMsb = msb;
         prevPocLsb = lsb;
      }
      if (nouveauGop) {
         indexIdr = index;
         pocIdr = poc;
         timestampQueue.clear();
      }
      long timeUs = (indexIdr + (poc - pocIdr) / 2L) * frameDurationUs;
      if (!timestampQueue.add(timeUs)) {
         throw new IllegalStateException("date " + timeUs + " donnee deux fois (POC " + poc + ")");
      }
      pendingFrames.add(new long[] {index, size, flags, timeUs});
      emitNextFrame();
      return true;
   }

   /** Hands the oldest dated frame to the callback. */
   public void emitNextFrame() {
      long[] image = pendingFrames.poll();
      if (image == null) {
         return;
      }
      sortie.echantillon(image[3], (int) image[2], (int) image[1]);
      lastFrameIndex = (int) image[0];
      lastTimestampUs = image[3];
      outputStarted = true;
      imagesDatees++;
   }

   public void finish() {
      Log.i("LecteurExoPV", "reordonnanceurH264 piste " + id + " : " + imagesDatees
          + " images datees, derniere a " + lastTimestampUs + " us"
          + (failure == null ? "" : ", en echec : " + failure));
   }

   /** Stops dating for good; the first reason is kept. */
   public void fail(String motif) {
      if (failure == null) {
         failure = motif;
         Log.w("LecteurExoPV", "reordonnanceurH264 piste " + id + " en echec (bloc de "
             + currentChunkSize + " octets) : " + motif + " ; dates dans l'ordre de decodage");
      }
      reorderQueue.clear();
   }

   /**
    * Reads the NAL units of d[debut, fin) in Annex B: SPS and PPS are kept, the first slice header
    * is queued and ends the scan. Returns whether a slice was found.
    */
   private boolean lireNals(byte[] d, int debut, int fin) {
      int nal = prochainDebut(d, debut, fin);
      while (nal < fin) {
         int suivant = prochainDebut(d, nal, fin);
         int finNal = suivant < fin ? suivant - 3 : fin;
         int type = d[nal] & 0x1F;
         ParsableNalUnitBitArray bits = new ParsableNalUnitBitArray(d, nal + 1, finNal);
         if (type == NalUnitUtil.H264_NAL_UNIT_TYPE_SPS) {
            lireSps(bits);
         } else if (type == NalUnitUtil.H264_NAL_UNIT_TYPE_PPS) {
            bits.readUnsignedExpGolombCodedInt(); // pps id
            bits.readUnsignedExpGolombCodedInt(); // sps id
            bits.skipBit(); // entropy_coding_mode_flag
            bottomFieldPocPresent = bits.readBit();
         } else if (type == NalUnitUtil.H264_NAL_UNIT_TYPE_NON_IDR
               || type == NalUnitUtil.H264_NAL_UNIT_TYPE_IDR) {
            if (!spsLu) {
               throw new IllegalStateException("tranche sans SPS");
            }
            lireTranche(bits, type == NalUnitUtil.H264_NAL_UNIT_TYPE_IDR, (d[nal] >> 5) & 3);
            return true;
         }
         nal = suivant;
      }
      return false;
   }

   /** Position just after the next 00 00 01 start code at or after i, or fin. */
   private static int prochainDebut(byte[] d, int i, int fin) {
      for (; i + 2 < fin; i++) {
         if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
            return i + 3;
         }
      }
      return fin;
   }

   private void lireSps(ParsableNalUnitBitArray b) {
      int profil = b.readBits(8);
      b.skipBits(16); // contraintes, niveau
      b.readUnsignedExpGolombCodedInt(); // sps id
      separateColourPlane = false;
      if (profil == 100 || profil == 110 || profil == 122 || profil == 244 || profil == 44
          || profil == 83 || profil == 86 || profil == 118 || profil == 128 || profil == 138
          || profil == 139 || profil == 134 || profil == 135) {
         int chroma = b.readUnsignedExpGolombCodedInt();
         if (chroma == 3) {
            separateColourPlane = b.readBit();
         }
         b.readUnsignedExpGolombCodedInt(); // bit_depth_luma
         b.readUnsignedExpGolombCodedInt(); // bit_depth_chroma
         b.skipBit();
         if (b.readBit()) { // seq_scaling_matrix_present_flag
            for (int i = 0; i < (chroma != 3 ? 8 : 12); i++) {
               if (b.readBit()) {
                  sauterListeDEchelle(b, i < 6 ? 16 : 64);
               }
            }
         }
      }
      frameNumBits = b.readUnsignedExpGolombCodedInt() + 4;
      pocType = b.readUnsignedExpGolombCodedInt();
      if (pocType == 0) {
         pocLsbBits = b.readUnsignedExpGolombCodedInt() + 4;
      } else if (pocType == 1) {
         b.skipBit();
         b.readSignedExpGolombCodedInt();
         b.readSignedExpGolombCodedInt();
         for (int i = b.readUnsignedExpGolombCodedInt(); i > 0; i--) {
            b.readSignedExpGolombCodedInt();
         }
      }
      b.readUnsignedExpGolombCodedInt(); // max_num_ref_frames
      b.skipBit();
      b.readUnsignedExpGolombCodedInt(); // largeur
      b.readUnsignedExpGolombCodedInt(); // hauteur
      frameMbsOnly = b.readBit();
      if (!frameMbsOnly) {
         b.skipBit();
      }
      b.skipBit(); // direct_8x8_inference_flag
      if (b.readBit()) { // recadrage
         for (int i = 0; i < 4; i++) {
            b.readUnsignedExpGolombCodedInt();
         }
      }
      frameDurationUs = 0;
      if (b.readBit()) { // VUI
         if (b.readBit() && b.readBits(8) == 255) {
            b.skipBits(32); // sar_width, sar_height
         }
         if (b.readBit()) {
            b.skipBit();
         }
         if (b.readBit()) {
            b.skipBits(4);
            if (b.readBit()) {
               b.skipBits(24);
            }
         }
         if (b.readBit()) {
            b.readUnsignedExpGolombCodedInt();
            b.readUnsignedExpGolombCodedInt();
         }
         if (b.readBit()) { // timing_info_present_flag : deux tics par image
            long tic = (long) b.readBits(16) << 16 | b.readBits(16);
            long echelle = (long) b.readBits(16) << 16 | b.readBits(16);
            frameDurationUs = echelle == 0 ? 0 : 2 * tic * C.MICROS_PER_SECOND / echelle;
         }
      }
      spsLu = true;
   }

   private static void sauterListeDEchelle(ParsableNalUnitBitArray b, int taille) {
      int dernier = 8;
      int prochain = 8;
      for (int j = 0; j < taille; j++) {
         if (prochain != 0) {
            prochain = (dernier + b.readSignedExpGolombCodedInt() + 256) % 256;
         }
         dernier = prochain == 0 ? dernier : prochain;
      }
   }

   private void lireTranche(ParsableNalUnitBitArray b, boolean idr, int refIdc) {
      b.readUnsignedExpGolombCodedInt(); // first_mb_in_slice
      b.readUnsignedExpGolombCodedInt(); // slice_type
      b.readUnsignedExpGolombCodedInt(); // pps id
      if (separateColourPlane) {
         b.skipBits(2);
      }
      b.skipBits(frameNumBits);
      boolean champ = false;
      if (!frameMbsOnly) {
         champ = b.readBit();
         if (champ) {
            b.skipBit();
         }
      }
      if (idr) {
         b.readUnsignedExpGolombCodedInt(); // idr_pic_id
      }
      int lsb = 0;
      int deltaBas = 0;
      if (pocType == 0) {
         lsb = b.readBits(pocLsbBits);
         if (bottomFieldPocPresent && !champ) {
            deltaBas = b.readSignedExpGolombCodedInt();
         }
      }
      reorderQueue.add(new int[] {lsb, idr ? 1 : 0, refIdc, deltaBas});
   }
}
