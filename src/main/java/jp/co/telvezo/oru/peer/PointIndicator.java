/*
 * Drives the operator's pointer on an IPointView. Start and stop bracket a pointer session and
 * also notify the callback, while show, move and hide only update the view. onClosed stops the
 * view without calling the callback.
 */
package jp.co.telvezo.oru.peer;

import android.util.Log;

import jp.co.telvezo.ore1.host.widget.IPointView;

/**
 * The operator's pointer over the device's screen.
 */
public class PointIndicator {
    private static final String TAG = "PointIndicator";

    public interface ICallback {
        void onPointIndicatorStarted();
        void onPointIndicatorStopped();
    }

    private final ICallback mCallback;
    private final IPointView mView;

    public PointIndicator(ICallback callback, IPointView view) {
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
        mCallback.onPointIndicatorStarted();
    }

    /**
     * form, x and y go straight to the view; this class keeps no position or form of its own
     * between calls.
     */
    void onShown(int form, int x, int y) {
        mView.show(form, x, y);
    }

    void onMoved(int x, int y) {
        mView.move(x, y);
    }

    void onHidden() {
        mView.hide();
    }

    void onStopped() {
        Log.d(TAG, "onStopped");
        mView.stop();
        mCallback.onPointIndicatorStopped();
    }

    /** The session ended: the pointer goes away without a notice. */
    void onClosed() {
        // Unlike onStopped, this does not call onPointIndicatorStopped, so the app hears nothing
        // about a pointer that ends with its session.
        mView.stop();
    }
}
