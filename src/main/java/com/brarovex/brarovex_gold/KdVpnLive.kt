/*
 * Controls the live tunnel. Its state is one word in one file of the app ("off", "live" for the
 * Live streams only, "tout" for films too); the tunnel is up while that state says so and the
 * engine (the Go library reached through kdtunnel.Kdtunnel) is running. The player asks it to
 * rewrite a stream's URL through the engine's local relay, notes which player uses it, and lets it
 * stop the engine once no Live needs it. The probe reads the process's memory map.
 */
package com.brarovex.brarovex_gold

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.lang.ref.WeakReference
import kdtunnel.Kdtunnel
import kotlin.jvm.internal.Ref
import sequence.GeneratorSequence

object KdVpnLive {
    private const val TAG = "KdVpnLive"

    /** Le fichier d'état du tunnel, dans les fichiers de l'application. */
    const val FICHIER = "kd_vpn_live"

    /** D'où vient le plafond relevé par la sonde ("pile" si la ligne [stack] a été vue). */
    @JvmField
    var sourcePlafond: String = ""

    /** Vrai dès que la sonde a vu libgojni.so dans la carte mémoire. */
    @JvmField
    var bibliothequeChargee: Boolean = false

    @Volatile
    private var lecteur: WeakReference<Any>? = null

    @Volatile
    private var liveParLeTunnel = false

    private fun etat(fichier: File): String =
        runCatching { fichier.readText().trim() }.getOrDefault("off")

    /** Le panneau a forcé le tunnel pour tout (films compris). */
    fun panelForce(file: File): Boolean = etat(file) == "tout"

    /** Le tunnel transporte aussi les films, pas seulement le Live. */
    fun pourTout(ctx: Context): Boolean = panelForce(File(ctx.filesDir, FICHIER))

    /** Un lecteur lit en ce moment un Live par le tunnel. */
    fun unLiveParLeTunnel(): Boolean = liveParLeTunnel && lecteur?.get() != null

    fun ecrireEtat(file: File, etat: String) {
        file.writeText(etat)
        Log.i(TAG, "🔌 kdVpnLive : état « $etat »")
        if (etat == "off") Kdtunnel.arreter()
    }

    /**
     * L'URL que lit le lecteur : par le relais du moteur quand le tunnel est en service (le moteur est
     * démarré au besoin), sinon l'URL elle-même.
     */
    fun reecrire(ctx: Context, url: String): String {
        if (etat(File(ctx.filesDir, FICHIER)) == "off") return url
        val uri = Uri.parse(url)
        if (uri.scheme != "http" && uri.scheme != "https") return url
        val port = runCatching { Kdtunnel.demarrer() }.getOrElse {
            Log.w(TAG, "🔌 kdVpnLive : moteur indisponible ($it) ⇒ flux direct")
            return url
        }
        val requete = uri.encodedQuery?.let { "?$it" } ?: ""
        return "http://127.0.0.1:$port/${uri.scheme}/${uri.encodedAuthority}${uri.encodedPath.orEmpty().ifEmpty { "/" }}$requete"
    }

    fun noterLecteur(view: Any, liveParLeTunnel: Boolean) {
        lecteur = WeakReference(view)
        this.liveParLeTunnel = liveParLeTunnel
    }

    /** Un film part en direct : sans Live sur le tunnel, le moteur s'arrête. */
    fun arreterApresCoupureVod(ctx: Context) {
        if (!unLiveParLeTunnel() && Kdtunnel.enMarche()) {
            Kdtunnel.arreter()
            Log.i(TAG, "🔌 kdVpnLive : film en direct, aucun Live sur le tunnel ⇒ moteur arrêté")
        }
    }

    /** Arrêt forcé : état « off », moteur arrêté, plus aucun Live noté sur le tunnel. */
    @JvmStatic
    fun runForceStop(file: File) {
        liveParLeTunnel = false
        ecrireEtat(file, "off")
    }

    /**
     * Sonde de /proc/self/maps : plafond de la pile (Mio), réservation du tas Go (octets) et présence
     * de la bibliothèque du moteur, écrits à côté du fichier d'état (`<fichier>.sonde`).
     */
    @JvmStatic
    fun runProbe(file: File) {
        val plafond = Ref.LongRef()
        val tasGo = Ref.LongRef()
        lireCarte(MapsLineReader(plafond, 0))
        lireCarte(MapsLineReader(tasGo, 1))
        val releve = "plafond=${plafond.element} source=$sourcePlafond tasGo=${tasGo.element} bibliotheque=$bibliothequeChargee"
        File(file.path + ".sonde").writeText(releve)
        Log.i(TAG, "🔬 kdVpnLive : sonde $releve")
    }

    private fun lireCarte(lecteurLigne: MapsLineReader) {
        File("/proc/self/maps").bufferedReader().use { carte ->
            GeneratorSequence({ carte.readLine() }, { carte.readLine() }).forEach { lecteurLigne.invoke(it) }
        }
    }
}
