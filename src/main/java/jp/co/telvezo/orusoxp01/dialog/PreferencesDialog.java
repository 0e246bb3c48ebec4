/*
 * Shows a non-cancelable AlertDialog built from preferences_dialog, prefilled from the
 * AppPreferences given to the constructor, and reports the outcome through ICallback. The negative
 * button is a builder listener, so the dialog closes by itself after the callback. The positive
 * button gets its own View listener after show(), so a failed check can keep the dialog open. A
 * new AppPreferences is filled from the fields and handed on; the instance passed in is only read.
 * setCallback must be called before the user can press a button, because both listeners call
 * mCallback directly.
 */
package jp.co.telvezo.orusoxp01.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.orusoxp01.AppPreferences;
import jp.co.telvezo.orusoxp01.R;

/**
 * Edits the proxy preferences: automatic, or a host and port. Unless automatic is chosen, the
 * positive button accepts only a host and port that ProxyProperties holds valid; the dialog stays
 * open otherwise. The callback closes the dialog.
 */
public class PreferencesDialog {

    private static final String TAG = "PreferencesDialog";

    public interface ICallback {
        void onPositiveButtonClicked(DialogInterface dialog, int which, AppPreferences preferences);
        void onNegativeButtonClicked(DialogInterface dialog, int which);
    }

    private final Context mContext;
    private final AppPreferences mPreferences;
    /**
     * Read at click time, so setting it any time before a press takes effect.
     */
    private ICallback mCallback = null;

    public PreferencesDialog(Context context, AppPreferences preferences) {
        mContext = context;
        mPreferences = preferences;
    }

    public void setCallback(ICallback callback) {
        mCallback = callback;
    }

    public void show() {
        View layout = LayoutInflater.from(mContext).inflate(R.layout.preferences_dialog, null);
        final CheckBox automatic = layout.findViewById(R.id.automaticProxyCheckBox);
        final EditText host = layout.findViewById(R.id.proxyHostEditText);
        final EditText port = layout.findViewById(R.id.proxyPortEditText);
        automatic.setChecked(mPreferences.automaticProxySetting);
        host.setText(mPreferences.proxyHost);
        // The int port is shown in decimal, for example 8080 becomes "8080". The user edits that
        // text.
        port.setText(String.valueOf(mPreferences.proxyPort));

        // The positive listener is null here because a builder listener would close the dialog on
        // every press; the real handler is set after show().
        final AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.preferences)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, null)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The dialog closes itself after this builder listener returns.
                        mCallback.onNegativeButtonClicked(d, which);
                    }
                })
                .create();
        // getButton returns the button only once the dialog is shown. Replacing its View listener
        // bypasses the automatic dismiss.
        dialog.show();
        // Set after show(), so that an invalid value keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            // Validates the fields; on success it passes the dialog on, and the callback must
            // close it itself.
            @Override
            public void onClick(View v) {
                AppPreferences result = new AppPreferences();
                result.automaticProxySetting = automatic.isChecked();
                // Surrounding blanks are removed, for example " host " becomes "host", before the
                // host is checked.
                result.proxyHost = host.getText().toString().trim();
                try {
                    result.proxyPort = Integer.parseInt(port.getText().toString().trim());
                } catch (NumberFormatException e) {
                    // Text that is not a whole number, such as "" or "80a", becomes -1, and the
                    // port check below decides on it.
                    result.proxyPort = -1;
                }
                // With automatic chosen, host and port are passed on unchecked, even a port of -1.
                if (!result.automaticProxySetting) {
                    // The host is checked first, so at most one field shows an error per press;
                    // returning keeps the dialog open.
                    if (!ProxyProperties.isValidHost(result.proxyHost)) {
                        host.setError(mContext.getString(R.string.invalid_value));
                        return;
                    }
                    if (!ProxyProperties.isValidPort(result.proxyPort)) {
                        port.setError(mContext.getString(R.string.invalid_value));
                        return;
                    }
                }
                mCallback.onPositiveButtonClicked(dialog, DialogInterface.BUTTON_POSITIVE, result);
            }
        });
    }
}
