/*
 * Runs a table-driven state machine. Each notify method maps to an event column, and change()
 * looks up the next state in NEXT for the current state. The callback hears every actual change
 * with the old and new state. The notify methods are synchronized, so the callback runs under the
 * object's lock and sees the changes one at a time.
 */
package jp.co.telvezo.oru.base;

/**
 * Follows the connection of a remote session through the connecting, connected and disconnected
 * notices of its task and reports each change of state. States:
 * 0 none, 1 first connection failed, 2 connected, 3 connecting, 4 connecting again,
 * 5 reconnecting, 6 reconnected, 7 reconnecting again, 8 reconnection failed, 9 disconnected.
 * "Re" states follow a connection that was up and dropped.
 */
public class ConnectionStatus {
    public interface ICallback {
        void onConnectionStatusChanged(int prevStatus, int currentStatus);
    }

    private static final int CONNECTING = 0;
    private static final int CONNECTED = 1;
    private static final int DISCONNECTED = 2;

    /** Next state for each state and event (connecting, connected, disconnected); -1 keeps it. */
    private static final int[][] NEXT = {
            {3, -1, -1},
            {4, -1, -1},
            {-1, -1, 9},
            {-1, 2, 1},
            {-1, 2, 1},
            {-1, 6, 8},
            {-1, -1, 9},
            {-1, 6, 8},
            {7, -1, -1},
            {5, -1, -1},
    };

    private final ICallback mCallback;
    private int mStatus = 0;

    public ConnectionStatus(ICallback callback) {
        mCallback = callback;
    }

    public synchronized void notifyConnecting() {
        change(CONNECTING);
    }

    public synchronized void notifyConnected() {
        change(CONNECTED);
    }

    public synchronized void notifyDisconnected() {
        change(DISCONNECTED);
    }

    private void change(int event) {
        // NEXT has a row for each of the ten states, so mStatus stays within 0 to 9. E.g. from 0,
        // connecting gives 3, then disconnected gives 1. From 2, disconnected gives 9, then
        // connecting gives 5. An event with no move, such as connected while in 0, keeps the state
        // and reports nothing.
        int next = NEXT[mStatus][event];
        if (next < 0) return;
        int prev = mStatus;
        mStatus = next;
        mCallback.onConnectionStatusChanged(prev, next);
    }
}
