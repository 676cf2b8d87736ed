/*
 * A no-argument function object that sends the value read by the scanner back to Flutter as a
 * success reply.
 */
package com.brarovex.brarovex_gold;

import K1.h_2;

import W1.i_2;

import io.flutter.plugin.common.MethodChannel;

import z0.U5;

/** Répond à Flutter avec la valeur lue par le scanner. */
public final class ScanDataReplier extends i_2 implements V1.a_2 {
    public final MethodChannel.Result result;
    public final w1.a_2 payload;

    public ScanDataReplier(MethodChannel.Result result, w1.a_2 payload) {
        super(0);
        this.result = result;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        // Reads field e of the U5 held in payload.a.d. The cast throws ClassCastException if d
        // holds another type, and a null string is sent as it is.
        String dataScanned = ((U5) payload.a.d).e;
        result.success(dataScanned);
        return h_2.a;
    }
}
