/*
 * Turns already-measured byte counts and playback lead times into verdicts: whether the stream is
 * silent, starved or delivered, whether the source is too slow, and what auTirSilencieux should
 * do. auTirSilencieux takes the Flux produced by etatDuFlux, so that check must run first. All
 * functions are pure and keep no state.
 */
package com.brarovex.brarovex_gold

/**
 * Décisions PURES du filet de démarrage, isolées de toute I/O Android.
 *
 * Cet objet ne CONDUIT rien : il reçoit des faits déjà lus (octets lus, temps)
 * et dit quoi FAIRE ou comment classer une source.
 */
object FiletDemarrage {

    /** En dessous de ce nombre d'octets livrés, le flux (ou la source) est considéré muet. */
    const val OCTETS_VIVANT = 4096L

    /** Avance de lecture (ms) à partir de laquelle le média est considéré livré. */
    const val AVANCE_JUGEABLE_MS = 1500L

    /** Débit source (octets/s) sous lequel la source est classée LENTE. */
    const val DEBIT_LENT_OCTETS_PAR_S = 200_000L

    /** Fenêtre d'observation du débit par défaut (ms). */
    const val FENETRE_SOURCE_LENTE_MS = 5_000L

    /** Délai du relevé intermédiaire (ms). */
    const val RELEVE_INTERMEDIAIRE_MS = 3_000L

    /** État du flux au contrôle de santé. */
    enum class Flux { MUET, AFFAME, LIVRE }

    /**
     * Muet si moins de OCTETS_VIVANT octets sont arrivés depuis le contrôle
     * précédent, affamé si l'avance reste sous AVANCE_JUGEABLE_MS, livré sinon.
     */
    fun etatDuFlux(octetsAuControlePrecedent: Long, octets: Long, avanceMs: Long): Flux = when {
        // Silence is checked before lead, so 3,000 new bytes with a 2,000 ms lead still give MUET.
        octets - octetsAuControlePrecedent < OCTETS_VIVANT -> Flux.MUET
        avanceMs < AVANCE_JUGEABLE_MS -> Flux.AFFAME
        else -> Flux.LIVRE
    }

    /** Le débit de la source est-il insuffisant pour soutenir le décodage du média ? */
    fun sourceLente(
        lectureDemarree: Boolean,
        avanceMs: Long,
        octetsAuReleve: Long,
        octetsFinFenetre: Long,
        fenetreMs: Long = FENETRE_SOURCE_LENTE_MS,
    ): Source = when {
        // Branch order matters: a started playback or a sufficient lead wins before any byte count
        // is examined.
        lectureDemarree -> Source.DEMARREE
        avanceMs >= AVANCE_JUGEABLE_MS -> Source.MEDIA_LIVRE
        octetsFinFenetre - octetsAuReleve < OCTETS_VIVANT -> Source.MUETTE
        else -> {
            // Plancher à 1 ms : évite une division par zéro sur une fenêtre nulle.
            val debit = (octetsFinFenetre * 1000L) / fenetreMs.coerceAtLeast(1L)
            if (debit >= DEBIT_LENT_OCTETS_PAR_S) Source.DEBIT_SUFFISANT else Source.LENTE
        }
    }

    /** Verdict sur la source, dans l'ordre : court-circuits puis tri par le débit. */
    enum class Source { DEMARREE, MEDIA_LIVRE, MUETTE, DEBIT_SUFFISANT, LENTE }

    /**
     * Au tir silencieux : recrée le décodeur si le flux n'est pas affamé ;
     * sinon relance la source, sauf si elle a déjà été rouverte.
     */
    fun auTirSilencieux(flux: Flux, sourceDejaRouverte: Boolean): Tir = when {
        // Both MUET and LIVRE lead to recreating the decoder; only AFFAME can lead to the source
        // being relaunched.
        flux != Flux.AFFAME -> Tir.RECREER_LE_DECODEUR
        sourceDejaRouverte -> Tir.NE_RIEN_FAIRE
        else -> Tir.RELANCER_LA_SOURCE
    }

    /** Action à mener au tir silencieux. */
    enum class Tir { RECREER_LE_DECODEUR, RELANCER_LA_SOURCE, NE_RIEN_FAIRE }
}
