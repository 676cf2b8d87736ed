/*
 * The app's start: a FlutterActivity that registers the native views (video player, gold
 * progress circle), the radio, the QR scanner, and two method channels. "brarovex/lecteur" answers
 * the app-wide calls (restart, quit, the live tunnel's state, off, force-stop and probe);
 * "brarovex/installateur" installs an APK through PackageInstaller, whose result comes back
 * through BrarovexInstallReceiver and is handed to Dart on the same channel.
 */
package com.brarovex.brarovex_gold

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.it_nomads.fluttersecurestorage.DeferredResultReply
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import kotlin.system.exitProcess
import okhttp3.OkHttpClient
import okhttp3.Request

class MainActivity : FlutterActivity() {
    private var canalInstallateur: MethodChannel? = null

    /** Le fichier d'état du tunnel Live, que lisent [VpnStateTask] et [FileCleanupTask]. */
    private val fichierTunnel: File get() = File(filesDir, KdVpnLive.FICHIER)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        val registre = flutterEngine.platformViewsController.registry
        registre.registerViewFactory(VUE_LECTEUR, BrarovexExoPlayerViewFactory(messenger))
        registre.registerViewFactory(VUE_PROGRESSION, BrarovexProgressViewFactory())
        BrarovexRadioPlayer(this, messenger)
        ScannerQrBrarovex.brancher(flutterEngine, this)
        MethodChannel(messenger, CANAL_LECTEUR).setMethodCallHandler(ChannelCallHandler(this, 0))
        canalInstallateur = MethodChannel(messenger, CANAL_INSTALLATEUR).apply {
            setMethodCallHandler(ChannelCallHandler(this@MainActivity, 1))
        }
        // Les résultats d'installation repartent vers Dart sur le canal de l'installateur.
        @Suppress("UNCHECKED_CAST")
        BrarovexInstallReceiver.ecouteur = UiThreadMessenger(this) as (Int, String) -> Unit
    }

    /** Relaie un résultat d'installation (statut PackageInstaller, message) à Dart. */
    fun rapporterInstallation(statut: Int, message: String) {
        canalInstallateur?.invokeMethod("resultatInstallation", mapOf("status" to statut, "message" to message))
    }

    /** Télécharge l'APK puis le confie à PackageInstaller ; le résultat arrive à [BrarovexInstallReceiver]. */
    private fun installer(url: String, result: MethodChannel.Result) {
        Thread {
            var sessionOuverte = false
            try {
                val installateur = packageManager.packageInstaller
                val session = installateur.openSession(
                    installateur.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)),
                )
                sessionOuverte = true
                session.use {
                    val client = OkHttpClientFactory.INSTANCE.invoke() as OkHttpClient
                    client.newCall(Request.Builder().url(url).build()).execute().use { reponse ->
                        if (!reponse.isSuccessful) throw IOException("HTTP ${reponse.code}")
                        it.openWrite("base.apk", 0, -1).use { sortie -> reponse.body!!.byteStream().copyTo(sortie) }
                    }
                    // Après la mise à jour, BrarovexRelanceReceiver rouvre l'application.
                    BrarovexRelanceReceiver.marquer(this)
                    val retour = Intent(BrarovexInstallReceiver.ACTION_INSTALL_RESULT).setPackage(packageName)
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    it.commit(PendingIntent.getBroadcast(this, 0, retour, flags).intentSender)
                }
                Log.i(TAG, "📦 installer : APK confié à PackageInstaller")
                runOnUiThread { EmptyResultReplier(result).invoke() }
            } catch (e: Exception) {
                Log.w(TAG, "📦 installer : échec ($e)")
                runOnUiThread { ErrorReplier(result, sessionOuverte, e).invoke() }
            }
        }.start()
    }

    /** Exécute une tâche du tunnel hors du fil principal, puis répond succès-null. */
    private fun tacheTunnel(mode: Int, result: MethodChannel.Result) {
        Thread {
            try {
                FileCleanupTask(mode, fichierTunnel).run()
                runOnUiThread { EmptyResultReplier(result).invoke() }
            } catch (e: Throwable) {
                runOnUiThread { ThrowableReplier(result, e).invoke() }
            }
        }.start()
    }

    companion object {
        private const val TAG = "BrarovexMain"
        private const val CANAL_LECTEUR = "brarovex/lecteur"
        private const val CANAL_INSTALLATEUR = "brarovex/installateur"
        private const val VUE_LECTEUR = "brarovex/exoplayer"
        private const val VUE_PROGRESSION = "brarovex/progress"

        /** Termine le processus de l'application. */
        @JvmStatic
        fun killProcess() {
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(0)
        }

        @JvmStatic
        fun handlePlayerCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "relancer" -> {
                    activity.startActivity(Intent(activity, PhoenixActivity::class.java))
                    result.success(null)
                }
                "quitter" -> {
                    result.success(null)
                    // Laisse partir la réponse avant de terminer le processus.
                    Handler(Looper.getMainLooper()).postDelayed(ActivityRunnable(0), 300L)
                }
                "tunnelEnService" -> result.success(VpnStateTask(0, activity.fichierTunnel).invoke())
                "tunnelOff" -> {
                    VpnStateTask(1, activity.fichierTunnel).invoke()
                    EmptyResultReplier(result).invoke()
                }
                "tunnelArretForce" -> activity.tacheTunnel(0, result)
                "tunnelSonde" -> activity.tacheTunnel(1, result)
                else -> DeferredResultReply(result, 0).run()
            }
        }

        @JvmStatic
        fun handleInstallerCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "installer" -> {
                    val url = call.argument<String>("url")
                    if (url.isNullOrEmpty()) result.error("BAD_ARGS", "url required", null) else activity.installer(url, result)
                }
                "etatInstallation" -> DeferredResultReply(result, 1).run()
                "oublierInstallation" -> {
                    BrarovexInstallReceiver.oublier()
                    result.success(null)
                }
                "marquerRelance" -> {
                    BrarovexRelanceReceiver.marquer(activity)
                    result.success(null)
                }
                else -> DeferredResultReply(result, 0).run()
            }
        }

        /** Répond le dernier résultat d'installation. */
        @JvmStatic
        fun replyToResult(result: MethodChannel.Result) {
            result.success(BrarovexInstallReceiver.etatCourant())
        }
    }
}
