/*
 * Invoked once per text line of a memory-map style listing, it writes into the shared holder's
 * field element and into KdVpnLive statics. Mode 0 stores a MiB ceiling taken from the "[stack]" line
 * and notes whether libgojni.so appears. Other modes add up the address-range sizes of lines
 * labelled "Go: heap reservation". The element is overwritten in mode 0 but accumulated in other
 * modes, so the caller reads it only after feeding every line.
 */
package com.brarovex.brarovex_gold;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import kotlin.text.StringsKt;

import java.util.List;

/**
 * Analyse une ligne de carte mémoire : le mode 0 relève le plafond de la pile et la présence
 * de libgojni.so, les autres modes cumulent la taille des réservations du tas Go.
 */
public final class MapsLineReader extends Lambda implements Function1 {
    public final int mode;

    public final Ref.LongRef releve;

    public MapsLineReader(Ref.LongRef releve, int mode) {
        super(1);
        this.mode = mode;
        this.releve = releve;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        switch (this.mode) {
            case 0:
                String l = (String) obj;
                if (StringsKt.endsWith(l, "[stack]", false)) {
                    String hexAddress = StringsKt.substringAfter(StringsKt.substringBefore(l, ' ', l), '-', l);
                    // octets -> Mio
                    releve.element = Long.parseLong(hexAddress, 16) / 1048576;
                    KdVpnLive.sourcePlafond = "pile";
                }
                if (StringsKt.contains(l, "libgojni.so", false)) {
                    // This code only ever sets the flag to true and never clears it.
                    KdVpnLive.bibliothequeChargee = true;
                    return unit;
                }
                return unit;
            default:
                String l2 = (String) obj;
                if (StringsKt.contains(l2, "Go: heap reservation", false)) {
                    List range = StringsKt.split(StringsKt.substringBefore(l2, ' ', l2), new char[]{'-'}, false, 0);
                    String lo = (String) range.get(0);
                    String hi = (String) range.get(1);
                    // hi minus lo is added to the running total. For example, 7000-7400 gives
                    // 0x400 = 1024 bytes. Non-hex text throws NumberFormatException.
                    releve.element += Long.parseLong(hi, 16) - Long.parseLong(lo, 16);
                    return unit;
                }
                return unit;
        }
    }
}
