/*
 * Sends any Throwable as an error reply with the fixed code "indisponible". The message is the
 * throwable's simple class name and the details are null.
 */
package com.brarovex.brarovex_gold;

import K1.h_2;

import W1.i_2;

import io.flutter.plugin.common.MethodChannel;

/** Répond l'erreur « indisponible » sur le canal avec le nom de l'exception. */
public final class ThrowableReplier extends i_2 implements V1.a_2 {
    public final MethodChannel.Result result;
    public final Throwable error;

    @Override
    public final Object invoke() {
        // A null error throws NullPointerException here, before result.error runs, so the result
        // stays unanswered.
        String simpleName = error.getClass().getSimpleName();
        result.error("indisponible", simpleName, null);
        return h_2.a;
    }

    public ThrowableReplier(MethodChannel.Result result, Throwable error) {
        super(0);
        this.result = result;
        this.error = error;
    }
}
