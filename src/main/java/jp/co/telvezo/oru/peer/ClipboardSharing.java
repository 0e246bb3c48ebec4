/*
 * Receives shared text and sets it as the device's primary clipboard content. The Context is
 * checked at construction, so onReceived() always has a context from which to ask for the
 * clipboard service.
 */
package jp.co.telvezo.oru.peer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

/**
 * Puts the text the operator shares onto the device's clipboard.
 */
public class ClipboardSharing {
    private static final String TAG = "ClipboardSharing";

    private final Context mContext;

    public ClipboardSharing(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must be not null.");
        }
        mContext = context;
    }

    void onReceived(String text) {
        Log.d(TAG, "onReceived");
        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is created without a label, and it replaces whatever the clipboard held before.
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
