/*
 * A one-argument function that maps an InetAddress to its textual address and never returns null.
 * It is shared through the stateless INSTANCE.
 */
package com.brarovex.brarovex_gold;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import java.net.InetAddress;

/** Donne l'adresse texte d'une InetAddress, « ? » si elle manque. */
public final class HostAddressMapper extends Lambda implements Function1 {
    public static final HostAddressMapper INSTANCE = new HostAddressMapper(1);

    public HostAddressMapper(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object p1) {
        // A null argument throws NullPointerException. Only a null host address yields "?".
        InetAddress a = (InetAddress) p1;
        String hostAddress = a.getHostAddress();
        return hostAddress == null ? "?" : hostAddress;
    }
}
