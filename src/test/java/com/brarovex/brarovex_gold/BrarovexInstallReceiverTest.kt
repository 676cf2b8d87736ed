/*
 * Calls BrarovexInstallReceiver.onReceive directly with hand-built PackageInstaller result intents
 * and checks its two outputs: the static listener ecouteur, which is relayed each status and
 * message, and the state map returned by etatCourant. Both are held statically by the receiver,
 * not by an instance, so the @After step clears them and no state leaks from one test into the
 * next.
 */
package com.brarovex.brarovex_gold

import android.content.Intent
import android.content.pm.PackageInstaller
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrarovexInstallReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Records each (status, message) pair the receiver relays, in arrival order, so a test can
     * compare the exact sequence.
     */
    private val relais = mutableListOf<Pair<Int, String>>()

    /**
     * Each extra is added only when its argument is non-null, so passing null checks how the
     * receiver handles a missing extra.
     */
    private fun recevoir(statut: Int?, message: String? = null, action: String = BrarovexInstallReceiver.ACTION_INSTALL_RESULT,
                         confirmation: Intent? = null) {
        val i = Intent(action)
        statut?.let { i.putExtra(PackageInstaller.EXTRA_STATUS, it) }
        message?.let { i.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, it) }
        confirmation?.let { i.putExtra(Intent.EXTRA_INTENT, it) }
        BrarovexInstallReceiver().onReceive(app, i)
    }

    @After
    fun nettoyer() {
        BrarovexInstallReceiver.ecouteur = null
        BrarovexInstallReceiver.oublier()
    }

    @Test
    fun succesPublieEtRelaye() {
        BrarovexInstallReceiver.ecouteur = { s, m -> relais += s to m }
        recevoir(PackageInstaller.STATUS_SUCCESS, "ok")
        assertEquals(listOf(PackageInstaller.STATUS_SUCCESS to "ok"), relais)
        val etat = BrarovexInstallReceiver.etatCourant()
        assertEquals(PackageInstaller.STATUS_SUCCESS, etat["status"])
        assertEquals("ok", etat["message"])
        assertTrue((etat["at"] as Long) > 0)
        assertEquals(false, etat["prompt"])
        BrarovexInstallReceiver.oublier()
        assertEquals(mapOf("status" to null, "message" to "", "at" to 0L, "prompt" to false), BrarovexInstallReceiver.etatCourant())
    }

    @Test
    fun echecsEtExtrasManquants() {
        BrarovexInstallReceiver.ecouteur = { s, m -> relais += s to m }
        recevoir(PackageInstaller.STATUS_FAILURE_CONFLICT, "conflit")
        // No EXTRA_STATUS at all: the expected list shows it relayed as STATUS_FAILURE with an
        // empty message.
        recevoir(null)
        recevoir(99, "inconnu")
        assertEquals(listOf(PackageInstaller.STATUS_FAILURE_CONFLICT to "conflit", PackageInstaller.STATUS_FAILURE to "", 99 to "inconnu"), relais)
        // Une autre action ne touche ni l'état ni le relais.
        recevoir(PackageInstaller.STATUS_SUCCESS, "x", action = "autre")
        // Still three entries, because the broadcast with action autre was ignored; for the same
        // reason the status stays 99 from the last matching intent.
        assertEquals(3, relais.size)
        assertEquals(99, BrarovexInstallReceiver.etatCourant()["status"])
        // None of these statuses is PENDING_USER_ACTION, so no activity was started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun attenteUtilisateurLanceLInviteJusquAuStatutSuivant() {
        val confirmer = Intent("android.content.pm.action.CONFIRM_INSTALL")
        recevoir(PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation = confirmer)
        // The receiver starts the EXTRA_INTENT carried by the result; NEW_TASK is needed because
        // it is started from the application context, not from an activity.
        val lancee = shadowOf(app).nextStartedActivity
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", lancee.action)
        assertTrue(lancee.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(true, BrarovexInstallReceiver.etatCourant()["prompt"])
        // Any later status clears the prompt flag.
        recevoir(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals(false, BrarovexInstallReceiver.etatCourant()["prompt"])
        // Sans EXTRA_INTENT : rien n'est lancé, pas d'invite.
        recevoir(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(false, BrarovexInstallReceiver.etatCourant()["prompt"])
    }

    @Test
    fun uneExceptionDuRelaisEstAvalee() {
        // The listener throws, yet onReceive does not fail and the message is still stored in the
        // state.
        BrarovexInstallReceiver.ecouteur = { _, _ -> throw IllegalStateException("Dart parti") }
        recevoir(PackageInstaller.STATUS_SUCCESS, "ok")
        assertEquals("ok", BrarovexInstallReceiver.etatCourant()["message"])
    }
}
