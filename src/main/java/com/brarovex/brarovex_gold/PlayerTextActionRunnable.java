/*
 * The text-carrying counterpart of PlayerActionRunnable. It captures the view, a string and a
 * mode, so that whichever thread later runs it delivers the string through one of seven emit
 * helpers of BrarovexExoPlayerView.
 */
package com.brarovex.brarovex_gold;

/** Lance sur la vue du lecteur l'action choisie par [mode], avec son texte. */
public final class PlayerTextActionRunnable implements Runnable {
    public final int mode;
    public final BrarovexExoPlayerView view;
    public final String text;

    public PlayerTextActionRunnable(BrarovexExoPlayerView view, String text, int i) {
        this.mode = i;
        this.view = view;
        // The text is kept and passed unchanged, null included.
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                BrarovexExoPlayerView.emitStatus(view, text);
                return;
            case 1:
                BrarovexExoPlayerView.emitError(view, text);
                return;
            case 2:
                BrarovexExoPlayerView.emitInfo(view, text);
                return;
            case 3:
                BrarovexExoPlayerView.emitLog(view, text);
                return;
            case 4:
                BrarovexExoPlayerView.emitTrack(view, text);
                return;
            case 5:
                BrarovexExoPlayerView.emitWarning(view, text);
                return;
            // Any mode other than 0 to 5 sends the text to emitSource.
            default:
                BrarovexExoPlayerView.emitSource(view, text);
                return;
        }
    }
}
