/*
 * Hosts an ExoPlayer inside a Flutter platform view and handles the player logic around it: which
 * decoder is tried first, a resolution cap, subtitle styling, video framing and timed checks on
 * startup. Timers run on one main-thread handler. Each timer saves the stream start time and the
 * current player when it is armed, and does nothing if either has changed when it fires. The
 * decoder selector reads isLive, isRealtekBox and repliLogicielActif each time it is called, so
 * these must be set before a codec is chosen. Framing first runs applyAspectMode, which stores the
 * mode, and then runs again whenever the view changes size.
 */
package com.brarovex.brarovex_gold

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import kotlin.math.abs

class BrarovexExoPlayerView(

    private val context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    creationParams: MutableMap<String?, Any>?
) : PlatformView, MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "BrarovexExoPV"
    }

    /**
     * URL of the current stream; the stuck-codec check compares it to the URL saved when the check
     * was armed, to tell whether the user has switched streams.
     */
    internal var currentUrl: String? = null

    /**
     * All delayed probes and retries are posted here, so they run on the main thread together with
     * the code that changes these fields.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    private var isRealtekBox = false

    private var decoderInitializedThisZap = false

    internal var videoOutputSeen = false

    private var firstFrameRendered = false

    /**
     * When non-null, a recovery is already pending and the stuck-codec check stays silent.
     */
    internal var pendingRecovery: Runnable? = null

    /**
     * The three reuseWedge fields control the stuck-codec check: whether it may be armed, the
     * pending runnable, and a flag that lets it fire only once.
     */
    private var reuseWedgeArmable = false

    private var reuseWedgeCheck: Runnable? = null

    private var reuseWedgeCheckDone = false

    /**
     * The probes compare this reference by identity, so a rebuilt player cancels any check still
     * pending.
     */
    internal var exo: ExoPlayer? = null

    /**
     * The pending retry runnables are kept here so the annuler methods can remove them from
     * mainHandler.
     */
    private var relanceEnTetes: Runnable? = null

    private var relanceEnTetesVod: Runnable? = null
    /**
     * An elapsedRealtime timestamp taken at stream start; the cancel logs subtract it, and the
     * probes also use it as a token for the stream.
     */
    internal var tFluxT0: Long = 0L

    /**
     * Running byte counter; the probes only use differences between two readings.
     */
    internal var octetsRecus: Long = 0L

    internal var sondeTamponActive: Boolean = false

    @Volatile
    private var relaisReutilisable: Boolean = false

    @Volatile
    private var relaisReutiliseJournalise: Boolean = false
    /**
     * When true, decoders other than MPEG-4 are chosen through selecteurLogicielDabord, which must
     * have been assigned first.
     */
    private var repliLogicielActif: Boolean = false

    private lateinit var selecteurLogicielDabord: MediaCodecSelector

    @Volatile
    internal var relaisRepriseAttendu: String? = null

    /**
     * Maximum height set by the user; 0 or less means no cap.
     */
    private var plafondHauteurUtilisateur: Int = 0

    /**
     * False (VOD) applies the MPEG-4 decoder order on every device and enables the per-film
     * exclusion list.
     */
    var isLive = false

    private var relanceSource: Runnable? = null

    @Volatile
    internal var urlDemandeeResolue: String? = null

    @Volatile
    internal var urlFinaleResolue: String? = null

    /**
     * Expected values are "16:9", "4:3", "21:9", "fit", "crop" or "auto"; any other value gives
     * full screen.
     */
    internal lateinit var aspectMode: String

    internal val subtitleView: SubtitleView = SubtitleView(context)

    /**
     * The style fields below take effect only after this flag is true; the size and insets are in
     * sp and dp.
     */
    private var subStyleReceived = false
    private var subFontSizeSp = 0f
    private var subTextColor = 0
    private var subBackgroundColor = 0
    private var subOutline = false
    private var subBottomPaddingDp = 0f
    private var subRightInsetDp = 0f

    init {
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

    /**
     * Sélecteur de décodeurs : pour le MPEG-4 Part 2 (Realtek, ou VOD), ordre propre aux décodeurs MPEG-4
     * en retirant ceux écartés pour ce film (sauf s'il n'en resterait aucun) ; sinon repli logiciel
     * d'abord s'il est actif, ou sélection par défaut.
     */
    private val selecteurRealtekMpeg4: MediaCodecSelector
        get() = MediaCodecSelector { mime, requiresSecure, requiresTunneling ->
            if (mime == "video/mp4v-es" && (isRealtekBox || !isLive)) {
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

    /**
     * Sonde de source lente : mesure les octets reçus 3 s après l'armement, puis 2 s plus tard journalise
     * le verdict (sans action), tant que le flux et le player sont toujours les mêmes.
     */
    internal fun armerControleSourceLente() {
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
    internal fun annulerRelanceEnTetes(raison: String) {
        val r = relanceEnTetes ?: return
        mainHandler.removeCallbacks(r)
        relanceEnTetes = null
        val depuis = SystemClock.elapsedRealtime() - tFluxT0
        Log.i(TAG, "🔎 relanceSiEnTetesAbsentes : désarmée +${depuis} ms ($raison)")
    }

    internal fun annulerRelanceEnTetesVod(cause: String) {
        val r = relanceEnTetesVod ?: return
        mainHandler.removeCallbacks(r)
        relanceEnTetesVod = null
        val debuis = SystemClock.elapsedRealtime() - tFluxT0
        Log.i(TAG, "🔎 relanceEnTetesAussiEnVod : désarmée +${debuis} ms ($cause)")
    }

    internal fun annulerRelanceSource() {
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

}
