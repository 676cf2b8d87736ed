/*
 * Wraps a Media3 ExoPlayer in a Flutter platform view: it builds the media item for the current
 * URL, which may be rewritten through a tunnel and may carry an external or dormant subtitle, and
 * it recovers playback by reconnecting or by releasing and recreating the player.
 * rebuildMediaItem, reconnecterApresFinDeFluxLive and recoverReload all read the same refusal
 * flags, and once any of them is set no reload happens. Delayed work runs on the main-looper
 * handler. Each delayed runnable checks that currentUrl is unchanged before it acts. The
 * frozen-image detector fields are reset for every new source, so that detection starts fresh.
 */
package com.brarovex.brarovex_gold

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.brarovex.brarovex_gold.avi.ExtracteursAviAvecBourrage
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class BrarovexExoPlayerView(
    private val context: Context,
    creationParams: Map<String?, Any?>?,
) : PlatformView, MethodChannel.MethodCallHandler {

    /**
     * All delayed recoveries, wedge checks and end-of-stream reconnects are posted here, so they
     * run one after another on the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * lever() is called just before every new source is set in rebuildMediaItem.
     */
    private val temoinCodecNeuf: TemoinCodecNeuf

    internal var exo: ExoPlayer? = null

    /**
     * When true, end-of-stream reconnects are skipped both before posting and when the posted task
     * runs.
     */
    internal var isReleasing: Boolean = false
    internal var currentUrl: String? = null

    /**
     * Selects the tunnel rewrite, the start position (Live never resumes) and the live branches of
     * recovery.
     */
    @JvmField var isLive: Boolean = false
    internal var livePureMode: Boolean = false

    // external subtitle wiring
    internal var externalSubtitleUri: String? = null
    private var externalSubtitleLanguage: String? = null
    private var externalSubtitleMime: String? = null
    private var userDisabledSubtitles: Boolean = false
    private var firstFrameRendered: Boolean = false

    /**
     * May still be uninitialized when a rebuild runs, so rebuildMediaItem checks isInitialized
     * before using it.
     */
    private lateinit var extracteursAvi: ExtracteursAviAvecBourrage

    /**
     * Shown in the VOD error message after repeated frameless hardware recreations, or "aucune"
     * when null.
     */
    internal var derniereCauseDecodeur: String? = null
    /**
     * Counts recreations that showed no frame by the wedge check. At 2 it escalates and is then
     * reset to 0.
     */
    private var failedRecoveries = 0

    private var forceSwThisStream = false

    /**
     * Start position for a VOD rebuild without restorePosition, ignored while awaitingFreshStart
     * is set.
     */
    internal var vodResumeMs = 0L
    /**
     * Cancelled before a new recreation is posted, so only one recreation is queued at a time.
     */
    internal var pendingRecovery: Runnable? = null
    /**
     * Also reposted by itself while waiting on a silent live source.
     */
    private var pendingWedgeCheck: Runnable? = null

    // delay between releasing the player and recreating it
    private val halSettleMs: Long

    // Langue audio explicitement choisie, réappliquée après une reconstruction qui garde la position.
    private fun reappliquerLangueAudioChoisie() {
        // Without an explicit choice, nothing is reapplied and the player's current preference
        // stays.
        val langue = langueAudioChoisie ?: return
        val player = exo ?: return
        try {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setPreferredAudioLanguage(langue).build()
            Log.i("BrarovexExoPV", "sousTitreNeChangePlusLaLangueAudio : langue audio REAPPLIQUEE apres reconstruction = $langue")
        } catch (e: Throwable) {
            Log.w("BrarovexExoPV", "sousTitreNeChangePlusLaLangueAudio : echec de reapplication ($e)")
        }
    }

    // Rebuilds the MediaItem (tunnel rewrite, forced DNS, external or dormant subtitle) and prepares the player again.
    private fun rebuildMediaItem(restorePosition: Boolean, urlOverride: String? = null, sansTunnel: Boolean = false) {
        // Needs both a player and a URL and returns quietly without them. urlOverride wins over
        // currentUrl but does not replace it.
        val player = exo ?: return
        val url = urlOverride ?: currentUrl ?: return
        // Each refusal flag blocks any reload of this stream until it is cleared elsewhere.
        if (lecteurArreteSousFenetre) {
            Log.i("BrarovexExoPV", "🛑 lecteurALArretSousLaFenetre : rechargement refusé (fenêtre d'échec ouverte)")
            return
        }
        if (compteRefuseSignale) {
            Log.i("BrarovexExoPV", "🚫 compteRefuse453 : rechargement refusé (compte refusé sur ce flux)")
            return
        }
        if (refusDefinitifSignale) {
            Log.i("BrarovexExoPV", "🚫 refusDefinitifSansRelance : rechargement refusé (refus définitif sur ce flux)")
            return
        }
        // Example: a VOD with sansTunnel false goes through the tunnel only when
        // KdVpnLive.pourTout is true, while Live always does unless sansTunnel is set.
        val parLeTunnel = !sansTunnel && (isLive || KdVpnLive.pourTout(context))
        val urlLue = if (parLeTunnel) KdVpnLive.reecrire(context, url) else url
        val inchangee = urlLue == url
        // True only if the rewrite really changed the URL. An unchanged result counts as a direct
        // source.
        sourceParLeTunnel = !inchangee
        KdVpnLive.noterLecteur(this, isLive && !inchangee)
        // Runs only when the tunnel was neither used nor explicitly excluded by sansTunnel.
        if (!sansTunnel && !parLeTunnel) {
            KdVpnLive.arreterApresCoupureVod(context)
        }
        var reglage: DnsForceKotlin.Reglage? = null
        // A failure here is swallowed and leaves dnsForceFlux null, so the stream plays without a
        // forced DNS setting.
        try {
            reglage = DnsForceKotlin.pourCeFlux(context, urlLue, url, isLive)
        } catch (e: Throwable) {
        }
        dnsForceFlux = reglage
        val builder = MediaItem.Builder().setUri(Uri.parse(urlLue))
        // the explicit external subtitle wins over the dormant one
        val sousTitreExterne = !externalSubtitleUri.isNullOrEmpty()
        // The external subtitle takes precedence, and the dormant one is used only when no
        // external URI is set.
        val subUri = if (sousTitreExterne) externalSubtitleUri else sousTitreDormantUri
        val avecSousTitre = !subUri.isNullOrEmpty()
        sousTitreDansLeMedia = if (avecSousTitre) subUri else null
        if (avecSousTitre) {
            val configuration = MediaItem.SubtitleConfiguration.Builder(Uri.parse(subUri!!))
                .setMimeType(if (sousTitreExterne) externalSubtitleMime else sousTitreDormantMime)
                .setLanguage((if (sousTitreExterne) externalSubtitleLanguage else sousTitreDormantLangue) ?: "und")
                .setId("brarovex-ext-sub")
                .setSelectionFlags(if (sousTitreExterne) 3 else 0)
                .build()
            builder.setSubtitleConfigurations(listOf(configuration))
        }
        val item = builder.build()
        if (::extracteursAvi.isInitialized) {
            extracteursAvi.oublierPisteIgnoree()
        }
        journalEtatDeBanc("SOURCE restaure=$restorePosition")
        temoinCodecNeuf.lever()
        // Keeps the current position and play/pause state across the rebuild, then reapplies the
        // chosen audio language.
        if (restorePosition) {
            val position = player.currentPosition
            val playWhenReady = player.playWhenReady
            player.setMediaItem(item, position)
            player.prepare()
            player.playWhenReady = playWhenReady
            reappliquerLangueAudioChoisie()
        } else {
            // Example: a VOD with vodResumeMs 90000 and awaitingFreshStart false starts at 90 s.
            // Live always starts from the default position.
            val reprise = if (!isLive && !awaitingFreshStart) vodResumeMs else 0L
            if (reprise > 0L) {
                player.setMediaItem(item, reprise)
            } else {
                player.setMediaItem(item)
                if (!isLive) {
                    // A VOD with no resume point is explicitly sought to the start.
                    player.seekTo(0L)
                }
            }
            player.prepare()
        }
        // Track selection is changed only for an external subtitle. A dormant subtitle leaves the
        // text-track settings as they were.
        if (avecSousTitre && sousTitreExterne) {
            // The user's choice to disable subtitles survives the rebuild: text stays off and
            // overrides are cleared.
            if (userDisabledSubtitles) {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).clearOverridesOfType(C.TRACK_TYPE_TEXT).build()
                Log.i("BrarovexExoPV", "External subtitle present but user disabled subtitles — keeping TEXT off after rebuild")
            } else {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setPreferredTextLanguage(externalSubtitleLanguage ?: "und")
                    .setSelectUndeterminedTextLanguage(true).build()
                Log.i(
                    "BrarovexExoPV",
                    "External subtitle wired: " + MasqueUrl.maskUrl(subUri) +
                        " (mime=$externalSubtitleMime lang=$externalSubtitleLanguage)"
                )
            }
        }
    }

    /**
     * While true, VOD rebuilds ignore vodResumeMs and start from 0.
     */
    private var awaitingFreshStart = false
    private var sousTitreDormantUri: String? = null
    private var sousTitreDormantLangue: String? = null
    private var sousTitreDormantMime: String? = null
    private var langueAudioChoisie: String? = null

    /**
     * URI of the subtitle actually attached to the last built item, or null when there is none.
     */
    private var sousTitreDansLeMedia: String? = null
    /**
     * Volatile, so a read from another thread sees the latest setting chosen in rebuildMediaItem.
     */
    @Volatile private var dnsForceFlux: DnsForceKotlin.Reglage? = null
    // true when the URL handed to the player was rewritten through the tunnel
    internal var sourceParLeTunnel: Boolean = false

    private var lecteurArreteSousFenetre = false
    internal var compteRefuseSignale = false
    internal var refusDefinitifSignale = false

    internal var lastProgressAt = 0L
    /**
     * Shared budget between end-of-stream reconnects and maxStallReconnects.
     */
    private var stallReconnects = 0
    private val maxStallReconnects: Int
    private val stallThresholdMs: Long
    private val intervalleMinFinDeFluxMs: Long
    private var dernierCompteImagesRendues = 0            // -1 after a reset of the frozen-image detector
    private var dernierInstantImageRendue = 0L            // uptime ms of the last change of that count

    private var imageFigeeSignalee = false                 // frozen image already reported for this stream?
    private var attentesSourceMuette = 0                   // waits granted when no data arrived after a recreation
    private var derniereReconnexionFinDeFlux = 0L           // uptime ms of the last end-of-stream reconnect

    internal var abonnementAilleursSignale = false

    /**
     * Acts only while playback is wanted (playWhenReady) and no account or stream refusal has been
     * flagged.
     */
    internal fun reconnecterApresFinDeFluxLive() {
        val player = exo
        if (player == null || isReleasing) return
        if (!player.playWhenReady) return
        // no reconnection once the account or the stream has been refused
        if (abonnementAilleursSignale || compteRefuseSignale || refusDefinitifSignale) return

        val now = SystemClock.uptimeMillis()

        // Immediate reconnection only within the reconnect budget and the minimum interval.
        val dansLeBudget = stallReconnects < maxStallReconnects
        // Example: last reconnect at uptime 50 000, interval 20 000, call at 60 000 gives 10 000 <
        // 20 000, so it waits for the watchdog. A value of 0 means none yet.
        val assezEloiingDeLaDerniere = derniereReconnexionFinDeFlux <= 0L ||
            (now - derniereReconnexionFinDeFlux) >= intervalleMinFinDeFluxMs

        if (dansLeBudget && assezEloiingDeLaDerniere) {
            derniereReconnexionFinDeFlux = now
            stallReconnects++
            lastProgressAt = now
            reinitDetecteurImageFigee()
            Log.w(
                "BrarovexExoPV",
                "🧊 finDeFluxLiveReconnexionImmediate : fin du flux Live (FIN) ⇒ " +
                    "reconnexion live edge TOUT DE SUITE ($stallReconnects/$maxStallReconnects) " +
                    "au lieu d'attendre $stallThresholdMs ms"
            )
            // Posted instead of run directly, so the player and isReleasing are checked again when
            // it runs.
            mainHandler.post {
                if (exo != null && !isReleasing) {
                    try {
                        rebuildMediaItem(restorePosition = false)
                    } catch (e: Throwable) {
                        Log.e("BrarovexExoPV", "finDeFluxLiveReconnexionImmediate a échoué: $e")
                    }
                }
            }
            return
        }

        // Otherwise leave it to the stall watchdog.
        Log.w(
            "BrarovexExoPV",
            "🧊 finDeFluxLiveReconnexionImmediate : fin du flux Live — reconnexion " +
                "immédiate NON faite (reconnexions=$stallReconnects/$maxStallReconnects, " +
                "dernière il y a ${if (derniereReconnexionFinDeFlux > 0L) now - derniereReconnexionFinDeFlux else -1L} ms) " +
                "⇒ filet de $stallThresholdMs ms, comme avant"
        )
    }

    // Releases the player and recreates it after halSettleMs; without forceSw, checks 6 s later that a frame was rendered.
    internal fun recoverReload(forceSw: Boolean) {
        val url = currentUrl ?: return
        // Logged before the refusal checks, so refused attempts are logged too.
        journalEtatDeBanc("TIR recreation logiciel=$forceSw")
        if (lecteurArreteSousFenetre) {
            Log.i("BrarovexExoPV", "🛑 lecteurALArretSousLaFenetre : recréation refusée (fenêtre d'échec ouverte)")
            return
        }
        if (compteRefuseSignale) {
            Log.i("BrarovexExoPV", "🚫 compteRefuse453 : recréation refusée (compte refusé sur ce flux)")
            return
        }
        if (refusDefinitifSignale) {
            Log.i("BrarovexExoPV", "🚫 refusDefinitifSansRelance : recréation refusée (refus définitif sur ce flux)")
            return
        }
        try {
            forceSwThisStream = forceSw
            // The old player is released at once and the new one is built only after halSettleMs.
            releasePlayer()
            pendingRecovery?.let { mainHandler.removeCallbacks(it) }
            val recovery = Runnable {
                // Compares against the URL captured at scheduling time.
                if (currentUrl != url) return@Runnable   // user left/switched since → no reload
                try {
                    ensurePlayer()
                    // Flutter is told about the new surface before the source is set on the new
                    // player.
                    emit(mapOf("type" to "surfaceNeuve"))
                    rebuildMediaItem(restorePosition = false)
                    exo?.playWhenReady = true
                    // Reset after the rebuild. The wedge check reads it to tell whether any frame
                    // appeared.
                    firstFrameRendered = false
                    reinitDetecteurImageFigee()            // new source
                    // Software recreations are never checked for a wedge, so they cannot loop.
                    if (!forceSw) {
                        pendingWedgeCheck?.let { mainHandler.removeCallbacks(it) }
                        val wedgeCheck = Runnable {
                            val player = exo
                            if (player == null || currentUrl != url || firstFrameRendered) return@Runnable
                            // In live pure mode a missing frame first goes through the
                            // silent-source waits, then to livePureGiveUp, and never reaches the
                            // hardware failure counter.
                            if (livePureMode && isLive) {
                                // little buffered data: the source is late, not the decoder
                                val avance = player.bufferedPosition - player.currentPosition
                                // Example: buffer 200 ms ahead with attentesSourceMuette 0 gives
                                // wait 1 and a recheck in 6 s. After two such waits it gives up.
                                // The counter is not reset here.
                                if (avance < 300L && attentesSourceMuette < 2) {
                                    attentesSourceMuette++
                                    Log.w("BrarovexExoPV", "📡⏸️ sourceMuetteNEstPasUnDecodeurEnPanne : aucune donnée reçue " +
                                        "après recréation (avance=${avance}ms) → la SOURCE tarde, pas le décodeur : " +
                                        "attente $attentesSourceMuette/2 (+6 s), PAS de repli logiciel")
                                    // Reposts the same runnable through pendingWedgeCheck for
                                    // another 6 s.
                                    pendingWedgeCheck?.let { mainHandler.postDelayed(it, 6000L) }
                                    return@Runnable
                                }
                                livePureGiveUp("post-recovery no frame")
                                return@Runnable
                            }
                            val echecs = failedRecoveries + 1
                            failedRecoveries = echecs
                            // The second consecutive frameless recreation escalates: Live asks
                            // Flutter to restart, and VOD tries the software fallback or reports
                            // an error.
                            if (echecs >= 2) {
                                if (isLive) {
                                    Log.w("BrarovexExoPV", "🧱 $echecs recréations HW sans AUCUNE image (Live) → decoderWedged (self-restart)")
                                    emit(mapOf("type" to "decoderWedged"))
                                } else {
                                    // A true result means the last-resort software fallback was
                                    // taken, so no error is sent.
                                    if (repliLogicielEnDernierRecours("post-recovery no frame (VOD)")) {
                                        failedRecoveries = 0
                                    } else {
                                        val cause = derniereCauseDecodeur ?: "aucune"
                                        Log.w("BrarovexExoPV", "🧱 $failedRecoveries recréations HW sans image (VOD) → erreur (PAS de self-restart), cause=$cause")
                                        emit(mapOf("type" to "error", "message" to "decoder: cette qualité ne démarre pas [cause=$cause]"))
                                    }
                                }
                                // Reset on every escalation, so the next stream starts counting
                                // from zero.
                                failedRecoveries = 0
                                return@Runnable
                            }
                            Log.w("BrarovexExoPV", "🧱 Recréation HW sans image ($echecs) → nouvelle tentative HW")
                            // After the first failure, tries hardware again through recoverReload,
                            // which checks the refusal flags again.
                            recoverReload(forceSw = false)
                        }
                        pendingWedgeCheck = wedgeCheck
                        mainHandler.postDelayed(wedgeCheck, 6000L)
                    }
                } catch (e: Throwable) {
                    Log.e("BrarovexExoPV", "recoverReload reinit($forceSw) failed: $e")
                }
            }
            pendingRecovery = recovery
            mainHandler.postDelayed(recovery, halSettleMs)
        } catch (e: Throwable) {
            Log.e("BrarovexExoPV", "recoverReload($forceSw) failed: $e")
        }
    }

    /** Resets the frozen-image detector for a new media attempt. */
    private fun reinitDetecteurImageFigee() {
        // The timestamp is set to now, so elapsed time is measured from this reset.
        dernierCompteImagesRendues = -1
        dernierInstantImageRendue = SystemClock.uptimeMillis()
        imageFigeeSignalee = false
    }
}
