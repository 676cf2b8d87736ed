/*
 * Drives BrarovexExoPlayerView as Dart would, through the Flutter stand-in's in-process messenger:
 * the view is created by its factory with the engine's messenger, calls go to its channel and the
 * events come back on its event channel. The media is a WAV written here and served from 127.0.0.1
 * by ServeurMedia; the player runs under Robolectric, with the main looper advanced by attendre.
 * The audio output plays at the pace of Robolectric's clock (SortieAuRythme), so the 3 s media can't
 * end during a test, and the waits look for the events sent to Dart, which can't be missed.
 */
package com.brarovex.brarovex_gold

import android.app.Activity
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.text.Cue
import androidx.media3.ui.SubtitleView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SortieAuRythme::class])
class BrarovexExoPlayerViewTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val dart = FlutterEngine(ctx).dartExecutor
    private val evenements = CopyOnWriteArrayList<Map<*, *>>()
    private val appels = CopyOnWriteArrayList<MethodCall>()
    private val serveur = ServeurMedia()
    private lateinit var vue: BrarovexExoPlayerView

    @Before
    fun avant() {
        // Joue la part de Dart : reçoit les événements et les appels que le natif lui envoie.
        dart.setDartListener { canal, message, _ ->
            if (canal == EVENTS) ((message as List<*>)[1] as? Map<*, *>)?.let { evenements += it }
            else appels += message as MethodCall
        }
    }

    @After
    fun apres() {
        if (::vue.isInitialized) vue.dispose()
        serveur.close()
    }

    private fun creer(params: Map<String, Any?> = emptyMap()) {
        // L'horloge de Robolectric part de 0 : deux secondes passées, comme sur un appareil, avant d'ouvrir.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        vue = BrarovexExoPlayerViewFactory(dart.binaryMessenger).create(ctx, 7, params) as BrarovexExoPlayerView
        assertEquals(listOf("success", null), appeler("listen", canal = EVENTS))
    }

    private fun appeler(methode: String, args: Map<String, Any?>? = null, canal: String = CANAL): Any? {
        var reponse: Any? = "aucune"
        dart.dispatch(canal, MethodCall(methode, args)) { reponse = it }
        return reponse
    }

    private fun evenement(type: String) = evenements.lastOrNull { it["type"] == type }

    /** Fait tourner le looper principal (et l'horloge de Robolectric) jusqu'à cond. */
    private fun attendre(maxMs: Long = 30_000, cond: () -> Boolean) {
        val fin = System.currentTimeMillis() + maxMs
        while (!cond()) {
            check(System.currentTimeMillis() < fin) { "délai dépassé ; événements : $evenements" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /** Attend un événement « state » playing=true arrivé après que action a tourné. */
    private fun jusquALecture(action: () -> Unit) {
        val deja = evenements.size
        action()
        attendre { evenements.drop(deja).any { it["type"] == "state" && it["playing"] == true } }
    }

    private fun lire(url: String) = jusquALecture {
        assertEquals(listOf("success", null), appeler("setUrl", mapOf("url" to url)))
    }

    @Test
    fun setUrlLitLeFluxEtRenseigneDart() {
        creer()
        lire(serveur.url("/film.wav"))
        attendre { evenement("octets") != null && appels.any { it.method == "onPosition" } }
        assertTrue(evenements.any { it["type"] == "state" && it["playing"] == true })
        assertEquals(1, (evenement("tracks")!!["audio"] as List<*>).size)
        assertEquals(3000L, evenement("duration")!!["ms"])
        assertEquals(true, evenement("navigable")!!["oui"])
        assertTrue((evenement("octets")!!["n"] as Long) > 0)
        assertEquals(3000L, appels.last { it.method == "onPosition" }.argument<Long>("duration"))
        assertEquals(listOf("success", 3000L), appeler("getDuration"))
    }

    @Test
    fun commandesDeLecture() {
        creer()
        lire(serveur.url("/film.wav"))
        val exo = vue.exo!!
        appeler("pause")
        attendre { evenement("state")!!["playing"] == false }
        appeler("seekTo", mapOf("ms" to 1500))
        appeler("setSpeed", mapOf("rate" to 1.5))
        appeler("setVolume", mapOf("volume" to 1.7))
        assertEquals(1500L, exo.currentPosition)
        assertEquals(listOf("success", 1500L), appeler("getPosition"))
        assertEquals(1.5f, exo.playbackParameters.speed)
        assertEquals(1f, exo.volume)
        jusquALecture { appeler("play") }
        assertTrue(exo.isPlaying)
    }

    @Test
    fun setUrlSansUrlRepondBadArgs() {
        creer()
        assertEquals(listOf("error", "BAD_ARGS", "url required", null), appeler("setUrl", mapOf("autoplay" to true)))
        assertEquals(null, vue.exo)
    }

    @Test
    fun refusHttpRemonteEnErreurEt416RouvreUneFois() {
        creer()
        appeler("setUrl", mapOf("url" to serveur.url("/absent.wav")))
        attendre { evenement("error") != null }
        assertEquals("refus", evenement("error")!!["famille"])
        assertEquals(404, evenement("error")!!["http"])
        evenements.clear()
        appeler("setUrl", mapOf("url" to serveur.url("/416.wav")))
        attendre { evenement("error") != null }
        // La 1re réponse 416 rouvre le film ; la seconde remonte à Dart.
        assertEquals(416, evenement("error")!!["http"])
        assertEquals(2, serveur.requetes["/416.wav"]!!.get())
    }

    @Test
    fun dnsForceSurLeClientDuFluxAvecRepliSurLeDnsDuSysteme() {
        // Résolveur DoH injoignable (clé cachée "") : le flux passe par lui puis par le DNS du système.
        File(ctx.getExternalFilesDir(null), DnsForceKotlin.FICHIER).writeText("""{"": "https://127.0.0.1:1/dns-query"}""")
        val hote = InetAddress.getLocalHost().hostName
        assertTrue(InetAddress.getByName(hote).isLoopbackAddress)
        creer()
        lire(serveur.url("/film.wav", hote))
        val journal = ShadowLog.getLogsForTag("KdDnsForce").map { it.msg }
        assertTrue(journal.toString(), journal.any { it.contains("lecteur par OkHttp") })
        assertTrue(journal.toString(), journal.any { it.contains("REPLI DNS du système") })
    }

    @Test
    fun sousTitresExternesStyleEtChoix() {
        // En direct, le sous-titre s'attache tout de suite (en VOD il attend la 1re image).
        val srt = File(ctx.cacheDir, "film.srt").apply { writeText("1\n00:00:00,000 --> 00:00:05,000\nBonjour\n") }
        creer(mapOf("isLive" to true))
        lire(serveur.url("/film.wav"))
        appeler("setExternalSubtitle", mapOf("path" to srt.path, "language" to "fr"))
        attendre { indices().any { it.text.toString() == "Bonjour" } }
        appeler("setSubtitleStyle", mapOf("fontSize" to 30, "bottomPadding" to 50))
        appeler("setSubtitleRightInset", mapOf("dp" to 40))
        val density = ctx.resources.displayMetrics.density
        assertEquals((50 * density).toInt(), vue.subtitleView.paddingBottom)
        assertEquals((40 * density).toInt(), vue.subtitleView.paddingRight)
        appeler("setSubtitleTrack", mapOf("id" to "no"))
        assertTrue(C.TRACK_TYPE_TEXT in vue.exo!!.trackSelectionParameters.disabledTrackTypes)
    }

    private fun indices(): List<Cue> =
        SubtitleView::class.java.getDeclaredField("cues").apply { isAccessible = true }.get(vue.subtitleView) as List<Cue>

    @Test
    fun cadrageDecodeursEtFenetreDErreur() {
        creer()
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(vue.view)
        lire(serveur.url("/film.wav"))
        appeler("setAspectRatio", mapOf("mode" to "4:3"))
        attendre { vue.videoView.layoutParams.width > 0 }
        val lp = vue.videoView.layoutParams
        assertTrue("${lp.width}x${lp.height}", abs(lp.width * 3 - lp.height * 4) <= 4)
        appeler("setAudioTrack", mapOf("id" to "0:0"))
        assertEquals(1, vue.exo!!.trackSelectionParameters.overrides.size)
        // Un autre mode de décodage reconstruit le lecteur.
        val ancien = vue.exo
        jusquALecture { appeler("setDecoderMode", mapOf("mode" to "sw")) }
        assertTrue(vue.exo !== ancien)
        // Fenêtre d'erreur ouverte avec arrêt : lecteur arrêté, réouverture refusée jusqu'à sa fermeture.
        appeler("fenetreErreur", mapOf("ouverte" to true, "arret" to true))
        assertEquals(Player.STATE_IDLE, vue.exo!!.playbackState)
        assertEquals(listOf("success", true), appeler("reouvrirCommeZap"))
        assertEquals(Player.STATE_IDLE, vue.exo!!.playbackState)
        appeler("fenetreErreur", mapOf("ouverte" to false))
        jusquALecture { appeler("reouvrirCommeZap") }
        appeler("release", mapOf("surfaceNeuve" to true))
        assertEquals(null, vue.exo)
    }

    @Test
    fun disposeDetacheLesDeuxCanaux() {
        creer()
        vue.dispose()
        assertTrue(!dart.hasHandler(CANAL) && !dart.hasHandler(EVENTS))
        assertEquals(null, appeler("getPosition"))
    }

    companion object {
        const val CANAL = "brarovex/exoplayer_7"
        const val EVENTS = "$CANAL/events"
    }
}
