/*
 * A no-argument function that always answers Boolean.FALSE. It holds no state, so the single
 * INSTANCE is enough.
 */
package com.brarovex.brarovex_gold;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Renvoie toujours faux. */
public final class FalseSupplier extends Lambda implements Function0 {
    public static final FalseSupplier INSTANCE = new FalseSupplier(0);

    public FalseSupplier(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke() {
        return Boolean.FALSE;
    }
}
