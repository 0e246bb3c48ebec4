/*
 * Forwards the operator's timer events to the callback, adding the session object given at
 * construction: changes in visibility, and the time elapsed. Elapsed reports are passed on without
 * logging, unlike visibility changes.
 */
package jp.co.telvezo.oru.peer;

import android.util.Log;

/**
 * The operator's session timer: whether it is shown and the time elapsed, for the session given
 * as param.
 */
public class Timer {
    private static final String TAG = "Timer";

    public interface ICallback {
        void onTimerVisibilityChanged(boolean shouldVisible, Object param);
        void onTimerElapsed(long elapsed, Object param);
    }

    private final ICallback mCallback;
    private final Object mParam;

    /**
     * param may be any object, including null; it is never read here, only handed back to the
     * callback.
     */
    public Timer(ICallback callback, Object param) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must be not null.");
        }
        mCallback = callback;
        mParam = param;
    }

    void onVisibilityChanged(boolean shouldVisible) {
        Log.d(TAG, "onVisibilityChanged " + shouldVisible);
        mCallback.onTimerVisibilityChanged(shouldVisible, mParam);
    }

    void onElapsed(long elapsed) {
        mCallback.onTimerElapsed(elapsed, mParam);
    }
}
