/*
 * Relays Input events to a delegate that setCallback can replace at any time. These cover state
 * changes, mouse, keyboard, wheel, Ctrl+Alt+Del, clipboard text and touch sequences. Every method
 * synchronizes on this proxy, so a delegate swap waits for the event in progress and applies from
 * the next event on. onCreate stores the handle before forwarding and onDestroy clears it before
 * forwarding. With no delegate set, events are dropped.
 */
package jp.co.telvezo.orcp1.host;

public class InputCallbackProxy implements Input.ICallback {
    private Input.ICallback mCallback = null;
    private Input mHandle = null;

    public InputCallbackProxy() {
        this(null);
    }

    public InputCallbackProxy(Input.ICallback callback) {
        setCallback(callback);
    }

    public void setCallback(Input.ICallback callback) {
        synchronized (this) {
            mCallback = callback;
        }
    }

    /**
     * Returns null until onCreate has run and again after onDestroy.
     */
    public Input getHandle() {
        synchronized (this) {
            return mHandle;
        }
    }

    @Override
    public void onCreate(Input handle) {
        synchronized (this) {
            mHandle = handle;
            if (mCallback != null) {
                mCallback.onCreate(handle);
            }
        }
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            mHandle = null;
            if (mCallback != null) {
                mCallback.onDestroy();
            }
        }
    }

    @Override
    public void onStateChanged(int state) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onStateChanged(state);
            }
        }
    }

    @Override
    public void onMouseEvent(int action, int type, int x, int y) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onMouseEvent(action, type, x, y);
            }
        }
    }

    @Override
    public void onKeyboardEvent(boolean isDowned, int keycode) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onKeyboardEvent(isDowned, keycode);
            }
        }
    }

    @Override
    public void onWheelEvent(int delta) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onWheelEvent(delta);
            }
        }
    }

    @Override
    public void onCtrlAltDelEvent() {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onCtrlAltDelEvent();
            }
        }
    }

    /**
     * The byte array reference is passed on without copying, so the delegate and the caller share
     * the same array.
     */
    @Override
    public void onClipboardTextEvent(int codePage, byte[] textBytes) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onClipboardTextEvent(codePage, textBytes);
            }
        }
    }

    /**
     * The three touch calls are forwarded in the order they arrive; the proxy keeps no per-touch
     * state, so pairing a start with its progress and finish events is left to the delegate.
     */
    @Override
    public void onTouchEventStarted(int evtFrame, int contType, int point) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onTouchEventStarted(evtFrame, contType, point);
            }
        }
    }

    @Override
    public void onTouchEventProgress(int id, int x, int y) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onTouchEventProgress(id, x, y);
            }
        }
    }

    @Override
    public void onTouchEventFinished() {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onTouchEventFinished();
            }
        }
    }
}
