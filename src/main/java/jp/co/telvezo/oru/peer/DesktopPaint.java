/*
 * Passes the engine's paint events for the operator's drawing on to an IPaintView. Start and stop
 * also tell the callback, while press, move, release and clear go to the view only. The view's
 * boolean results are not checked. Both collaborators are required at construction, so neither is
 * null afterwards.
 */
package jp.co.telvezo.oru.peer;

import android.util.Log;

import jp.co.telvezo.ore1.host.widget.IPaintView;

/**
 * The operator's drawing over the device's screen.
 */
public class DesktopPaint {
    private static final String TAG = "DesktopPaint";

    public interface ICallback {
        void onDesktopPaintStarted();
        void onDesktopPaintStopped();
    }

    private final ICallback mCallback;
    private final IPaintView mView;

    public DesktopPaint(ICallback callback, IPaintView view) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must be not null.");
        }
        if (view == null) {
            throw new IllegalArgumentException("view must be not null.");
        }
        mCallback = callback;
        mView = view;
    }

    void onStarted() {
        Log.d(TAG, "onStarted");
        mView.start();
        mCallback.onDesktopPaintStarted();
    }

    void onPressed(int x, int y) {
        mView.press(x, y);
    }

    void onMoved(int x, int y) {
        mView.move(x, y);
    }

    void onReleased(int x, int y) {
        mView.release(x, y);
    }

    void onCleared() {
        mView.clear();
    }

    void onStopped() {
        Log.d(TAG, "onStopped");
        mView.stop();
        mCallback.onDesktopPaintStopped();
    }

    /** The session ended: the overlay is removed for good without a notice. */
    void onClosed() {
        mView.close();
    }
}
