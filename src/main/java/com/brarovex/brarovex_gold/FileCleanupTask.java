/*
 * Packages one of two KdVpnLive operations on a state file as a Runnable so it can be handed to a
 * thread or executor. The mode and file are fixed at construction.
 */
package com.brarovex.brarovex_gold;

import java.io.File;

/** Lance sur le fichier d'état le forçage (mode 0) ou la sonde (autres modes) de KdVpnLive. */
public final class FileCleanupTask implements Runnable {
    public final int mode;
    public final File file;

    public FileCleanupTask(int mode, File file) {
        this.mode = mode;
        this.file = file;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                KdVpnLive.runForceStop(file);
                return;
            // Every mode other than 0, negative values included, runs the probe.
            default:
                KdVpnLive.runProbe(file);
                return;
        }
    }
}
