/*
 * Relaunches MainActivity after the app package is replaced, but only when marquer wrote a
 * timestamp file shortly before. onReceive reads and then deletes that file, so each marker allows
 * at most one relaunch. A missing, unreadable, future-dated or older-than-30-minute marker means
 * nothing happens.
 */
package com.brarovex.brarovex_gold

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File

// Declenche par ACTION_MY_PACKAGE_REPLACED : ne relance MainActivity que si une marque recente existe.
class BrarovexRelanceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Ne reagit qu'au remplacement de notre propre paquet
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        val marque = File(context.filesDir, FICHIER)
        // Missing or malformed content reads as 0, which the age check below rejects.
        val age = runCatching { marque.readText().trim().toLong() }.getOrDefault(0L)
        // The marker is deleted before its validity is checked, so a stale marker is consumed as
        // well.
        runCatching { marque.delete() } // ONE SHOT : une marque ne reserve qu'une relance

        val ecoule = System.currentTimeMillis() - age
        // For example, a marker written 10 minutes ago gives 600,000 ms, which is under the
        // 1,800,000 ms limit, so the relaunch goes ahead; a negative gap from a clock set back is
        // rejected.
        if (age <= 0L || ecoule < 0 || ecoule > VALIDITE_MS) {
            Log.i(TAG, "relanceApresMiseAJour : pas de marque recente (age=${ecoule} ms), rien")
            return
        }

        runCatching {
            // Relance MainActivity.
            val relance = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // FLAG_ACTIVITY_NEW_TASK is required because the receiver's context is not an
            // activity.
            context.startActivity(relance)
        }.onSuccess {
            Log.i(TAG, "relanceApresMiseAJour : ouverture de MainActivity DEMANDEE (marque de $ecoule ms) - resultat inconnu : Android 10+ peut la refuser sans erreur (voir 'Background activity launch blocked' dans le journal systeme)")
        }.onFailure {
            Log.w(TAG, "relanceApresMiseAJour : relance refusee : $it")
        }
    }

    companion object {
        private const val FICHIER = "relance_apres_maj"
        private const val TAG = "BrarovexRelance"
        // Une marque plus vieille, c'est une maj faite a un autre moment : on ne relance pas
        private const val VALIDITE_MS = 30L * 60L * 1000L

        // Pose la marque (horodatage courant) que le receiver lira apres la mise a jour.
        fun marquer(context: Context) {
            // Overwrites any earlier marker with the current wall-clock time in milliseconds; a
            // failure is only logged.
            runCatching { File(context.filesDir, FICHIER).writeText(System.currentTimeMillis().toString()) }
                .onSuccess { Log.i("BrarovexRelance", "relanceApresMiseAJour : marque posee") }
                .onFailure { Log.w("BrarovexRelance", "relanceApresMiseAJour : marque impossible : $it") }
        }
    }
}
