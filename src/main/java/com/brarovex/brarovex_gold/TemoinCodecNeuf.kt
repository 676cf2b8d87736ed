package com.brarovex.brarovex_gold

import android.os.SystemClock
import androidx.media3.common.Format

/**
 * Témoin « codec neuf » : après une nouvelle source, interdit la
 * réutilisation d'un décodeur lorsque la taille de l'image change.
 *
 * Modes :
 *  - [MODE_JAMAIS] : la réutilisation n'est jamais interdite ;
 *  - [MODE_AMLOGIC_C2] (défaut) : seuls les décodeurs « c2.amlogic. » sont
 *    concernés ;
 *  - [MODE_TOUS] : tous les décodeurs sont concernés.
 */
class TemoinCodecNeuf {

    /**
     * The fields are volatile so that a write on one thread is visible to readers on other threads
     * without locking.
     */
    @Volatile
    var mode = MODE_AMLOGIC_C2
    @Volatile
    private var leveA = 0L
    @Volatile
    private var nouvelleSource = false

    /** Nouvelle source : lève le témoin et note l'instant. */
    fun lever() {
        leveA = SystemClock.elapsedRealtime()
        nouvelleSource = true
    }

    /** Baisse le témoin dès qu'une image postérieure à la levée est rendue. */
    fun baisser(instantImageMs: Long) {
        // instantImageMs must use the same clock as elapsedRealtime. The comparison is strict, so
        // a frame stamped at the exact instant of the raise leaves the flag up.
        if (nouvelleSource && instantImageMs > leveA) nouvelleSource = false
    }

    /**
     * Le décodeur doit-il être jeté plutôt que réutilisé pour un flux de
     * taille différente de celui qu'il déchiffrait ?
     */
    fun interditLaReutilisation(
        nomDecodeur: String,
        ancien: Format,
        nouveau: Format,
    ): Boolean {
        if (!nouvelleSource) return false
        // Reads the volatile field once, so that a concurrent change of mode cannot split the
        // checks below.
        val mode = this.mode
        if (mode == MODE_JAMAIS) return false
        // Unknown sizes (zero or negative) never force a new decoder.
        if (ancien.width <= 0 || ancien.height <= 0 ||
            nouveau.width <= 0 || nouveau.height <= 0
        ) return false
        if (ancien.width == nouveau.width && ancien.height == nouveau.height) return false
        // Example: with the flag up and the default mode, going from 1920x1080 to 1280x720 on a
        // decoder named "c2.amlogic.x" returns true, while any name without that prefix returns
        // false.
        return mode == MODE_TOUS || nomDecodeur.startsWith("c2.amlogic.")
    }

    companion object {
        const val MODE_JAMAIS = 0
        const val MODE_AMLOGIC_C2 = 1
        const val MODE_TOUS = 2
    }
}
