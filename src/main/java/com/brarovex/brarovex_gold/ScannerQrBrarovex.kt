/*
 * Exposes Google's code scanner to Flutter through the "brarovex/scanner_qr" method channel.
 * "disponible" answers whether Google Play services are usable. "scanner" opens the scanner
 * restricted to QR codes and completes the Dart call exactly once: with the raw text on success,
 * null on cancel, or an error code on failure. Every path checks service availability first, so
 * the scanner is never started without Play services.
 */
package com.brarovex.brarovex_gold

import android.app.Activity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

object ScannerQrBrarovex {
    private const val CANAL = "brarovex/scanner_qr"

    /**
     * Branche le channel Flutter.
     */
    fun brancher(engine: FlutterEngine, activite: Activity) {
        MethodChannel(engine.dartExecutor.binaryMessenger, CANAL)
            .setMethodCallHandler { appel, resultat ->
                when (appel.method) {
                    "disponible" -> resultat.success(servicesGoogle(activite))
                    "scanner" -> scanner(activite, resultat)
                    else -> resultat.notImplemented()
                }
            }
    }

    /**
     * Each MethodChannel.Result may be answered only once, and the task listeners plus the catch
     * block could each try to answer; the une guard lets only the first one through.
     */
    private fun scanner(a: Activity, r: MethodChannel.Result) {
        if (!servicesGoogle(a)) {
            r.error("indisponible", "services Google absents", null)
            return
        }
        // Local to each call, so concurrent scans do not share the guard.
        val fini = Ref.BooleanRef()

        try {
            val opts = GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build()
            val scanner = GmsBarcodeScanning.getClient(a, opts)
            val tache = scanner.startScan()
            // rawValue may itself be null, in which case Dart receives null just as it does on
            // cancel.
            tache.addOnSuccessListener { barcode -> ScanStarter(r, fini).invoke(barcode) }
            tache.addOnFailureListener(ScanCallbackBridge(r, fini))
            // Cancelling is answered as a success with null, so Dart can tell it apart from an
            // error.
            tache.addOnCanceledListener(ScanCallbackBridge(r, fini))
        } catch (t: Throwable) {
            // Catches exceptions thrown synchronously while building the client or starting the
            // scan, before any listener is attached.
            une(fini) { r.error("quittance", t.message, null) }
        }
    }

    /** Un seul résultat, jamais deux, même sous double événement. */
    @JvmStatic
    fun une(fini: Ref.BooleanRef, action: () -> Unit) {
        if (!fini.element) {
            fini.element = true
            action()
        }
    }

    /** Scan annulé : Dart reçoit null. */
    @JvmStatic
    fun finishWithResult(r: MethodChannel.Result, fini: Ref.BooleanRef) {
        une(fini) { r.success(null) }
    }

    /** Scan en échec : « temporairement_indisponible » si le module n'est pas prêt, sinon « quittance ». */
    @JvmStatic
    fun failWithException(r: MethodChannel.Result, fini: Ref.BooleanRef, e: Exception) {
        val indisponible = e is MlKitException && e.errorCode == MlKitException.UNAVAILABLE
        une(fini) {
            val code = if (indisponible) "temporairement_indisponible" else "quittance"
            r.error(code, e.message, null)
        }
    }

    /**
     * Any exception from the availability check counts as unavailable.
     */
    private fun servicesGoogle(a: Activity): Boolean =
        runCatching {
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(a) ==
                ConnectionResult.SUCCESS
        }.getOrDefault(false)
}
