/*
 * Runs one of fifteen no-argument actions on a BrarovexExoPlayerView, chosen by an integer mode, so
 * any of them can be posted to another thread as one object type. Modes 0 to 5 call static helpers
 * of the view itself. Modes 6 to 9 send player-state signals through
 * BrarovexExoPlayerView$ensurePlayer$2. Modes 10 to 14 send transfer signals through
 * BrarovexExoPlayerView$ensurePlayer$ecouteurTransferts$1. Actions are selected by number, so every
 * creator of this class and this switch must agree on what each number means.
 */
package com.brarovex.brarovex_gold;

/** Lance sur la vue du lecteur l'action choisie par [mode]. */
public final class PlayerActionRunnable implements Runnable {
    public final int mode;
    public final BrarovexExoPlayerView view;

    public PlayerActionRunnable(BrarovexExoPlayerView view, int i) {
        this.mode = i;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                BrarovexExoPlayerView.refreshOverlay(view);
                return;
            case 1:
                BrarovexExoPlayerView.releaseOnUi(view);
                return;
            case 2:
                BrarovexExoPlayerView.hideLoader(view);
                return;
            case 3:
                BrarovexExoPlayerView.showLoader(view);
                return;
            case 4:
                BrarovexExoPlayerView.startPlayback(view);
                return;
            case 5:
                BrarovexExoPlayerView.retryPlayback(view);
                return;
            case 6:
                BrarovexExoPlayerView$ensurePlayer$2.signalReady(view);
                return;
            case 7:
                BrarovexExoPlayerView$ensurePlayer$2.signalEnded(view);
                return;
            case 8:
                BrarovexExoPlayerView$ensurePlayer$2.signalIdle(view);
                return;
            case 9:
                BrarovexExoPlayerView$ensurePlayer$2.signalBuffering(view);
                return;
            case 10:
                BrarovexExoPlayerView$ensurePlayer$ecouteurTransferts$1.signalTransferStart(view);
                return;
            case 11:
                BrarovexExoPlayerView$ensurePlayer$ecouteurTransferts$1.signalTransferEnd(view);
                return;
            case 12:
                BrarovexExoPlayerView$ensurePlayer$ecouteurTransferts$1.signalBytes(view);
                return;
            case 13:
                BrarovexExoPlayerView$ensurePlayer$ecouteurTransferts$1.signalTransferInit(view);
                return;
            // Any mode above 13 or below 0 falls through to signalTransferError.
            default:
                BrarovexExoPlayerView$ensurePlayer$ecouteurTransferts$1.signalTransferError(view);
                return;
        }
    }
}
