/*
 * Holds in final fields what a caller passes in to take up a session again. The full constructor
 * copies the operation log into its own ArrayList, so later changes to the caller's list do not
 * reach it. The one-argument form starts with no function (0), no permanent acceptance and an
 * empty log.
 */
package jp.co.telvezo.oru.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.oru.webapi.OperatorEndPoint;

/**
 * What a remote session needs to be taken up again: the operator end point, the exclusive
 * function that was active, whether remote control was accepted permanently, and the operation
 * log so far (copied).
 */
public class SessionState implements Serializable {
    private final OperatorEndPoint mEndPoint;
    private final int mActiveFunction;
    private final boolean mAcceptsPermanently;
    private final ArrayList<String> mOperationLog;

    public SessionState(OperatorEndPoint endPoint, int activeFunction, boolean acceptsPermanently,
            List<String> operationLog) {
        mEndPoint = endPoint;
        mActiveFunction = activeFunction;
        mAcceptsPermanently = acceptsPermanently;
        // A null operationLog throws NullPointerException here, from the ArrayList copy
        // constructor.
        mOperationLog = new ArrayList<String>(operationLog);
    }

    public SessionState(OperatorEndPoint endPoint) {
        this(endPoint, 0, false, new ArrayList<String>());
    }

    public OperatorEndPoint getEndPoint() { return mEndPoint; }
    public int getActiveFunction() { return mActiveFunction; }
    public boolean getAcceptesRemoteControlPermanently() { return mAcceptsPermanently; }
    public List<String> getOperationLog() { return mOperationLog; }
}
