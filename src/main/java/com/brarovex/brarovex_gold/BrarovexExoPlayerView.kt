/*
 * Holds the state of a Flutter platform view that plays media through a Media3 ExoPlayer. Dart
 * drives it through a MethodChannel and receives updates through an EventChannel. The video is
 * drawn into a SurfaceView or a TextureView inside a FrameLayout, which also holds a SubtitleView.
 * The fields are grouped by concern: streaming options, subtitles, decoder fallbacks, source
 * opening, startup and stall timing, live relay reuse, and refusals already reported. Most of them
 * are one-shot flags or counters, and every instance shares one OkHttpClient kept in the companion
 * object.
 */
package com.brarovex.brarovex_gold

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.ColorInfo
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaLibraryInfo
import androidx.media3.common.MimeTypes
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import com.brarovex.brarovex_gold.avi.ExtracteursAviAvecBourrage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File
import java.io.IOException
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.abs
import okhttp3.OkHttpClient

/**
 * As a PlatformView it hands an Android view to the Flutter widget tree, and as a
 * MethodCallHandler it receives the calls Dart sends on a MethodChannel.
 *
 * Acts as both the platform view and the handler for its own channel, so the same instance
 * receives Dart's commands and owns the player those commands act on.
 */
class BrarovexExoPlayerView(
    private val context: Context,
    private val viewId: Int,
    creationParams: Map<String, Any?>?,
    messenger: BinaryMessenger,
) : PlatformView, MethodChannel.MethodCallHandler {

    /**
     * Companion members exist once per process, not once per view, so the lazy client below is
     * built on first access and then reused by every instance; lazy's default synchronized mode
     * builds it only once even if two threads reach it together.
     */
    companion object {
        const val EXTERNAL_SUB_ID = "brarovex-ext-sub"
        /**
         * Being const, this value is inlined wherever it is used, so any branch that tests it is
         * fixed at compile time.
         */
        const val RELAIS_REUTILISE_ACTIF = true
        const val TAG = "BrarovexExoPV"
        // Nombre maximal de chaînes retenues dans chaque liste d'échecs.
        const val CAP = 50
        /**
         * 250 ms gives four position reports per second.
         */
        private const val POSITION_INTERVAL_MS = 250L

        // Client du tunnel live, créé au premier usage et partagé par toutes les vues.
        private val clientLiveTunnel: OkHttpClient by lazy { OkHttpClient.Builder().build() }
    }

    // ── Channels ──
    private val methodChannel: MethodChannel
    private val eventChannel: EventChannel
    /**
     * Nullable, so each event send has to check it first; while it is null, an event has no
     * receiver.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * A Handler runs posted Runnables on its looper, and keeping a reference to a posted Runnable,
     * as the nullable Runnable fields below do, is what lets removeCallbacks cancel it later.
     *
     * All delayed probes and retries are posted here, so they run on the main thread together with
     * the code that changes these fields. All delayed recoveries, wedge checks and end-of-stream
     * reconnects are posted here, so they run one after another on the main thread.
     *
     * The probe reposts itself through this handler, so removeCallbacks on it cancels any pending
     * tick. The position loop is posted and removed on this one handler, so removeCallbacks always
     * targets the same queue the runnable was posted to.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    // ── ExoPlayer ──
    /**
     * The probes compare this reference by identity, so a rebuilt player cancels any check still
     * pending.
     *
     * Every command reaches the player through safe calls, so a command that arrives while there
     * is no player does nothing but still answers success.
     */
    internal var exo: ExoPlayer? = null

    /**
     * A FrameLayout draws later children over earlier ones, so the order in which views are added
     * decides whether subtitles sit above the video.
     *
     * Sole parent of the current SurfaceView; surface replacement swaps children here by index, so
     * the video keeps its stacking slot.
     */
    private val container = FrameLayout(context)
    /**
     * Starts from the user's default caption style; applySubtitleStyle later applies the values
     * set by setSubtitleStyle.
     */
    internal val subtitleView: SubtitleView = SubtitleView(context).apply {
        setUserDefaultStyle()
    }

    // ── État ──
    /**
     * When true, end-of-stream reconnects are skipped both before posting and when the posted task
     * runs.
     */
    internal var isReleasing = false
    /**
     * Once true (dispose), the position loop neither reports nor reposts.
     */
    private var released = false
    /**
     * URL of the current stream; the stuck-codec check compares it to the URL saved when the check
     * was armed, to tell whether the user has switched streams.
     *
     * Compared with the url captured by each watchdog check; a mismatch means a newer load has
     * started, so the stale check returns without acting.
     */
    internal var currentUrl: String? = null

    private var surfaceView: SurfaceView? = null

    private var surfaceUtiliseeEnHdr = false

    private var surfaceUtiliseeEnLogiciel = false

    private var surfaceNeuveDemandee = false

    /**
     * A Surface holds native buffers until release() is called on it, so one that is replaced or
     * dropped should be released first.
     */
    private var textureSurface: Surface? = null
    private var plageRendueSurSurface: String? = null
    private var coucheDeBaseDvVoulue: Boolean

    // ── Options streaming ──
    private var userAgent: String?
    /**
     * Replaced only when setUrl supplies a headers map, so headers from an earlier open carry over
     * when a later call omits them.
     */
    private var httpHeaders: Map<String, String> = emptyMap()
    internal var livePureMode = false
    /**
     * Maximum height set by the user; 0 or less means no cap.
     */
    private var plafondHauteurUtilisateur: Int = 0
    private var capToFhd: Boolean
    private var isRealtekBox: Boolean
    /**
     * Expected values are "16:9", "4:3", "21:9", "fit", "crop" or "auto"; any other value gives
     * full screen.
     *
     * reappliquerModeAspect reads this, so calling it before the field is assigned throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var aspectMode: String
    private var decoderMode: String = "auto"

    private var firstFrameRendered = false
    /**
     * startPositionPolling zeroes this for live streams; for non-live content, a positive count at
     * polling start sets repartieSansTenir instead.
     */
    internal var repartieSansTenir = false

    // ── Sous-titres ──
    /**
     * Set to true by every text selection, whether "no", "auto" or an explicit track.
     */
    internal var userTextChoiceActive = false
    /**
     * Set only by text selections: true for "no", false for any other text id.
     */
    private var userDisabledSubtitles = false
    // external subtitle wiring
    internal var externalSubtitleUri: String? = null
    private var externalSubtitleMime: String? = null
    private var externalSubtitleLanguage: String? = null
    /**
     * URI of the subtitle actually attached to the last built item, or null when there is none.
     */
    private var sousTitreDansLeMedia: String? = null
    private var sousTitreDormantUri: String? = null
    private var sousTitreDormantMime: String? = null
    private var sousTitreDormantLangue: String? = null
    /**
     * Holds the preloaded subtitle path with its optional language for the current open; it is
     * null when the path is empty or the stream is live.
     */
    private var sousTitrePourCetteOuverture: Pair<String, String?>? = null
    internal var cuesLogRemaining: Int
    /**
     * The style fields below take effect only after this flag is true; the size and insets are in
     * sp and dp.
     *
     * These initial style values differ from the defaults used by setSubtitleStyle: a call without
     * arguments gives 22 sp and 100 dp of bottom padding, not 18 and 24.
     */
    private var subStyleReceived = false
    private var subFontSizeSp = 18f
    private var subTextColor = Color.WHITE
    private var subBackgroundColor = Color.TRANSPARENT
    private var subOutline = true
    private var subBottomPaddingDp = 24f
    private var subRightInsetDp = 0f
    private var langueAudioChoisie: String? = null

    // ── Décodeurs et replis ──
    private var verifRepliLogiciel: Runnable? = null
    /**
     * When true, decoders other than MPEG-4 are chosen through selecteurLogicielDabord, which must
     * have been assigned first.
     */
    private var repliLogicielActif = false
    private var repliLogicielTente = false
    private var forceSwThisStream = false
    internal var swFallbackDone = false
    internal var hwRecreateDone = false
    internal var initFailRetryDone = false
    private var forceFrDejaPose = false
    /**
     * While true, selectTrackByOpaqueId ignores an automatic "no" text selection.
     */
    private var forceFrPosee = false
    internal var decoderFailsSinceSuccess = 0
    private var decoderInitializedThisZap = false
    private var instantDecodeurVideoInitialise = 0L
    private var lastVideoDecoderName: String? = null
    /**
     * Shown in the VOD error message after repeated frameless hardware recreations, or "aucune"
     * when null.
     */
    internal var derniereCauseDecodeur: String? = null
    /**
     * A Media3 Format carries a track's MIME type, dimensions and similar fields, so keeping the
     * last one lets them be examined after the format was received.
     *
     * Read by sonderDecodeursDisponibles; while null, the decoder probe logs nothing.
     */
    private var derniereFormatVideo: Format? = null
    /**
     * Width of the last rendered stream, used to decide whether to settle after leaving a wide
     * (4K) stream.
     */
    private var largeurDernierFluxRendu = 0
    private var decodeursMpeg4EcartesStock: MutableSet<String>? = null
    /**
     * May still be uninitialized when a rebuild runs, so rebuildMediaItem checks isInitialized
     * before using it.
     */
    private lateinit var extracteursAvi: ExtracteursAviAvecBourrage
    /**
     * lever() is called just before every new source is set in rebuildMediaItem.
     */
    private val temoinCodecNeuf: TemoinCodecNeuf
    /**
     * A MediaCodecSelector returns, for each MIME type, the ordered list of decoders the renderer
     * will try.
     */
    private val selecteurLogicielDabord: MediaCodecSelector
    /**
     * A HashSet keeps each string once, so adding a value already present changes nothing; the
     * reference is fixed, but the contents can grow.
     */
    private val chainesEnEchecDecodeur = HashSet<String>()
    /**
     * Holds URLs of channels that failed while the last video format fit within 1920x1088; its
     * size decides the gravity reported in liveHwFailed.
     */
    private val chainesModestesEnEchec = HashSet<String>()
    // delay between releasing the player and recreating it
    private val halSettleMs: Long
    private val settle4kDescenteMs: Long
    private val verifRepliLogicielMs: Long
    private val decodeurRecentMs: Long

    /**
     * An elapsedRealtime timestamp taken at stream start; the cancel logs subtract it, and the
     * probes also use it as a token for the stream.
     */
    internal var tFluxT0: Long = 0L
    internal var videoOutputSeen = false

    // ── Ouverture de la source ──
    internal var sourceOuverture: DataSource? = null
    // true when the URL handed to the player was rewritten through the tunnel
    internal var sourceParLeTunnel = false
    internal var ouvertureInitVue = false
    internal var ouverturePremierOctetVu = false
    internal var ouvertureStartVue = false
    /**
     * Running byte counter; the probes only use differences between two readings.
     */
    internal var octetsRecus: Long = 0L
    private var octetsAuPremierPassage = 0L
    internal var dernierEnvoiOctets = 0L
    private var debitEstimeBps = 0L
    private var attentesSourceMuette = 0                   // waits granted when no data arrived after a recreation
    private var relanceSource: Runnable? = null
    private var relanceSourceFaite = false
    private val relanceSourceSiAucunOctetMs: Long
    /**
     * The pending retry runnables are kept here so the annuler methods can remove them from
     * mainHandler.
     */
    private var relanceEnTetes: Runnable? = null
    private var relanceEnTetesFaite = false
    private var relanceEnTetesVod: Runnable? = null
    private var relanceEnTetesVodFaite = false
    private val relanceSiEnTetesAbsentesMs: Long
    internal var relance416Faite = false
    internal var repliSansTunnelFait = false
    internal var sondeTamponActive = false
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
    /**
     * Holds an external-subtitle attach deferred until the first frame; an immediate attach or a
     * match with the in-media subtitle clears it.
     */
    private var attacheEnAttenteDeLImage: Runnable? = null
    /**
     * While true, VOD rebuilds ignore vodResumeMs and start from 0.
     *
     * True only after a VOD open at position 0; only a positive seekTo clears it.
     */
    private var awaitingFreshStart = false
    private var capAbortEmitted = false
    internal var nonNavigableJournalise = false
    private var fenetreErreurDart = false
    /**
     * Start position for a VOD rebuild without restorePosition, ignored while awaitingFreshStart
     * is set.
     *
     * A nonzero value marks a pending VOD resume point, and while it is nonzero setUrl and
     * setDecoderMode skip their own direct seekTo.
     */
    internal var vodResumeMs = 0L
    private var lastPlaybackStopMs = 0L

    /**
     * Volatile makes a write from one thread visible to reads on other threads, which matters when
     * these values are set off the main thread.
     */
    @Volatile
    internal var urlDemandeeResolue: String? = null

    /**
     * Marked volatile, so a write made on any thread is visible to other threads, including the
     * main thread that puts it into the formatSansErreur event.
     */
    @Volatile
    internal var urlFinaleResolue: String? = null

    /**
     * When non-null, this setting overrides every other source choice in creerSourceFlux.
     *
     * Volatile, so a read from another thread sees the latest setting chosen in rebuildMediaItem.
     */
    @Volatile
    private var dnsForceFlux: DnsForceKotlin.Reglage? = null

    // ── Chronologie de démarrage et reprise ──
    internal var startWatchdog: Runnable? = null
    private var startWatchdogHardRetryDone = false
    private val startWatchdogMs: Long
    private val startWatchdogVodMs: Long
    /**
     * When non-null, a recovery is already pending and the stuck-codec check stays silent.
     *
     * Kept so that a later retry or give-up can remove the runnable from mainHandler before it
     * runs. Cancelled before a new recreation is posted, so only one recreation is queued at a
     * time. While non-null, neither watchdog starts another recreation; dispose removes it from
     * mainHandler and clears it.
     */
    internal var pendingRecovery: Runnable? = null
    /**
     * Also reposted by itself while waiting on a silent live source.
     */
    private var pendingWedgeCheck: Runnable? = null
    /**
     * Counts recreations that showed no frame by the wedge check. At 2 it escalates and is then
     * reset to 0.
     */
    private var failedRecoveries = 0
    internal var lastRecoveryAt = 0L
    internal var lastProgressAt = 0L
    internal val recoveryCooldownMs: Long
    internal val wedgeThreshold: Int
    private var livePureGaveUp = false
    private var livePureRetryDone = false

    private var lastProgressMs = -1L
    private val stallThresholdMs: Long
    private val maxStallReconnects: Int
    private val positionRunnable = object : Runnable {
        override fun run() {
            // Once released is true, the runnable neither reports nor reposts, which ends the
            // loop.
            if (released) return
            try {
                val e = exo ?: return
                val pl = if (isLive) 0L else e.currentPosition
                // C.TIME_UNSET is mapped to 0 so Dart never receives the sentinel as a duration.
                val dur = if (isLive) 0L else e.duration.let { if (it == C.TIME_UNSET) 0L else it }
                val buffering = e.playbackState == Player.STATE_BUFFERING
                methodChannel.invokeMethod(
                    "onPosition",
                    mapOf("position" to pl, "duration" to dur, "isBuffering" to buffering, "isLive" to isLive))
            } finally {
                // This runs even after the early return when exo is null, or when invokeMethod
                // throws, so polling continues while no player exists.
                if (!released) mainHandler.postDelayed(this, POSITION_INTERVAL_MS)
            }
        }
    }
    // Filet anti-gel : la position ne bouge plus alors que la lecture est voulue ⇒ reconnexion, dans
    // la limite de maxStallReconnects ; une lecture tenue lectureTenueMs rend le budget.
    private val stallRunnable: Runnable = object : Runnable {
        override fun run() {
            val player = exo ?: return
            if (released || isReleasing) return
            val now = SystemClock.uptimeMillis()
            val pos = player.currentPosition
            if (!player.playWhenReady || player.playbackState == Player.STATE_ENDED ||
                player.playbackState == Player.STATE_IDLE || pos != lastProgressMs
            ) {
                // En pause, finie, en erreur ou qui avance : le filet repart de maintenant.
                if (pos != lastProgressMs && player.isPlaying) {
                    if (lectureTenueDepuis == 0L) {
                        lectureTenueDepuis = now
                    } else if (stallReconnects > 0 && now - lectureTenueDepuis >= lectureTenueMs) {
                        Log.i(TAG, "🧊 lectureTenue : ${lectureTenueMs} ms sans gel ⇒ reconnexions remises à zéro")
                        stallReconnects = 0
                        repartieSansTenir = false
                    }
                }
                lastProgressMs = pos
                lastProgressAt = now
            } else if (now - lastProgressAt >= stallThresholdMs && (isLive || !fenetreErreurDart)) {
                lectureTenueDepuis = 0L
                if (stallReconnects < maxStallReconnects) {
                    stallReconnects++
                    lastProgressAt = now
                    Log.w(TAG, "🧊 antiGel : position figée à $pos ms depuis $stallThresholdMs ms ⇒ reconnexion ($stallReconnects/$maxStallReconnects)")
                    rebuildMediaItem(restorePosition = !isLive)
                } else if (!gelEpuiseSignale) {
                    gelEpuiseSignale = true
                    Log.w(TAG, "🧊 antiGel : $maxStallReconnects reconnexions sans reprise ⇒ erreur remontée à Dart")
                    emit(mapOf("type" to "error", "message" to "stall: le flux ne repart pas", "famille" to "source", "http" to 0))
                }
            }
            mainHandler.postDelayed(this, 1000L)
        }
    }

    private val textureView = TextureView(context)

    private val useTextureView: Boolean

    // ── Erreur stall : reconnexions comptées à part des erreurs d'initialisation ──
    /**
     * Shared budget between end-of-stream reconnects and maxStallReconnects.
     */
    internal var stallReconnects = 0
    private var stallErreurEmise = false
    internal var gelEpuiseSignale = false
    private var derniereReconnexionFinDeFlux = 0L           // uptime ms of the last end-of-stream reconnect
    private val intervalleMinFinDeFluxMs: Long
    private var lectureTenueDepuis = 0L
    private val lectureTenueMs: Long

    // ── Relais live ──
    @Volatile
    internal var relaisRepriseAttendu: String? = null

    @Volatile
    private var relaisReutilisable: Boolean

    /**
     * Set on the first redirect so the relay-reuse message is logged once rather than on every
     * connection.
     */
    @Volatile
    private var relaisReutiliseJournalise = false

    /**
     * Counts Live tunnel connections and is used only to thin out the log.
     */
    @Volatile
    private var connexionsLiveTunnelOkHttp = 0

    /**
     * The three reuseWedge fields control the stuck-codec check: whether it may be armed, the
     * pending runnable, and a flag that lets it fire only once.
     */
    private var reuseWedgeArmable = false
    private var reuseWedgeCheck: Runnable? = null
    private var reuseWedgeCheckDone = false

    // ── Refus et signalements déjà remontés ──
    internal var refus407ApresImage = 0
    internal var dernier407ApresImageA: Long
    /**
     * Because this is a Set, checking a status code is a plain membership test, and listing a code
     * twice has no effect.
     */
    private val codesRefusDefinitif: Set<Int>
    internal var abonnementAilleursSignale = false
    internal var refusDefinitifSignale = false
    /**
     * Latch for surEnTeteAviAmputee; it is set only once a cause exists, so calls that find no
     * cause leave later calls free to emit.
     */
    internal var formatSansErreurSignale = false
    private var sourceInjoignableSignalee = false
    private var imageFigeeSignalee = false                 // frozen image already reported for this stream?
    private var imageMaterielleSignalee = false
    private var horsServiceSignale = false
    internal var compteRefuseSignale = false
    private var dernierInstantImageRendue = 0L            // uptime ms of the last change of that count
    private var dernierCompteImagesRendues = 0            // -1 after a reset of the frozen-image detector
    private val imageFigeeThresholdMs: Long
    private var lecteurArreteSousFenetre = false
    /**
     * Not private, so code outside this class can read and change it; @JvmField exposes it to Java
     * as a plain field.
     *
     * False (VOD) applies the MPEG-4 decoder order on every device and enables the per-film
     * exclusion list. Selects the tunnel rewrite, the start position (Live never resumes) and the
     * live branches of recovery. When true, position and duration are reported as 0, setUrl keeps
     * no resume point or preloaded subtitle, and seekTo never records a resume point.
     */
    @JvmField
    var isLive: Boolean = false

    /**
     * The getter builds a fresh set on every access.
     */
    private val mimesAnciensPourMpv: Set<String>
        get() = setOf("video/mp4v-es", "video/mp42", "video/mp43", "video/mjpeg", "video/x-unknown")

    /**
     * The set is created lazily on first use and the same instance is returned afterwards;
     * CopyOnWriteArraySet allows reads while other threads add entries.
     */
    private val decodeursMpeg4Ecartes: MutableSet<String>
        get() {
            val existing = decodeursMpeg4EcartesStock
            if (existing != null) return existing
            val created = CopyOnWriteArraySet<String>()
            decodeursMpeg4EcartesStock = created
            return created
        }

    /**
     * The SurfaceView takes precedence once one exists; otherwise the TextureView created at
     * construction is used.
     */
    internal val videoView: View
        get() = surfaceView ?: textureView

    /**
     * Each call builds a new selector bound to this view.
     */
    val selecteurRealtekMpeg4: MediaCodecSelector
        get() = SelecteurRealtekMpeg4(this)

    init {
        // Paramètres de création envoyés par Dart (chacun facultatif).
        val p = creationParams ?: emptyMap()
        userAgent = p["userAgent"] as? String
        (p["httpHeaders"] as? Map<*, *>)?.let { h ->
            httpHeaders = h.entries.associate { (k, v) -> k.toString() to v.toString() }
        }
        livePureMode = p["livePureMode"] as? Boolean ?: false
        decoderMode = p["decoderMode"] as? String ?: "auto"
        aspectMode = p["aspectMode"] as? String ?: "auto"
        isLive = p["isLive"] as? Boolean ?: false
        (p["plafondHauteur"] as? Number)?.let { plafondHauteurUtilisateur = it.toInt() }
        capToFhd = p["capToFhd"] as? Boolean ?: false
        // Boîtiers Realtek (puces RTD) : ordre MPEG-4 propre ; Fire TV : couche de base Dolby Vision.
        isRealtekBox = Build.HARDWARE.lowercase(Locale.ROOT).let { it.startsWith("rtd") || it.contains("realtek") }
        coucheDeBaseDvVoulue = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)
        cuesLogRemaining = 20

        // Délais et seuils.
        halSettleMs = 300L
        settle4kDescenteMs = 1500L
        verifRepliLogicielMs = 8000L
        decodeurRecentMs = 2000L
        relanceSourceSiAucunOctetMs = 8000L
        relanceSiEnTetesAbsentesMs = 6000L
        startWatchdogMs = 10_000L
        startWatchdogVodMs = 15_000L
        recoveryCooldownMs = 3000L
        wedgeThreshold = 3
        stallThresholdMs = 10_000L
        maxStallReconnects = 5
        intervalleMinFinDeFluxMs = 20_000L
        lectureTenueMs = 30_000L
        imageFigeeThresholdMs = 5000L
        dernier407ApresImageA = -1L
        codesRefusDefinitif = setOf(401, 403, 404, 410)
        relaisReutilisable = RELAIS_REUTILISE_ACTIF

        temoinCodecNeuf = TemoinCodecNeuf()
        selecteurLogicielDabord = MediaCodecSelector { mime, requiresSecure, requiresTunneling ->
            decodeursLogicielsDabord(mime, requiresSecure, requiresTunneling)
        }

        // Vue vidéo (SurfaceView, ou TextureView sur émulateur) puis sous-titres par-dessus.
        useTextureView = detectEmulatorLocally()
        if (!useTextureView) surfaceView = SurfaceView(context)
        container.addView(
            videoView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        container.addView(
            subtitleView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        methodChannel = MethodChannel(messenger, "brarovex/exoplayer_$viewId")
        eventChannel = EventChannel(messenger, "brarovex/exoplayer_$viewId/events")
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { eventSink = events }
            override fun onCancel(arguments: Any?) { eventSink = null }
        })

        // Recalcule le recadrage quand la taille de la vue change réellement.
        videoView.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) {
                // A move that keeps the same size skips this. When Poser resizes the view, this
                // listener fires again, but Poser gets the same size and returns early, so the
                // cycle stops.
                return@addOnLayoutChangeListener
            }
            // Posted so the calculation runs after the current layout pass, when the parent has
            // its final size.
            videoView.post { applyAspectModeImpl(aspectMode) }
        }
    }

    /*
     * Hosts an ExoPlayer inside a Flutter platform view and handles the player logic around it: which
     * decoder is tried first, a resolution cap, subtitle styling, video framing and timed checks on
     * startup. Timers run on one main-thread handler. Each timer saves the stream start time and the
     * current player when it is armed, and does nothing if either has changed when it fires. The
     * decoder selector reads isLive, isRealtekBox and repliLogicielActif each time it is called, so
     * these must be set before a codec is chosen. Framing first runs applyAspectMode, which stores the
     * mode, and then runs again whenever the view changes size.
     */

    /**
     * Sonde de source lente : mesure les octets reçus 3 s après l'armement, puis 2 s plus tard journalise
     * le verdict (sans action), tant que le flux et le player sont toujours les mêmes.
     */
    fun armerControleSourceLente() {
        // Does nothing unless the probe is enabled and a player exists; the stream token, player
        // and byte count are saved now so later checks can compare them.
        if (!sondeTamponActive) return
        val tokenFlux = tFluxT0
        val exo = this.exo ?: return
        val octetsAuLancement = octetsRecus
        mainHandler.postDelayed({
            if (tFluxT0 != tokenFlux || this.exo !== exo) return@postDelayed
            val octets3s = octetsRecus - octetsAuLancement
            mainHandler.postDelayed({
                // At the 5 s mark the probe also stops if it was disabled or playback is paused.
                if (tFluxT0 != tokenFlux || this.exo !== exo || !sondeTamponActive || !exo.playWhenReady) {
                    return@postDelayed
                }
                val demarre = exo.isPlaying || exo.playbackState == Player.STATE_READY
                // Clamped so a buffered position behind the playhead counts as 0 ms of lead.
                var avanceMs = exo.bufferedPosition - exo.currentPosition
                if (avanceMs < 0) avanceMs = 0
                val octets = octetsRecus - octetsAuLancement
                // The verdict is only logged. The rate is bytes over the whole 5 s window divided
                // by 5000; for example, 2 500 000 bytes gives 500 ko/s.
                val verdict = FiletDemarrage.sourceLente(demarre, avanceMs, octets3s, octets)
                Log.i(
                    TAG,
                    "📊 sondeTamponLecture SOURCE-LENTE verdict=$verdict (inerte) " +
                        "debit=${octets / 5000}ko/s octets=$octets avance=${avanceMs}ms " +
                        "demarree=$demarre image=$firstFrameRendered direct=$isLive"
                )
            }, 2000L)
        }, 3000L)
    }

    /**
     * Prepares the relay for the resume: clears both resolved URLs, marks the relay reusable with
     * its log not yet written, and records currentUrl as the expected resume URL.
     */
    internal fun armerRelaisDeLaReprise() {
        urlFinaleResolue = null
        urlDemandeeResolue = null
        relaisReutilisable = true
        relaisReutiliseJournalise = false
        relaisRepriseAttendu = currentUrl
    }

    /**
     * Does nothing if no retry is armed; otherwise removes it and logs how long after stream start
     * it was cancelled.
     */
    fun annulerRelanceEnTetes(raison: String) {
        val r = relanceEnTetes ?: return
        mainHandler.removeCallbacks(r)
        relanceEnTetes = null
        val depuis = SystemClock.elapsedRealtime() - tFluxT0
        Log.i(TAG, "🔎 relanceSiEnTetesAbsentes : désarmée +${depuis} ms ($raison)")
    }

    fun annulerRelanceEnTetesVod(cause: String) {
        val r = relanceEnTetesVod ?: return
        mainHandler.removeCallbacks(r)
        relanceEnTetesVod = null
        val depuis = SystemClock.elapsedRealtime() - tFluxT0
        Log.i(TAG, "🔎 relanceEnTetesAussiEnVod : désarmée +${depuis} ms ($cause)")
    }

    fun annulerRelanceSource() {
        // Safe to call repeatedly; a null runnable is skipped.
        relanceSource?.let { mainHandler.removeCallbacks(it) }
        relanceSource = null
    }

    /**
     * Applique le plafond de résolution choisi par l'utilisateur ([plafondHauteurUtilisateur]).
     *
     * Sans réglage (`0`), cette méthode ne fait rien.
     *
     * ⚠️ ExoPlayer SÉLECTIONNE une piste parmi celles présentes dans le flux — il ne ré-encode rien :
     * le plafond est sans effet sur un flux MONO-PISTE.
     *
     * `setMaxVideoSize(largeur, hauteur)` : la largeur est déduite de la hauteur choisie
     * (≥1080 → 1920, sinon 1280).
     */
    private fun appliquerPlafondQualiteChoisi(exo: ExoPlayer?) {
        val h = plafondHauteurUtilisateur
        if (h <= 0 || exo == null) return
        // For example, a height of 720 gives 1280x720 and 1080 gives 1920x1080; any height of 1080
        // or more gets a width of 1920.
        val w = if (h >= 1080) 1920 else 1280
        try {
            // Only the maximum size is changed; the other track selection parameters are copied
            // through buildUpon.
            exo.trackSelectionParameters = exo.trackSelectionParameters
                .buildUpon()
                .setMaxVideoSize(w, h)
                .build()
            Log.i(
                TAG,
                "🎚️ plafondQualiteChoisiParUtilisateur : sélection de piste bridée à ${w}x$h " +
                    "(choix explicite de l'utilisateur dans Préférences). ⚠️ Sans effet sur un flux " +
                    "MONO-PISTE : ExoPlayer ne transcode pas."
            )
        } catch (t: Throwable) {
            Log.w(TAG, "🎚️ plafondQualiteChoisiParUtilisateur : application impossible ($t) — on garde la sélection en cours")
        }
    }

    private fun applySubtitleStyle() {
        // Returns until style values have been received, so the default SubtitleView style stays
        // in place.
        if (!subStyleReceived) return
        try {
            val contour = if (subOutline) CaptionStyleCompat.EDGE_TYPE_OUTLINE else CaptionStyleCompat.EDGE_TYPE_NONE
            subtitleView.setStyle(
                CaptionStyleCompat(subTextColor, subBackgroundColor, Color.TRANSPARENT, contour, Color.BLACK, null)
            )
            // Styles and font sizes embedded in the stream are turned off so the user's color and
            // size are used.
            subtitleView.setApplyEmbeddedStyles(false)
            subtitleView.setApplyEmbeddedFontSizes(false)
            subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, subFontSizeSp)
            // The fraction is set to zero so that only the pixel padding below sets the subtitles'
            // distance from the bottom.
            subtitleView.setBottomPaddingFraction(0f)
            val density = context.resources.displayMetrics.density
            // Converts dp to pixels; for example, 24 dp at density 2.0 gives 48 px. Negative
            // results become 0.
            val padBas = (subBottomPaddingDp * density).toInt().coerceAtLeast(0)
            val padDroite = (subRightInsetDp * density).toInt().coerceAtLeast(0)
            subtitleView.setPadding(0, 0, padDroite, padBas)
            Log.i(
                TAG,
                "💬 Style sous-titres appliqué : ${subFontSizeSp}sp text=#${Integer.toHexString(subTextColor)} " +
                    "bg=#${Integer.toHexString(subBackgroundColor)} outline=$subOutline padBottom=${padBas}px"
            )
        } catch (t: Throwable) {
            Log.w(TAG, "applySubtitleStyle failed: $t")
        }
    }

    /**
     * Codec réutilisé sans ré-init pour ce flux : arme une surveillance de 2,5 s. Si, au terme, le même
     * flux est toujours demandé en lecture sans ré-init, sans sortie vidéo ni image et sans reprise en
     * cours, le codec est considéré figé et le même flux est recréé.
     */
    private fun armerCheckReutilisationFigee() {
        // Arms only if reuse was flagged, no decoder init was seen for this stream, and the check
        // has not already fired.
        if (!reuseWedgeArmable || decoderInitializedThisZap || reuseWedgeCheckDone) return
        val url = currentUrl
        val r = Runnable {
            val exo = this.exo
            if (!reuseWedgeCheckDone && currentUrl == url && exo != null &&
                exo.playWhenReady && !decoderInitializedThisZap && pendingRecovery == null &&
                !videoOutputSeen && !firstFrameRendered
            ) {
                // Set before the reload so this check cannot start a second reload for the same
                // case.
                reuseWedgeCheckDone = true
                Log.w(TAG, "♻️🧱 Réutilisation codec FIGÉE (2,5 s après lecture du format vidéo, sans ré-init ni image) → recréation ciblée du même flux")
                recoverReload(false)
            }
        }
        // A new arming replaces any pending check, so only one 2.5 s timer exists at a time.
        reuseWedgeCheck?.let { mainHandler.removeCallbacks(it) }
        reuseWedgeCheck = r
        Log.i(TAG, "♻️👀 Réutilisation de codec détectée (aucune ré-init pour ce flux) → surveillance armée 2,5 s")
        mainHandler.postDelayed(r, 2500L)
    }

    /**
     * Stores the mode for later size changes, then posts the framing so it runs after layout.
     */
    private fun applyAspectMode(pref: String) {
        aspectMode = pref
        videoView.post {
            applyAspectModeImpl(pref)
        }
    }

    internal fun applyAspectModeImpl(pref: String) {
        val parent = videoView.parent as? android.widget.FrameLayout
        val parentW = parent?.width ?: 0
        val parentH = parent?.height ?: 0
        val exo = this.exo
        val vsize = exo?.videoSize
        // A missing or zero pixel aspect ratio counts as square pixels.
        val parW = vsize?.pixelWidthHeightRatio?.takeIf { it > 0f } ?: 1f
        Log.i(TAG, "recadrageParDisposition : mode=${pref} ecran=${parentW}x$parentH video=${vsize?.width}x${vsize?.height} par=${parW} exo=${exo != null}")
        if (parent == null) {
            return
        }
        // Reuses the view's existing FrameLayout params so Poser can compare the current size with
        // the new one.
        val lp = (videoView.layoutParams as? android.widget.FrameLayout.LayoutParams)
            ?: android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Scale is reset so the displayed size depends only on the layout size.
        videoView.scaleX = 1f
        videoView.scaleY = 1f


        // Dimensions de l'écran encore inconnues : plein écran.
        if (parentW <= 0 || parentH <= 0) {
            applyAspectModeImplPlein(lp, videoView, pref)
            return
        }

        val videoAr: Float? = vsize?.let {
            // Display ratio includes the pixel aspect ratio; for example, 720x576 with a ratio of
            // about 1.422 gives about 1.778.
            if (it.width > 0 && it.height > 0) (it.width.toFloat() * parW) / it.height.toFloat()
            else null
        }
        val parentAr = parentW.toFloat() / parentH.toFloat()

        val ratio: Float? = when (pref) {
            "16:9" -> 16f / 9f
            "4:3" -> 4f / 3f
            "21:9" -> 21f / 9f
            "fit" -> videoAr
            "crop" -> videoAr
            "auto" -> {
                val a = videoAr
                // Écart relatif ; sous 0,08 on laisse le plein écran.
                if (a != null && abs(a / parentAr - 1f) > 0.08f) a else null
            }
            else -> null
        }

        if (ratio == null) {
            applyAspectModeImplPlein(lp, videoView, pref)
            return
        }

        // crop : remplit l'écran quitte à déborder ; sinon : tient dans l'écran avec bandes noires.
        var newW: Int
        var newH: Int
        // For example, on a 1920x1080 screen a 1.333 video with crop gets 1920x1440 and overflows
        // above and below, centered.
        if (pref == "crop") {
            if (ratio > parentAr) {
                newH = parentH
                newW = (parentH.toFloat() * ratio).toInt()
            } else {
                newW = parentW
                newH = (parentW.toFloat() / ratio).toInt()
            }
        } else {
            // For the same example, the fit path gives 1440x1080, with black bars at the left and
            // right.
            if (ratio > parentAr) {
                newW = parentW
                newH = (parentW.toFloat() / ratio).toInt()
            } else {
                newH = parentH
                newW = (parentH.toFloat() * ratio).toInt()
            }
        }
        applyAspectModeImplPoser(lp, videoView, pref, newW, newH)
    }

    /**
     * Full-screen case: passes MATCH_PARENT for both sides.
     */
    private fun applyAspectModeImplPlein(lp: android.widget.FrameLayout.LayoutParams, view: View, pref: String) {
        applyAspectModeImplPoser(lp, view, pref, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Applies the centered size, and changes layoutParams only if the width or height differs from
     * the current one.
     */
    private fun applyAspectModeImplPoser(
        lp: android.widget.FrameLayout.LayoutParams,
        view: View,
        pref: String,
        newW: Int,
        newH: Int
    ) {
        // Déjà aux bonnes dimensions : pas de relayout.
        if (lp.width == newW && lp.height == newH) return
        lp.width = newW
        lp.height = newH
        lp.gravity = Gravity.CENTER
        view.layoutParams = lp
        Log.i(TAG, "recadrageParDisposition : mode=${pref} -> vue=${newW}x$newH")
    }

    /*
     * Hosts an ExoPlayer inside a Flutter platform view and reports to Dart through an event sink,
     * sending maps tagged by "type": playback state and the media's audio, subtitle and video tracks.
     * All scheduling goes through a main-looper handler, which also drives an optional debug probe
     * that logs buffered duration every two seconds. Helpers read the current track groups and the
     * MP4V decoder list to name a likely cause when playback fails without an error, order MPEG-4
     * decoders software-first, and select an embedded subtitle track. exo and eventSink may be null,
     * and the emitters then do nothing.
     */

    // Cause probable d'un échec de lecture quand le lecteur ne remonte aucune erreur.
    internal fun causeFormatSansErreur(player: ExoPlayer): String? {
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
            if (mime in mimesAnciensPourMpv) return "PisteSansDecodeur@video:$mime"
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
            if (group.type == C.TRACK_TYPE_TEXT && group.getTrackFormat(0).id == EXTERNAL_SUB_ID) {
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
        val genericFingerprint =
            fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
        return isX86 || genericFingerprint
    }

    // ── Utils ─────
    internal fun emit(payload: Map<String, Any?>) {
        // Without a listener the payload is dropped.
        eventSink?.success(payload)
    }

    fun emitState() {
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
    internal fun emitTracks(tracks: Tracks) {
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
    fun redirigerVersRelais(spec: DataSpec): DataSpec {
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

    fun reappliquerModeAspect() {
        applyAspectModeImpl(aspectMode)
    }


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

    fun journalEtatDeBanc(quoi: String) {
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
    fun livePureRetryOrGiveUp(reason: String) {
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

    /*
     * Wraps a Media3 ExoPlayer in a Flutter platform view: it builds the media item for the current
     * URL, which may be rewritten through a tunnel and may carry an external or dormant subtitle, and
     * it recovers playback by reconnecting or by releasing and recreating the player.
     * rebuildMediaItem, reconnecterApresFinDeFluxLive and recoverReload all read the same refusal
     * flags, and once any of them is set no reload happens. Delayed work runs on the main-looper
     * handler. Each delayed runnable checks that currentUrl is unchanged before it acts. The
     * frozen-image detector fields are reset for every new source, so that detection starts fresh.
     */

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
    internal fun rebuildMediaItem(restorePosition: Boolean, urlOverride: String? = null, sansTunnel: Boolean = false) {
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
                .setId(EXTERNAL_SUB_ID)
                .setSelectionFlags(if (sousTitreExterne) C.SELECTION_FLAG_DEFAULT or C.SELECTION_FLAG_FORCED else 0)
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
        val assezEloigneDeLaDerniere = derniereReconnexionFinDeFlux <= 0L ||
            (now - derniereReconnexionFinDeFlux) >= intervalleMinFinDeFluxMs

        if (dansLeBudget && assezEloigneDeLaDerniere) {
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
    fun recoverReload(forceSw: Boolean) {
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

    /*
     * Hosts an ExoPlayer inside a FrameLayout that Flutter shows as a platform view, with a method
     * channel for commands and an event channel for reports sent back to Dart. Most of its state is
     * flag fields that the playback, recovery and watchdog routines read and reset. The two watchdog
     * checks confirm that the same URL is still current and that no frame has appeared before they
     * hand over to a recovery reload. Track choices arrive as opaque "group:track" ids and become
     * TrackSelectionOverride entries. dispose detaches both channels before releasing the player.
     */

    // Watchdog de la 1re image : ne recrée le décodeur que si rien n'a été
    // rendu alors que le buffer a nettement avancé.
    fun confirmationAvantRecreation(url: String) {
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
    fun chienDeGardeAttendLeDecodeurRecent(url: String) {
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
            MimeTypes.VIDEO_H265
        } else {
            MimeTypes.VIDEO_H264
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
    fun startPositionPolling() {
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
        released = true
        releasePlayer()
    }

    /**
     * Returns the container rather than the SurfaceView, so surface swaps inside it never change
     * the view Flutter holds.
     */
    override fun getView(): View = container

    /*
     * Wraps a Media3 ExoPlayer in a Flutter platform view that is driven from Dart over a
     * MethodChannel. onMethodCall dispatches each command by name, changes the player and the shared
     * state fields, and always answers through the result. Dart gets progress back from a
     * self-reposting runnable on the main looper, which sends position, duration, buffering and live
     * status every 250 ms until released is set. Fields such as vodResumeMs, awaitingFreshStart and
     * the pending runnables carry state from one call to the next, so setUrl, seekTo, setDecoderMode
     * and fenetreErreur all depend on what earlier calls left behind.
     */

    // Answers the commands sent from Dart (playback, sub-titles, decoder and display settings).
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // When the probe is active, each command not starting with get is logged with the buffered
        // lead; for example, buffered 12500 ms at position 10000 ms logs avance=2.5s, and a
        // negative lead is clamped to 0.
        if (sondeTamponActive && !call.method.startsWith("get")) {
            val e = exo
            val m = call.method
            val posS = (e?.currentPosition ?: 0L) / 1000
            val avance = (e?.bufferedPosition ?: 0L) - (e?.currentPosition ?: 0L)
            Log.i(
                TAG,
                "📊 sondeTamponLecture OPERATION $m pos=${posS}s avance=" +
                    String.format("%.1f", avance.coerceAtLeast(0L) / 1000.0) + "s"
            )
        }
        try {
            when (call.method) {
                "setUrl" -> {
                    // A missing url answers BAD_ARGS and returns before any state is changed.
                    val url = call.argument<String>("url") ?: run {
                        result.error("BAD_ARGS", "url required", null)
                        return
                    }
                    (call.argument<Map<String, String>>("headers"))?.let { httpHeaders = it }
                    // Reading a Number and converting it accepts Dart ints whether they arrive as
                    // Integer or Long.
                    val startMs = (call.argument<Number>("startPositionMs") ?: 0).toLong()
                    val autoplay = call.argument<Boolean>("autoplay") ?: true
                    // Stops the position loop before the reopen; this branch does not post it
                    // again.
                    mainHandler.removeCallbacks(positionRunnable)
                    // Example: VOD with startMs 30000 gives vodResumeMs 30000 and
                    // awaitingFreshStart false; VOD with 0 gives 0 and true; live gives 0 and
                    // false.
                    vodResumeMs = if (!isLive && startMs > 0L) startMs else 0L
                    awaitingFreshStart = !isLive && startMs == 0L
                    call.argument<Number>("plafondHauteur")?.let {
                        plafondHauteurUtilisateur = it.toInt()
                    }
                    sousTitrePourCetteOuverture =
                        ((call.argument<String>("sousTitrePrecharge") ?: "")
                            .takeIf { it.isNotEmpty() && !isLive }
                            ?.let {
                                Pair(it, call.argument<String>("langueSousTitrePrecharge"))
                            })
                    loadUrl(url)
                    // exo is read after loadUrl, so the quality cap applies to whichever player
                    // loadUrl left in place.
                    appliquerPlafondQualiteChoisi(exo)
                    // For VOD with startMs > 0, vodResumeMs already equals startMs, so this direct
                    // seek runs only for a live stream.
                    if (startMs > 0L && vodResumeMs == 0L) {
                        exo?.seekTo(startMs)
                    }
                    exo?.playWhenReady = autoplay
                    result.success(null)
                }
                "pause" -> {
                    exo?.pause()
                    result.success(null)
                }
                "play" -> {
                    exo?.play()
                    result.success(null)
                }
                "seekTo" -> {
                    val ms = (call.argument<Number>("ms") ?: 0).toLong()
                    // A positive VOD seek becomes the resume point for a later rebuild; seeking to
                    // 0 leaves the previous value in place.
                    if (!isLive && ms > 0L) vodResumeMs = ms
                    if (!isLive && ms > 0L && awaitingFreshStart) {
                        awaitingFreshStart = false
                        Log.i(TAG, "🔓 sautUtilisateurLeveLeVerrou : saut demandé à $ms ms ⇒ verrou de départ levé")
                    }
                    exo?.seekTo(ms)
                    result.success(null)
                }
                "setSpeed" -> {
                    // PlaybackParameters rejects a non-positive rate, and the outer catch then
                    // reports it as ERR.
                    val r = (call.argument<Number>("rate") ?: 1.0).toFloat()
                    exo?.playbackParameters = PlaybackParameters(r)
                    result.success(null)
                }
                "setVolume" -> {
                    val v = (call.argument<Number>("volume") ?: 1.0).toFloat()
                    // Out-of-range volumes are clamped, for example 1.5 becomes 1.0 and -0.2
                    // becomes 0.
                    exo?.volume = v.coerceIn(0f, 1f)
                    result.success(null)
                }
                "getDuration" -> {
                    val d = exo?.duration ?: 0L
                    result.success(if (d == C.TIME_UNSET) 0L else d)
                }
                "getPosition" -> result.success(exo?.currentPosition ?: 0L)
                "setAspectRatio" -> {
                    val mode = call.argument<String>("mode")
                    applyAspectMode(mode ?: "auto")
                    result.success(null)
                }
                "setExternalSubtitle" -> {
                    val sPath = call.argument<String>("path") ?: ""
                    // The safe cast turns a language of any non-String type into null instead of
                    // throwing.
                    val sLang = call.argument<Any>("language") as? String
                    val uri = if (sPath.isEmpty()) null else uriDeSousTitre(sPath)
                    val e = exo
                    // True for a VOD stream that has a player and a URL but has not rendered its
                    // first frame yet.
                    val mediaEnPreparation = !isLive && e != null && !firstFrameRendered && currentUrl != null
                    // If the requested subtitle is the one already inside the media and nothing
                    // external is attached, the in-media track is selected without reattaching,
                    // and earlier user subtitle choices are reset.
                    if (uri != null && e != null && externalSubtitleUri == null &&
                        uri == sousTitreDansLeMedia
                    ) {
                        attacheEnAttenteDeLImage = null
                        externalSubtitleUri = uri
                        externalSubtitleLanguage = sLang
                        externalSubtitleMime = mimeForSubtitlePath(sPath)
                        userTextChoiceActive = false
                        userDisabledSubtitles = false
                        choisirSousTitreDejaDansLeMedia(e)
                        result.success(null)
                        return
                    }
                    // While the media is still preparing, the attach waits for the first image,
                    // and a newer request replaces any earlier pending one.
                    if (mediaEnPreparation) {
                        attacheEnAttenteDeLImage = Runnable {
                            attacherSousTitreExterne(sPath, sLang)
                        }
                        Log.i(TAG, "💬 arabeAttacheSansReconstruire : média en préparation ⇒ attache reportée à la 1re image")
                        result.success(null)
                        return
                    }
                    // Clears any pending deferred attach so it cannot run later on top of this
                    // immediate one.
                    attacheEnAttenteDeLImage = null
                    attacherSousTitreExterne(sPath, sLang)
                    result.success(null)
                }
                "setAudioTrack" -> {
                    val id = call.argument<String>("id") ?: ""
                    selectTrackByOpaqueId(id, C.TRACK_TYPE_AUDIO)
                    result.success(null)
                }
                "setSubtitleTrack" -> {
                    val id = call.argument<String>("id") ?: ""
                    val auto = call.argument<Boolean>("auto") ?: false
                    selectTrackByOpaqueId(id, C.TRACK_TYPE_TEXT, auto)
                    result.success(null)
                }
                "setSubtitleRightInset" -> {
                    val dpVal = (call.argument<Number>("dp") ?: 0).toFloat()
                    // The inset is limited to 0–600 dp and converted to pixels; for example, 40 dp
                    // at density 2.75 gives 110 px of right padding.
                    subRightInsetDp = dpVal.coerceIn(0f, 600f)
                    // A padding failure is only logged, and the call still answers success.
                    try {
                        val density = context.resources.displayMetrics.density
                        subtitleView.setPadding(
                            subtitleView.paddingLeft,
                            subtitleView.paddingTop,
                            (subRightInsetDp * density).toInt(),
                            subtitleView.paddingBottom,
                        )
                        Log.i(TAG, "💬 sousTitreHorsDuPanneauReglages : marge droite ${subRightInsetDp}dp")
                    } catch (e: Throwable) {
                        Log.w(TAG, "setSubtitleRightInset failed: $e")
                    }
                    result.success(null)
                }
                "setSubtitleStyle" -> {
                    subFontSizeSp = (call.argument<Number>("fontSize") ?: 22).toFloat()
                    // Colors arrive as ARGB ints; the default text color is opaque white.
                    subTextColor = (call.argument<Number>("textColor") ?: Color.WHITE).toInt()
                    subBackgroundColor =
                        (call.argument<Number>("backgroundColor") ?: Color.TRANSPARENT).toInt()
                    subOutline = call.argument<Boolean>("outline") ?: true
                    subBottomPaddingDp = (call.argument<Number>("bottomPadding") ?: 100).toFloat()
                    subStyleReceived = true
                    applySubtitleStyle()
                    result.success(null)
                }
                "setDecoderMode" -> {
                    val mode = call.argument<String>("mode") ?: "auto"
                    // Requesting the current mode does nothing; a different mode rebuilds the
                    // player from scratch.
                    if (mode != decoderMode) {
                        decoderMode = mode
                        // Position, play intent and URL are captured before releasePlayer so they
                        // can be restored on the new player.
                        val wasAt = exo?.currentPosition ?: 0L
                        val wasPlaying = exo?.playWhenReady ?: true
                        val urlToReopen = currentUrl
                        releasePlayer()
                        ensurePlayer()
                        if (!urlToReopen.isNullOrEmpty()) {
                            currentUrl = urlToReopen
                            // Example: VOD at 45000 ms sets vodResumeMs to 45000, so the seek
                            // below is skipped; for live, vodResumeMs is left unchanged and the
                            // direct seek runs only if it is already 0.
                            if (!isLive && wasAt > 0L) vodResumeMs = wasAt
                            rebuildMediaItem(false)
                            if (wasAt > 0L && vodResumeMs == 0L) exo?.seekTo(wasAt)
                            exo?.playWhenReady = wasPlaying
                        }
                        Log.i(TAG, "Decoder mode → $decoderMode (rebuild)")
                    }
                    result.success(null)
                }
                "fenetreErreur" -> {
                    // A missing flag counts as a closed window.
                    fenetreErreurDart = call.argument<Boolean>("ouverte") ?: false
                    Log.i(
                        TAG,
                        "🪟 fichierIncompletDitLeVrai : fenêtre d'erreur " +
                            (if (fenetreErreurDart) "ouverte ⇒ antiGelAussiEnVod suspendu"
                             else "fermée")
                    )
                    // The stop is honoured only when the window is open, arret is true and the
                    // stream is VOD.
                    val arretDemande = fenetreErreurDart && (call.argument<Boolean>("arret") ?: false)
                    if (arretDemande && !isLive) {
                        lecteurArreteSousFenetre = true
                        // Cancels all three pending runnables so none of them fires on a stopped
                        // player.
                        pendingRecovery?.let { mainHandler.removeCallbacks(it) }
                        pendingRecovery = null
                        pendingWedgeCheck?.let { mainHandler.removeCallbacks(it) }
                        pendingWedgeCheck = null
                        verifRepliLogiciel?.let { mainHandler.removeCallbacks(it) }
                        verifRepliLogiciel = null
                        try {
                            // A failure here is only logged, and the command still answers
                            // success.
                            exo?.stop()
                        } catch (e: Throwable) {
                            Log.w(TAG, "lecteurALArretSousLaFenetre : stop() a échoué : $e")
                        }
                        Log.w(
                            TAG,
                            "🛑 lecteurALArretSousLaFenetre : fenêtre d'échec ⇒ lecteur arrêté, aucun chargement en fond",
                        )
                    } else if (!fenetreErreurDart) {
                        lecteurArreteSousFenetre = false
                    }
                    result.success(null)
                }
                "reouvrirCommeZap" -> {
                    // Falls back to the current URL; when both are null, it answers false without
                    // reopening.
                    val urlRe = call.argument<String>("url") ?: currentUrl
                    if (urlRe == null) { result.success(false); return }
                    Log.w(TAG, "🔄 reprendreCommeUnZap : réouverture complète du flux (aucune image)")
                    // Cleared before loadUrl, so the reopen starts with no current URL even when
                    // urlRe is the same address.
                    currentUrl = null
                    loadUrl(urlRe)
                    exo?.playWhenReady = true
                    result.success(true)
                }
                "release" -> {
                    // Only an explicit true sets the flag; this branch never clears it.
                    if (call.argument<Boolean>("surfaceNeuve") == true) {
                        surfaceNeuveDemandee = true
                    }
                    releasePlayer()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (t: Exception) {
            Log.e(TAG, "method ${call.method}: $t", t)
            result.error("ERR", t.message, null)
        }
    }

    // ── Cycle de vie du lecteur ──

    /**
     * Construit le lecteur s'il n'existe pas encore : rendus (témoin codec neuf, couche de base Dolby
     * Vision, sélecteur de décodeurs), source choisie à chaque ouverture par creerSourceFlux et réécrite
     * par redirigerVersRelais, extracteurs AVI du projet, écouteurs, puis la surface vidéo.
     */
    internal fun ensurePlayer() {
        if (exo != null) return
        isReleasing = false
        val ua = userAgent ?: MediaLibraryInfo.VERSION_SLASHY
        val ecouteurTransferts = BrarovexExoPlayerViewEcouteurTransferts(this)
        // Délais : connexion Live 8 s, VOD 15 s, lecture 20 s.
        val fabriques = DnsForceKotlin.Fabriques(ua, 8_000, 15_000, 20_000, ecouteurTransferts)
        val fabriqueTunnel = OkHttpDataSource.Factory(clientLiveTunnel)
            .setUserAgent(ua)
            .setTransferListener(ecouteurTransferts)
        val fabriqueLive = DefaultHttpDataSource.Factory()
            .setUserAgent(ua)
            .setConnectTimeoutMs(8_000)
            .setReadTimeoutMs(20_000)
            .setAllowCrossProtocolRedirects(true)
            .setTransferListener(ecouteurTransferts)
        val fabriqueVod = DefaultHttpDataSource.Factory()
            .setUserAgent(ua)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)
            .setAllowCrossProtocolRedirects(true)
            .setTransferListener(ecouteurTransferts)
        // Résout les requêtes (redirigerVersRelais) et choisit les décodeurs (selecteurRealtekMpeg4).
        val selecteur = PlayerSourceSelector(this)
        val sourceFlux = ResolvingDataSource.Factory({
            // Les en-têtes de la dernière ouverture valent pour chaque nouvelle connexion.
            fabriqueTunnel.setDefaultRequestProperties(httpHeaders)
            fabriqueLive.setDefaultRequestProperties(httpHeaders)
            fabriqueVod.setDefaultRequestProperties(httpHeaders)
            creerSourceFlux(fabriques, fabriqueTunnel, fabriqueLive, fabriqueVod)
        }, selecteur)
        // Les fichiers locaux (sous-titres externes) sont lus directement, le réseau par sourceFlux.
        val sources = DefaultDataSource.Factory(context, sourceFlux)
        val fabriqueExtracteurs = ExtracteursAviAvecBourrage(DefaultExtractorsFactory())
        fabriqueExtracteurs.ecouter { signalerEnTeteAviAmputee(fabriqueExtracteurs) }
        extracteursAvi = fabriqueExtracteurs
        val rendus = BrarovexRenderersFactory(context).apply {
            regleCodecNeuf = temoinCodecNeuf
            coucheDeBaseDolbyVision = { coucheDeBaseDvVoulue }
            setMediaCodecSelector(selecteur)
            setEnableDecoderFallback(true)
            // Logiciel demandé (réglage, ou bascule SW de ce flux) : décodeurs FFmpeg d'abord.
            setExtensionRendererMode(
                if (forceSwThisStream || decoderMode == "sw") DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
            )
        }
        val player = ExoPlayer.Builder(context, rendus)
            .setMediaSourceFactory(DefaultMediaSourceFactory(sources, fabriqueExtracteurs))
            .build()
        exo = player
        player.addListener(EnsurePlayerListener(player, this))
        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onVideoDecoderInitialized(
                eventTime: AnalyticsListener.EventTime,
                decoderName: String,
                initializedTimestampMs: Long,
                initializationDurationMs: Long,
            ) {
                decoderInitializedThisZap = true
                instantDecodeurVideoInitialise = SystemClock.elapsedRealtime()
                lastVideoDecoderName = decoderName
                // Un décodeur logiciel salit la SurfaceView : elle sera remplacée avant le prochain.
                if (decoderName.startsWith("c2.android.") || decoderName.startsWith("OMX.google.") ||
                    decoderName.startsWith("ffmpeg")
                ) surfaceUtiliseeEnLogiciel = true
            }

            override fun onVideoInputFormatChanged(
                eventTime: AnalyticsListener.EventTime,
                format: Format,
                decoderReuseEvaluation: DecoderReuseEvaluation?,
            ) {
                derniereFormatVideo = format
                if (ColorInfo.isTransferHdr(format.colorInfo) || format.sampleMimeType == MimeTypes.VIDEO_DOLBY_VISION) {
                    surfaceUtiliseeEnHdr = true
                }
                armerCheckReutilisationFigee()
            }

            // 1re image : le témoin codec neuf baisse et l'attache de sous-titre reportée s'exécute.
            override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
                firstFrameRendered = true
                temoinCodecNeuf.baisser(SystemClock.elapsedRealtime())
                decoderFailsSinceSuccess = 0
                largeurDernierFluxRendu = derniereFormatVideo?.width ?: 0
                attacheEnAttenteDeLImage?.let {
                    attacheEnAttenteDeLImage = null
                    it.run()
                }
            }
        })
        appliquerPlafondQualiteChoisi(player)
        if (capToFhd) {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setMaxVideoSize(1920, 1088).build()
        }
        // Surface vidéo : la SurfaceView (remplacée d'abord si un décodeur logiciel ou HDR l'a
        // utilisée), sinon la TextureView.
        surfaceNeuveApresDecodeurLogiciel()
        val sv = surfaceView
        if (sv != null) player.setVideoSurfaceView(sv) else player.setVideoTextureView(textureView)
        Log.i(TAG, "🎬 ensurePlayer : lecteur créé (décodeurs=$decoderMode logiciel=$forceSwThisStream direct=$isLive)")
    }

    /**
     * Libère le lecteur et arrête ses minuteries ; le prochain ensurePlayer en construit un neuf.
     * isReleasing reste levé jusque-là, pour qu'une erreur tardive ne soit pas escaladée.
     */
    fun releasePlayer() {
        isReleasing = true
        mainHandler.removeCallbacks(positionRunnable)
        mainHandler.removeCallbacks(stallRunnable)
        mainHandler.removeCallbacks(sondeTamponRunnable)
        startWatchdog?.let { mainHandler.removeCallbacks(it) }
        startWatchdog = null
        reuseWedgeCheck?.let { mainHandler.removeCallbacks(it) }
        reuseWedgeCheck = null
        annulerRelanceSource()
        annulerRelanceEnTetes("lecteur libéré")
        annulerRelanceEnTetesVod("lecteur libéré")
        val player = exo ?: return
        exo = null
        lastPlaybackStopMs = SystemClock.uptimeMillis()
        try {
            player.release()
        } catch (t: Throwable) {
            Log.w(TAG, "releasePlayer : $t")
        }
        Log.i(TAG, "🧹 releasePlayer : lecteur libéré")
    }

    /**
     * Ouvre [url] comme un zap : oublie l'état propre au flux précédent, construit le lecteur au
     * besoin, prépare la source et arme les filets du démarrage (chien de garde, relances).
     */
    fun loadUrl(url: String) {
        // Un autre film : les décodeurs MPEG-4 écartés ne valaient que pour le précédent.
        if (url != currentUrl) decodeursMpeg4EcartesStock = null
        currentUrl = url
        tFluxT0 = SystemClock.elapsedRealtime()
        pendingRecovery?.let { mainHandler.removeCallbacks(it) }
        pendingRecovery = null
        pendingWedgeCheck?.let { mainHandler.removeCallbacks(it) }
        pendingWedgeCheck = null
        verifRepliLogiciel?.let { mainHandler.removeCallbacks(it) }
        verifRepliLogiciel = null
        // Décodeurs et replis : tout repart de zéro pour ce flux.
        firstFrameRendered = false
        videoOutputSeen = false
        decoderInitializedThisZap = false
        hwRecreateDone = false
        swFallbackDone = false
        initFailRetryDone = false
        failedRecoveries = 0
        forceSwThisStream = false
        repliLogicielTente = false
        repliLogicielActif = false
        livePureGaveUp = false
        livePureRetryDone = false
        // Sous-titres : le sous-titre préchargé de cette ouverture devient le sous-titre dormant.
        externalSubtitleUri = null
        externalSubtitleLanguage = null
        externalSubtitleMime = null
        userTextChoiceActive = false
        userDisabledSubtitles = false
        forceFrDejaPose = false
        forceFrPosee = false
        val precharge = sousTitrePourCetteOuverture
        sousTitreDormantUri = precharge?.let { uriDeSousTitre(it.first) }
        sousTitreDormantMime = precharge?.let { mimeForSubtitlePath(it.first) }
        sousTitreDormantLangue = precharge?.second
        // Ouverture de la source et relais.
        sourceOuverture = null
        ouvertureInitVue = false
        ouvertureStartVue = false
        ouverturePremierOctetVu = false
        octetsRecus = 0L
        dernierEnvoiOctets = 0L
        attentesSourceMuette = 0
        relanceSourceFaite = false
        relanceEnTetesFaite = false
        relanceEnTetesVodFaite = false
        relance416Faite = false
        repliSansTunnelFait = false
        urlDemandeeResolue = null
        urlFinaleResolue = null
        relaisRepriseAttendu = null
        relaisReutilisable = RELAIS_REUTILISE_ACTIF
        relaisReutiliseJournalise = false
        // Signalements du flux précédent.
        formatSansErreurSignale = false
        nonNavigableJournalise = false
        compteRefuseSignale = false
        refusDefinitifSignale = false
        abonnementAilleursSignale = false
        stallReconnects = 0
        repartieSansTenir = false
        gelEpuiseSignale = false
        lectureTenueDepuis = 0L
        reinitDetecteurImageFigee()
        // Un lecteur déjà en place peut garder son codec : la surveillance du codec figé s'arme.
        reuseWedgeArmable = exo != null
        reuseWedgeCheckDone = false
        Log.i(TAG, "▶️ loadUrl ${MasqueUrl.maskUrl(url)} (direct=$isLive)")
        ensurePlayer()
        demarrerSondeTampon()
        rebuildMediaItem(restorePosition = false)
        armerChienDeGardeDemarrage(url)
        armerRelanceSource(url)
        if (isLive) armerRelanceEnTetes(url)
        emitState()
    }

    // ── Filets du démarrage ──

    /**
     * Chien de garde du démarrage : si la lecture n'a pas démarré au bout du délai (Live ou VOD),
     * laisse 3 s de plus à un décodeur tout juste initialisé, sinon confirme 1 s plus tard que le
     * décodeur est coincé avant de le recréer.
     */
    private fun armerChienDeGardeDemarrage(url: String) {
        startWatchdog?.let { mainHandler.removeCallbacks(it) }
        val r = Runnable {
            startWatchdog = null
            val player = exo ?: return@Runnable
            // Lecture démarrée, en pause, arrêtée ou en erreur : rien à surveiller.
            if (currentUrl != url || player.isPlaying || !player.playWhenReady ||
                player.playbackState == Player.STATE_IDLE
            ) return@Runnable
            val depuisInit = SystemClock.elapsedRealtime() - instantDecodeurVideoInitialise
            if (decoderInitializedThisZap && depuisInit < decodeurRecentMs) {
                Log.i(TAG, "🐕 chienDeGardeAttendLeDecodeurRecent : décodeur initialisé il y a $depuisInit ms ⇒ verdict dans 3 s")
                mainHandler.postDelayed({ chienDeGardeAttendLeDecodeurRecent(url) }, 3000L)
                return@Runnable
            }
            mainHandler.postDelayed({ confirmationAvantRecreation(url) }, 1000L)
        }
        startWatchdog = r
        mainHandler.postDelayed(r, if (isLive) startWatchdogMs else startWatchdogVodMs)
    }

    /**
     * Relance de la source : si aucun octet n'est arrivé au bout du délai, la source est rouverte,
     * une fois par flux. Le 1er octet reçu (annulerRelanceSource) la désarme.
     */
    private fun armerRelanceSource(url: String) {
        annulerRelanceSource()
        val r = Runnable {
            relanceSource = null
            val player = exo ?: return@Runnable
            if (currentUrl != url || relanceSourceFaite || octetsRecus > 0L ||
                player.playbackState == Player.STATE_IDLE
            ) return@Runnable
            relanceSourceFaite = true
            Log.w(TAG, "📡 relanceSourceSiAucunOctet : aucun octet après $relanceSourceSiAucunOctetMs ms ⇒ nouvelle ouverture de la source")
            rebuildMediaItem(restorePosition = false)
        }
        relanceSource = r
        mainHandler.postDelayed(r, relanceSourceSiAucunOctetMs)
    }

    /**
     * Live : si la connexion n'a pas reçu ses en-têtes au bout du délai, elle est rouverte une fois.
     */
    private fun armerRelanceEnTetes(url: String) {
        relanceEnTetes?.let { mainHandler.removeCallbacks(it) }
        val r = Runnable {
            relanceEnTetes = null
            val player = exo ?: return@Runnable
            if (currentUrl != url || relanceEnTetesFaite || player.playbackState == Player.STATE_IDLE) return@Runnable
            relanceEnTetesFaite = true
            Log.w(TAG, "🔎 relanceSiEnTetesAbsentes : pas d'en-têtes après $relanceSiEnTetesAbsentesMs ms ⇒ nouvelle ouverture")
            rebuildMediaItem(restorePosition = false)
        }
        relanceEnTetes = r
        mainHandler.postDelayed(r, relanceSiEnTetesAbsentesMs)
    }

    /**
     * VOD : armée à chaque ouverture réseau et désarmée par ses en-têtes ; sans en-têtes au bout du
     * délai, le film est rouvert une fois à la même position.
     */
    fun armerRelanceEnTetesVod() {
        if (isLive || relanceEnTetesVodFaite) return
        val url = currentUrl ?: return
        relanceEnTetesVod?.let { mainHandler.removeCallbacks(it) }
        val r = Runnable {
            relanceEnTetesVod = null
            val player = exo ?: return@Runnable
            if (currentUrl != url || relanceEnTetesVodFaite || player.playbackState == Player.STATE_IDLE) return@Runnable
            relanceEnTetesVodFaite = true
            Log.w(TAG, "🔎 relanceEnTetesAussiEnVod : pas d'en-têtes après $relanceSiEnTetesAbsentesMs ms ⇒ nouvelle ouverture à la même position")
            rebuildMediaItem(restorePosition = true)
        }
        relanceEnTetesVod = r
        mainHandler.postDelayed(r, relanceSiEnTetesAbsentesMs)
    }

    // ── Replis décodeur et causes de format ──

    /**
     * Dernier recours, une fois par flux : recrée le lecteur avec les décodeurs logiciels d'abord
     * (repliLogicielActif), puis vérifie après verifRepliLogicielMs qu'une image est venue. Vrai si le
     * repli est engagé ; faux s'il a déjà été tenté (épuisé).
     */
    internal fun repliLogicielEnDernierRecours(reason: String): Boolean {
        val url = currentUrl ?: return false
        if (repliLogicielTente) return false
        repliLogicielTente = true
        repliLogicielActif = true
        Log.w(TAG, "🛟 repliLogicielEnDernierRecours ($reason) ⇒ recréation avec les décodeurs logiciels d'abord")
        recoverReload(true)
        verifRepliLogiciel?.let { mainHandler.removeCallbacks(it) }
        val verif = Runnable {
            verifRepliLogiciel = null
            if (currentUrl != url || firstFrameRendered) return@Runnable
            Log.w(TAG, "🛟 repliLogicielEnDernierRecours : aucune image après $verifRepliLogicielMs ms ⇒ repli épuisé")
            if (isLive) {
                livePureGiveUp("$reason (repli logiciel sans image)")
            } else {
                emit(mapOf("type" to "error", "message" to "decoder: cette qualité ne démarre pas [cause=${derniereCauseDecodeur ?: "aucune"}]"))
            }
        }
        verifRepliLogiciel = verif
        mainHandler.postDelayed(verif, verifRepliLogicielMs)
        return true
    }

    /**
     * MPEG-4 Part 2 en VOD : le décodeur qui vient d'échouer est écarté pour ce film et le lecteur est
     * recréé, le sélecteur passant au décodeur suivant. Faux hors de ce cas, ou s'il ne resterait
     * aucun autre décodeur.
     */
    internal fun mpeg4EssaieLeDecodeurSuivant(error: PlaybackException): Boolean {
        if (isLive || currentUrl == null) return false
        if (error.errorCode != PlaybackException.ERROR_CODE_DECODING_FAILED &&
            error.errorCode != PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
        ) return false
        if (derniereFormatVideo?.sampleMimeType != MimeTypes.VIDEO_MP4V) return false
        val nom = (error.cause as? MediaCodecDecoderException)?.codecInfo?.name
            ?: (error.cause as? MediaCodecRenderer.DecoderInitializationException)?.codecInfo?.name
            ?: lastVideoDecoderName
            ?: return false
        val suivants = decodeursMpeg4Ordonnes(false, false).map { it.name }
            .filter { it != nom && !decodeursMpeg4Ecartes.contains(it) }
        if (suivants.isEmpty()) return false
        decodeursMpeg4Ecartes.add(nom)
        Log.w(TAG, "🧩 mpeg4DecodeurSuivant : $nom écarté pour ce film (${error.errorCodeName}) ⇒ recréation, puis ${suivants.first()}")
        pendingRecovery?.let { mainHandler.removeCallbacks(it) }
        val r = Runnable { recoverReload(false) }
        pendingRecovery = r
        mainHandler.post(r)
        return true
    }

    // Cause de format lue dans l'en-tête AVI (vidéo brute seule, ou piste ignorée), sinon null.
    private fun causeDeLEnTeteAvi(): String? {
        if (!::extracteursAvi.isInitialized) return null
        if (extracteursAvi.videoBruteSeule()) return "VideoBruteSeule@avi"
        val piste = extracteursAvi.pisteIgnoree() ?: return null
        return "PisteIgnoree@$piste"
    }

    /**
     * Cause de format CERTAINE d'une erreur (en-tête AVI, conteneur non reconnu, piste sans
     * décodeur), que Dart utilise pour rouvrir avec l'autre moteur ; "" quand rien n'est certain.
     */
    internal fun causeFormatIllisible(error: PlaybackException): String {
        causeDeLEnTeteAvi()?.let { return it }
        return when (error.errorCode) {
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "ConteneurNonReconnu"
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
                exo?.let { causeFormatSansErreur(it) } ?: "FormatNonSupporte"
            else -> ""
        }
    }

    // ── Sous-titres ──

    // Type MIME d'un sous-titre d'après l'extension du chemin ; null si inconnue (ExoPlayer devine).
    private fun mimeForSubtitlePath(path: String): String? =
        when (path.substringBefore('?').substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "srt" -> MimeTypes.APPLICATION_SUBRIP
            "vtt", "webvtt" -> MimeTypes.TEXT_VTT
            "ass", "ssa" -> MimeTypes.TEXT_SSA
            "ttml", "dfxp", "xml" -> MimeTypes.APPLICATION_TTML
            else -> null
        }

    /**
     * Attache le sous-titre externe (chemin vide : le retire), puis reconstruit le média à la même
     * position pour qu'ExoPlayer l'expose comme piste de texte.
     */
    private fun attacherSousTitreExterne(path: String, lang: String?) {
        externalSubtitleUri = if (path.isEmpty()) null else uriDeSousTitre(path)
        externalSubtitleLanguage = lang
        externalSubtitleMime = if (path.isEmpty()) null else mimeForSubtitlePath(path)
        // Un nouveau sous-titre reprend la main sur un ancien choix de texte.
        userTextChoiceActive = false
        userDisabledSubtitles = false
        Log.i(TAG, "💬 Sous-titre externe " +
            (if (path.isEmpty()) "retiré" else "attaché : ${MasqueUrl.maskUrl(externalSubtitleUri)}") + " ⇒ reconstruction")
        rebuildMediaItem(restorePosition = true)
    }

    /**
     * Piste de texte française FORCED du média (passages en langue étrangère) : sélectionnée d'office,
     * une fois par flux, tant que l'utilisateur n'a pas choisi lui-même ; forceFrPosee la protège
     * ensuite d'une désactivation automatique.
     */
    internal fun poserSousTitreFrancaisForce(tracks: Tracks) {
        if (forceFrDejaPose || userTextChoiceActive) return
        val player = exo ?: return
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_TEXT) continue
            for (i in 0 until group.length) {
                val f = group.getTrackFormat(i)
                // Le sous-titre externe (drapeaux 3) a sa propre sélection dans EnsurePlayerListener.
                if (f.id == EXTERNAL_SUB_ID || f.selectionFlags and C.SELECTION_FLAG_FORCED == 0 ||
                    f.language?.startsWith("fr") != true
                ) continue
                forceFrDejaPose = true
                forceFrPosee = true
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                    .build()
                Log.i(TAG, "💬 sousTitreForceFrancais : piste FORCED ${f.language} sélectionnée d'office")
                return
            }
        }
    }

    /**
     * Sélecteur de décodeurs : pour le MPEG-4 Part 2 (Realtek, ou VOD), ordre propre aux décodeurs MPEG-4
     * en retirant ceux écartés pour ce film (sauf s'il n'en resterait aucun) ; sinon repli logiciel
     * d'abord s'il est actif, ou sélection par défaut.
     */
    class SelecteurRealtekMpeg4(private val view: BrarovexExoPlayerView) : MediaCodecSelector {
        override fun getDecoderInfos(
            mime: String,
            requiresSecure: Boolean,
            requiresTunneling: Boolean,
        ): List<MediaCodecInfo> = with(view) {
            if (mime == MimeTypes.VIDEO_MP4V && (isRealtekBox || !isLive)) {
                var decodeurs = decodeursMpeg4Ordonnes(requiresSecure, requiresTunneling)
                // Exclusions apply only to VOD.
                if (!isLive && decodeursMpeg4Ecartes.isNotEmpty()) {
                    val restants = decodeurs.filter { !decodeursMpeg4Ecartes.contains(it.name) }
                    // If every decoder were excluded, the full list is kept so playback still gets
                    // a decoder.
                    if (restants.isNotEmpty()) {
                        decodeurs = restants
                    }
                }
                // The software/hardware split is only used for the log; the returned list keeps
                // the order of decodeurs.
                val logiciels = decodeurs.filter { estDecodeurLogiciel(it) }.map { it.name }
                val materiels = decodeurs.filter { !estDecodeurLogiciel(it) }.map { it.name }
                val appel = if (!requiresSecure && !requiresTunneling) "" else
                    " (appel sécurisé=$requiresSecure tunnel=$requiresTunneling)"
                val ecartes = if (!isLive && decodeursMpeg4Ecartes.isNotEmpty())
                    " · écartés pour ce film : $decodeursMpeg4Ecartes" else ""
                Log.i(
                    TAG,
                    "🧩 mpeg4LogicielSurRealtek / mpeg4LogicielAussiSurAmlogic : $logiciels d'abord, puis " +
                        "$materiels$appel$ecartes"
                )
                decodeurs
            } else if (repliLogicielActif) {
                selecteurLogicielDabord.getDecoderInfos(mime, requiresSecure, requiresTunneling)
            } else {
                MediaCodecSelector.DEFAULT.getDecoderInfos(mime, requiresSecure, requiresTunneling)
            }
        }
    }
}
