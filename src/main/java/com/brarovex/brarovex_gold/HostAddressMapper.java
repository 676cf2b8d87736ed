/*
 * A one-argument function that maps an InetAddress to its textual address and never returns null.
 * It is shared through the stateless INSTANCE.
 */
package com.brarovex.brarovex_gold;

import V1.l_2;

import W1.i_2;

import java.net.InetAddress;

/** Donne l'adresse texte d'une InetAddress, « ? » si elle manque. */
public final class HostAddressMapper extends i_2 implements l_2 {
    public static final HostAddressMapper INSTANCE = new HostAddressMapper(1);

    public HostAddressMapper(int i) {
        super(i);
    }

    @Override
    public final Object invoke(Object p1) {
        // A null argument throws NullPointerException. Only a null host address yields "?".
        InetAddress a = (InetAddress) p1;
        String hostAddress = a.getHostAddress();
        return hostAddress == null ? "?" : hostAddress;
    }
}
