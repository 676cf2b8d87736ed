/*
 * Sends any Throwable as an error reply with the fixed code "indisponible". The message is the
 * throwable's simple class name and the details are null.
 */
package com.brarovex.brarovex_gold;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import io.flutter.plugin.common.MethodChannel;

/** Répond l'erreur « indisponible » sur le canal avec le nom de l'exception. */
public final class ThrowableReplier extends Lambda implements Function0 {
    public final MethodChannel.Result result;
    public final Throwable error;

    @Override
    public final Object invoke() {
        // A null error throws NullPointerException here, before result.error runs, so the result
        // stays unanswered.
        String simpleName = error.getClass().getSimpleName();
        result.error("indisponible", simpleName, null);
        return Unit.INSTANCE;
    }

    public ThrowableReplier(MethodChannel.Result result, Throwable error) {
        super(0);
        this.result = result;
        this.error = error;
    }
}
