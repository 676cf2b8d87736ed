/*
 * Invoked once per text line of a memory-map style listing, it writes into the shared holder's
 * field c and into KdVpnLive statics. Mode 0 stores a MiB ceiling taken from the "[stack]" line
 * and notes whether libgojni.so appears. Other modes add up the address-range sizes of lines
 * labelled "Go: heap reservation". Field c is overwritten in mode 0 but accumulated in other
 * modes, so the caller reads it only after feeding every line.
 */
package com.brarovex.brarovex_gold;

import K1.h_2;

import V1.l_2;

import W1.i_2;

import textscan.g_2;
import textscan.o_2;

import java.util.List;

/**
 * Analyse une ligne de carte mémoire : le mode 0 relève le plafond de la pile et la présence
 * de libgojni.so, les autres modes cumulent la taille des réservations du tas Go.
 */
public final class MapsLineReader extends i_2 implements l_2 {
    public final int mode;

    public final W1.l_2 ceilingBytes;

    public MapsLineReader(W1.l_2 longRef, int i) {
        super(1);
        this.mode = i;
        this.ceilingBytes = longRef;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.mode;
        h_2 unit = h_2.a;
        W1.l_2 longRef = this.ceilingBytes;
        switch (i) {
            case 0:
                String l = (String) obj;
                if (o_2.d(l, "[stack]")) {
                    String hexAddress = g_2.x(g_2.z(l, ' '), '-');
                    long parseLong = Long.parseLong(hexAddress, 16);
                    // octets -> Mio
                    longRef.c = parseLong / 1048576;
                    KdVpnLive.sourcePlafond = "pile";
                }
                if (g_2.l("libgojni.so", l)) {
                    // This code only ever sets the flag to true and never clears it.
                    KdVpnLive.bibliothequeChargee = true;
                    return unit;
                }
                return unit;
            default:
                String l2 = (String) obj;
                if (g_2.l("Go: heap reservation", l2)) {
                    List range = g_2.w(g_2.z(l2, ' '), new char[]{'-'});
                    String lo = (String) range.get(0);
                    String hi = (String) range.get(1);
                    long value = longRef.c;
                    // hi minus lo is added to the running total. For example, 7000-7400 gives
                    // 0x400 = 1024 bytes. Non-hex text throws NumberFormatException.
                    longRef.c = (Long.parseLong(hi, 16) - Long.parseLong(lo, 16)) + value;
                    return unit;
                }
                return unit;
        }
    }
}
