/*
 * Opens a URL the operator pushes by starting an ACTION_VIEW intent from the service, then
 * notifies the callback.
 */
package jp.co.telvezo.oru.peer;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens the URL the operator pushes.
 */
public class UrlPush {
    private static final String TAG = "UrlPush";

    public interface ICallback {
        void onUrlPushed(String url);
    }

    private final Service mService;
    private final ICallback mCallback;

    public UrlPush(Service service, ICallback callback) {
        if (service == null) {
            throw new IllegalArgumentException("service must be not null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must be not null.");
        }
        mService = service;
        mCallback = callback;
    }

    void onPushed(String url) {
        Log.d(TAG, "onPushed " + url);
        // Uri.parse does no checking, so a malformed URL only shows up when no activity will take
        // the intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mService.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        // Reached whether or not an app opened the URL, so the callback cannot learn from this
        // call whether the page was shown.
        mCallback.onUrlPushed(url);
    }
}
