/*
 * Wraps one AlertDialog with a requested flag: show sets it, hide and dismiss clear it, and pause
 * and resume take the dialog down or bring it back according to that flag. The screen's pause and
 * resume must be forwarded here for this to work.
 */
package jp.co.telvezo.oru.util;

import android.app.AlertDialog;

/**
 * An AlertDialog that follows its screen: while the screen is paused a shown dialog is taken down
 * and a requested one waits, and both appear on resume until hidden or dismissed. It is taken down
 * with dismiss, never Dialog.hide: a dialog hidden and then dismissed by its own button would stay
 * invisible when shown again.
 */
public class SuspendableDialog {
    private final AlertDialog mDialog;
    private boolean mRequested = false;

    public SuspendableDialog(AlertDialog dialog) {
        mDialog = dialog;
    }

    /**
     * Shows the dialog now, or on the next resume when the screen is paused.
     */
    public void show(boolean paused) {
        mRequested = true;
        if (!paused) mDialog.show();
    }

    public void pause() {
        // mRequested stays set, so the next resume shows the dialog again.
        if (mDialog.isShowing()) mDialog.dismiss();
    }

    public void resume() {
        // Skips the show when the dialog is already up.
        if (mRequested && !mDialog.isShowing()) mDialog.show();
    }

    /**
     * Behaves exactly like dismiss: both clear the request and dismiss the dialog.
     */
    public void hide() {
        mRequested = false;
        mDialog.dismiss();
    }

    public void dismiss() {
        mRequested = false;
        mDialog.dismiss();
    }
}
