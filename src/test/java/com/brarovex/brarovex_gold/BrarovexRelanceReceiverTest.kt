/*
 * Calls BrarovexRelanceReceiver.onReceive directly and checks, through the activity Robolectric
 * records as started, when the mark file written by marquer makes it relaunch MainActivity.
 */
package com.brarovex.brarovex_gold

import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrarovexRelanceReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val marque = File(app.filesDir, "relance_apres_maj")

    private fun recevoir(action: String = Intent.ACTION_MY_PACKAGE_REPLACED): Intent? {
        BrarovexRelanceReceiver().onReceive(app, Intent(action))
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun uneMarqueRecenteRelanceMainActivityUneFois() {
        BrarovexRelanceReceiver.marquer(app)
        val relance = recevoir()!!
        assertEquals(MainActivity::class.java.name, relance.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, relance.flags)
        // The mark is consumed, so a second update broadcast starts nothing.
        assertFalse(marque.exists())
        assertNull(recevoir())
    }

    @Test
    fun marquePerimeeFutureIllisibleOuAutreAction() {
        val maintenant = System.currentTimeMillis()
        // A mark 31 minutes old, one a minute in the future and an unreadable one: none
        // relaunches, and each is deleted.
        for (contenu in listOf("${maintenant - 31 * 60_000L}", "${maintenant + 60_000L}", "bientôt")) {
            marque.writeText(contenu)
            assertNull(contenu, recevoir())
            assertFalse(marque.exists())
        }
        BrarovexRelanceReceiver.marquer(app)
        // ACTION_PACKAGE_REPLACED is not the expected action: nothing starts and the mark is left
        // in place.
        assertNull(recevoir(Intent.ACTION_PACKAGE_REPLACED))
        assertEquals(true, marque.exists())
    }
}
