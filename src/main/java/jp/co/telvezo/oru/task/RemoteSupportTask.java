/*
 * Runs one remote support session on a worker thread and reports each stage through ICallback.
 * run() waits once for an abort, builds the proxy URL, then lets doTask() loop over attempts. In
 * each attempt, runOnce() constructs a native peer object, polls it until it reports an error or
 * the user aborts, and then destroys it. doTask() maps the outcome to one of four private result
 * codes, and run() turns that code into a terminal callback before onStopped. mObjectId, mTries,
 * mAborted and mHasClosed are shared between the polling loop and close(), which callers can use
 * on the current native handle.
 */
package jp.co.telvezo.oru.task;

import android.os.Looper;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.base.OruStatus;
import jp.co.telvezo.oru.peer.NativeRemoteTask;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;

public class RemoteSupportTask extends BaseTask {
    private static final String TAG = "RemoteSupportTask";

    /**
     * These result codes pass only from doTask() to run(); callbacks never receive them.
     */
    private static final int RESULT_SUCCEEDED = 0;
    private static final int RESULT_FAILED = 1;
    private static final int RESULT_ABORTED = 2;
    private static final int RESULT_FATAL_ERROR_OCCURED = 3;

    private final Config mConfig;
    private final OperatorEndPoint mEndPoint;
    private final String mRootPem;
    private ProxyProperties mProxyProperties;
    private final ICallback mCallback;
    private String mProxyUrl;
    /**
     * Holds the handle from the latest successful construct in runOnce(). It is zero until then
     * and is not cleared after destruct.
     */
    private long mObjectId;
    /**
     * Holds the current attempt number, starting at 1. It is reset to 1 whenever a session opens,
     * so the retry count starts over.
     */
    private int mTries;
    /**
     * Set only when the polling loop sees an abort, so doTask() can report a non-retryable status
     * as aborted rather than fatal.
     */
    private boolean mAborted;
    private boolean mHasClosed;

    public interface ICallback {
        void onStarted(RemoteSupportTask task);
        void onStopped(RemoteSupportTask task);
        void onConnecting(RemoteSupportTask task, int tryCount);
        void onDisconnected(RemoteSupportTask task, int tryCount);
        void onSessionOpened(RemoteSupportTask task, long objectId);
        void onSessionClosed(RemoteSupportTask task, long objectId);
        void onAborted(RemoteSupportTask task);
        void onFatalErrorOccured(RemoteSupportTask task);
        void onFailed(RemoteSupportTask task);
        void onSessionClosedSuccessfully(RemoteSupportTask task, long objectId);
        void onPeerSetup(RemoteSupportTask task, long objectId);
        void onIdle(RemoteSupportTask task, long objectId);
    }

    public RemoteSupportTask(
            Config config,
            OperatorEndPoint endPoint,
            String rootPem,
            ProxyProperties proxyProperties,
            ICallback callback) {
        super(config);

        mProxyUrl = "";
        mObjectId = 0;
        mTries = 1;
        mAborted = false;
        mHasClosed = false;

        // config is not checked here. endPoint, rootPem and callback must be non-null, while
        // proxyProperties may be null, in which case runOnce() connects without a proxy.
        if (endPoint == null) throw new IllegalArgumentException("endPoint is null.");
        if (rootPem == null) throw new IllegalArgumentException("rootPem is null.");
        if (callback == null) throw new IllegalArgumentException("callback is null.");

        mConfig = config;
        mEndPoint = endPoint;
        mRootPem = rootPem;
        mProxyProperties = proxyProperties;
        mCallback = callback;
    }

    public long getObjectId() { return mObjectId; }

    @Override
    public void run() {
        // Looper.prepare() throws if the thread already has a Looper, so each run() needs a thread
        // of its own.
        Looper.prepare();

        mCallback.onStarted(this);

        try {



            // An abort during the initial wait skips the connection entirely; onStopped still
            // fires from the finally block.
            if (waitForAbort(mConfig.getWaitMsForAbort())) {
                Log.v(TAG, "canceled by user while waiting abort or pause.");
                mCallback.onAborted(this);
                return;
            }

            // Resolved once per run, so every retry uses the same proxy string. It is null when no
            // enabled proxy is configured.
            mProxyUrl = createProxyUrlString();

            int result = doTask();
            switch (result) {
                case RESULT_SUCCEEDED:
                    Log.v(TAG, "connection disconnected successfully.");
                    mCallback.onSessionClosedSuccessfully(this, mObjectId);
                    break;

                case RESULT_FAILED:
                    Log.w(TAG, "retry failed.");
                    mCallback.onFailed(this);
                    break;

                case RESULT_ABORTED:
                    Log.d(TAG, "auto retry canceld by user.");
                    mCallback.onAborted(this);
                    break;

                case RESULT_FATAL_ERROR_OCCURED:
                    mCallback.onFatalErrorOccured(this);
                    break;

                default:
                    // doTask() returns only the four codes above, so this branch is reached only
                    // if a new code is added without a matching case.
                    throw new InternalError(String.format("unexpected value returned(%d)", result));
            }



        } finally {
            mCallback.onStopped(this);
        }
    }

    public boolean hasClosed() { return mHasClosed; }
    public boolean close() { return close(mObjectId); }

