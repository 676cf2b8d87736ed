/*
 * Restarts the application from inside itself. After 700 ms it launches the package's own launch
 * intent in a fresh task and finishes this activity. Then, 300 ms later, it ends the current
 * process, so the relaunched app starts in a new process.
 */
package com.brarovex.brarovex_gold

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import kotlin.system.exitProcess

class PhoenixActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Délai avant de relancer l'application.
        Handler(mainLooper).postDelayed({
            try {
                val intent: Intent? = packageManager
                    .getLaunchIntentForPackage(packageName)
                if (intent != null) {
                    // NEW_TASK together with CLEAR_TASK removes every activity of the existing
                    // task, so the relaunched app starts with nothing on its back stack.
                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
                    startActivity(intent)
                } else {
                    Log.e("PhoenixActivity", "pas de launch intent — relance impossible")
                }
            } catch (e: Exception) {
                Log.e("PhoenixActivity", "relance échouée: $e", e)
            }

            // Runs even when the launch failed or no intent was found, so this activity always
            // closes before the process is ended.
            finish()

            // On laisse ~300 ms au startActivity pour partir, puis on
            // détruit l'ancienne VM.
            Handler(mainLooper).postDelayed(ActivityRunnable(1), 300L)
        }, 700L)
    }

    companion object {
        /** Détruit l'ancienne VM (la relance est partie). */
        @JvmStatic
        fun killProcess() {
            android.os.Process.killProcess(android.os.Process.myPid())
            // Reached only if killProcess has not already ended the process.
            exitProcess(0)
        }
    }
}
