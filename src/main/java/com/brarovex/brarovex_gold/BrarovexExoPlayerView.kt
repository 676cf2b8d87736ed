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
import android.os.Handler
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.widget.FrameLayout
import androidx.media3.common.Format
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.ui.SubtitleView
import com.brarovex.brarovex_gold.avi.ExtracteursAviAvecBourrage
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import okhttp3.OkHttpClient

/**
 * As a PlatformView it hands an Android view to the Flutter widget tree, and as a
 * MethodCallHandler it receives the calls Dart sends on a MethodChannel.
 */
class BrarovexExoPlayerView : PlatformView, MethodChannel.MethodCallHandler {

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

        // Client du tunnel live, créé au premier usage et partagé par toutes les vues.
        private val clientLiveTunnel: OkHttpClient by lazy { OkHttpClient.Builder().build() }
    }

    private val context: Context
    private val viewId: Int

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
     */
    private val mainHandler: Handler

    // ── ExoPlayer ──
    private var exo: ExoPlayer? = null

    /**
     * A FrameLayout draws later children over earlier ones, so the order in which views are added
     * decides whether subtitles sit above the video.
     */
    private val container: FrameLayout
    private val subtitleView: SubtitleView

    // ── État ──
    private var isReleasing = false
    private var currentUrl: String? = null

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
    private var httpHeaders: Map<String, String>?
    private var livePureMode: Boolean
    private var plafondHauteurUtilisateur: Int
    private var capToFhd: Boolean
    private var isRealtekBox: Boolean
    private var aspectMode: String
    private var decoderMode: String

    private var firstFrameRendered = false
    private var repartieSansTenir = false

    // ── Sous-titres ──
    private var userTextChoiceActive = false
    private var userDisabledSubtitles = false
    private var externalSubtitleUri: String? = null
    private var externalSubtitleMime: String?
    private var externalSubtitleLanguage: String? = null
    private var sousTitreDansLeMedia: String? = null
    private var sousTitreDormantUri: String? = null
    private var sousTitreDormantMime: String?
    private var sousTitreDormantLangue: String? = null
    private var sousTitrePourCetteOuverture: K1.c_2? = null
    private var cuesLogRemaining: Int
    private var subStyleReceived = false
    private var subFontSizeSp: Float
    private var subTextColor: Int
    private var subBackgroundColor = 0
    private var subOutline: Boolean
    private var subBottomPaddingDp: Float
    private var subRightInsetDp = 0f
    private var langueAudioChoisie: String? = null

    // ── Décodeurs et replis ──
    private var verifRepliLogiciel: Runnable? = null
    private var repliLogicielActif = false
    private var repliLogicielTente = false
    private var forceSwThisStream = false
    private var swFallbackDone = false
    private var hwRecreateDone = false
    private var initFailRetryDone = false
    private var forceFrDejaPose = false
    private var forceFrPosee = false
    private var decoderFailsSinceSuccess = 0
    private var decoderInitializedThisZap = false
    private var instantDecodeurVideoInitialise = 0L
    private var lastVideoDecoderName: String? = null
    private var derniereCauseDecodeur: String? = null
    /**
     * A Media3 Format carries a track's MIME type, dimensions and similar fields, so keeping the
     * last one lets them be examined after the format was received.
     */
    private var derniereFormatVideo: Format? = null
    private var largeurDernierFluxRendu = 0
    private var decodeursMpeg4EcartesStock: Set<String>? = null
    private var extracteursAvi: ExtracteursAviAvecBourrage? = null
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
    private val chainesEnEchecDecodeur: HashSet<String>
    private val chainesModestesEnEchec: HashSet<String>
    private val halSettleMs: Long
    private val settle4kDescenteMs: Long
    private val verifRepliLogicielMs: Long
    private val decodeurRecentMs: Long

    private var tFluxT0 = 0L
    private var videoOutputSeen = false

    // ── Ouverture de la source ──
    private var sourceOuverture: DataSource? = null
    private var sourceParLeTunnel = false
    private var ouvertureInitVue = false
    private var ouverturePremierOctetVu = false
    private var ouvertureStartVue = false
    private var octetsRecus = 0L
    private var octetsAuPremierPassage = 0L
    private var dernierEnvoiOctets = 0L
    private var debitEstimeBps = 0L
    private var attentesSourceMuette = 0
    private var relanceSource: Runnable? = null
    private var relanceSourceFaite = false
    private val relanceSourceSiAucunOctetMs: Long
    private var relanceEnTetes: Runnable? = null
    private var relanceEnTetesFaite = false
    private var relanceEnTetesVod: Runnable? = null
    private var relanceEnTetesVodFaite = false
    private val relanceSiEnTetesAbsentesMs: Long
    private var relance416Faite = false
    private var repliSansTunnelFait = false
    private var sondeTamponActive = false
    private val sondeTamponRunnable: Runnable
    private var attacheEnAttenteDeLImage: Runnable? = null
    private var awaitingFreshStart = false
    private var capAbortEmitted = false
    private var nonNavigableJournalise = false
    private var fenetreErreurDart = false
    private var vodResumeMs = 0L
    private var lastPlaybackStopMs = 0L

    /**
     * Volatile makes a write from one thread visible to reads on other threads, which matters when
     * these values are set off the main thread.
     */
    @Volatile
    private var urlDemandeeResolue: String? = null

    @Volatile
    private var urlFinaleResolue: String? = null

    @Volatile
    private var dnsForceFlux: DnsForceKotlin.Reglage? = null

    // ── Chronologie de démarrage et reprise ──
    private var startWatchdog: Runnable? = null
    private var startWatchdogHardRetryDone = false
    private val startWatchdogMs: Long
    private val startWatchdogVodMs: Long
    private var pendingRecovery: Runnable? = null
    private var pendingWedgeCheck: Runnable? = null
    private var failedRecoveries = 0
    private var lastRecoveryAt = 0L
    private var lastProgressAt = 0L
    private val recoveryCooldownMs: Long
    private val wedgeThreshold: Int
    private var livePureGaveUp = false
    private var livePureRetryDone = false

    private var lastProgressMs: Long
    private val stallThresholdMs: Long
    private val maxStallReconnects: Int
    private val positionRunnable: Runnable
    private val stallRunnable: Runnable

    private val textureView: TextureView?

    private val useTextureView: Boolean

    // ── Erreur stall : reconnexions comptées à part des erreurs d'initialisation ──
    private var stallReconnects = 0
    private var stallErreurEmise = false
    private var gelEpuiseSignale = false
    private var derniereReconnexionFinDeFlux = 0L
    private val intervalleMinFinDeFluxMs: Long
    private var lectureTenueDepuis = 0L
    private val lectureTenueMs: Long

    // ── Relais live ──
    @Volatile
    private var relaisRepriseAttendu: String? = null

    @Volatile
    private var relaisReutilisable: Boolean

    @Volatile
    private var relaisReutiliseJournalise = false

    @Volatile
    private var connexionsLiveTunnelOkHttp = 0

    private var reuseWedgeArmable = false
    private var reuseWedgeCheck: Runnable? = null
    private var reuseWedgeCheckDone = false

    // ── Refus et signalements déjà remontés ──
    private var refus407ApresImage = 0
    private var dernier407ApresImageA: Long
    /**
     * Because this is a Set, checking a status code is a plain membership test, and listing a code
     * twice has no effect.
     */
    private val codesRefusDefinitif: Set<Int>
    private var abonnementAilleursSignale = false
    private var refusDefinitifSignale = false
    private var formatSansErreurSignale = false
    private var sourceInjoignableSignalee = false
    private var imageFigeeSignalee = false
    private var imageMaterielleSignalee = false
    private var horsServiceSignale = false
    private var compteRefuseSignale = false
    private var dernierInstantImageRendue = 0L
    private var dernierCompteImagesRendues: Int
    private val imageFigeeThresholdMs: Long
    private var lecteurArreteSousFenetre = false
    /**
     * The only non-constant member that is not private, so code outside this class can read and
     * change it.
     */
    var isLive: Boolean
}
