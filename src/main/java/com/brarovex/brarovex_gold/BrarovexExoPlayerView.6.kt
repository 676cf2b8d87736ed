/*
 * Hosts an ExoPlayer inside a FrameLayout that Flutter shows as a platform view, with a method
 * channel for commands and an event channel for reports sent back to Dart. Most of its state is
 * flag fields that the playback, recovery and watchdog routines read and reset. The two watchdog
 * checks confirm that the same URL is still current and that no frame has appeared before they
 * hand over to a recovery reload. Track choices arrive as opaque "group:track" ids and become
 * TrackSelectionOverride entries. dispose detaches both channels before releasing the player.
 */
package com.brarovex.brarovex_gold

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.brarovex.brarovex_gold.avi.ExtracteursAviAvecBourrage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.Locale

class BrarovexExoPlayerView(
    private val context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
) : PlatformView, MethodChannel.MethodCallHandler {

    /**
     * Sole parent of the current SurfaceView; surface replacement swaps children here by index, so
     * the video keeps its stacking slot.
     */
    private val container = FrameLayout(context)
    private var exo: ExoPlayer? = null
    private var surfaceView: SurfaceView? = null

    private val methodChannel: MethodChannel
    private val eventChannel: EventChannel

    /**
     * Compared with the url captured by each watchdog check; a mismatch means a newer load has
     * started, so the stale check returns without acting.
     */
    private var currentUrl: String? = null
    var isLive = false
    internal var livePureMode = false
    /**
     * startPositionPolling zeroes this for live streams; for non-live content, a positive count at
     * polling start sets repartieSansTenir instead.
     */
    internal var stallReconnects = 0
    internal var repartieSansTenir = false
    internal val mainHandler: Handler
    internal var lastProgressAt = 0L
    /**
     * While non-null, neither watchdog starts another recreation; dispose removes it from
     * mainHandler and clears it.
     */
    internal var pendingRecovery: Runnable? = null
    private var lastProgressMs = -1L
    internal var gelEpuiseSignale = false
    internal var compteRefuseSignale = false
    internal var refusDefinitifSignale = false

    /**
     * While true, selectTrackByOpaqueId ignores an automatic "no" text selection.
     */
    private var forceFrPosee = false
    /**
     * Latch for surEnTeteAviAmputee; it is set only once a cause exists, so calls that find no
     * cause leave later calls free to emit.
     */
    private var formatSansErreurSignale = false
    /**
     * Read by sonderDecodeursDisponibles; while null, the decoder probe logs nothing.
     */
    private var derniereFormatVideo: Format? = null
    private lateinit var extracteursAvi: ExtracteursAviAvecBourrage
    private var firstFrameRendered = false
    internal var hwRecreateDone = false
    internal var isReleasing = false
    private var langueAudioChoisie: String? = null
    private var plageRendueSurSurface: String? = null
    private var surfaceNeuveDemandee = false
    private var surfaceUtiliseeEnHdr = false
    private var surfaceUtiliseeEnLogiciel = false
    /**
     * Marked volatile, so a write made on any thread is visible to other threads, including the
     * main thread that puts it into the formatSansErreur event.
     */
    @Volatile
    internal var urlFinaleResolue: String? = null
    /**
     * Set only by text selections: true for "no", false for any other text id.
     */
    private var userDisabledSubtitles = false
    /**
     * Set to true by every text selection, whether "no", "auto" or an explicit track.
     */
    internal var userTextChoiceActive = false
    internal var videoOutputSeen = false

    private val positionRunnable: Runnable
    private val stallRunnable: Runnable

    // Watchdog de la 1re image : ne recrée le décodeur que si rien n'a été
    // rendu alors que le buffer a nettement avancé.
    private fun confirmationAvantRecreation(url: String) {
        val player = exo ?: return
        if (currentUrl != url) return
        if (firstFrameRendered || videoOutputSeen) {
            Log.i(
                "BrarovexExoPV",
                "🐕✅ confirmationAvantRecreation : le décodeur a rendu/sorti entre-temps → PAS de recréation (fausse alerte évitée)"
            )
            return
        }
        // A recreation happens at most once: it is skipped once hwRecreateDone is set or while a
        // recovery is already queued.
        if (!hwRecreateDone && pendingRecovery == null) {
            val bufferedPosition = player.bufferedPosition
            val currentPosition = player.currentPosition
            // Example: buffered 4000 ms at position 2000 ms gives 4000 > 3500, so recovery runs;
            // buffered 3000 ms at the same position does not. A stuck decoder is assumed only when
            // more than 1.5 s of media is waiting unrendered.
            if (bufferedPosition > 1500 + currentPosition) {
                Log.w(
                    "BrarovexExoPV",
                    "🐕 Watchdog 1re image : décodeur coincé CONFIRMÉ (buffered=${bufferedPosition}ms pos=${currentPosition}ms, 0 rendu après +1 s) → recréation HW"
                )
                // Live pure mode goes through its own retry path with a reason label and never
                // reaches recoverReload(false).
                if (livePureMode) {
                    livePureRetryOrGiveUp("watchdog-stuck")
                    return
                }
                recoverReload(false)
            }
        }
    }

    /**
     * Later variant of the first-frame check. It also stops when playback is already running or a
     * refusal has been signalled. It has no live-pure branch, so it always calls
     * recoverReload(false) when the 1.5 s buffer lead holds.
     */
    private fun chienDeGardeAttendLeDecodeurRecent(url: String) {
        val player = exo ?: return
        if (currentUrl != url || player.isPlaying || compteRefuseSignale || refusDefinitifSignale) return
        if (firstFrameRendered || videoOutputSeen) {
            Log.i(
                "BrarovexExoPV",
                "🐕✅ chienDeGardeAttendLeDecodeurRecent : image rendue / sortie entre-temps → PAS de recréation"
            )
            return
        }
        if (!hwRecreateDone && pendingRecovery == null) {
            val bufferedPosition = player.bufferedPosition
            val currentPosition = player.currentPosition
            if (bufferedPosition > 1500 + currentPosition) {
                Log.w(
                    "BrarovexExoPV",
                    "🐕 chienDeGardeAttendLeDecodeurRecent : toujours 0 rendu après +3 s (buffered=${bufferedPosition}ms pos=${currentPosition}ms) → recréation HW"
                )
                recoverReload(false)
            }
        }
    }

    /**
     * Signale immédiatement à Dart la cause de format AVI, sans attendre
     * l'état PRÊT. Garde-fous : fabrique encore courante, live exclu, lecteur
     * présent, une seule émission par lecture.
     */
    private fun surEnTeteAviAmputee(fabrique: ExtracteursAviAvecBourrage) {
        // The lateinit field may still be unset, and reading it before assignment would throw
        // UninitializedPropertyAccessException.
        if (!::extracteursAvi.isInitialized) return
        // The identity comparison drops callbacks from a factory that has since been replaced, so
        // an earlier load cannot report into the current one.
        if (fabrique !== extracteursAvi || isLive || isReleasing || formatSansErreurSignale) return
        if (exo == null) return
        val cause = causeDeLEnTeteAvi() ?: return
        formatSansErreurSignale = true
        Log.w(
            "BrarovexExoPV",
            "🎞️ videoBruteEchecRapide / pisteIgnoreeRouvreAvecMpv : en-tête AVI lu, $cause ⇒ cause de format envoyée à Dart SANS attendre l'état PRÊT"
        )
        emit(
            mapOf(
                "type" to "formatSansErreur",
                "format" to cause,
                "finale" to urlFinaleResolue
            )
        )
    }

    // Remplace la SurfaceView (même rang, même échelle) quand elle a servi à un
    // décodeur logiciel ou HDR, ou quand une surface neuve a été demandée.
    private fun surfaceNeuveApresDecodeurLogiciel() {
        if (!surfaceUtiliseeEnLogiciel && !surfaceUtiliseeEnHdr && !surfaceNeuveDemandee) return
        val ancienne = surfaceView ?: return
        // HDR takes precedence over software in the label; when only surfaceNeuveDemandee is set,
        // the 4K label is used.
        val cause = if (surfaceUtiliseeEnHdr) {
            "HDR/Dolby Vision"
        } else if (surfaceUtiliseeEnLogiciel) {
            "logiciel"
        } else {
            "montée vers 4K"
        }
        // Flags are cleared before the swap, so the next call returns at once unless one of them
        // is set again.
        surfaceUtiliseeEnLogiciel = false
        surfaceUtiliseeEnHdr = false
        surfaceNeuveDemandee = false
        plageRendueSurSurface = null
        val indexOfChild = container.indexOfChild(ancienne)
        // A negative index means the old view was not a child, so the new one goes in at index 0.
        val rang = if (indexOfChild >= 0) indexOfChild else 0
        // Scale is copied so that any zoom applied to the old surface carries over.
        val scaleX = ancienne.scaleX
        val scaleY = ancienne.scaleY
        // A failed removal is swallowed so that the replacement still goes ahead.
        try {
            container.removeView(ancienne)
        } catch (_: Throwable) {
        }
        val neuve = SurfaceView(context)
        neuve.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        neuve.scaleX = scaleX
        neuve.scaleY = scaleY
        container.addView(neuve, rang)
        surfaceView = neuve
        Log.w(
            "BrarovexExoPV",
            "🧼 surfaceNeuveApresDecodeurLogiciel : SurfaceView remplacée (rang=$rang, cause=$cause) avant l'attachement du décodeur"
        )
        emit(mapOf("type" to "surfaceNeuve"))
    }

    // Pour un type vidéo, place les décodeurs purement logiciels en tête de liste.
    private fun decodeursLogicielsDabord(
        mime: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean
    ): List<MediaCodecInfo> {
        val decoderInfos = MediaCodecSelector.DEFAULT.getDecoderInfos(
            mime,
            requiresSecureDecoder,
            requiresTunnelingDecoder
        )
        // Example: for video/avc with [hwA, swB, hwC], the result is [swB, hwA, hwC], and filter
        // keeps the order within each group. Non-video types, and lists with no software decoder,
        // come back unchanged.
        if (mime.startsWith("video/")) {
            val logiciels = decoderInfos.filter { it.softwareOnly }
            if (logiciels.isNotEmpty()) {
                return logiciels + decoderInfos.filter { !it.softwareOnly }
            }
        }
        return decoderInfos
    }

    // Journalise les décodeurs disponibles pour le dernier format vidéo après un
    // échec de décodage (et pour la couche de base d'un flux Dolby Vision).
    internal fun sonderDecodeursDisponibles(error: PlaybackException) {
        // Joins decoder names with joinToString's default ", " separator, returns "AUCUN" for an
        // empty list, and returns the exception text instead of throwing, so the probe cannot
        // disturb error handling.
        fun lister(m: String): String {
            return try {
                val decoderInfos = MediaCodecUtil.getDecoderInfos(m, false, false)
                val liste = decoderInfos.joinToString { it.name }
                if (liste.isEmpty()) "AUCUN" else liste
            } catch (e: Throwable) {
                "indisponible ($e)"
            }
        }

        val errorCode = error.errorCode
        // Only the three decoder-related error codes trigger the probe; every other failure
        // returns silently.
        if (errorCode != PlaybackException.ERROR_CODE_DECODING_FAILED &&
            errorCode != PlaybackException.ERROR_CODE_DECODER_INIT_FAILED &&
            errorCode != PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
        ) return
        val format = derniereFormatVideo ?: return
        val sampleMimeType = format.sampleMimeType ?: return
        val codecs = (format.codecs ?: "").lowercase(Locale.ROOT)
        // Codecs are lowercased first, so "DVAV" matches too. Dolby Vision strings starting with
        // dvav or dva1 map to an AVC base layer and any other Dolby Vision string to HEVC;
        // non-Dolby-Vision formats get no base-layer line.
        val coucheDeBase = if (!sampleMimeType.contains("dolby-vision")) {
            null
        } else if (!codecs.startsWith("dvav") && !codecs.startsWith("dva1")) {
            "video/hevc"
        } else {
            "video/avc"
        }
        Log.w("BrarovexExoPV", "🔬 SONDE DÉCODEUR — échec " + error.errorCodeName)
        Log.w(
            "BrarovexExoPV",
            "🔬   format   : codecs=" + format.codecs + " mime=" + sampleMimeType +
                " " + format.width + "x" + format.height
        )
        Log.w("BrarovexExoPV", "🔬   pour " + sampleMimeType + " : " + lister(sampleMimeType))
        if (coucheDeBase != null) {
            Log.w("BrarovexExoPV", "🔬   couche de base " + coucheDeBase + " : " + lister(coucheDeBase))
        }
    }

    /**
     * Restarts both periodic tasks: positionRunnable is posted at once and stallRunnable after
     * 2000 ms. Removing each one first keeps a single pending copy even under repeated calls. The
     * progress fields are reset, so the stall check measures from this moment.
     */
    internal fun startPositionPolling() {
        mainHandler.removeCallbacks(positionRunnable)
        mainHandler.post(positionRunnable)
        mainHandler.removeCallbacks(stallRunnable)
        lastProgressMs = -1L
        lastProgressAt = SystemClock.uptimeMillis()
        if (isLive) {
            stallReconnects = 0
        } else if (stallReconnects > 0) {
            repartieSansTenir = true
        }
        gelEpuiseSignale = false
        mainHandler.postDelayed(stallRunnable, 2000L)
    }

    /**
     * Accepts "no", "auto" or "group:track", the group and track being indices into the player's
     * current track groups.
     */
    private fun selectTrackByOpaqueId(id: String, trackType: Int, auto: Boolean = false) {
        val ex = exo ?: return
        // Une désactivation automatique ne retire pas la piste française forcée ;
        // les désactivations utilisateur (auto=false) restent honorées.
        if (auto && id == "no" && trackType == C.TRACK_TYPE_TEXT && forceFrPosee) {
            Log.i("BrarovexExoPV", "💬 sousTitreForceSurvitAuReglageOff : desactivation automatique ignoree, la piste FORCED francaise est conservee")
            return
        }
        // Choix explicite de sous-titres : mémorisé pour la suite.
        if (trackType == C.TRACK_TYPE_TEXT) {
            userTextChoiceActive = true
            userDisabledSubtitles = id == "no"
        }
        // « no » sur le texte : désactive la piste et efface tout override mémorisé.
        if (id == "no" && trackType == C.TRACK_TYPE_TEXT) {
            ex.trackSelectionParameters = ex.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .build()
            return
        }
        if (id == "auto") {
            // Si on revient sur audio "auto", reset la langue choisie (plus de contrainte de langue)
            if (trackType == C.TRACK_TYPE_AUDIO) langueAudioChoisie = null
            ex.trackSelectionParameters = ex.trackSelectionParameters
                .buildUpon()
                .clearOverridesOfType(trackType)
                .setTrackTypeDisabled(trackType, false)
                .build()
            return
        }
        val parts = id.split(":")
        // Example: "1:0" selects track 0 of group 1, while "1", "a:b", or an index past the end of
        // the groups or of the group returns without any change.
        if (parts.size != 2) return
        val groupIndex = parts[0].toIntOrNull() ?: return
        val trackIndex = parts[1].toIntOrNull() ?: return
        val groups = ex.currentTracks.groups
        if (groupIndex >= groups.size) return
        val group = groups[groupIndex]
        if (trackIndex >= group.length) return
        // Mémorise la langue du choix audio.
        if (trackType == C.TRACK_TYPE_AUDIO) {
            langueAudioChoisie = try {
                group.getTrackFormat(trackIndex).language
            } catch (_: Throwable) {
                null
            }
            Log.i("BrarovexExoPV", "sousTitreNeChangePlusLaLangueAudio : langue audio choisie = $langueAudioChoisie")
        }
        // setOverrideForType replaces any earlier override of the same track type, and re-enabling
        // the type undoes an earlier "no".
        val override = TrackSelectionOverride(group.mediaTrackGroup, listOf(trackIndex))
        ex.trackSelectionParameters = ex.trackSelectionParameters
            .buildUpon()
            .setOverrideForType(override)
            .setTrackTypeDisabled(trackType, false)
            .build()
    }

    private fun uriDeSousTitre(path: String): String {
        return if (!path.startsWith("http") && !path.startsWith("file:") && !path.startsWith("content:")) {
            "file://$path"
        } else {
            path
        }
    }

    override fun dispose() {
        // Handlers are detached before the release, so no channel calls arrive while the player is
        // being torn down.
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        pendingRecovery?.let { mainHandler.removeCallbacks(it) }
        pendingRecovery = null
        releasePlayer()
    }

    /**
     * Returns the container rather than the SurfaceView, so surface swaps inside it never change
     * the view Flutter holds.
     */
    override fun getView(): View = container
}
