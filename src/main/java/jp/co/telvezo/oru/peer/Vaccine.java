/*
 * Passes the operator's vaccine request, and its interruption of the session, on to the callback
 * and logs each one. The class keeps no state, so every repeated event reaches the callback again.
 */
package jp.co.telvezo.oru.peer;

import android.util.Log;

/**
 * The operator's vaccine: a request for it, and its interruption of the session.
 */
public class Vaccine {
    private static final String TAG = "Vaccine";

    public interface ICallback {
        void onVaccineRequested();
        void onVaccineInterrupted();
    }

    private final ICallback mCallback;

    public Vaccine(ICallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must be not null.");
        }
        mCallback = callback;
    }

    void onRequested() {
        Log.d(TAG, "onRequested");
        mCallback.onVaccineRequested();
    }

    void onInterrupted() {
        Log.d(TAG, "onInterrupted");
        mCallback.onVaccineInterrupted();
    }
}
