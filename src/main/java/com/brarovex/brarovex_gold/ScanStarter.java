/*
 * A one-argument function object that receives the scanner payload. It pairs the payload with the
 * pending result in a ScanDataReplier and hands that replier and the request to
 * ScannerQrBrarovex.scanner$une.
 */
package com.brarovex.brarovex_gold;

import K1.h_2;

import V1.l_2;

import W1.i_2;

import io.flutter.plugin.common.MethodChannel;

/** Reçoit la charge utile du scanner et la transmet à ScannerQrBrarovex avec son répondant. */
public final class ScanStarter extends i_2 implements l_2 {
    public final MethodChannel.Result result;
    public final W1.k_2 request;

    public ScanStarter(MethodChannel.Result result, W1.k_2 request) {
        super(1);
        this.result = result;
        this.request = request;
    }

    @Override
    public final Object invoke(Object o) {
        // Any argument that is not a w1.a_2 throws ClassCastException here.
        w1.a_2 payload = (w1.a_2) o;
        ScanDataReplier replier = new ScanDataReplier(result, payload);
        // The replier is not invoked here, so the reply is left to whatever scanner$une does with
        // it.
        ScannerQrBrarovex.scanner$une(request, replier);
        return h_2.a;
    }
}
