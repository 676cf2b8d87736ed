/*
 * A function object with no arguments that answers one pending MethodChannel result with
 * success(null) each time it is invoked.
 */
package com.brarovex.brarovex_gold;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import io.flutter.plugin.common.MethodChannel;

/** Répond succès-null. */
public final class EmptyResultReplier extends Lambda implements Function0 {
    public final MethodChannel.Result result;

    @Override
    public final Object invoke() {
        result.success(null);
        return Unit.INSTANCE;
    }

    public EmptyResultReplier(MethodChannel.Result result) {
        super(0);
        this.result = result;
    }
}
