/*
 * Adapts the scan task's cancel and failure listeners to static calls on ScannerQrBrarovex. The same
 * result and fini guard are carried into both the success path and the failure path.
 */
package com.brarovex.brarovex_gold;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref;

/** Relaie les rappels de la tâche du scanner vers ScannerQrBrarovex. */
public final class ScanCallbackBridge implements OnCanceledListener, OnFailureListener {
    public final MethodChannel.Result result;
    public final Ref.BooleanRef fini;

    public ScanCallbackBridge(MethodChannel.Result result, Ref.BooleanRef fini) {
        this.result = result;
        this.fini = fini;
    }

    @Override
    public void onCanceled() {
        ScannerQrBrarovex.finishWithResult(result, fini);
    }

    @Override
    public void onFailure(Exception e) {
        // The exception is passed on unchanged together with the fini guard.
        ScannerQrBrarovex.failWithException(result, fini, e);
    }
}
