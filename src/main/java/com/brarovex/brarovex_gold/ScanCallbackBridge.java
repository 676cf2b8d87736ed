/*
 * Adapts the scan task's cancel and failure listeners to static calls on ScannerQrBrarovex. The same
 * result and request are carried into both the success path and the failure path.
 */
package com.brarovex.brarovex_gold;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref;

/** Relaie les rappels de la tâche du scanner vers ScannerQrBrarovex. */
public final class ScanCallbackBridge implements OnCanceledListener, OnFailureListener {
    public final MethodChannel.Result result;
    public final Ref.BooleanRef request;

    public ScanCallbackBridge(MethodChannel.Result result, Ref.BooleanRef request) {
        this.result = result;
        this.request = request;
    }

    @Override
    public void onCanceled() {
        ScannerQrBrarovex.finishWithResult(result, request);
    }

    @Override
    public void onFailure(Exception e) {
        // The exception is passed on unchanged together with the request.
        ScannerQrBrarovex.failWithException(result, request, e);
    }
}
