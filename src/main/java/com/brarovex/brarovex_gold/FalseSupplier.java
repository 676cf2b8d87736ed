/*
 * A no-argument function that always answers Boolean.FALSE. It holds no state, so the single
 * INSTANCE is enough.
 */
package com.brarovex.brarovex_gold;

import W1.i_2;

/** Renvoie toujours faux. */
public final class FalseSupplier extends i_2 implements V1.a_2 {
    public static final FalseSupplier INSTANCE = new FalseSupplier(0);

    public FalseSupplier(int i) {
        super(i);
    }

    @Override
    public final Object invoke() {
        return Boolean.FALSE;
    }
}
