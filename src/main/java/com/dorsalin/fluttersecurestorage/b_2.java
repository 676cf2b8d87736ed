/*
 * Wraps a pending Flutter MethodChannel reply in a Runnable so it can run later on whatever thread
 * executes it. The int fixed at construction picks which reply run() sends.
 */
package com.dorsalin.fluttersecurestorage;

import com.brarovex.brarovex_gold.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/** Deferred reply on a pending result: mode 0 answers notImplemented, other modes hand it to MainActivity. */
public final class b_2 implements Runnable {
    public final int c;
    public final MethodChannel.Result d;

    public b_2(MethodChannel.Result result, int i) {
        c = i;
        d = result;
    }

    @Override
    public final void run() {
        switch (c) {
            case 0:
                d.notImplemented();
                return;
            // Any value other than 0, negative included, lands here.
            default:
                MainActivity.replyToResult(d);
                return;
        }
    }
}
