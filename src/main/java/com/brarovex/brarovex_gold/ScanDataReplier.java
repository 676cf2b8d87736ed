/*
 * A no-argument function object that sends the value read by the scanner back to Flutter as a
 * success reply.
 */
package com.brarovex.brarovex_gold;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import io.flutter.plugin.common.MethodChannel;

import com.google.mlkit.vision.barcode.common.Barcode;

/** Répond à Flutter avec la valeur lue par le scanner. */
public final class ScanDataReplier extends Lambda implements Function0 {
    public final MethodChannel.Result result;
    public final Barcode payload;

    public ScanDataReplier(MethodChannel.Result result, Barcode payload) {
        super(0);
        this.result = result;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        // A null raw value is sent as it is.
        result.success(payload.getRawValue());
        return Unit.INSTANCE;
    }
}
