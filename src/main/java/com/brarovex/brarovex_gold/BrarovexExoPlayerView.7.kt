/*
 * Wraps a Media3 ExoPlayer in a Flutter platform view that is driven from Dart over a
 * MethodChannel. onMethodCall dispatches each command by name, changes the player and the shared
 * state fields, and always answers through the result. Dart gets progress back from a
 * self-reposting runnable on the main looper, which sends position, duration, buffering and live
 * status every 250 ms until released is set. Fields such as vodResumeMs, awaitingFreshStart and
 * the pending runnables carry state from one call to the next, so setUrl, seekTo, setDecoderMode
 * and fenetreErreur all depend on what earlier calls left behind.
 */
package com.brarovex.brarovex_gold

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.SubtitleView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * Acts as both the platform view and the handler for its own channel, so the same instance
 * receives Dart's commands and owns the player those commands act on.
 */
class BrarovexExoPlayerView(private val context: Context, messenger: BinaryMessenger, viewId: Int) :
    PlatformView, MethodChannel.MethodCallHandler {

    /**
     * Every command reaches the player through safe calls, so a command that arrives while there
     * is no player does nothing but still answers success.
     */
    private var exo: ExoPlayer? = null
    /**
     * The position loop is posted and removed on this one handler, so removeCallbacks always
     * targets the same queue the runnable was posted to.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * When true, position and duration are reported as 0, setUrl keeps no resume point or
     * preloaded subtitle, and seekTo never records a resume point.
     */
    @JvmField
    var isLive: Boolean = false
    /**
     * Replaced only when setUrl supplies a headers map, so headers from an earlier open carry over
     * when a later call omits them.
     */
    private var httpHeaders: Map<String, String> = emptyMap()
    private var externalSubtitleUri: String? = null
    private var externalSubtitleLanguage: String? = null
    private var externalSubtitleMime: String? = null

    private var plafondHauteurUtilisateur: Int = 0
    private var userTextChoiceActive = false
    private var userDisabledSubtitles = false
    private var sousTitreDansLeMedia: String? = null
    /**
     * Holds the preloaded subtitle path with its optional language for the current open; it is
     * null when the path is empty or the stream is live.
     */
    private var sousTitrePourCetteOuverture: Pair<String, String?>? = null
    /**
     * Holds an external-subtitle attach deferred until the first frame; an immediate attach or a
     * match with the in-media subtitle clears it.
     */
    private var attacheEnAttenteDeLImage: Runnable? = null

    /**
     * These initial style values differ from the defaults used by setSubtitleStyle: a call without
     * arguments gives 22 sp and 100 dp of bottom padding, not 18 and 24.
     */
    private var subFontSizeSp = 18f
    private var subTextColor = Color.WHITE
    private var subBackgroundColor = Color.TRANSPARENT
    private var subOutline = true
    private var subBottomPaddingDp = 24f
    private var subRightInsetDp = 0f
    private var subStyleReceived = false

    private var firstFrameRendered = false
    private var currentUrl: String? = null

    private var surfaceNeuveDemandee = false

    private var fenetreErreurDart = false
    private var lecteurArreteSousFenetre = false
    private var decoderMode: String = "auto"

    private var pendingWedgeCheck: Runnable? = null

    private var pendingRecovery: Runnable? = null

    private var sondeTamponActive = false

    private var verifRepliLogiciel: Runnable? = null

    /**
     * A nonzero value marks a pending VOD resume point, and while it is nonzero setUrl and
     * setDecoderMode skip their own direct seekTo.
     */
    private var vodResumeMs: Long = 0L
    /**
     * True only after a VOD open at position 0; only a positive seekTo clears it.
     */
    private var awaitingFreshStart: Boolean = false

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
                channel.invokeMethod(
                    "onPosition",
                    mapOf("position" to pl, "duration" to dur, "isBuffering" to buffering, "isLive" to isLive))
            } finally {
                // This runs even after the early return when exo is null, or when invokeMethod
                // throws, so polling continues while no player exists.
                if (!released) mainHandler.postDelayed(this, POSITION_INTERVAL_MS)
            }
        }
    }

    /**
     * Starts from the user's default caption style; applySubtitleStyle later applies the values
     * set by setSubtitleStyle.
     */
    private val subtitleView: SubtitleView = SubtitleView(context).apply {
        setUserDefaultStyle()
    }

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
                    val streamPret = !isLive && e != null && !firstFrameRendered && currentUrl != null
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
                    if (streamPret) {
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
                    // Colors arrive as ARGB ints; 0xFFFFFFFF.toInt() is -1, which is opaque white.
                    subTextColor = (call.argument<Number>("textColor") ?: 0xFFFFFFFF.toInt()).toInt()
                    subBackgroundColor =
                        (call.argument<Number>("backgroundColor") ?: 0x00000000.toInt()).toInt()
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

    companion object {
        private const val TAG = "BrarovexExoPV"
        /**
         * 250 ms gives four position reports per second.
         */
        private const val POSITION_INTERVAL_MS = 250L
    }
}
