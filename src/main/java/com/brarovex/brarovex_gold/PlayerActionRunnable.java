/*
 * Runs one of fifteen no-argument actions on a BrarovexExoPlayerView, chosen by an integer mode, so
 * any of them can be posted to another thread as one object type. Modes 0 to 5 call the view's own
 * members (framing, release, state, polling, recreation). Modes 6 to 9 send the player state to Dart
 * (emitState), as EnsurePlayerListener does. Modes 10 to 14 run the view members that
 * BrarovexExoPlayerViewEcouteurTransferts posts (header and source retries, slow-source probe). Actions
 * are selected by number, so every creator of this class and this switch must agree on what each
 * number means.
 */
package com.brarovex.brarovex_gold;

/** Lance sur la vue du lecteur l'action choisie par [mode]. */
public final class PlayerActionRunnable implements Runnable {
    public final int mode;
    public final BrarovexExoPlayerView view;

    public PlayerActionRunnable(BrarovexExoPlayerView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                view.reappliquerModeAspect();
                return;
            case 1:
                view.releasePlayer();
                return;
            case 2:
                view.emitState();
                return;
            case 3:
                view.emitState();
                return;
            case 4:
                view.startPositionPolling();
                return;
            case 5:
                view.recoverReload(false);
                return;
            case 6:
                view.emitState();
                return;
            case 7:
                view.emitState();
                return;
            case 8:
                view.emitState();
                return;
            case 9:
                view.emitState();
                return;
            case 10:
                view.annulerRelanceEnTetes("en-têtes reçues");
                return;
            case 11:
                view.annulerRelanceEnTetesVod("en-têtes reçues");
                return;
            case 12:
                view.annulerRelanceSource();
                return;
            case 13:
                view.armerRelanceEnTetesVod();
                return;
            // Any mode above 13 or below 0 falls through to the slow-source probe.
            default:
                view.armerControleSourceLente();
                return;
        }
    }
}
