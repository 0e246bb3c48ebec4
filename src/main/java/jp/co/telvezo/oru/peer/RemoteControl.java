/*
 * Tracks one remote control session. onRequested tells the callback whether the user must confirm,
 * onStarted shows the cursor, onCursorMoved moves it while synced, and onFinished hides it and
 * notifies the callback. The permanent-acceptance flag and both cursor flags are volatile because
 * they are set and read from different threads.
 */
package jp.co.telvezo.oru.peer;

import android.app.Service;
import android.util.Log;

import jp.co.telvezo.android.userinput.IUserInput;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.widget.IInputView;

/**
 * Remote control by the operator. A request needs the user's confirmation unless the user has
 * accepted remote control permanently. While it runs, the engine injects the operator's input
 * through the session's IUserInput; the cursor is shown while it is started and kept in sync.
 */
public class RemoteControl {
    private static final String TAG = "RemoteControl";

    public interface ICallback {
        void onRemoteControlRequested(boolean needsToConfirm, boolean acceptsPermanently);
        void onRemoteControlCanceled();
        void onRemoteControlFinished();
    }

    private final ICallback mCallback;
    private final IInputView mInputView;
    private volatile boolean mAcceptsPermanently = false;
    /**
     * Set only by startCursor and stopCursor; together with mCursorSyncEnabled it decides whether
     * moves are drawn.
     */
    private volatile boolean mCursorStarted = false;
    private volatile boolean mCursorSyncEnabled = false;

    public RemoteControl(Service service, ICallback callback, IInputView inputView, IUserInput userInput,
            SysInfo.CallbackProtocolEncoding callbackProtocolEncoding) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must be not null.");
        }
        mCallback = callback;
        mInputView = inputView;
    }

    public void setAcceptsPermanently(boolean acceptsPermanently) {
        mAcceptsPermanently = acceptsPermanently;
    }

    public boolean getAcceptsPermanently() {
        return mAcceptsPermanently;
    }

    public void setCursorSyncEnabled(boolean enabled) {
        mCursorSyncEnabled = enabled;
    }

    public void startCursor() {
        mCursorStarted = true;
        mInputView.start();
    }

    public void stopCursor() {
        mCursorStarted = false;
        mInputView.stop();
    }

    /** True while the operator's cursor is shown and follows the operator. */
    boolean isCursorSynced() {
        // Both conditions must hold: startCursor has run and sync is switched on. Because
        // stopCursor clears the first flag, moves after onFinished are dropped even if sync is
        // still on.
        return mCursorStarted && mCursorSyncEnabled;
    }

    void onRequested() {
        Log.d(TAG, "onRequested");
        // The two flags are always opposites. With permanent acceptance the callback gets (false,
        // true); otherwise it gets (true, false), meaning the user must confirm.
        mCallback.onRemoteControlRequested(!mAcceptsPermanently, mAcceptsPermanently);
    }

    /** The operator withdrew the request before the user answered. */
    void onCanceled() {
        Log.d(TAG, "onCanceled");
        mCallback.onRemoteControlCanceled();
    }

    /** The permitted remote control has begun. */
    void onStarted() {
        Log.d(TAG, "onStarted");
        // Only the cursor starts here; the callback is not told, unlike on request, cancel and
        // finish.
        startCursor();
    }

    /** The operator's cursor is at (x, y) on the screen: shown there while it is synced. */
    void onCursorMoved(int x, int y) {
        if (isCursorSynced()) {
            // Always shown with form 0. A move that arrives while not synced is dropped rather
            // than kept, so the cursor appears at the first position reported after syncing
            // resumes.
            mInputView.show(0, x, y);
        }
    }

    void onFinished() {
        Log.d(TAG, "onFinished");
        // The cursor is stopped before the callback runs, so isCursorSynced is already false
        // inside onRemoteControlFinished.
        stopCursor();
        mCallback.onRemoteControlFinished();
    }
}
