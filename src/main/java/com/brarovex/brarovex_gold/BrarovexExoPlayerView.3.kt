/*
 * Hosts an ExoPlayer inside a Flutter platform view and reports to Dart through an event sink,
 * sending maps tagged by "type": playback state and the media's audio, subtitle and video tracks.
 * All scheduling goes through a main-looper handler, which also drives an optional debug probe
 * that logs buffered duration every two seconds. Helpers read the current track groups and the
 * MP4V decoder list to name a likely cause when playback fails without an error, order MPEG-4
 * decoders software-first, and select an embedded subtitle track. exo and eventSink may be null,
 * and the emitters then do nothing.
 */
package com.brarovex.brarovex_gold

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File
import java.util.Locale

class BrarovexExoPlayerView(
    private val context: Context,
) : PlatformView, MethodChannel.MethodCallHandler {

    /**
     * The probe reposts itself through this handler, so removeCallbacks on it cancels any pending
     * tick.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var exo: ExoPlayer? = null
    private var eventSink: EventChannel.EventSink? = null
    private var externalSubtitleLanguage: String? = null

    // Sonde de tampon de débogage, relancée toutes les 2 s tant qu'elle est active.
    private val sondeTamponRunnable = object : Runnable {
        override fun run() {
            val player = exo
            // Checked on every tick, so clearing sondeTamponActive or releasing exo stops the loop
            // after at most one more run.
            if (!sondeTamponActive || player == null) return
            Log.i("BrarovexExoPV", "sonde tampon : ${player.totalBufferedDuration} ms")
            mainHandler.postDelayed(this, 2_000)
        }
    }
    private var sondeTamponActive = false

    // Cause probable d'un échec de lecture quand le lecteur ne remonte aucune erreur.
    private fun causeFormatSansErreur(player: ExoPlayer): String? {
        // Checks run in order and the first cause found wins; null means no known cause, including
        // when no tracks are known yet.
        causeDeLEnTeteAvi()?.let { return it }
        val groups = player.currentTracks.groups
        if (groups.isEmpty()) return null
        val video = groups.filter { it.type == C.TRACK_TYPE_VIDEO }
        val audio = groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        if (video.isEmpty()) return "AucunePisteVideo"
        // Passing true counts tracks that exceed device capabilities as supported, so only groups
        // with no usable decoder at all reach this branch.
        if (video.none { it.isSupported(true) }) {
            val mime = video.first().getTrackFormat(0).sampleMimeType ?: ""
            // Only the first video group's first format is examined; any other unsupported MIME
            // falls through to the later checks.
            if (mime in getMimesAnciensPourMpv()) return "PisteSansDecodeur@video:$mime"
        }
        // True when a selected video group has a selected track whose sample MIME is MP4V.
        val mp4vSelectionne = video.any { group ->
            group.isSelected && (0 until group.length).any { i ->
                group.isTrackSelected(i) && group.getTrackFormat(i).sampleMimeType == MimeTypes.VIDEO_MP4V
            }
        }
        if (mp4vSelectionne) {
            val decoders = MediaCodecSelector.DEFAULT.getDecoderInfos(MimeTypes.VIDEO_MP4V, false, false)
            if (decoders.none { estDecodeurLogiciel(it) }) return "DecodeurAbsentOuDefaillant@mp4v-es"
        }
        if (audio.isNotEmpty() && audio.none { it.isSupported(true) }) {
            return "PisteSansDecodeur@audio:" + (audio.first().getTrackFormat(0).sampleMimeType ?: "")
        }
        return null
    }

    private fun choisirSousTitreDejaDansLeMedia(player: ExoPlayer) {
        var pisteConnue = false
        // Starts from the current parameters, re-enables text, drops earlier text overrides and
        // prefers externalSubtitleLanguage or "und", with undetermined languages allowed so a
        // track can be chosen even without a language match.
        val builder = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setPreferredTextLanguage(externalSubtitleLanguage ?: "und")
            .setSelectUndeterminedTextLanguage(true)
        for (group in player.currentTracks.groups) {
            // Only the first text group whose first format has the id "brarovex-ext-sub" is forced by
            // override.
            if (group.type == C.TRACK_TYPE_TEXT && group.getTrackFormat(0).id == "brarovex-ext-sub") {
                builder.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
                pisteConnue = true
                break
            }
        }
        // Assigning the parameters changes the selection without preparing the media again.
        player.trackSelectionParameters = builder.build()
        Log.i(
            "BrarovexExoPV",
            "\ud83d\udcac arabeAttacheSansReconstruire : fichier d\u00e9j\u00e0 dans le m\u00e9dia \u21d2 s\u00e9lection seule, aucune reconstruction (piste connue=$pisteConnue)"
        )
    }

    // Décodeurs MPEG-4 : les logiciels d'abord, puis les matériels.
    private fun decodeursMpeg4Ordonnes(
        requiresSecure: Boolean,
        requiresTunneling: Boolean
    ): List<MediaCodecInfo> {
        val decoders = MediaCodecSelector.DEFAULT.getDecoderInfos(
            MimeTypes.VIDEO_MP4V, requiresSecure, requiresTunneling
        )
        val logiciels = decoders.filter { estDecodeurLogiciel(it) }
        // With no software decoder, the selector's own order is returned unchanged.
        if (logiciels.isEmpty()) return decoders
        val materiels = decoders.filter { !estDecodeurLogiciel(it) }
        // Each sublist keeps the selector's relative order, e.g. [hw1, sw1, hw2, sw2] becomes
        // [sw1, sw2, hw1, hw2].
        return logiciels + materiels
    }

    private fun demarrerSondeTampon() {
        // Removing first keeps a restart from scheduling a second loop.
        mainHandler.removeCallbacks(sondeTamponRunnable)
        // The probe runs only when a brarovex_debug entry exists in the app's external files
        // directory; any error turns it off.
        sondeTamponActive = try {
            File(context.getExternalFilesDir(null), "brarovex_debug").exists()
        } catch (_: Throwable) {
            false
        }
        if (sondeTamponActive) mainHandler.postDelayed(sondeTamponRunnable, 2_000)
    }

    // Critère x86 / émulateur local.
    private fun detectEmulatorLocally(): Boolean {
        // Any one of these files is enough; an exception counts as absent.
        val probeFiles = try {
            File("/dev/qemu_pipe").exists() || File("/dev/socket/qemud").exists() ||
            File("/system/lib/libc_malloc_debug_qemu.so").exists()
        } catch (e: Exception) {
            false
        }
        if (probeFiles) return true
        val supportedAbis = Build.SUPPORTED_ABIS.joinToString().lowercase(Locale.ROOT)
        // x86 counts only when no ARM ABI is listed, e.g. "x86_64, x86" qualifies but "x86_64,
        // arm64-v8a" does not.
        val isX86 = "x86" in supportedAbis && "arm" !in supportedAbis
        // A missing fingerprint becomes empty, which matches neither prefix.
        val fingerprint = (Build.FINGERPRINT ?: "").lowercase(Locale.ROOT)
        val opcodeGeneratedSignatures =
            fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
        return isX86 || opcodeGeneratedSignatures
    }

    // ── Utils ─────
    private fun emit(payload: Map<String, Any?>) {
        // Without a listener the payload is dropped.
        eventSink?.success(payload)
    }

    private fun emitState() {
        val player = exo ?: return
        emit(
            mapOf(
                "type" to "state",
                "playing" to player.isPlaying,
                "buffering" to (player.playbackState == Player.STATE_BUFFERING)
            )
        )
    }

    // ── Pistes : source de vérité = le média (les pistes qu'ExoPlayer voit).
    private fun emitTracks(tracks: Tracks) {
        val audio = mutableListOf<Map<String, Any?>>()
        val subtitles = mutableListOf<Map<String, Any?>>()
        val video = mutableListOf<Map<String, Any?>>()
        tracks.groups.forEachIndexed { groupIndex, group ->
            val type = group.type
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                // The id indexes into this Tracks snapshot and is only meaningful until the tracks
                // change, e.g. the second track of the third group is "2:1".
                val entry = mapOf(
                    "id" to "$groupIndex:$trackIndex",
                    "language" to (format.language ?: ""),
                    "label" to (format.label ?: ""),
                    "channels" to format.channelCount,
                    "selected" to group.isTrackSelected(trackIndex),
                    "codec" to (format.codecs ?: format.sampleMimeType ?: "")
                )
                // Groups of other types, such as metadata, are left out of the payload.
                when (type) {
                    C.TRACK_TYPE_AUDIO -> audio += entry
                    C.TRACK_TYPE_TEXT -> subtitles += entry
                    C.TRACK_TYPE_VIDEO -> video += entry
                }
            }
        }
        emit(mapOf("type" to "tracks", "audio" to audio, "subtitle" to subtitles, "video" to video))
    }

}
