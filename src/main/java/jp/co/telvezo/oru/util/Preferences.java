/*
 * Saves a SessionState into a private SharedPreferences file, one key per field, with the
 * operation log stored as a JSON array string. pop() restores it once: it rebuilds the state, then
 * clears the file so the same state is not restored twice. Only one state is kept, and a second
 * put overwrites the first.
 */
package jp.co.telvezo.oru.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;

/**
 * Keeps one saved session state across a restart of the device: put() saves it, pop() takes it
 * back out and removes it.
 */
public class Preferences {
    private static final String TAG = "Preferences";

    private static final String NAME = "session_state";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_PORT = "port";
    private static final String KEY_USES_RELAY = "usesRelay";
    private static final String KEY_SESSION_ID = "sessionId";
    private static final String KEY_ACTIVE_FUNCTION = "activeFunction";
    private static final String KEY_ACCEPTS_PERMANENTLY = "acceptsPermanently";
    private static final String KEY_OPERATION_LOG = "operationLog";

    /**
     * Written at once, as the device may be restarting.
     */
    public static void put(Context context, SessionState state) {
        // The state's end point must not be null, because its fields are read directly.
        OperatorEndPoint endPoint = state.getEndPoint();
        open(context).edit()
                .putString(KEY_ADDRESS, endPoint.getAddress())
                .putInt(KEY_PORT, endPoint.getPortNumber())
                .putBoolean(KEY_USES_RELAY, endPoint.getUsesRelay())
                .putString(KEY_SESSION_ID, endPoint.getSessionId())
                .putInt(KEY_ACTIVE_FUNCTION, state.getActiveFunction())
                .putBoolean(KEY_ACCEPTS_PERMANENTLY, state.getAcceptesRemoteControlPermanently())
                .putString(KEY_OPERATION_LOG, new JSONArray(state.getOperationLog()).toString())
                .commit();
    }

    /**
     * Returns null when nothing is saved.
     */
    public static SessionState pop(Context context) {
        SharedPreferences prefs = open(context);
        // put always writes the address, so its absence means nothing was saved or an earlier pop
        // already cleared the file.
        if (!prefs.contains(KEY_ADDRESS)) return null;

        List<String> log = new ArrayList<String>();
        try {
            // A missing log reads as an empty array. A malformed one is logged and keeps whatever
            // entries were read before the error, so the state is still restored.
            JSONArray array = new JSONArray(prefs.getString(KEY_OPERATION_LOG, "[]"));
            for (int i = 0; i < array.length(); i++) {
                log.add(array.getString(i));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        // The defaults (port 0, no relay, function 0, not accepted) apply only if a key is missing
        // even though the address is present.
        SessionState state = new SessionState(
                new OperatorEndPoint(prefs.getString(KEY_ADDRESS, null), prefs.getInt(KEY_PORT, 0),
                        prefs.getBoolean(KEY_USES_RELAY, false), prefs.getString(KEY_SESSION_ID, null)),
                prefs.getInt(KEY_ACTIVE_FUNCTION, 0),
                prefs.getBoolean(KEY_ACCEPTS_PERMANENTLY, false),
                log);
        // The whole file is cleared with commit before returning, so a second pop returns null
        // until the next put.
        prefs.edit().clear().commit();
        return state;
    }

    private static SharedPreferences open(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
