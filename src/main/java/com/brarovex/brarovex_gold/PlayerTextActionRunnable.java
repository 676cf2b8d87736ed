/*
 * The text-carrying counterpart of PlayerActionRunnable. It captures the view, a string and a
 * mode, so that whichever thread later runs it passes the string (a stream URL, a reason or a log
 * label) to one of seven members of BrarovexExoPlayerView.
 */
package com.brarovex.brarovex_gold;

/** Lance sur la vue du lecteur l'action choisie par [mode], avec son texte. */
public final class PlayerTextActionRunnable implements Runnable {
    public final int mode;
    public final BrarovexExoPlayerView view;
    public final String text;

    public PlayerTextActionRunnable(BrarovexExoPlayerView view, String text, int mode) {
        this.mode = mode;
        this.view = view;
        // The text is kept and passed unchanged, null included.
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                view.confirmationAvantRecreation(text);
                return;
            case 1:
                view.livePureRetryOrGiveUp(text);
                return;
            case 2:
                view.annulerRelanceEnTetes(text);
                return;
            case 3:
                view.journalEtatDeBanc(text);
                return;
            case 4:
                view.chienDeGardeAttendLeDecodeurRecent(text);
                return;
            case 5:
                view.annulerRelanceEnTetesVod(text);
                return;
            // Any mode other than 0 to 5 opens the text as a stream URL.
            default:
                view.loadUrl(text);
                return;
        }
    }
}
