/*
 * Drives MainActivity through its Flutter method channels as Dart would, using an activity and
 * engine built by Robolectric. Replies come back as lists, ["success", value] or ["error", code,
 * …], or as null for an unknown method, and appel waits for them while the main looper runs. The
 * tests cover the registered views and channels, the tunnel tasks on the state file, and the
 * restart through PhoenixActivity. They also cover quitting, APK installation through
 * PackageInstaller with its result sent back to Dart, and relaunch after a package update. The
 * local server is stopped and the install result forgotten after each test.
 */
package com.brarovex.brarovex_gold

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.widget.ProgressBar
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through its lifecycle, so its Flutter engine exists when the
     * fields below read it.
     */
    private val activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activite.flutterEngine.dartExecutor
    /**
     * Shadow of the application, used to read which activity was started next.
     */
    private val app = shadowOf(activite.application)
    private var serveur: HttpServer? = null

    @After
    fun fin() {
        serveur?.stop(0)
        // Forgets the install result, so a broadcast from one test does not appear in
        // etatInstallation in another.
        BrarovexInstallReceiver.oublier()
    }

    /** Appel Dart sur [canal] ; attend la réponse (le fil principal tourne pendant l'attente). */
    private fun appel(canal: String, methode: String, args: Any? = null): Any? {
        // The sentinel tells "no reply yet" apart from a null reply, which unknown methods give.
        var reponse: Any? = "aucune"
        dart.dispatch(canal, MethodCall(methode, args)) { reponse = it }
        val fin = System.currentTimeMillis() + 10_000
        // Each turn idles the main looper for 10 ms of virtual time and sleeps 10 ms of real time,
        // so replies posted from background threads get run. After 10 s the sentinel is returned
        // and the caller's assertion fails.
        while (reponse == "aucune" && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        return reponse
    }

    @Test
    fun vuesEtCanauxEnregistres() {
        val registre = activite.flutterEngine.platformViewsController.registry
        assertNotNull(registre.getFactory("brarovex/exoplayer"))
        // The progress factory builds a plain ProgressBar.
        assertTrue(registre.getFactory("brarovex/progress").create(activite, 1, null).view is ProgressBar)
        for (canal in listOf("brarovex/radio_audio", "brarovex/scanner_qr", "brarovex/lecteur", "brarovex/installateur")) {
            assertTrue(canal, dart.hasHandler(canal))
        }
        assertNull(appel("brarovex/lecteur", "inconnu"))
        assertNull(appel("brarovex/installateur", "inconnu"))
    }

    @Test
    fun tachesDuTunnel() {
        val etat = File(activite.filesDir, KdVpnLive.FICHIER)
        // With no state file the tunnel is not in service, and tout puts it in service. tunnelOff
        // and tunnelArretForce both write off.
        assertEquals(listOf("success", false), appel("brarovex/lecteur", "tunnelEnService"))
        etat.writeText("tout")
        assertEquals(listOf("success", true), appel("brarovex/lecteur", "tunnelEnService"))
        appel("brarovex/lecteur", "tunnelOff")
        assertEquals("off", etat.readText())
        etat.writeText("tout")
        assertEquals(listOf("success", null), appel("brarovex/lecteur", "tunnelArretForce"))
        assertEquals("off", etat.readText())
        // tunnelSonde writes the probe file next to the state file.
        assertEquals(listOf("success", null), appel("brarovex/lecteur", "tunnelSonde"))
        assertTrue(File(etat.path + ".sonde").readText().contains("source=pile"))
    }

    @Test
    fun relancerPasseParPhoenix() {
        appel("brarovex/lecteur", "relancer")
        // relancer first starts PhoenixActivity, which is then built from that intent to see what
        // it starts in turn.
        val phoenix = app.nextStartedActivity
        assertEquals(PhoenixActivity::class.java.name, phoenix.component!!.className)
        val p = Robolectric.buildActivity(PhoenixActivity::class.java, phoenix).setup().get()
        // 700 ms : la relance part (la fin du processus, 300 ms plus tard, n'est pas jouée ici).
        shadowOf(Looper.getMainLooper()).idleFor(700, TimeUnit.MILLISECONDS)
        val relance = shadowOf(p).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relance.component!!.className)
        // Only the two flags are compared, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, relance.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertTrue(p.isFinishing)
    }

    @Test
    fun quitterRepondPuisProgrammeLaFin() {
        assertEquals(listOf("success", null), appel("brarovex/lecteur", "quitter"))
        // The reply comes first, and the end is only scheduled on the main looper, so it has not
        // run when the assertion is made.
        assertTrue(shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() > 0)
    }

    @Test
    fun installerConfieLApkAPackageInstaller() {
        // A local server gives a four-byte APK at /app.apk; any other path is not found.
        serveur = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/app.apk") { it.sendResponseHeaders(200, 4); it.responseBody.use { o -> o.write(byteArrayOf(1, 2, 3, 4)) } }
            start()
        }
        val base = "http://127.0.0.1:${serveur!!.address.port}"
        assertEquals(listOf("success", null), appel("brarovex/installateur", "installer", mapOf("url" to "$base/app.apk")))
        // One PackageInstaller session and the relance_apres_maj marker file show that the
        // download was handed over and a relaunch is planned.
        val sessions = activite.packageManager.packageInstaller.allSessions
        assertEquals(1, sessions.size)
        assertTrue(File(activite.filesDir, "relance_apres_maj").exists())
        // A missing APK fails with code en_preparation and IOException as the third element. A
        // call without url gets BAD_ARGS.
        val echec = appel("brarovex/installateur", "installer", mapOf("url" to "$base/absent.apk")) as List<*>
        assertEquals(listOf("error", "en_preparation", "IOException"), echec.take(3))
        assertEquals("BAD_ARGS", (appel("brarovex/installateur", "installer", emptyMap<String, Any>()) as List<*>)[1])
    }

    @Test
    fun resultatDInstallationVersDart() {
        val recus = ArrayList<Any?>()
        // Records every message the engine sends to Dart, together with its channel.
        dart.setDartListener { canal, message, _ -> recus.add(canal to (message as MethodCall).arguments) }
        // STATUS_FAILURE reaches Dart as status 1 with its message. It stays readable through
        // etatInstallation until oublierInstallation clears it.
        activite.sendBroadcast(Intent(BrarovexInstallReceiver.ACTION_INSTALL_RESULT).setPackage(activite.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflit"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("brarovex/installateur" to mapOf("status" to 1, "message" to "conflit")), recus)
        val etat = (appel("brarovex/installateur", "etatInstallation") as List<*>)[1] as Map<*, *>
        assertEquals(1, etat["status"])
        appel("brarovex/installateur", "oublierInstallation")
        assertNull(((appel("brarovex/installateur", "etatInstallation") as List<*>)[1] as Map<*, *>)["status"])
    }

    @Test
    fun relanceApresMiseAJour() {
        // Marks the relaunch; the package-replaced broadcast then starts MainActivity again.
        appel("brarovex/installateur", "marquerRelance")
        activite.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(activite.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }
}
