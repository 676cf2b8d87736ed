/*
 * Pins the thresholds of the FiletDemarrage decisions: how a stream is judged, when a source
 * counts as slow, and what a silent timer firing leads to.
 */
package com.brarovex.brarovex_gold

import com.brarovex.brarovex_gold.FiletDemarrage.Flux
import com.brarovex.brarovex_gold.FiletDemarrage.Source
import com.brarovex.brarovex_gold.FiletDemarrage.Tir
import org.junit.Assert.assertEquals
import org.junit.Test

class FiletDemarrageTest {
    @Test
    fun etatDuFluxJugeLeSilenceAvantLAvance() {
        // A gap of 4095 between the first two values gives MUET whatever the third value is. At
        // 4096 the third value decides: 1499 gives AFFAME and 1500 gives LIVRE.
        assertEquals(Flux.MUET, FiletDemarrage.etatDuFlux(0, 3000, 2000))
        assertEquals(Flux.MUET, FiletDemarrage.etatDuFlux(10_000, 14_095, 9000))
        assertEquals(Flux.AFFAME, FiletDemarrage.etatDuFlux(10_000, 14_096, 1499))
        assertEquals(Flux.LIVRE, FiletDemarrage.etatDuFlux(10_000, 14_096, 1500))
    }

    @Test
    fun sourceLente() {
        assertEquals(Source.DEMARREE, FiletDemarrage.sourceLente(true, 0, 0, 0))
        assertEquals(Source.MEDIA_LIVRE, FiletDemarrage.sourceLente(false, 1500, 0, 0))
        assertEquals(Source.MUETTE, FiletDemarrage.sourceLente(false, 0, 1_000_000, 1_004_095))
        // Débit = octets de fin de fenêtre / fenêtre : 200 000 o/s est le seuil.
        assertEquals(Source.DEBIT_SUFFISANT, FiletDemarrage.sourceLente(false, 0, 0, 1_000_000))
        // Against the 200 000 bytes/s threshold, 1 000 000 bytes is just enough and 999 995 just
        // short, which fits a default window of 5000 ms. The next case, 399 000 bytes over 2000
        // ms, is 199 500 bytes/s.
        assertEquals(Source.LENTE, FiletDemarrage.sourceLente(false, 0, 0, 999_995))
        assertEquals(Source.LENTE, FiletDemarrage.sourceLente(false, 0, 0, 399_000, 2000))
        // Fenêtre nulle ou négative : plancher à 1 ms, pas de division par zéro.
        assertEquals(Source.DEBIT_SUFFISANT, FiletDemarrage.sourceLente(false, 0, 0, 5000, 0))
        assertEquals(Source.DEBIT_SUFFISANT, FiletDemarrage.sourceLente(false, 0, 0, 5000, -5))
    }

    @Test
    fun auTirSilencieux() {
        // A starved stream restarts the source only when the flag is false, and with true nothing
        // happens. MUET and LIVRE lead to a new decoder in the cases shown.
        assertEquals(Tir.RECREER_LE_DECODEUR, FiletDemarrage.auTirSilencieux(Flux.MUET, true))
        assertEquals(Tir.RECREER_LE_DECODEUR, FiletDemarrage.auTirSilencieux(Flux.LIVRE, false))
        assertEquals(Tir.RELANCER_LA_SOURCE, FiletDemarrage.auTirSilencieux(Flux.AFFAME, false))
        assertEquals(Tir.NE_RIEN_FAIRE, FiletDemarrage.auTirSilencieux(Flux.AFFAME, true))
    }
}
