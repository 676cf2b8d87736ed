/*
 * Hosts an ExoPlayer-backed video view for Flutter and keeps the per-view state that steers data
 * sources, decoder choice and recovery; each view gets its own method channel named from its view
 * id. Data requests go through creerSourceFlux, which picks a forced-DNS, tunnel, Live or VOD
 * factory. redirigerVersRelais rewrites VOD requests for the resolved URL so they go straight to
 * the relay. Live decoder failures go first to livePureRetryOrGiveUp, which allows one recreation
 * posted on the main handler, and then to livePureGiveUp, which cancels pending runnables, may
 * release the player, records the failing URL and emits a liveHwFailed event. The @Volatile fields
 * are the ones read by the source-selection and redirect code.
 */
package com.brarovex.brarovex_gold

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import androidx.media3.common.Format
import androidx.media3.common.ParserException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

import com.brarovex.brarovex_gold.avi.ExtracteursAviAvecBourrage

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.platform.PlatformView
import java.io.IOException
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArraySet

/**
 * One instance is both the platform view and the handler for calls arriving on its own channel.
 */
class BrarovexExoPlayerView(
    private val ctx: Context,
    messenger: BinaryMessenger,
    birthArgs: Map<*, *>,
    private val viewId: Int,
) : PlatformView, MethodCallHandler {
    private val textureView = TextureView(ctx)
    private var surfaceView: SurfaceView? = null
    private val channel = MethodChannel(messenger, "brarovex/exoplayer_$viewId")
    internal var exo: ExoPlayer? = null

    /**
     * reappliquerModeAspect reads this, so calling it before the field is assigned throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var aspectMode: String

    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds URLs of channels that failed while the last video format fit within 1920x1088; its
     * size decides the gravity reported in liveHwFailed.
     */
    private val chainesModestesEnEchec = HashSet<String>()

    private var firstFrameRendered = false

    /**
     * Kept so that a later retry or give-up can remove the runnable from mainHandler before it
     * runs.
     */
    internal var pendingRecovery: Runnable? = null

    var isLive = false

    /**
     * When non-null, this setting overrides every other source choice in creerSourceFlux.
     */
    @Volatile private var dnsForceFlux: DnsForceKotlin.Reglage? = null

    internal var videoOutputSeen = false

    private var verifRepliLogiciel: Runnable? = null

    /**
     * Set on the first redirect so the relay-reuse message is logged once rather than on every
     * connection.
     */
    @Volatile private var relaisReutiliseJournalise = false

    private var livePureGaveUp = false

    /**
     * Counts Live tunnel connections and is used only to thin out the log.
     */
    @Volatile private var connexionsLiveTunnelOkHttp = 0

    // Choix de la source de données : DNS forcé, tunnel Live via OkHttp, sinon fabrique Live ou VOD.
    private fun creerSourceFlux(
        fabriques: DnsForceKotlin.Fabriques,
        fabriqueTunnel: OkHttpDataSource.Factory,
        fabriqueLive: DefaultHttpDataSource.Factory,
        fabriqueVod: DefaultHttpDataSource.Factory,
    ): DataSource {
        // The volatile field is read once into a local, so the null check and the use see the same
        // value.
        val reglage = dnsForceFlux
        if (reglage != null) return fabriques.pour(reglage, isLive).createDataSource()
        val live = isLive
        if (live && sourceParLeTunnel) {
            connexionsLiveTunnelOkHttp++
            val n = connexionsLiveTunnelOkHttp
            // Logs the first connection and every 50th one, for example n = 1, 50, 100, 150.
            if (n == 1 || n % 50 == 0) {
                Log.i(TAG,
                    "🔌 tunnelLiveSansRequetesEmpilees : connexion Live par le tunnel n° $n" +
                    " via OkHttp (une requête abandonnée par le lecteur se ferme tout de suite)")
            }
            return fabriqueTunnel.createDataSource()
        }
        return if (live) fabriqueLive.createDataSource() else fabriqueVod.createDataSource()
    }

    // En VOD, renvoie directement vers le relais déjà résolu les requêtes visant l'URL demandée.
    private fun redirigerVersRelais(spec: DataSpec): DataSpec {
        val finale = urlFinaleResolue
        val demandee = urlDemandeeResolue
        // A request is rewritten only when all of these hold: the stream is VOD, the relay is
        // marked reusable, both URLs are resolved, and the request URI string equals the requested
        // URL exactly. Any other spec is returned unchanged.
        if (!isLive && relaisReutilisable && finale != null && demandee != null &&
            spec.uri.toString() == demandee) {
            if (!relaisReutiliseJournalise) {
                relaisReutiliseJournalise = true
                Log.i(TAG,
                    "🔗 relaisReutiliseEnVod : connexion suivante envoyée directement au relais " +
                    MasqueUrl.maskUrl(finale))
            }
            // withUri returns a copy with only the URI replaced, so position, length and the other
            // request fields are kept.
            return spec.withUri(Uri.parse(finale))
        }
        return spec
    }

    private fun signalerEnTeteAviAmputee(bourrage: ExtracteursAviAvecBourrage) {
        // Posts to the main looper, so surEnTeteAviAmputee runs on the main thread whichever
        // thread reported the truncated header.
        mainHandler.post { surEnTeteAviAmputee(bourrage) }
    }

    private fun reappliquerModeAspect() {
        applyAspectModeImpl(aspectMode)
    }

    /**
     * The SurfaceView takes precedence once one exists; otherwise the TextureView created at
     * construction is used.
     */
    internal fun getVideoView(): View = surfaceView ?: textureView

    /**
     * A codec counts as software when it is flagged softwareOnly or its name starts with
     * c2.android. or OMX.google.
     */
    private fun estDecodeurLogiciel(info: MediaCodecInfo): Boolean =
        info.softwareOnly ||
            info.name.startsWith("c2.android.") ||
            info.name.startsWith("OMX.google.")

    /**
     * Walks the cause chain, at most 8 levels deep. It returns true for a ParserException, or for
     * any non-IOException whose stack has a frame in androidx.media3.extractor. Plain I/O errors
     * are not treated as format problems.
     */
    internal fun formatDouteux(t: Throwable?): Boolean {
        var cur: Throwable? = t
        var depth = 0
        while (cur != null && depth < 8) {
            if (cur is ParserException) return true
            if (cur !is IOException && cur.stackTrace.any { it.className.startsWith("androidx.media3.extractor.") }) {
                return true
            }
            cur = cur.cause
            depth++
        }
        return false
    }

    internal var currentUrl: String? = null
    @Volatile internal var urlDemandeeResolue: String? = null
    @Volatile internal var urlFinaleResolue: String? = null
    internal var sourceParLeTunnel = false

    private var decodeursMpeg4EcartesStock: MutableSet<String>? = null
    /**
     * The set is created lazily on first use and the same instance is returned afterwards;
     * CopyOnWriteArraySet allows reads while other threads add entries.
     */
    private fun getDecodeursMpeg4Ecartes(): MutableSet<String> {
        val existing = decodeursMpeg4EcartesStock
        if (existing != null) return existing
        val created = CopyOnWriteArraySet<String>()
        decodeursMpeg4EcartesStock = created
        return created
    }

    /**
     * Each call builds a new selector bound to this view.
     */
    private fun getSelecteurRealtekMpeg4(): MediaCodecSelector = SelecteurRealtekMpeg4(this)

    @Volatile private var relaisReutilisable = false

    /**
     * The getter builds a fresh set on every access.
     */
    private val mimesAnciensPourMpv: Set<String>
        get() = setOf("video/mp4v-es", "video/mp42", "video/mp43", "video/mjpeg", "video/x-unknown")

    private var derniereFormatVideo: Format? = null

    private val chainesEnEchecDecodeur = HashSet<String>()

    private fun journalEtatDeBanc(quoi: String) {
        // Does nothing unless the probe is on, and the whole body sits in a try block so
        // diagnostic logging can never throw.
        if (!sondeTamponActive) return
        try {
            val e = exo
            val etat = when (e?.playbackState) {
                Player.STATE_BUFFERING -> "ATTENTE"
                Player.STATE_READY -> "PRET"
                Player.STATE_ENDED -> "FIN"
                null -> "SANS-LECTEUR"
                else -> "INACTIF"
            }
            val avanceMs = if (e != null) {
                // A negative lead is clamped to zero, for example buffered 4000 ms and current
                // 4200 ms gives 0.
                val v = e.bufferedPosition - e.currentPosition
                if (v < 0) 0L else v
            } else 0L
            val joue = e?.isPlaying ?: false
            Log.i(
                TAG,
                "📊 sondeTamponLecture $quoi etat=$etat joue=$joue avance=${"%.1f".format(avanceMs / 1000.0)}s " +
                    "octets=$octetsRecus depuisOuverture=${SystemClock.elapsedRealtime() - tFluxT0}ms " +
                    "image=$firstFrameRendered sortieDecodeur=$videoOutputSeen " +
                    "video=${e?.videoFormat?.width ?: 0}x${e?.videoFormat?.height ?: 0}",
            )
        } catch (_: Throwable) {}
    }

    internal var octetsRecus = 0L

    internal var sondeTamponActive = false

    private val settle4kDescenteMs = 0L

    internal var tFluxT0 = 0L

    private var livePureRetryDone = false

    private var pendingWedgeCheck: Runnable? = null

    /**
     * Runs at most once per instance, because livePureGaveUp is set and then checked on entry.
     */
    private fun livePureGiveUp(reason: String) {
        if (livePureGaveUp) return
        // If the software last resort takes over, the method returns here and livePureGaveUp stays
        // false, so a later failure can come back through this path.
        if (repliLogicielEnDernierRecours(reason)) return
        livePureGaveUp = true
        Log.w(TAG,
            "🎯 Live pur : HW abandonne ($reason) → liveHwFailed (chemin normal : pas de repli SW, pas de churn " +
            "— le pilote reste sain ; le dernier recours logiciel a été soit écarté, soit épuisé)")
        pendingRecovery?.let { mainHandler.removeCallbacks(it) }; pendingRecovery = null
        pendingWedgeCheck?.let { mainHandler.removeCallbacks(it) }; pendingWedgeCheck = null
        verifRepliLogiciel?.let { mainHandler.removeCallbacks(it) }; verifRepliLogiciel = null
        try { exo?.playWhenReady = false } catch (_: Throwable) {}
        // Reasons are matched by substring, so any reason text containing one of these markers
        // triggers the player release.
        if (reason.contains("DECODER_INIT_FAILED") || reason.contains("DECODING_FAILED") ||
            reason.contains("post-recovery no frame") || reason.contains("watchdog-stuck")) {
            Log.w(TAG, "☠️ abandonRendToujoursLeDecodeur ($reason) → releasePlayer() : l'instance " +
                "restait allouée À VIE et refusait TOUS les flux suivants. ⚠️ PAS une pénurie de " +
                "ressource (mesuré : avail 1, init OK, puis refus de décoder = état interne vicié du " +
                "décodeur). Le prochain zap repart d'une instance neuve.")
            try { releasePlayer() } catch (_: Throwable) {}
        }
        // Entries are capped at CAP, and a URL that is already present is not counted again
        // because the list is a set.
        currentUrl?.let { u ->
            if (chainesEnEchecDecodeur.size < CAP) chainesEnEchecDecodeur.add(u)
        }
        val f = derniereFormatVideo
        val w = f?.width?.takeIf { it > 0 } ?: 0
        val h = f?.height?.takeIf { it > 0 } ?: 0
        // A 1920x1080 format counts as modest, while 3840x2160 does not, and neither does an
        // unknown format, since it maps to 0x0.
        val modeste = w in 1..1920 && h in 1..1088
        if (modeste) {
            currentUrl?.let { u ->
                if (chainesModestesEnEchec.size < CAP) chainesModestesEnEchec.add(u)
            }
        }
        // Gravity compares the count of modest failing channels with wedgeThreshold and selects
        // either the restart wording or the neutral wording.
        val materielVicie = chainesModestesEnEchec.size >= wedgeThreshold
        val gravite = if (materielVicie) "materielVicie" else "isolee"
        Log.w(TAG,
            "🩺 messageSelonGraviteReelle = $gravite — format en échec ${w}x$h (modeste=$modeste) · " +
            "chaînes modestes en échec ${chainesModestesEnEchec.size}/$wedgeThreshold " +
            "· total chaînes en échec ${chainesEnEchecDecodeur.size} ⇒ " + (if (materielVicie)
                "message « redémarrez » LÉGITIME (même une ≤ FHD ne passe plus)"
            else "message NEUTRE (rien ne prouve que l'appareil est en cause)"),
        )
        // Sends the event to the Flutter side with both failure counts, so the message can be
        // chosen there.
        emit(mapOf(
            "type" to "liveHwFailed", "reason" to reason,
            "chainesEnEchec" to chainesEnEchecDecodeur.size,
            "chainesModestes" to chainesModestesEnEchec.size,
            "gravite" to gravite,
        ))
    }

    /**
     * The first call schedules a single recreation, and every later call goes straight to
     * livePureGiveUp.
     */
    internal fun livePureRetryOrGiveUp(reason: String) {
        journalEtatDeBanc("TIR $reason")
        if (livePureRetryDone) { livePureGiveUp(reason); return }
        livePureRetryDone = true
        val dl = largeurDernierFluxRendu
        // Après un flux de plus de 3000 px de large, on laisse au HAL le temps de se stabiliser.
        val amortir = dl >= 3000
        // A delay is considered only when the last rendered stream was at least 3000 px wide;
        // otherwise the reload is posted at once.
        val settleMs = if (amortir) settle4kDescenteMs else 0L
        Log.w(TAG, "🎯 Live pur : 1 recréation HW unique ($reason)" +
            (if (amortir) " — settleApresDescente4kLive : descente depuis ${dl}px, on laisse " +
                "${settleMs}ms au HAL" else ""))
        // Any earlier pending recovery is removed first, so at most one recoverReload is queued.
        pendingRecovery?.let { mainHandler.removeCallbacks(it) }
        val r = Runnable { recoverReload(false) }
        pendingRecovery = r
        if (settleMs > 0L) mainHandler.postDelayed(r, settleMs) else mainHandler.post(r)
    }

    /**
     * Width of the last rendered stream, used to decide whether to settle after leaving a wide
     * (4K) stream.
     */
    private var largeurDernierFluxRendu = 0

    internal val wedgeThreshold = 0

    private companion object {
        const val TAG = "BrarovexExoPV"
        // Nombre maximal de chaînes retenues dans chaque liste d'échecs.
        const val CAP = 50
    }

}
