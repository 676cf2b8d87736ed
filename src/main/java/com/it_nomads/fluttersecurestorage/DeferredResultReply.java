/*
 * Wraps a pending Flutter MethodChannel reply in a Runnable so it can run later on whatever thread
 * executes it. The int fixed at construction picks which reply run() sends.
 */
package com.it_nomads.fluttersecurestorage;

import com.brarovex.brarovex_gold.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/** Deferred reply on a pending result: mode 0 answers notImplemented, other modes hand it to MainActivity. */
public final class DeferredResultReply implements Runnable {
    public final int mode;
    public final MethodChannel.Result result;

    public DeferredResultReply(MethodChannel.Result result, int mode) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                result.notImplemented();
                return;
            // Any value other than 0, negative included, lands here.
            default:
                MainActivity.replyToResult(result);
                return;
        }
    }
}
