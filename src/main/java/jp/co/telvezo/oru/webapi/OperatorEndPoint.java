/*
 * Immutable value describing where a reservation's operator can be reached. Preferences saves it
 * across a restart, and as a Serializable it can also be put in an Intent or Bundle.
 */
package jp.co.telvezo.oru.webapi;

import java.io.Serializable;

/**
 * Where the operator who took a reservation waits: address and port, whether the connection goes
 * through a relay, and the relay's session id.
 */
public class OperatorEndPoint implements Serializable {
    private final String mAddress;
    private final int mPortNumber;
    private final boolean mUsesRelay;
    private final String mSessionId;

    /**
     * Values are stored as given, nulls included; Preferences.pop passes null for an address or
     * session id whose key is missing.
     */
    public OperatorEndPoint(String address, int port, boolean usesRelay, String sessionId) {
        mAddress = address;
        mPortNumber = port;
        mUsesRelay = usesRelay;
        mSessionId = sessionId;
    }

    public String getAddress() { return mAddress; }
    public int getPortNumber() { return mPortNumber; }
    public boolean getUsesRelay() { return mUsesRelay; }
    public String getSessionId() { return mSessionId; }
}
