/*
 * Forwards Filex callback events to a delegate that setCallback can replace at any time. Every
 * method takes the lock on this proxy, so replacing the delegate, reading the handle and
 * delivering an event never overlap across threads, and the delegate runs while that lock is held.
 * onCreate stores the handle before forwarding and onDestroy clears it before forwarding, so
 * getHandle returns null before creation and after destruction. With no delegate set, events are
 * dropped and only the handle is tracked.
 */
package jp.co.telvezo.orcp1.common;

public class FilexCallbackProxy implements Filex.ICallback {
    /**
     * Target of every forwarded event; null means events are silently dropped. Guarded by the lock
     * on this.
     */
    private Filex.ICallback mCallback;
    /**
     * Handle most recently passed to onCreate, cleared by onDestroy; read only through getHandle
     * under the same lock.
     */
    private Filex mHandle;


    public FilexCallbackProxy() {
        this(null);
    }

    public FilexCallbackProxy(Filex.ICallback callback) {
        setCallback(callback);
    }

    /**
     * Replacing the delegate waits for any event currently being delivered, because delivery holds
     * the same lock; only later events reach the new delegate.
     */
    public void setCallback(Filex.ICallback callback) {
        synchronized (this) {
            mCallback = callback;
        }
    }

    public Filex getHandle() {
        synchronized (this) {
            return mHandle;
        }
    }

    @Override
    public void onCreate(Filex handle) {
        // Storing the handle first means a delegate that calls getHandle from inside onCreate, on
        // this thread, already sees it, since the lock is reentrant.
        synchronized (this) {
            mHandle = handle;
            if (mCallback != null) {
                mCallback.onCreate(handle);
            }
        }
    }

    @Override
    public void onDestroy(Filex handle) {
        synchronized (this) {
            // The stored handle is cleared whichever handle is passed in, and it is cleared even
            // when no delegate is set.
            mHandle = null;
            if (mCallback != null) {
                mCallback.onDestroy(handle);
            }
        }
    }

    @Override
    public void onSendStateChanged(Filex handle, int prev, int next) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onSendStateChanged(handle, prev, next);
            }
        }
    }

    @Override
    public void onSendEvent(Filex handle, int event) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onSendEvent(handle, event);
            }
        }
    }

    @Override
    public void onRecvStateChanged(Filex handle, int prev, int next) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onRecvStateChanged(handle, prev, next);
            }
        }
    }

    @Override
    public void onRecvFileInfos(Filex handle, Filex.Info[] infos) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onRecvFileInfos(handle, infos);
            }
        }
    }

    @Override
    public void onRecvEvent(Filex handle, int event) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onRecvEvent(handle, event);
            }
        }
    }

    @Override
    public void onReaderOpen(Filex.Reader reader) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onReaderOpen(reader);
            }
        }
    }

    /**
     * diff, done and total are passed through unchanged; no arithmetic or range check happens
     * here.
     */
    @Override
    public void onReaderProgress(Filex.Reader reader, long diff, long done, long total) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onReaderProgress(reader, diff, done, total);
            }
        }
    }

    @Override
    public void onReaderClose(Filex.Reader reader) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onReaderClose(reader);
            }
        }
    }

    /**
     * The Throwable is handed on as is; the proxy neither logs nor rethrows it, so with no
     * delegate the failure is dropped.
     */
    @Override
    public void onReaderFail(Filex.Reader reader, Throwable e) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onReaderFail(reader, e);
            }
        }
    }

    @Override
    public void onWriterOpen(Filex.Writer writer) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onWriterOpen(writer);
            }
        }
    }

    @Override
    public void onWriterProgress(Filex.Writer writer, long diff, long done, long total) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onWriterProgress(writer, diff, done, total);
            }
        }
    }

    @Override
    public void onWriterClose(Filex.Writer writer) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onWriterClose(writer);
            }
        }
    }

    @Override
    public void onWriterFail(Filex.Writer writer, Throwable e) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onWriterFail(writer, e);
            }
        }
    }
}
