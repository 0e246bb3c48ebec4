/*
 * Relays Rtc creation, destruction and state changes to a delegate that setCallback can replace at
 * any time. It holds the lock on this for every call, so delivery and replacement never overlap.
 * onCreate stores the handle before forwarding and onDestroy clears it, so getHandle returns null
 * outside that window. With no delegate, events are dropped.
 */
package jp.co.telvezo.orcp1.common;

public class RtcCallbackProxy implements Rtc.ICallback {
    private Rtc.ICallback mCallback;
    private Rtc mHandle;


    public RtcCallbackProxy() {
        this(null);
    }

    public RtcCallbackProxy(Rtc.ICallback callback) {
        setCallback(callback);
    }

    public void setCallback(Rtc.ICallback callback) {
        synchronized (this) {
            mCallback = callback;
        }
    }

    public Rtc getHandle() {
        synchronized (this) {
            return mHandle;
        }
    }

    @Override
    public void onCreate(Rtc handle) {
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
    public void onStateChanged(int prev, int next) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onStateChanged(prev, next);
            }
        }
    }
}
