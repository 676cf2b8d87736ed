/*
 * Implements five masking or naming functions behind one class, chosen by the kind passed at
 * construction and exposed as shared constants. Kind 0 turns a MediaCodecInfo into its codec name.
 * Kind 1 hands a URL string to MasqueUrl.maskUrl. Kinds 2 to 4 rebuild a string from numbered
 * elements of the matched value's a() result and replace the hidden parts with asterisks.
 */
package com.brarovex.brarovex_gold;

import V1.l_2;

import W1.h_2;
import W1.i_2;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;

import textscan.d_2;
import textscan.e_2;

public final class MaskingFunction extends i_2 implements l_2 {
   public static final MaskingFunction CODEC_NAME = new MaskingFunction(1, 0);
   public static final MaskingFunction URL_MASK = new MaskingFunction(1, 1);
   public static final MaskingFunction PATH_MASK = new MaskingFunction(1, 2);
   public static final MaskingFunction PATH_MASK_FULL = new MaskingFunction(1, 3);
   public static final MaskingFunction ID_MASK = new MaskingFunction(1, 4);

   public final int kind;

   public MaskingFunction(int arity, int kind) {
      super(arity);
      this.kind = kind;
   }

   public final Object invoke(Object value) {
      switch (this.kind) {
         case 0:
            MediaCodecInfo info = (MediaCodecInfo)value;
            h_2.e(info, "it");
            String name = info.name;
            h_2.d(name, "it.name");
            return name;
         case 1:
            String url = (String)value;
            h_2.e(url, "it");
            return MasqueUrl.maskUrl(url);
         case 2:
            e_2 pathMatch = (e_2)value;
            h_2.e(pathMatch, "m");
            return "/" + ((d_2)pathMatch.a()).get(1) + "/***/***/";
         case 3:
            e_2 fullMatch = (e_2)value;
            h_2.e(fullMatch, "m");
            return ((d_2)fullMatch.a()).get(1) + "/***/***/" + ((d_2)fullMatch.a()).get(2) + ((d_2)fullMatch.a()).get(3);
         default:
            e_2 idMatch = (e_2)value;
            h_2.e(idMatch, "m");
            return ((d_2)idMatch.a()).get(1) + "***";
      }
   }
}
