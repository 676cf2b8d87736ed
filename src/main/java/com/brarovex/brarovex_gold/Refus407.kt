/*
 * Recognises proxy authentication refusals (HTTP 407) in exception messages, and keeps the
 * arithmetic used to count repeated refusals and choose retry delays. Callers keep the count and
 * the time of the last refusal themselves.
 */
package com.brarovex.brarovex_gold

object Refus407 {
    // Délais de repli successifs le long de la fenêtre.
    val DELAIS_MS = longArrayOf(3000L, 8000L, 15000L, 30000L)
    const val FENETRE_MS = 45000L
    val SEUIL = 5
    const val OUBLI_MS = 120000L

    // Messages d'exception levés par un proxy qui refuse l'auth (407).
    fun est407(m: String?): Boolean = m != null &&
        (m.contains("HTTP_PROXY_AUTH") || m.contains("(407)") || m.contains("Response code: 407"))

    // Vrai si le 407 se trouve dans la chaîne (cause, cause de la cause…).
    fun est407(e: Throwable?): Boolean {
        var t: Throwable? = e
        var i = 0
        // The depth limit of 8 bounds the walk even when a cause chain loops back on itself.
        while (t != null && i < 8) {
            if (est407(t.message)) return true
            t = t.cause
            i++
        }
        return false
    }

    /**
     * A negative dernierA means no earlier refusal. Example: compte 2, dernierA 10000, maintenant
     * 100000 gives a gap of 90000 ≤ OUBLI_MS, so the result is 3; any gap over 120000 restarts the
     * count at 1.
     */
    fun compter(compte: Int, dernierA: Long, maintenant: Long): Int =
        if (compte > 0 && dernierA >= 0 && maintenant - dernierA <= OUBLI_MS) compte + 1 else 1

    /**
     * True only while fewer than SEUIL (5) refusals have been counted, none has been signalled
     * yet, and the last one is under 45 s old.
     */
    fun enCours(compte: Int, dernierA: Long, maintenant: Long, signale: Boolean): Boolean =
        !signale && compte in 1 until SEUIL &&
            dernierA >= 0 && maintenant - dernierA < FENETRE_MS

    /**
     * numero counts from 1: 1 gives 3000 and 4 gives 30000, and anything above 4 is clamped to the
     * last entry, 30000.
     */
    fun delaiApres(numero: Int): Long = DELAIS_MS[numero.minus(1).coerceAtMost(DELAIS_MS.size - 1)]
}
