/*
 * Checks when TemoinCodecNeuf forbids reusing a decoder across a format change. In the default
 * mode the cases here give true only after lever(), for c2.amlogic names, when both sizes are
 * known and differ. MODE_TOUS also forbids for c2.android.avc, and MODE_JAMAIS never forbids.
 * baisser(t) clears the flag only for a t later than the raise.
 */
package com.brarovex.brarovex_gold

import android.os.SystemClock
import androidx.media3.common.Format
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemoinCodecNeufTest {
    private fun taille(l: Int, h: Int) = Format.Builder().setWidth(l).setHeight(h).build()
    private val hd = taille(1920, 1080)
    private val sd = taille(1280, 720)

    @Test
    fun interditSeulementApresUneNouvelleSourceEtUnChangementDeTaille() {
        val t = TemoinCodecNeuf()
        assertFalse(t.interditLaReutilisation("c2.amlogic.avc", hd, sd))
        t.lever()
        assertTrue(t.interditLaReutilisation("c2.amlogic.avc", hd, sd))
        assertFalse(t.interditLaReutilisation("c2.android.avc", hd, sd))
        assertFalse(t.interditLaReutilisation("c2.amlogic.avc", hd, taille(1920, 1080)))
        assertFalse(t.interditLaReutilisation("c2.amlogic.avc", hd, taille(0, 720)))
        assertFalse(t.interditLaReutilisation("c2.amlogic.avc", taille(1920, -1), sd))
        t.mode = TemoinCodecNeuf.MODE_TOUS
        assertTrue(t.interditLaReutilisation("c2.android.avc", hd, taille(1920, 800)))
        t.mode = TemoinCodecNeuf.MODE_JAMAIS
        assertFalse(t.interditLaReutilisation("c2.amlogic.avc", hd, sd))
    }

    @Test
    fun baisserExigeUneImagePosterieureALaLevee() {
        val t = TemoinCodecNeuf()
        t.lever()
        // Robolectric's clock does not move by itself, so leveA equals the instant lever() saw:
        // baisser(leveA) leaves the flag up, and leveA + 1 clears it.
        val leveA = SystemClock.elapsedRealtime()
        t.baisser(leveA)
        assertTrue(t.interditLaReutilisation("c2.amlogic.hevc", hd, sd))
        t.baisser(leveA + 1)
        assertFalse(t.interditLaReutilisation("c2.amlogic.hevc", hd, sd))
        t.lever()
        assertTrue(t.interditLaReutilisation("c2.amlogic.hevc", hd, sd))
    }
}
