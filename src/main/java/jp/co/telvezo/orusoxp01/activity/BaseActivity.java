/*
 * Shared behaviour of the app's screens. After the subclass's onCreate, onPostCreate wires the
 * abort button and the resume hook. The abort button and, by default, the back key open one
 * non-cancelable yes/no dialog. Subclasses react through onConfirmAbortAccepted and
 * onConfirmAbortCompleted, and can give their own dialogs the same search-key handling through
 * getDialogOnKeyListener.
 */
package jp.co.telvezo.orusoxp01.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import jp.co.telvezo.orusoxp01.R;

/**
 * Base of every screen: the screen id, the abort button and its confirmation, the back key, the
 * options menu and the key handling of dialogs.
 */
public class BaseActivity extends Activity {

    private static final String TAG = "BaseActivity";

    /**
     * When true, the back key asks to abort like the abort button.
     */
    private boolean mBackKeyAsAbort = true;

    /**
     * Keeps the search key from closing or passing through the (non-cancelable) dialogs.
     */
    private final DialogInterface.OnKeyListener mDialogOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returning true consumes the search key; any other key returns false and gets the
            // dialog's normal handling.
            return keyCode == KeyEvent.KEYCODE_SEARCH;
        }
    };

    /**
     * Sets the layout and writes the screen id into its R.id.screenIdTextView.
     */
    protected void setContentView(int layoutId, int screenIdStrId) {
        // The layout must contain a TextView with id screenIdTextView; otherwise findViewById
        // returns null and this line throws.
        setContentView(layoutId);
        ((TextView) findViewById(R.id.screenIdTextView)).setText(screenIdStrId);
    }

    /**
     * The buttons are wired once the subclass has set its content view in onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so findViewById already sees the subclass's layout.
        setAbortButton();
        setResumeButton();
    }

    /**
     * Makes the abort button (R.id.bt_abort), if the screen has one, ask to abort.
     */
    protected void setAbortButton() {
        View view = findViewById(R.id.bt_abort);
        // A screen without the button simply gets no listener.
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmAbort();
                }
            });
        }
    }

    /**
     * Hook for a screen with a resume button.
     */
    protected void setResumeButton() {
    }

    /**
     * A screen that passes false gets the normal back behaviour, which usually finishes it.
     */
    protected void setBackKeyAsAbort(boolean backKeyAsAbort) {
        mBackKeyAsAbort = backKeyAsAbort;
    }

    @Override
    public void onBackPressed() {
        if (mBackKeyAsAbort) {
            confirmAbort();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks whether to abort. Yes calls onConfirmAbortAccepted and then onConfirmAbortCompleted(true);
     * no calls onConfirmAbortCompleted(false).
     */
    private void confirmAbort() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_abort);
        // Not cancelable, so the dialog closes only through yes or no; together with the key
        // listener, the search key cannot close it either.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Order matters: onConfirmAbortAccepted runs first, so a subclass can do its abort
                // work before onConfirmAbortCompleted(true).
                onConfirmAbortAccepted();
                onConfirmAbortCompleted(true);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onConfirmAbortCompleted(false);
            }
        });
        builder.setOnKeyListener(getDialogOnKeyListener());
        builder.show();
    }

    /**
     * Called when the user has accepted to abort, before onConfirmAbortCompleted(true).
     */
    protected void onConfirmAbortAccepted() {
    }

    /**
     * Called when the abort confirmation is answered: true if the user aborted.
     */
    protected void onConfirmAbortCompleted(boolean aborted) {
    }

    protected DialogInterface.OnKeyListener getDialogOnKeyListener() {
        return mDialogOnKeyListener;
    }

    protected boolean hasWindowOverlayPermission() {
        // Settings.canDrawOverlays exists from API 23, so this requires that level.
        return Settings.canDrawOverlays(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The same options menu is inflated on every screen.
        getMenuInflater().inflate(R.menu.options, menu);
        return true;
    }
}
