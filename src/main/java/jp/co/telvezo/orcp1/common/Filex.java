/*
 * Java side of a native file exchange. The handle carries only a nonzero native id, and all state,
 * file-list, data and progress events arrive on ICallback. Info, Reader and Writer cannot be
 * created outside this class.
 */
package jp.co.telvezo.orcp1.common;

/**
 * A file exchange with the peer. The native engine creates the handle and its readers and writers
 * and reports through {@link ICallback}.
 */
public class Filex {

    /**
     * Events for one exchange, each passing the handle, reader or writer it concerns. State
     * changes pass the previous and the next state values.
     */
    public interface ICallback {
        void onCreate(Filex handle);
        void onDestroy(Filex handle);
        void onSendStateChanged(Filex handle, int prev, int next);
        void onSendEvent(Filex handle, int event);
        void onRecvStateChanged(Filex handle, int prev, int next);
        void onRecvFileInfos(Filex handle, Filex.Info[] infos);
        void onRecvEvent(Filex handle, int event);
        void onReaderOpen(Filex.Reader reader);
        void onReaderProgress(Filex.Reader reader, long diff, long done, long total);
        void onReaderClose(Filex.Reader reader);
        void onReaderFail(Filex.Reader reader, Throwable e);
        void onWriterOpen(Filex.Writer writer);
        void onWriterProgress(Filex.Writer writer, long diff, long done, long total);
        void onWriterClose(Filex.Writer writer);
        void onWriterFail(Filex.Writer writer, Throwable e);
    }

    /** A file the peer offers. */
    public static class Info {
        private Info() {
        }
    }

    /** A local file being read to send it. */
    public static class Reader {
        private Reader() {
        }
    }

    /** A local file being written from what is received. */
    public static class Writer {
        private Writer() {
        }
    }

    /** Native object id, never zero. */
    private final long mObjectId;

    /**
     * Private, so no Java code shown here creates handles. A zero id throws
     * IllegalArgumentException.
     */
    private Filex(long objectId) {
        if (objectId == 0) {
            throw new IllegalArgumentException("objectId is 0.");
        }
        mObjectId = objectId;
    }
}
