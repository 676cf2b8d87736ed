/*
 * Implements five masking or naming functions behind one class, chosen by the kind passed at
 * construction and exposed as shared constants. Kind 0 turns a MediaCodecInfo into its codec name.
 * Kind 1 hands a URL string to MasqueUrl.maskUrl. Kinds 2 to 4 rebuild a string from numbered
 * groups of the regex match and replace the hidden parts with asterisks.
 */
package com.brarovex.brarovex_gold;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;

import kotlin.text.MatchResult;

public final class MaskingFunction extends Lambda implements Function1 {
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
            Intrinsics.checkNotNullParameter(info, "it");
            String name = info.name;
            Intrinsics.checkNotNullExpressionValue(name, "it.name");
            return name;
         case 1:
            String url = (String)value;
            Intrinsics.checkNotNullParameter(url, "it");
            return MasqueUrl.maskUrl(url);
         case 2:
            MatchResult pathMatch = (MatchResult)value;
            Intrinsics.checkNotNullParameter(pathMatch, "m");
            return "/" + pathMatch.getGroupValues().get(1) + "/***/***/";
         case 3:
            MatchResult fullMatch = (MatchResult)value;
            Intrinsics.checkNotNullParameter(fullMatch, "m");
            return fullMatch.getGroupValues().get(1) + "/***/***/" + fullMatch.getGroupValues().get(2) + fullMatch.getGroupValues().get(3);
         default:
            MatchResult idMatch = (MatchResult)value;
            Intrinsics.checkNotNullParameter(idMatch, "m");
            return idMatch.getGroupValues().get(1) + "***";
      }
   }
}
