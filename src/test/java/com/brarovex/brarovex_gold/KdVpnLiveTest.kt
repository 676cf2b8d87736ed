/*
 * KdVpnLive and its tasks against the engine's stand-in: streams served on 127.0.0.1 read through the
 * relay while the tunnel is up, the state file's rules, the noted Live, and the memory-map probe.
 */
package com.brarovex.brarovex_gold

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import kdtunnel.Kdtunnel
import kotlin.jvm.internal.Ref
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KdVpnLiveTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The tunnel state file in internal storage; its text (live, tout or off) decides whether URLs
     * are rewritten and whether the engine keeps running.
     */
    private val f = File(ctx.filesDir, KdVpnLive.FICHIER)
    /**
     * 1000 bytes in a simple pattern, so a slice taken at the wrong offset shows up as different
     * content.
     */
    private val donnees = ByteArray(1000) { (it * 7).toByte() }
    /**
     * Path and query of each request as the origin received them, used to check what the relay
     * forwards.
     */
    private val requetes = mutableListOf<String>()
    /**
     * Bound to the loopback address on a free port; its context is added in demarrer before start.
     */
    private val origine = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    @Before
    fun demarrer() {
        // The origin answers a "bytes=a-b" Range with 206 and that slice.
        origine.createContext("/") { ex ->
            requetes += ex.requestURI.toString()
            // Only the bytes=a-b form is parsed, and b is inclusive, hence the +1 in copyOfRange.
            // So bytes=100-199 returns 100 bytes with Content-Range bytes 100-199/1000.
            val plage = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")?.map { it.toInt() }
            val corps = if (plage == null) donnees else donnees.copyOfRange(plage[0], plage[1] + 1)
            if (plage != null) ex.responseHeaders.add("Content-Range", "bytes ${plage[0]}-${plage[1]}/${donnees.size}")
            ex.sendResponseHeaders(if (plage == null) 200 else 206, corps.size.toLong())
            ex.responseBody.use { it.write(corps) }
        }
        origine.start()
    }

    @After
    fun arreter() {
        // Stops the engine so that a tunnel started by one test does not carry over into the next.
        Kdtunnel.arreter()
        origine.stop(0)
    }

    private fun lire(url: String, plage: String? = null): Pair<Int, ByteArray> {
        val c = URL(url).openConnection() as HttpURLConnection
        plage?.let { c.setRequestProperty("Range", it) }
        // The status code is read first, then the whole body, which for a 206 holds only the
        // slice.
        return c.responseCode to c.inputStream.use { it.readBytes() }
    }

    @Test
    fun fluxParLeRelaisTantQueLeTunnelEstEnService() {
        val direct = "http://127.0.0.1:${origine.address.port}/live/chaine.ts?jeton=abc"
        for (etat in listOf("live", "tout")) {
            KdVpnLive.ecrireEtat(f, etat)
            val relais = KdVpnLive.reecrire(ctx, direct)
            assertTrue(relais.startsWith("http://127.0.0.1:"))
            assertNotEquals(direct, relais)
            assertArrayEquals(donnees, lire(relais).second)
            assertEquals("/live/chaine.ts?jeton=abc", requetes.last())
            val (code, tranche) = lire(relais, "bytes=100-199")
            assertEquals(206, code)
            assertArrayEquals(donnees.copyOfRange(100, 200), tranche)
        }
        // No path before the query: the origin is asked for "/?jeton=abc".
        lire(KdVpnLive.reecrire(ctx, "http://127.0.0.1:${origine.address.port}?jeton=abc"))
        assertEquals("/?jeton=abc", requetes.last())
        // A non-HTTP scheme is returned as is.
        assertEquals("rtsp://h/x", KdVpnLive.reecrire(ctx, "rtsp://h/x"))
        // After off is written, the engine is stopped and the direct URL comes back unchanged; the
        // same happens with no state file at all.
        KdVpnLive.ecrireEtat(f, "off")
        assertFalse(Kdtunnel.enMarche())
        assertEquals(direct, KdVpnLive.reecrire(ctx, direct))
        f.delete()
        assertEquals(direct, KdVpnLive.reecrire(ctx, direct))
    }

    @Test
    fun pourToutSeulementQuandLePanneauForce() {
        // Only tout means forcing everything, for both the context-based check and the file-based
        // one.
        for ((etat, attendu) in listOf("tout" to true, "live" to false, "off" to false)) {
            KdVpnLive.ecrireEtat(f, etat)
            assertEquals(attendu, KdVpnLive.pourTout(ctx))
            assertEquals(attendu, KdVpnLive.panelForce(f))
        }
        f.delete()
        assertFalse(KdVpnLive.pourTout(ctx))
    }

    @Test
    fun unLiveNoteGardeLeMoteurJusquALArretForce() {
        val vue = Any()
        KdVpnLive.ecrireEtat(f, "live")
        Kdtunnel.demarrer()
        // A player noted with false does not count as a Live through the tunnel, and the same view
        // noted with true does. VpnStateTask(0, f) reports the same value each time.
        KdVpnLive.noterLecteur(vue, false)
        assertFalse(KdVpnLive.unLiveParLeTunnel())
        assertEquals(false, VpnStateTask(0, f).invoke())
        KdVpnLive.noterLecteur(vue, true)
        assertTrue(KdVpnLive.unLiveParLeTunnel())
        assertEquals(true, VpnStateTask(0, f).invoke())
        // While a Live is noted, stopping after a VOD cut leaves the engine running.
        KdVpnLive.arreterApresCoupureVod(ctx)
        assertTrue(Kdtunnel.enMarche())

        // FileCleanupTask(0, f) writes off, forgets the noted Live and stops the engine. Once
        // nothing is noted, the VOD-cut stop does stop a restarted engine.
        FileCleanupTask(0, f).run()
        assertEquals("off", f.readText())
        assertFalse(KdVpnLive.unLiveParLeTunnel())
        assertFalse(Kdtunnel.enMarche())
        Kdtunnel.demarrer()
        KdVpnLive.arreterApresCoupureVod(ctx)
        assertFalse(Kdtunnel.enMarche())

        // With tout, VpnStateTask(0) reports true, and VpnStateTask(1) returns Unit after writing
        // off.
        KdVpnLive.ecrireEtat(f, "tout")
        assertEquals(true, VpnStateTask(0, f).invoke())
        assertEquals(Unit, VpnStateTask(1, f).invoke())
        assertEquals("off", f.readText())
    }

    @Test
    fun sondeDeLaCarteMemoire() {
        // Resets the shared probe fields so that the line written below is predictable.
        KdVpnLive.sourcePlafond = ""
        KdVpnLive.bibliothequeChargee = false
        // FileCleanupTask(1, f) writes the probe next to the state file, as plafond=N source=pile
        // tasGo=0 bibliotheque=false with N above zero.
        FileCleanupTask(1, f).run()
        val sonde = File(f.path + ".sonde").readText()
        val plafond = Regex("^plafond=(\\d+) source=pile tasGo=0 bibliotheque=false$").find(sonde)
        assertTrue(sonde, plafond != null && plafond.groupValues[1].toLong() > 0)

        // LongRef holders let each reader accumulate its result in a mutable value the test reads
        // afterwards.
        val pile = Ref.LongRef()
        val tas = Ref.LongRef()
        // Lines in /proc/self/maps form, each fed to a stack reader (mode 0) and a heap reader
        // (mode 1).
        listOf(
            "7ffd00000000-7ffd00200000 rw-p 00000000 00:00 0          [stack]",
            "7f0000000000-7f0000100000 r-xp 00000000 fd:01 42         /data/app/lib/arm64/libgojni.so",
            "c000000000-c004000000 rw-p 00000000 00:00 0              [anon:Go: heap reservation]",
            "c004000000-c004400000 rw-p 00000000 00:00 0              [anon:Go: heap reservation]",
        ).forEach { MapsLineReader(pile, 0).invoke(it); MapsLineReader(tas, 1).invoke(it) }
        // The stack reader keeps the end of the [stack] range in MiB, that is 0x7ffd00200000 / 1
        // 048 576.
        assertEquals(0x7ffd00200000 / 1048576, pile.element)
        // Seeing libgojni.so among the mappings marks the library as loaded.
        assertTrue(KdVpnLive.bibliothequeChargee)
        // The heap reader adds up the Go heap reservations: 0x4000000 + 0x400000 = 0x4400000.
        assertEquals(0x4400000L, tas.element)
    }
}
