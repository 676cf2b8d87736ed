/*
 * Drives BrarovexRadioPlayer over its channels as Dart would, against a WAV made here and served on
 * 127.0.0.1. The device's audio output is a Robolectric shadow that plays at the pace of its clock.
 */
package com.brarovex.brarovex_gold

import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import androidx.media3.exoplayer.ExoPlayer
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** Audio output that plays at the pace of Robolectric's clock (the stock shadow plays each byte at once). */
@Implements(AudioTrack::class)
class SortieAuRythme : ShadowAudioTrack() {
    /**
     * The real AudioTrack, read only for its sample rate.
     */
    @RealObject private lateinit var piste: AudioTrack
    private var debut = 0L

    /**
     * Notes the fake clock's uptime at play, the origin from which getPlaybackHeadPosition counts.
     */
    @Implementation
    override fun play() { super.play(); debut = SystemClock.uptimeMillis() }

    /**
     * Caps the stock position by the time elapsed on the fake clock: at 8000 Hz, 250 ms after play
     * allows at most 8000 × 250 / 1000 = 2000 frames, however many were written.
     */
    @Implementation
    override fun getPlaybackHeadPosition(): Int =
        minOf(super.getPlaybackHeadPosition().toLong(), (SystemClock.uptimeMillis() - debut) * piste.sampleRate / 1000).toInt()
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SortieAuRythme::class])
class BrarovexRadioPlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dart = FlutterEngine(app).dartExecutor
    private val etats = CopyOnWriteArrayList<Map<*, *>>()
    /**
     * Port 0 lets the system choose a free port; url() reads it back from address.port.
     */
    private val serveur = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * HTTP status every request is answered with; a test sets it before calling play.
     */
    private var code = 200
    private lateinit var radio: BrarovexRadioPlayer

    @Before
    fun demarrer() {
        // Every path gets the whole WAV, built afresh, with the current code and its exact length.
        serveur.createContext("/") { ex ->
            val corps = wav()
            ex.sendResponseHeaders(code, corps.size.toLong())
            ex.responseBody.use { it.write(corps) }
        }
        serveur.start()
        radio = BrarovexRadioPlayer(app, dart.binaryMessenger)
        // Keeps the map at index 1 of each message on the event channel; messages on other
        // channels are dropped.
        dart.setDartListener { canal, msg, _ -> if (canal == EVT) etats += (msg as List<*>)[1] as Map<*, *> }
        // Subscribes as Dart's listen would, before any call, so the first event (buffering) is
        // captured.
        dart.dispatch(EVT, MethodCall("listen", null)) {}
    }

    @After
    fun arreter() {
        // Disposes the player after each test so no player outlives it, then stops the server.
        appel("dispose")
        serveur.stop(0)
    }

    private fun url() = "http://127.0.0.1:${serveur.address.port}/radio.wav"

    /** 20 s of 16-bit mono PCM at 8 kHz in a RIFF/WAVE file. */
    private fun wav(): ByteArray {
        // 320000 bytes are 160000 16-bit samples, which is 20 s at 8000 Hz.
        val n = 320_000
        val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        // Header: RIFF size 36 + n, 16-byte fmt chunk, PCM (1), mono, 8000 Hz, byte rate 16000 =
        // 8000 × 2, block align 2, 16 bits, then the data size n.
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(n)
        // A sine of amplitude 8000 advancing 1/4 rad per sample, that is 8000 / (2π × 4) ≈ 318 Hz.
        for (i in 0 until n / 2) b.putShort((Math.sin(i / 4.0) * 8000).toInt().toShort())
        return b.array()
    }

    private fun appel(methode: String, args: Map<String, Any?>? = null): Any? {
        // A sentinel distinct from null, so no reply at all can be told apart from a
        // notImplemented reply, which reads as null.
        var reponse: Any? = "sans réponse"
        dart.dispatch(CH, MethodCall(methode, args)) { reponse = it }
        // Runs the main-thread work the call posted before the reply is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return reponse
    }

    /** Runs the main looper (and the fake clock) until an event with that state arrives, 20 s at most. */
    private fun attendre(etat: String): Map<*, *> {
        val fin = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < fin) {
            // Returns the first matching event, so tests clear etats first when an earlier event
            // with that state could still be in the list.
            etats.firstOrNull { it["state"] == etat }?.let { return it }
            // Advancing the fake clock 20 ms moves SortieAuRythme's head, and the real sleep gives
            // the background threads time to run.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        throw AssertionError("pas d'état $etat dans $etats")
    }

    /**
     * Reads the private exo field by reflection; it is null whenever no player exists.
     */
    private fun lecteur() = BrarovexRadioPlayer::class.java.getDeclaredField("exo")
        .apply { isAccessible = true }.get(radio) as ExoPlayer?

    @Test
    fun joueLeFluxPuisPauseRepriseVolumeEtStop() {
        assertEquals(listOf("success", null), appel("play", mapOf("url" to url(), "userAgent" to "test")))
        assertEquals("buffering", etats.first()["state"])
        assertEquals("", etats.first()["message"])
        attendre("playing")
        // The WAV's PCM track is selected and goes to the audio output.
        assertEquals("audio/raw", lecteur()!!.audioFormat?.sampleMimeType)

        // Cleared so the wait finds a new paused event, not an older one.
        etats.clear()
        appel("pause")
        attendre("paused")
        etats.clear()
        appel("resume")
        attendre("playing")

        appel("setVolume", mapOf("volume" to 1.5))
        // The volume is clamped into [0, 1]: 1.5 gives 1 and −0.2 gives 0.
        assertEquals(1f, lecteur()!!.volume)
        appel("setVolume", mapOf("volume" to -0.2))
        assertEquals(0f, lecteur()!!.volume)

        etats.clear()
        appel("stop")
        attendre("idle")
        assertEquals("idle", etats.last()["state"])
    }

    @Test
    fun disposePuisPlayReconstruitLeLecteur() {
        appel("play", mapOf("url" to url()))
        attendre("playing")
        val premier = lecteur()
        appel("dispose")
        // dispose releases the player and nulls the field; the next play must build a new one.
        assertNull(lecteur())
        etats.clear()
        appel("play", mapOf("url" to url()))
        attendre("playing")
        assertNotSame(premier, lecteur())
    }

    @Test
    fun erreursDuCanal() {
        // An empty url is refused before any player is built.
        assertEquals(listOf("error", "BAD_ARGS", "url required", null), appel("play", mapOf("url" to "")))
        assertNull(lecteur())
        // An unknown method is answered with notImplemented, which reads as null.
        assertNull(appel("rembobiner"))
        // A 407 goes through the network interceptor untouched and reaches the player as an error.
        code = 407
        appel("play", mapOf("url" to url()))
        // The 407 reaches Dart as an error event with the message Source error and is logged with
        // the prefix radio 407.
        assertEquals("Source error", attendre("error")["message"])
        assertTrue(ShadowLog.getLogsForTag("BrarovexRadioPlayer").any { it.msg.startsWith("radio 407") })
    }

    private companion object {
        const val CH = "brarovex/radio_audio"
        const val EVT = "brarovex/radio_audio/events"
    }
}
