/*
 * On every broadcast it receives, it pops a saved SessionState from Preferences and, when one is
 * present, starts the auto-reconnect activity built by IntentFactory. The device check always
 * passes, so a saved state is the only condition for reconnecting.
 */
package jp.co.telvezo.orusoxp01;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.oru.util.Preferences;

public class OruReceiver extends BroadcastReceiver {

    private static final String TAG = "OruReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive");
        if (CheckTargetDevice.isTargetDevice()) {
            SessionState state = Preferences.pop(context);
            if (state != null) {
                Intent autoReconnectIntent = IntentFactory.createAutoReconnectIntent(
                        context, state, true);
                context.startActivity(autoReconnectIntent);
            }
        }
    }
}
