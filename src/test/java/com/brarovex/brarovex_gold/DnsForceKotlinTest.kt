/*
 * Checks the forced-DNS path piece by piece. It covers the query bytes built by requete, the
 * parsing of a reply by lireReponse, and the JSON setting read from external storage with its
 * cache. It also covers the rules of pourCeFlux and the resolver's fallback to the system DNS.
 * Replies are assembled by hand with reponse and rr, so each header field and each truncation can
 * be set exactly. Every test starts with no setting file and an emptied cache, and the per-stream
 * test also writes the KdVpnLive state file, whose value changes the answer.
 */
package com.brarovex.brarovex_gold

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DnsForceKotlinTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access builds a new File for the same path under the app's external files
     * directory; the tests write, re-date and delete it between reads.
     */
    private val fichier get() = File(ctx.getExternalFilesDir(null), DnsForceKotlin.FICHIER)

    @Before
    fun sansReglage() {
        // Runs before every test, so no setting written or cached by an earlier test leaks into
        // the next one.
        fichier.delete()
        assertNull(DnsForceKotlin.lire(ctx))   // vide aussi le cache
    }

    // ----------------------------- le message DNS -----------------------------

    @Test
    fun requeteEcritLeNomEnEtiquettes() {
        // The length prefix counts bytes of the UTF-8 form, so the one-character é gets a prefix
        // of 2. An empty name yields an empty array, and a 64-byte name is refused with
        // IOException.
        assertArrayEquals(byteArrayOf(10) + "www.ex.com".toByteArray(), DnsForceKotlin.requete("www.ex.com"))
        assertArrayEquals(byteArrayOf(2) + "é".toByteArray(), DnsForceKotlin.requete("é"))
        assertEquals(0, DnsForceKotlin.requete("").size)
        try {
            DnsForceKotlin.requete("a".repeat(64)); fail()
        } catch (e: IOException) {
        }
    }

    /** Une réponse faite à la main : en-tête (QR levé + [rcode]), une question, puis [reponses]. */
    private fun reponse(rcode: Int, vararg reponses: ByteArray): ByteArray {
        val o = ByteArrayOutputStream()
        // Twelve header bytes: a fixed ID, then flags with the response bit set and rcode in the
        // low bits of the fourth byte. One question follows, and the answer count is taken from
        // reponses.size.
        o.write(byteArrayOf(0x12, 0x34, 0x81.toByte(), (0x80 or rcode).toByte(), 0, 1, 0, reponses.size.toByte(), 0, 0, 0, 0))
        o.write(byteArrayOf(3) + "www".toByteArray() + byteArrayOf(2) + "ex".toByteArray() + byteArrayOf(3) + "com".toByteArray() + byteArrayOf(0, 0, 1, 0, 1))
        reponses.forEach { o.write(it) }
        return o.toByteArray()
    }

    /** Un enregistrement au nom compressé (pointeur sur la question). */
    private fun rr(type: Int, ttl: Long, vararg rdata: Int) = byteArrayOf(0xC0.toByte(), 12, 0, type.toByte(), 0, 1,
        (ttl shr 24).toByte(), (ttl shr 16).toByte(), (ttl shr 8).toByte(), ttl.toByte(), 0, rdata.size.toByte()) +
        ByteArray(rdata.size) { rdata[it].toByte() }

    @Test
    fun lireReponseGardeLesAEtLePlusPetitTtl() {
        // The records, in order, are a CNAME (type 5) with TTL 10, an A with 70 000, an AAAA (type
        // 28) with 5, and an A with 65 536. Only the two A addresses are kept, and the TTL is the
        // smaller of theirs, 65 536, so the lower TTLs of the other types are not taken.
        val (adresses, ttl) = DnsForceKotlin.lireReponse(reponse(0,
            rr(5, 10, 0xC0, 12), rr(1, 70_000, 1, 2, 3, 4), rr(28, 5, *IntArray(16)), rr(1, 65_536, 5, 6, 7, 8)))
        assertEquals(listOf("1.2.3.4", "5.6.7.8"), adresses.map { it.hostAddress })
        assertEquals(65_536L, ttl)
        // A reply with no answer gives an empty list and a TTL of 60. So does an error rcode (3),
        // even when an A record follows it.
        assertEquals(emptyList<InetAddress>() to 60L, DnsForceKotlin.lireReponse(reponse(0)))
        assertEquals(emptyList<InetAddress>() to 60L, DnsForceKotlin.lireReponse(reponse(3, rr(1, 300, 1, 2, 3, 4))))
    }

    @Test
    fun lireReponseRefuseLesMessagesIllisibles() {
        val bonne = reponse(0, rr(1, 300, 1, 2, 3, 4))
        val illisibles = listOf(
            bonne.copyOf(11),
            bonne.copyOf().also { it[2] = 0x01 },       // QR non levé : pas une réponse
            bonne.copyOf(bonne.size - 2),               // rdata tronqué
            bonne.copyOf(bonne.size - 8),               // en-tête d'enregistrement tronqué
            bonne.copyOf(16),                           // nom de la question tronqué
        )
        for (m in illisibles) {
            try {
                // The size in the failure message tells which of the five messages was wrongly
                // accepted.
                DnsForceKotlin.lireReponse(m); fail("${m.size}")
            } catch (e: IOException) {
            }
        }
    }

    // ----------------------------- dns_force.json -----------------------------

    private fun ecrire(json: String) = fichier.writeText(json)

    @Test
    fun lireLeReglage() {
        // The bootstrap list keeps only entries that parse as IP literals, so the text entry is
        // dropped.
        ecrire("""{"": "https://doh.test/dns-query", "dot": "::1", "ips_bootstrap": ["::1", "pas une ip"]}""")
        val r = DnsForceKotlin.lire(ctx)!!
        assertEquals("https://doh.test/dns-query", r.doh)
        assertEquals("::1", r.dot)
        assertEquals(listOf(InetAddress.getByName("::1")), r.bootstrap)
        // A plain http DoH address makes the whole setting null, not just that field.
        ecrire("""{"": "http://doh.test/dns-query"}""")
        assertNull(DnsForceKotlin.lire(ctx))
        // A DoT value that is a host name rather than an IP literal is dropped, while the rest of
        // the setting stays.
        ecrire("""{"": "https://doh.test/q", "dot": "dot.test"}""")
        assertNull(DnsForceKotlin.lire(ctx)!!.dot)
        // Text that is not JSON gives null rather than an exception.
        ecrire("pas du json")
        assertNull(DnsForceKotlin.lire(ctx))
    }

    @Test
    fun leCacheSuitLaDateEtLaTaille() {
        // The cache is keyed on modification date and size. a.test and b.test have the same
        // length, so restoring the old date hides the new content. Moving the date by 2000 ms
        // forces a reread, and bb.test changes the size under an unchanged date, which forces one
        // too.
        ecrire("""{"": "https://a.test/q"}""")
        val date = fichier.lastModified()
        val r = DnsForceKotlin.lire(ctx)!!
        assertSame(r, DnsForceKotlin.lire(ctx))
        ecrire("""{"": "https://b.test/q"}""")
        fichier.setLastModified(date)
        assertSame(r, DnsForceKotlin.lire(ctx))   // même date, même taille : pas relu
        fichier.setLastModified(date + 2000)
        assertEquals("https://b.test/q", DnsForceKotlin.lire(ctx)!!.doh)
        ecrire("""{"": "https://bb.test/q"}""")
        fichier.setLastModified(date + 2000)
        assertEquals("https://bb.test/q", DnsForceKotlin.lire(ctx)!!.doh)
    }

    @Test
    fun estLitteral() {
        assertTrue(DnsForceKotlin.estLitteral("::1"))
        assertTrue(DnsForceKotlin.estLitteral("[fe80::1]"))
        assertFalse(DnsForceKotlin.estLitteral("doh.test"))
        assertFalse(DnsForceKotlin.estLitteral(""))
    }

    @Test
    fun pourCeFlux() {
        val url = "http://flux.test/live/1.ts"
        // With no setting file, nothing is forced.
        assertNull(DnsForceKotlin.pourCeFlux(ctx, url, url, false))
        ecrire("""{"": "https://doh.test/q"}""")
        // The tunnel state file takes part in the decision: with off, the cached setting itself is
        // returned (the same instance); with tout, nothing is.
        val etat = File(ctx.filesDir, KdVpnLive.FICHIER)
        etat.writeText("off")
        val r = DnsForceKotlin.lire(ctx)
        assertSame(r, DnsForceKotlin.pourCeFlux(ctx, url, url, false))
        assertNull(DnsForceKotlin.pourCeFlux(ctx, url, "http://127.0.0.1:9/http/flux.test/live/1.ts", false))
        assertNull(DnsForceKotlin.pourCeFlux(ctx, url, url, true))
        // Non-HTTP schemes, file URLs, localhost and the IPv6 loopback literal are never forced.
        for (autre in listOf("rtmp://flux.test/x", "http://localhost:8080/x", "http://[::1]:8080/x", "file:///sdcard/x.ts")) {
            assertNull(autre, DnsForceKotlin.pourCeFlux(ctx, autre, autre, false))
        }
        etat.writeText("tout")
        assertNull(DnsForceKotlin.pourCeFlux(ctx, url, url, false))
    }

    // ----------------------------- le résolveur -----------------------------

    @Test
    fun resolveurRetombeSurLeDnsDuSysteme() {
        // Un « résolveur » local qui coupe chaque connexion : le DoH échoue sans quitter la machine.
        val serveur = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Counts connections that reached the local server, so the test can tell when the private
        // resolver was actually asked.
        val connexions = AtomicInteger()
        thread(isDaemon = true) {
            // Each accepted socket is closed at once. When the finally block closes the server,
            // accept throws and runCatching ends the thread.
            runCatching { while (true) serveur.accept().use { connexions.incrementAndGet() } }
        }
        try {
            // The DoH address points at the local server over https, so every query fails right
            // after connecting.
            val reglage = DnsForceKotlin.Reglage("local", "https://127.0.0.1:${serveur.localPort}/q", null, emptyList(), "local${serveur.localPort}")
            val res = DnsForceKotlin.resolveur(reglage)
            // The same setting yields the same resolver instance.
            assertSame(res, DnsForceKotlin.resolveur(reglage))
            // localhost is answered without contacting the private resolver, which is why the
            // counter is still 0.
            assertTrue(res.lookup("localhost").all { it.isLoopbackAddress })
            assertEquals(0, connexions.get())
            // Un nom qui passe par le résolveur privé ; en panne, le DNS du système répond.
            assertEquals(listOf(InetAddress.getByName("127.0.0.1")), res.lookup("127.0.0.1"))
            // At least one connection must have been made before the system answer was used.
            val apresPanne = connexions.get()
            assertTrue(apresPanne > 0)
            // Pendant la panne (1 min), le résolveur n'est plus interrogé.
            assertEquals(listOf(InetAddress.getByName("127.0.0.1")), res.lookup("127.0.0.1"))
            assertEquals(apresPanne, connexions.get())
        } finally {
            serveur.close()
        }
    }
}
