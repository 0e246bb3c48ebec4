/*
 * Java side of the operator's input channel. It is a handle with a nonzero native id plus a
 * callback interface through which state changes and input events are delivered.
 */
package jp.co.telvezo.orcp1.host;

/**
 * The operator's input channel. The native engine creates the handle and reports the operator's
 * mouse, keyboard, touch and clipboard events through {@link ICallback}.
 */
public class Input {

    public interface ICallback {
        void onCreate(Input handle);
        void onDestroy();
        void onStateChanged(int state);
        void onMouseEvent(int action, int type, int x, int y);
        void onKeyboardEvent(boolean isDowned, int keycode);
        void onWheelEvent(int delta);
        void onCtrlAltDelEvent();
        /**
         * Clipboard text arrives as raw bytes together with a code page value; decoding is left to
         * the implementation.
         */
        void onClipboardTextEvent(int codePage, byte[] textBytes);
        void onTouchEventStarted(int evtFrame, int contType, int point);
        void onTouchEventProgress(int id, int x, int y);
        void onTouchEventFinished();
    }

    /** Native object id, never zero. */
    private final long mObjectId;

    /**
     * Private; a zero id throws IllegalArgumentException.
     */
    private Input(long objectId) {
        if (objectId == 0) {
            throw new IllegalArgumentException("objectId is 0.");
        }
        mObjectId = objectId;
    }
}
