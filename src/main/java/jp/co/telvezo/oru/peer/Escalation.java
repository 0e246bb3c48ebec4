/*
 * Passes the operator's escalation events on to the app's callback, adding the session object
 * given at construction to each one. A start event carries the request whose text names the
 * escalation; an abort event carries only the session. Both entry points are package-private, so
 * only code in this package can report these events.
 */
package jp.co.telvezo.oru.peer;

import android.util.Log;

/**
 * The operator's requests to hand the session over to another support center. param is the
 * session the requests come from.
 */
public class Escalation {
    private static final String TAG = "Escalation";

    public interface ICallback {
        void onEscalationStartRequested(EscalationRequest escalationRequest, Object param);
        void onEscalationAbortRequested(Object param);
    }

    private final ICallback mCallback;
    private final Object mParam;

    public Escalation(ICallback callback, Object param) {
        // A null callback is rejected here so it cannot fail later, when the first request
        // arrives.
        if (callback == null) {
            throw new IllegalArgumentException("callback must be not null.");
        }
        mCallback = callback;
        mParam = param;
    }

    void onStartRequested(EscalationRequest escalationRequest) {
        Log.d(TAG, "onStartRequested " + escalationRequest);
        mCallback.onEscalationStartRequested(escalationRequest, mParam);
    }

    void onAbortRequested() {
        Log.d(TAG, "onAbortRequested");
        mCallback.onEscalationAbortRequested(mParam);
    }
}
