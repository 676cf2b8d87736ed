/*
 * The start harness: runs MainActivity under Robolectric (the Android host) and plays Dart's part
 * and no more. It reads commands, one a line, from the file named by the system property
 * demarrage.entree (or stdin), and prints every reply, event and native-to-Dart call:
 *   call <canal> <méthode> [json]   appel de méthode, réponse imprimée
 *   listen <canal> / cancel <canal> écoute d'un canal d'événements
 *   view <type> <id> [json]         crée une vue native d'un type enregistré ; dispose <id>
 *   broadcast <action> [json]       diffusion (extras : nombres entiers, textes ; intent:<action>)
 *   write <chemin> <texte>          fichier écrit côté Dart (files/… ou ext/… pour les fichiers externes)
 *   wait <ms>                       laisse tourner la boucle principale
 * An activity of the app that the app starts is started by the host, as Android would.
 */
package com.brarovex.brarovex_gold

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.platform.PlatformView
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Demarrage {
    private val vues = HashMap<Int, PlatformView>()

    @Test
    fun demarrer() {
        val entree = System.getProperty("demarrage.entree")
        val lignes = if (entree.isNullOrEmpty() || entree == "-") generateSequence(::readLine).toList() else File(entree).readLines()
        val activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activite.flutterEngine.dartExecutor
        dart.setDartListener { canal, message, reponse ->
            println("← $canal ${decrire(message)}")
            reponse.reply(null)
        }
        for (ligne in lignes.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("» $ligne")
            val (cmd, reste) = (ligne.split(" ", limit = 2) + "").let { it[0] to it[1] }
            val mots = reste.split(" ", limit = 3)
            when (cmd) {
                "call" -> dart.dispatch(mots[0], MethodCall(mots[1], json(mots.getOrNull(2)))) { println("→ ${mots[0]} ${mots[1]} : ${decrire(it)}") }
                "listen", "cancel" -> dart.dispatch(mots[0], MethodCall(cmd, null)) { println("→ ${mots[0]} $cmd : ${decrire(it)}") }
                "view" -> {
                    val fabrique = activite.flutterEngine.platformViewsController.registry.getFactory(mots[0])
                    val vue = fabrique.create(activite, mots[1].toInt(), json(mots.getOrNull(2)))
                    vues[mots[1].toInt()] = vue
                    activite.addContentView(vue.view, ViewGroup.LayoutParams(1280, 720))
                    println("→ vue ${mots[0]} ${mots[1]} : ${vue.view.javaClass.simpleName}")
                }
                "dispose" -> vues.remove(mots[0].toInt())?.dispose()
                "broadcast" -> activite.sendBroadcast(intention(mots[0], reste.substringAfter(" ", "")))
                "write" -> {
                    val (dossier, nom) = reste.substringBefore(" ").split("/", limit = 2)
                    val racine = if (dossier == "ext") activite.getExternalFilesDir(null)!! else activite.filesDir
                    File(racine, nom).apply { parentFile?.mkdirs() }.writeText(reste.substringAfter(" "))
                }
                "wait" -> attendre(mots[0].toLong())
                else -> println("? commande inconnue : $cmd")
            }
            attendre(0)
        }
    }

    /** Fait tourner la boucle principale [ms] ms, le temps réel passant pour les fils d'arrière-plan. */
    private fun attendre(ms: Long) {
        val fin = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            demarrerActivites()
            if (ms > 0) Thread.sleep(10)
        } while (System.currentTimeMillis() < fin)
    }

    /** Android démarre les activités que l'application lance. */
    private fun demarrerActivites() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedActivity ?: return
            println("⇢ activité démarrée : ${intent.component?.className ?: intent.action} flags=0x${Integer.toHexString(intent.flags)}")
            val classe = intent.component?.className?.takeIf { it.startsWith(javaClass.`package`!!.name) } ?: continue
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(classe) as Class<Activity>, intent).setup()
        }
    }

    private fun intention(action: String, extras: String): Intent {
        val intent = Intent(action).setPackage(RuntimeEnvironment.getApplication().packageName)
        if (extras.isNotEmpty()) {
            val o = JSONObject(extras)
            for (k in o.keys()) {
                when (val v = o.get(k)) {
                    is Int -> intent.putExtra(k, v)
                    is String -> if (v.startsWith("intent:")) intent.putExtra(k, Intent(v.removePrefix("intent:"))) else intent.putExtra(k, v)
                    else -> intent.putExtra(k, v.toString())
                }
            }
        }
        return intent
    }

    private fun json(texte: String?): Any? = if (texte.isNullOrBlank()) null else versObjet(JSONObject("{\"v\":$texte}").get("v"))

    private fun versObjet(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { versObjet(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { versObjet(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }

    private fun decrire(m: Any?): String = when (m) {
        null -> "notImplemented"
        is MethodCall -> "${m.method} ${m.arguments}"
        else -> m.toString()
    }
}