    /**
     * Each pass is one attempt. A final status of 811 ends the loop as success. A status that
     * OruStatus.shouldRetry rejects ends it as aborted if the user aborted during polling, and as
     * fatal otherwise. Any other status fires onDisconnected and waits the retry interval before
     * the next try. If shouldContinueTask stops the loop, the result stays RESULT_FAILED. Example:
     * attempt 1 ends with a retryable status and the wait is not aborted, so mTries becomes 2 and
     * onConnecting(this, 2) fires.
     */
    private int doTask() {
        int retVal = RESULT_FAILED;

        for (mTries = 1; shouldContinueTask(mTries); ++mTries) {

            mCallback.onConnecting(this, mTries);

            int result = runOnce();
            if (result == 811) {
                retVal = RESULT_SUCCEEDED;
                break;
            }
            if (!OruStatus.shouldRetry(result)) {
                retVal = mAborted ? RESULT_ABORTED : RESULT_FATAL_ERROR_OCCURED;
                break;
            }

            mCallback.onDisconnected(this, mTries);

            if (waitForAbort(mConfig.getRetryIntervalMs())) {
                retVal = RESULT_ABORTED;
                break;
            }
        }

        return retVal;
    }

    private int runOnce() {
        String url = String.format("orcprs://%s:%d/",
                mEndPoint.getAddress(),
                mEndPoint.getPortNumber());

        long objectId;
        if (mProxyProperties != null && mProxyProperties.shouldPassProxy(url)) {
            objectId = NativeRemoteTask.constructWithProxy(
                    url,
                    mEndPoint.getUsesRelay(),
                    mProxyUrl,
                    mEndPoint.getSessionId(),
                    mRootPem);
        } else {
            objectId = NativeRemoteTask.construct(
                    url,
                    mEndPoint.getUsesRelay(),
                    mEndPoint.getSessionId(),
                    mRootPem);
        }

        // A zero handle means construction failed. 0 is returned as the status, and doTask()
        // leaves it to OruStatus.shouldRetry whether to try again.
        if (objectId == 0) {
            Log.e(TAG, "NativeRemoteTask.construct() failed.");
            return 0;
        }

        mObjectId = objectId;

        int status = 0;
        try {
            mCallback.onPeerSetup(this, objectId);

            // oldStatus trails status by one poll, so the open and close checks see transitions
            // rather than steady states.
            int oldStatus = status;
            while (true) {
                int e = NativeRemoteTask.progress(objectId);
                status = NativeRemoteTask.getStatus(objectId);

                // A non-zero result from progress ends the attempt. onSessionClosed fires first if
                // the previous status was 811 or the new one is 812.
                if (e != 0) {
                    if (sessionClosed(oldStatus, status)) {
                        mCallback.onSessionClosed(this, objectId);
                    }
                    break;
                }

                if (sessionOpend(oldStatus, status)) {
                    mTries = 1;
                    mCallback.onSessionOpened(this, objectId);
                }

                // Between progress calls, waitForAbort(1) checks for a user abort. On abort, the
                // native session is closed and mAborted is set, so doTask() can tell an abort from
                // a fatal error.
                if (waitForAbort(1)) {
                    mAborted = true;
                    close();
                    break;
                }

                mCallback.onIdle(this, objectId);
                oldStatus = status;
            }

        } finally {
            // destruct runs even if a callback throws, so each constructed handle is released once
            // per attempt.
            NativeRemoteTask.destruct(objectId);
        }

        Log.v(TAG, String.format("remote task done. last status = %d", status));
        return status;
    }

    private String createProxyUrlString() {
        String retVal = null;
        if (mProxyProperties != null && mProxyProperties.isEnabled()) {
            String proxyHost = resolveHostName(mProxyProperties.host);
            if (mProxyProperties.hasCredential()) {
                retVal = String.format("proxy://%s:%s@%s:%d/",
                        mProxyProperties.userName,
                        mProxyProperties.password,
                        proxyHost,
                        mProxyProperties.port);
            } else {
                retVal = String.format("proxy://%s:%d/",
                        proxyHost,
                        mProxyProperties.port);
            }
        }
        return retVal;
    }

    /**
     * Returns the name unchanged when the lookup throws UnknownHostException. getByName may block
     * while DNS is queried, which here happens on the task's own thread.
     */
    private String resolveHostName(String hostName) {
        String retVal = hostName;
        try {
            retVal = InetAddress.getByName(hostName).getHostAddress();

            Log.d(TAG, String.format("IP address of %s is %s", hostName, retVal));
        } catch (UnknownHostException e) {
            Log.e(TAG, e.toString());
        }
        return retVal;
    }

    /**
     * True only on the poll where the status first becomes 810, so repeated 810 readings do not
     * fire onSessionOpened again.
     */
    private boolean sessionOpend(int oldStatus, int newStatus) {
        return (oldStatus != newStatus) &&
               (newStatus == 810);
    }

    /**
     * Unlike sessionOpend, this needs no change between polls: it is true whenever the previous
     * status was 811 or the new one is 812.
     */
    private boolean sessionClosed(int oldStatus, int newStatus) {
        return (oldStatus == 811) ||
               (newStatus == 812);
    }

    /**
     * Marks the task closed before the native call, so hasClosed() returns true even when close
     * fails. Returns false on a non-zero native result.
     */
    private boolean close(long objectId) {
        mHasClosed = true;

        int e = NativeRemoteTask.close(objectId);
        if (e != 0) {
            Log.e(TAG, String.format("NativeRemoteTask.close() failed(%d).", e));
            return false;
        }

        return true;
    }
}
