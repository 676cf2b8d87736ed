/*
 * Checks how Refus407 spots a 407 proxy refusal in messages and in cause chains, how it counts
 * refusals within a time window, and which delay it picks before retrying.
 */
package com.brarovex.brarovex_gold

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class Refus407Test {
    @Test
    fun reconnaitLe407DansLesMessages() {
        assertTrue(Refus407.est407("java.net.ProtocolException: HTTP_PROXY_AUTH"))
        assertTrue(Refus407.est407("Unexpected response code for CONNECT (407)"))
        assertTrue(Refus407.est407("Response code: 407"))
        // The code must appear in one of the matched forms, so 404 followed by a 408 in
        // parentheses is not a 407.
        assertFalse(Refus407.est407("Response code: 404 (408)"))
        assertFalse(Refus407.est407(null as String?))
    }

    /**
     * Builds a chain of longueur exceptions whose deepest cause carries dernier.
     */
    private fun chaine(longueur: Int, dernier: String): Throwable =
        (1 until longueur).fold(IOException(dernier) as Throwable) { cause, i -> IOException("niveau $i", cause) }

    @Test
    fun parcourtLaChaineDesCausesSurHuitNiveaux() {
        assertTrue(Refus407.est407(chaine(8, "(407)")))
        assertFalse(Refus407.est407(chaine(9, "(407)")))
        assertFalse(Refus407.est407(null as Throwable?))
        // Une chaîne qui boucle se termine quand même.
        val a = IOException("a"); val b = IOException("b")
        a.initCause(b); b.initCause(a)
        assertFalse(Refus407.est407(a))
    }

    @Test
    fun compteEtFenetre() {
        // The count goes on while the last refusal is at most 120 000 ms old (130 000 − 10 000).
        // One millisecond later it restarts at 1, as it does with no count yet or with a last time
        // of -1.
        assertEquals(3, Refus407.compter(2, 10_000, 100_000))
        assertEquals(3, Refus407.compter(2, 10_000, 130_000))
        assertEquals(1, Refus407.compter(2, 10_000, 130_001))
        assertEquals(1, Refus407.compter(0, 10_000, 10_001))
        assertEquals(1, Refus407.compter(4, -1, 10_001))

        // In progress means 1 to 4 refusals, a valid last time, the flag false and less than 45
        // 000 ms elapsed.
        assertTrue(Refus407.enCours(1, 0, 44_999, false))
        assertFalse(Refus407.enCours(1, 0, 45_000, false))
        assertFalse(Refus407.enCours(1, 0, 10, true))
        assertTrue(Refus407.enCours(4, 0, 10, false))
        assertFalse(Refus407.enCours(5, 0, 10, false))
        assertFalse(Refus407.enCours(0, 0, 10, false))
        assertFalse(Refus407.enCours(2, -1, 10, false))
    }

    @Test
    fun delaisBornesAuDernier() {
        // Delays grow to 30 000 ms by the fourth refusal and stay there from then on.
        assertEquals(listOf(3000L, 8000L, 15000L, 30000L, 30000L, 30000L), listOf(1, 2, 3, 4, 5, 40).map(Refus407::delaiApres))
    }
}
