/*
 * Relays Textchat creation, destruction, state changes and messages to a delegate that setCallback
 * can replace at any time. Each call runs under the lock on this proxy, so a swap waits for the
 * event in progress. The handle is stored on onCreate and cleared on onDestroy, so getHandle
 * returns null outside that span. With no delegate, events are dropped.
 */
package jp.co.telvezo.orcp1.host;

public class TextchatCallbackProxy implements Textchat.ICallback {
    private Textchat.ICallback mCallback = null;
    private Textchat mHandle = null;

    public TextchatCallbackProxy() {
        this(null);
    }

    public TextchatCallbackProxy(Textchat.ICallback callback) {
        setCallback(callback);
    }

    public void setCallback(Textchat.ICallback callback) {
        synchronized (this) {
            mCallback = callback;
        }
    }

    public Textchat getHandle() {
        synchronized (this) {
            return mHandle;
        }
    }

    @Override
    public void onCreate(Textchat handle) {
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

    /**
     * The message is forwarded exactly as given, including null or empty text; no filtering
     * happens here.
     */
    @Override
    public void onMessage(String message) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onMessage(message);
            }
        }
    }
}
