/*
 * Feeds ExoPlayer a renderer list with an FFmpeg audio renderer forced to the front. When
 * regleCodecNeuf or coucheDeBaseDolbyVision is set, it also swaps the stock MediaCodec video
 * renderer for ConfiguredVideoRenderer. Both overrides first let NextRenderersFactory fill the
 * list and then edit it in place. The two properties must be set before the player is built,
 * because the lists are built then. BrarovexRadioPlayer leaves both unset, so its video list stays as
 * the parent built it.
 */
package com.brarovex.brarovex_gold

import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.FfmpegAudioRenderer
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

// Fabrique de rendus : FFmpeg audio en tete, rendu video MediaCodec remplacable.
class BrarovexRenderersFactory(
    context: android.content.Context,
) : NextRenderersFactory(context) {

    /**
     * If either this value or the next one is non-null, the video renderer is swapped, and both
     * are passed to ConfiguredVideoRenderer as they are.
     */
    var regleCodecNeuf: TemoinCodecNeuf? = null
    var coucheDeBaseDolbyVision: (() -> Any?)? = null

    /**
     * Place FfmpegAudioRenderer en position 0 (avant MediaCodecAudioRenderer).
     */
    override fun buildAudioRenderers(
        context: android.content.Context,
        extensionRendererMode: Int,
        mediaCodecSelector: androidx.media3.exoplayer.mediacodec.MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: androidx.media3.exoplayer.audio.AudioSink,
        eventHandler: android.os.Handler,
        eventListener: androidx.media3.exoplayer.audio.AudioRendererEventListener,
        out: java.util.ArrayList<androidx.media3.exoplayer.Renderer>,
    ) {
        super.buildAudioRenderers(
            context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback,
            audioSink, eventHandler, eventListener, out,
        )
        // Move any existing FfmpegAudioRenderer to index 0, or create one if absent.
        val existingIdx = out.indexOfFirst { it is FfmpegAudioRenderer }
        when {
            existingIdx > 0 -> {
                val ff = out.removeAt(existingIdx)
                out.add(0, ff)
                android.util.Log.i("BrarovexRenderersFactory", "Moved FfmpegAudioRenderer to index 0 (was $existingIdx)")
            }
            existingIdx == 0 -> { /* already first, nothing to do */ }
            else -> {
                try {
                    // Catching Throwable covers Errors as well as exceptions, so if the renderer
                    // cannot be built, the list stays as super built it and player creation goes
                    // on.
                    out.add(0, FfmpegAudioRenderer(eventHandler, eventListener, audioSink))
                    android.util.Log.i("BrarovexRenderersFactory", "Inserted FfmpegAudioRenderer at index 0 manually (extMode=$extensionRendererMode)")
                } catch (e: Throwable) {
                    android.util.Log.w("BrarovexRenderersFactory", "Could not instantiate FfmpegAudioRenderer", e)
                }
            }
        }
    }

    /**
     * Remplace le rendu vidéo MediaCodec standard par [ConfiguredVideoRenderer]
     * lorsqu'une regle de codec neuf ou une couche de base Dolby Vision est definie.
     */
    override fun buildVideoRenderers(
        context: android.content.Context,
        extensionRendererMode: Int,
        mediaCodecSelector: androidx.media3.exoplayer.mediacodec.MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: android.os.Handler,
        eventListener: androidx.media3.exoplayer.video.VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: java.util.ArrayList<androidx.media3.exoplayer.Renderer>,
    ) {
        super.buildVideoRenderers(
            context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback,
            eventHandler, eventListener, allowedVideoJoiningTimeMs, out,
        )
        // Sans regle ni couche de base, on garde le pipeline Media3 standard
        val regle = regleCodecNeuf
        val dv = coucheDeBaseDolbyVision
        if (regle == null && dv == null) return
        // Remplace le rendu MediaCodecVideoRenderer standard par la version surchargée.
        val videoIdx = out.indexOfFirst { it.javaClass == MediaCodecVideoRenderer::class.java }
        if (videoIdx < 0) {
            android.util.Log.w(
                "BrarovexRenderersFactory",
                "codecNeufSiLaResolutionChange : rendu vidéo MediaCodec introuvable, liste inchangée",
            )
            return
        }
        // Reconstruit le rendu avec les reglages de la fabrique.
        var builder = MediaCodecVideoRenderer.Builder(context)
            .setCodecAdapterFactory(codecAdapterFactory)
            .setMediaCodecSelector(mediaCodecSelector)
            .setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs)
            .setEnableDecoderFallback(enableDecoderFallback)
            .setEventHandler(eventHandler)
            .setEventListener(eventListener)
            .setMaxDroppedFramesToNotify(MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY)
            .experimentalSetParseAv1SampleDependencies(true)
            .experimentalSetLateThresholdToDropDecoderInputUs(15_000L)

        // The decode-only buffer flag option is applied only on API level 34 and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            builder = builder.experimentalSetEnableMediaCodecBufferDecodeOnlyFlag(false)
        }

        // Replacing the renderer at the same index keeps the order of the video renderers
        // unchanged.
        out[videoIdx] = ConfiguredVideoRenderer(
            builder, regle, context, dv,
        )
    }
}
