/*
 * Turns an engine status code into a retry decision. shouldRetry() accepts only the codes for no
 * connection yet, an open session and a lost connection. A normal close (811) and every error code
 * give false.
 */
package jp.co.telvezo.oru.base;

/**
 * Statuses of the native remote-support engine as NativeRemoteTask.getStatus() reports them:
 * 0 nothing yet (no connection was made), 810 session open, 811 session closed normally,
 * 812 session closed by a lost connection. Any other status is an error that ends the session
 * for good (the engine refused the end point, its certificate or the protocol).
 */
public class OruStatus {
    private static final int NONE = 0;
    private static final int OPENED = 810;
    private static final int LOST = 812;

    /**
     * True when the attempt ended with a connection that was dropped or could not be made yet, so
     * a new attempt may succeed.
     */
    public static boolean shouldRetry(int status) {
        return status == NONE || status == OPENED || status == LOST;
    }
}
