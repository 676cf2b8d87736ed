/*
 * Runs ScannerQrBrarovex on its own FlutterEngine and calls its channel as Dart would. System
 * properties steer the scan here: gms.scanner.image names the picture to decode, and gms.absent
 * makes the Google services missing. Each call idles the main looper once and returns the reply,
 * or the sentinel if none arrived. Both properties are cleared after each test.
 */
package com.brarovex.brarovex_gold

import android.app.Activity
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannerQrBrarovexTest {
    private val activite = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * brancher registers the scanner channel on this engine for the activity.
     */
    private val moteur = FlutterEngine(activite).also { ScannerQrBrarovex.brancher(it, activite) }

    /** Appelle [methode] comme Dart et rend la réponse (["success", v], ["error", code, …] ou null). */
    private fun appeler(methode: String): Any? {
        var reponse: Any? = "sans réponse"
        moteur.dartExecutor.dispatch("brarovex/scanner_qr", MethodCall(methode, null)) { reponse = it }
        shadowOf(Looper.getMainLooper()).idle()
        return reponse
    }

    @After
    fun nettoyer() {
        System.clearProperty("gms.absent")
        System.clearProperty("gms.scanner.image")
    }

    @Test
    fun scannerRendLeTexteDuQr() {
        val bits = QRCodeWriter().encode("https://brarovex.test/activer?code=42", BarcodeFormat.QR_CODE, 200, 200)
        val image = BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)
        // Dark pixels where the QR matrix is set and white elsewhere, then written as a PNG to a
        // temp file.
        for (x in 0 until 200) for (y in 0 until 200) image.setRGB(x, y, if (bits[x, y]) 0 else 0xFFFFFF)
        val png = File.createTempFile("code-qr", ".png").also { it.deleteOnExit(); ImageIO.write(image, "png", it) }
        System.setProperty("gms.scanner.image", png.path)
        assertEquals(listOf("success", "https://brarovex.test/activer?code=42"), appeler("scanner"))
    }

    @Test
    fun annulationEtEchecs() {
        assertEquals(listOf("success", true), appeler("disponible"))
        // With no image named, scanning ends with success and null, which is treated as a
        // cancellation.
        assertEquals(listOf("success", null), appeler("scanner"))
        val texte = File.createTempFile("pas-une-image", ".png").also { it.deleteOnExit(); it.writeText("bonjour") }
        System.setProperty("gms.scanner.image", texte.path)
        // A file that is not an image fails with error code quittance.
        assertEquals("quittance", (appeler("scanner") as List<*>)[1])
        System.setProperty("gms.absent", "true")
        assertEquals(listOf("success", false), appeler("disponible"))
        // With the services absent, disponible turns false and scanner fails with indisponible and
        // a message.
        assertEquals(listOf("error", "indisponible", "services Google absents", null), appeler("scanner"))
        // An unknown method gives no result list, only null.
        assertEquals(null, appeler("ouvrir"))
    }
}
