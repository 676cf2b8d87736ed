/*
 * Stand-in for ML Kit's GmsBarcodeScanning entry point (play-services-code-scanner is not served).
 */
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public class GmsBarcodeScanning {
    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return new GmsBarcodeScanner(options);
    }
}
