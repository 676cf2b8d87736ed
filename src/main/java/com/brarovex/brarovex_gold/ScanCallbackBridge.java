/*
 * Adapts two callback interfaces, F0.c_2 and F0.e_2, to static calls on ScannerQrBrarovex. The same
 * result and request are carried into both the success path and the failure path.
 */
package com.brarovex.brarovex_gold;

import io.flutter.plugin.common.MethodChannel;

/** Relaie les rappels de la tâche du scanner vers ScannerQrBrarovex. */
public final class ScanCallbackBridge implements F0.c_2, F0.e_2 {
    public final MethodChannel.Result result;
    public final W1.k_2 request;

    public ScanCallbackBridge(MethodChannel.Result result, W1.k_2 request) {
        this.result = result;
        this.request = request;
    }

    @Override
    public void a() {
        ScannerQrBrarovex.finishWithResult(result, request);
    }

    @Override
    public void onFailure(Exception e) {
        // The exception is passed on unchanged together with the request.
        ScannerQrBrarovex.failWithException(result, request, e);
    }
}
