/*
 * Only the service-start hook changes: a start request from these screens is logged and dropped.
 * Binding and request handling stay as inherited.
 */
package jp.co.telvezo.orusoxp01.activity;

import android.content.Intent;
import android.util.Log;

/**
 * Base of the screens opened over the control screen during a session (the EULA view). They are
 * bound to the services and answer the session's requests like the control screen, but they start
 * no service: closing one sends neither the clear nor the stop intent, so the session goes on.
 */
public class ResolveBaseActivity extends RemoteSupportControlActivity {

    private static final String TAG = "ResolveBaseActivity";

    /**
     * Replaces the parent's plain or foreground start. The intent is logged at debug level and
     * nothing is started.
     */
    @Override
    protected void startServiceOnSDKVersion(Intent intent) {
        Log.d(TAG, "not started from this screen: " + intent);
    }
}
