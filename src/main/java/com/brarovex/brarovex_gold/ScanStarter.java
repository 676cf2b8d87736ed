/*
 * A one-argument function object that receives the scanner payload. It pairs the payload with the
 * pending result in a ScanDataReplier and hands that replier and the fini guard to
 * ScannerQrBrarovex.une.
 */
package com.brarovex.brarovex_gold;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import com.google.mlkit.vision.barcode.common.Barcode;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref;

/** Reçoit la charge utile du scanner et la transmet à ScannerQrBrarovex avec son répondant. */
public final class ScanStarter extends Lambda implements Function1 {
    public final MethodChannel.Result result;
    public final Ref.BooleanRef fini;

    public ScanStarter(MethodChannel.Result result, Ref.BooleanRef fini) {
        super(1);
        this.result = result;
        this.fini = fini;
    }

    @Override
    public final Object invoke(Object o) {
        // Any argument that is not a Barcode throws ClassCastException here.
        Barcode payload = (Barcode) o;
        ScanDataReplier replier = new ScanDataReplier(result, payload);
        // The replier is not invoked here, so the reply is left to whatever une does with
        // it.
        ScannerQrBrarovex.une(fini, replier);
        return Unit.INSTANCE;
    }
}
