/*
 * A function object with no arguments that answers one pending MethodChannel result with
 * success(null) each time it is invoked.
 */
package com.brarovex.brarovex_gold;

import K1.h_2;

import W1.i_2;

import io.flutter.plugin.common.MethodChannel;

/** Répond succès-null. */
public final class EmptyResultReplier extends i_2 implements V1.a_2 {
    public final MethodChannel.Result result;

    @Override
    public final Object invoke() {
        result.success(null);
        return h_2.a;
    }

    public EmptyResultReplier(MethodChannel.Result result) {
        super(0);
        this.result = result;
    }
}
