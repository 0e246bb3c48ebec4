/*
 * Java side of the text chat: a nonzero native id plus callbacks for creation, state changes and
 * incoming messages.
 */
package jp.co.telvezo.orcp1.host;

/**
 * The text chat with the operator. The native engine creates the handle and reports through
 * {@link ICallback}.
 */
public class Textchat {

    public interface ICallback {
        void onCreate(Textchat handle);
        void onDestroy();
        void onStateChanged(int prev, int next);
        void onMessage(String message);
    }

    /** Native object id, never zero. */
    private final long mObjectId;

    /**
     * Private; a zero id throws IllegalArgumentException.
     */
    private Textchat(long objectId) {
        if (objectId == 0) {
            throw new IllegalArgumentException("objectId is 0.");
        }
        mObjectId = objectId;
    }
}
