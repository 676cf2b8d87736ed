/*
 * A no-argument task on a state file. Mode 0 returns a Boolean telling whether a forced stop
 * succeeded, and any other mode writes the "off" state and returns Unit.
 */
package com.brarovex.brarovex_gold;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.io.File;

/** [mode] 0 : forçage par le panneau, sinon par le tunnel ; autre mode : écrit l'état « off ». */
public final class VpnStateTask extends Lambda implements Function0 {
    public final int mode;

    public final File file;

    public VpnStateTask(int mode, File file) {
        super(0);
        this.mode = mode;
        this.file = file;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                KdVpnLive live = KdVpnLive.INSTANCE;
                // panelForce runs first. unLiveParLeTunnel runs only if it returned false, so
                // false then true yields TRUE.
                boolean panneauForce = live.panelForce(this.file);
                if (panneauForce) {
                    return Boolean.valueOf(panneauForce);
                }
                return Boolean.valueOf(live.unLiveParLeTunnel());
            default:
                // This branch returns Unit rather than a Boolean, so callers must know which mode
                // they built before casting the result.
                KdVpnLive.INSTANCE.ecrireEtat(this.file, "off");
                return Unit.INSTANCE;
        }
    }
}
