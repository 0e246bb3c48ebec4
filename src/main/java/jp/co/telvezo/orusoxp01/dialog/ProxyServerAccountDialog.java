/*
 * Shows a non-cancelable AlertDialog titled proxy_account_title, with the server string as its
 * message and user and password fields from proxy_account_dialog. The positive button hands the
 * typed values to ICallback, and the negative one reports a refusal. Both are builder listeners,
 * so the dialog closes after either callback returns.
 */
package jp.co.telvezo.orusoxp01.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import jp.co.telvezo.orusoxp01.R;

/**
 * Asks the user name and password for the proxy server "host:port".
 */
public class ProxyServerAccountDialog {

    private static final String TAG = "ProxyServerAccountDialog";

    public interface ICallback {
        void onPositiveButtonClicked(DialogInterface dialog, int which, String userName, String password);
        void onNegativeButtonClicked(DialogInterface dialog, int which);
    }

    private final Context mContext;
    private final String mServer;
    /**
     * Must be set before show()'s dialog is answered, since both listeners call it directly.
     */
    private ICallback mCallback = null;

    public ProxyServerAccountDialog(Context context, String server) {
        mContext = context;
        mServer = server;
    }

    public void setCallback(ICallback callback) {
        mCallback = callback;
    }

    public void show() {
        View layout = LayoutInflater.from(mContext).inflate(R.layout.proxy_account_dialog, null);
        final EditText user = layout.findViewById(R.id.proxyUserEditText);
        final EditText password = layout.findViewById(R.id.proxyPasswordEditText);
        // No reference to the dialog is kept; only the callback's dialog argument refers to it.
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.proxy_account_title)
                .setMessage(mServer)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read at click time, untrimmed and unchecked, so empty
                        // strings are passed on as they are.
                        mCallback.onPositiveButtonClicked(dialog, which,
                                user.getText().toString(), password.getText().toString());
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCallback.onNegativeButtonClicked(dialog, which);
                    }
                })
                .show();
    }
}
