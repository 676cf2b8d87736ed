/*
 * Receives PackageInstaller result broadcasts carrying ACTION_INSTALL_RESULT and records the
 * latest status, message and time in companion fields. When the user must confirm, it opens the
 * system confirmation screen, then passes status and message to ecouteur. The companion state is
 * process-wide and @Volatile, so other threads can read it through etatCourant and clear it with
 * oublier. Each broadcast overwrites the previous result. inviteEnAttente is kept only while the
 * status stays STATUS_PENDING_USER_ACTION.
 */
package com.brarovex.brarovex_gold

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

/**
 * Réceptacle du résultat d'installation APK issu de [PackageInstaller].
 *
 * Publie le dernier résultat, le relaie à [ecouteur] et, en attente d'action
 * de l'utilisateur, lance l'invite de confirmation système.
 */
class BrarovexInstallReceiver : BroadcastReceiver() {
    /**
     * Broadcasts with any other action are ignored. A missing status extra defaults to
     * STATUS_FAILURE and a missing message becomes an empty string.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_INSTALL_RESULT) return
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()

        // Stored before branching, so etatCourant shows this result even if the launch or the
        // relay below throws.
        dernierStatut = status
        dernierMessage = message
        dernierHorodatage = System.currentTimeMillis()
        // Hors attente d'action utilisateur, l'invite précédente n'a plus lieu d'être.
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            inviteEnAttente = null
        }

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "Install OK")
            }
            PackageInstaller.STATUS_FAILURE_BLOCKED,
            PackageInstaller.STATUS_FAILURE_ABORTED,
            PackageInstaller.STATUS_FAILURE_INVALID,
            PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_STORAGE,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
            PackageInstaller.STATUS_FAILURE -> {
                Log.e(TAG, "Install failed (status=$status) : $message")
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // From API 33 the typed overload is used; older versions use the untyped call.
                val confirmIntent: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                if (confirmIntent != null) {
                    // NEW_TASK requis : démarrage hors d'une Activity.
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Stored before startActivity, so etatCourant reports prompt=true even when
                    // the launch fails.
                    inviteEnAttente = confirmIntent
                    try {
                        context.startActivity(confirmIntent)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to launch install confirm dialog: $e", e)
                    }
                } else {
                    Log.e(TAG, "STATUS_PENDING_USER_ACTION but EXTRA_INTENT null")
                }
            }
            else -> {
                Log.w(TAG, "Install unknown status=$status : $message")
            }
        }

        try {
            // With no ecouteur nothing is relayed and relaye=false is logged. An exception thrown
            // by the callback is logged, not rethrown.
            ecouteur?.invoke(status, message)
            Log.i(TAG, "etatInstallationRapporte : statut=$status relaye=${ecouteur != null}")
        } catch (e: Exception) {
            Log.w(TAG, "etatInstallationRapporte : relais Dart impossible : $e")
        }
    }

    companion object {
        private const val TAG = "BrarovexInstall"
        const val ACTION_INSTALL_RESULT = "com.brarovex.brarovex_gold.INSTALL_RESULT"

        // Dernier résultat d'installation rapporté par le système.
        @Volatile var dernierStatut: Int? = null
        @Volatile var dernierMessage: String = ""
        /**
         * Wall-clock milliseconds at reception; 0 means no result has been recorded.
         */
        @Volatile var dernierHorodatage: Long = 0

        /** Invite de confirmation système en attente, si le dernier statut la demandait. */
        @Volatile var inviteEnAttente: Intent? = null

        /**
         * Relais vers Dart du résultat d'installation. Signature `(status, message)`
         * où `status` est le `PackageInstaller.STATUS_*` publié par le système.
         */
        @Volatile
        var ecouteur: ((status: Int, message: String) -> Unit)? = null

        /** Photographie du dernier résultat d'installation. */
        fun etatCourant(): Map<String, Any?> = mapOf(
            "status" to dernierStatut,
            "message" to dernierMessage,
            "at" to dernierHorodatage,
            "prompt" to (inviteEnAttente != null),
        )

        /** Efface le dernier résultat d'installation. */
        fun oublier() {
            // Restores the declared initial values, so etatCourant then reads as if no result had
            // been received.
            dernierStatut = null
            dernierMessage = ""
            dernierHorodatage = 0
            inviteEnAttente = null
        }
    }
}
