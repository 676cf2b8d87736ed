/*
 * Extends Media3's MediaCodecVideoRenderer to change two of its parent's decisions. When the
 * parent allows a codec to be reused across a format change, an optional TemoinCodecNeuf gate may
 * veto that reuse, judging by codec name and the two formats. For Dolby Vision input, when the
 * optional Function0 supplier answers true, the parent's decoder list is replaced by decoders for the
 * alternative base-layer format, sorted by support for the original format. Any failure, or an
 * empty base-layer list, leaves the parent's list in place.
 */
package com.brarovex.brarovex_gold;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ConfiguredVideoRenderer extends MediaCodecVideoRenderer {
   public final TemoinCodecNeuf codecGate;
   public final Context context;
   public final Function0 dolbyVisionEnabled;

   public ConfiguredVideoRenderer(Builder builder, TemoinCodecNeuf codecGate, Context context, Function0 dolbyVisionEnabled) {
      super(builder);
      this.codecGate = codecGate;
      this.context = context;
      this.dolbyVisionEnabled = dolbyVisionEnabled;
   }

   public final DecoderReuseEvaluation canReuseCodec(MediaCodecInfo codecInfo, Format oldFormat, Format newFormat) {
      Intrinsics.checkNotNullParameter(codecInfo, "codecInfo");
      Intrinsics.checkNotNullParameter(oldFormat, "oldFormat");
      Intrinsics.checkNotNullParameter(newFormat, "newFormat");
      DecoderReuseEvaluation evaluation = super.canReuseCodec(codecInfo, oldFormat, newFormat);
      Intrinsics.checkNotNullExpressionValue(evaluation, "super.canReuseCodec(code…fo, oldFormat, newFormat)");
      // REUSE_RESULT_NO means the parent already refused reuse, so the gate is asked only when
      // reuse was allowed. A veto rebuilds the evaluation with REUSE_RESULT_NO, keeping the
      // parent's discard reasons and adding the app override and resolution change.
      if (evaluation.result != DecoderReuseEvaluation.REUSE_RESULT_NO && this.codecGate != null) {
         String name = codecInfo.name;
         Intrinsics.checkNotNullExpressionValue(name, "codecInfo.name");
         if (this.codecGate.interditLaReutilisation(name, oldFormat, newFormat)) {
            return new DecoderReuseEvaluation(codecInfo.name, oldFormat, newFormat, DecoderReuseEvaluation.REUSE_RESULT_NO,
                evaluation.discardReasons | DecoderReuseEvaluation.DISCARD_REASON_APP_OVERRIDE
                    | DecoderReuseEvaluation.DISCARD_REASON_VIDEO_RESOLUTION_CHANGED);
         }
      }

      return evaluation;
   }

   public final List getDecoderInfos(MediaCodecSelector mediaCodecSelector, Format format, boolean requiresSecureDecoder) throws MediaCodecUtil.DecoderQueryException {
      Intrinsics.checkNotNullParameter(mediaCodecSelector, "mediaCodecSelector");
      Intrinsics.checkNotNullParameter(format, "format");
      List<MediaCodecInfo> decoderInfos = super.getDecoderInfos(mediaCodecSelector, format, requiresSecureDecoder);
      Intrinsics.checkNotNullExpressionValue(decoderInfos, "super.getDecoderInfos(me…t, requiresSecureDecoder)");
      Function0 enabled = this.dolbyVisionEnabled;
      // Only a sample MIME type of exactly video/dolby-vision, with a supplier set, takes the swap
      // path.
      if (enabled != null && Intrinsics.areEqual(format.sampleMimeType, "video/dolby-vision")) {
         List<MediaCodecInfo> baseLayerInfos;
         try {
            // The supplier is asked on every decoder query, so a changed answer applies from the
            // next query on.
            if (!(Boolean)enabled.invoke()) {
               return decoderInfos;
            }

            baseLayerInfos = MediaCodecUtil.getAlternativeDecoderInfos(mediaCodecSelector, format, requiresSecureDecoder, false);
         } catch (Throwable error) {
            Log.w("BrarovexExoPV", "dolbyVisionCoucheDeBaseSurFireTv : liste de la couche de base illisible (" + error + ") ⇒ décodeurs d'avant");
            return decoderInfos;
         }

         Intrinsics.checkNotNullExpressionValue(baseLayerInfos, "try {\n            if (!r… return normale\n        }");
         if (baseLayerInfos.isEmpty()) {
            Log.i("BrarovexExoPV", "🎞️ dolbyVisionCoucheDeBaseSurFireTv : " + format.codecs + " sans couche de base lisible ⇒ décodeurs d'avant");
            return decoderInfos;
         }

         List<MediaCodecInfo> sortedInfos = MediaCodecUtil.getDecoderInfosSortedByFormatSupport(baseLayerInfos, format);
         Intrinsics.checkNotNullExpressionValue(sortedInfos, "getDecoderInfosSortedByF…te, coucheDeBase, format)");
         String codecs = format.codecs;
         // These name lists only feed the log line that compares the chosen decoders with the
         // replaced ones.
         ArrayList<String> sortedNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedInfos, 10));
         Iterator<MediaCodecInfo> iterator = sortedInfos.iterator();

         while(iterator.hasNext()) {
            sortedNames.add(iterator.next().name);
         }

         ArrayList<String> previousNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(decoderInfos, 10));
         iterator = decoderInfos.iterator();

         while(iterator.hasNext()) {
            previousNames.add(iterator.next().name);
         }

         Log.w("BrarovexExoPV", "🎞️ dolbyVisionCoucheDeBaseSurFireTv : " + codecs + " ⇒ couche de base " + sortedNames + " (au lieu de " + previousNames + ")");
         return sortedInfos;
      }

      return decoderInfos;
   }
}
