/*
 * Runs the reservation loop on a worker thread and reports one outcome per run through ICallback:
 * success with the result, failure after the last try, abort, or a proxy problem. Each try creates
 * a fresh request and keeps it in the volatile mRequest, so abort() from another thread can stop
 * the call under way. Aborts are checked after every call and during every wait.
 */
package jp.co.telvezo.oru.task;

import android.util.Log;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.webapi.Client;
import jp.co.telvezo.oru.webapi.ReserveResult;
import jp.co.telvezo.oru.webapi.ServerConfig;

/**
 * Reserves a place at the support center: tries the reserve call until it gives a receipt number,
 * the Config's tries run out, the proxy stops it, or the task is aborted.
 */
public class ReserveTask extends BaseTask {
    private static final String TAG = "ReserveTask";

    public interface ICallback {
        void onSucceeded(ReserveResult reserveResult);
        void onFailed();
        /** reserveResult is the reservation made before the abort was seen, or null. */
        void onAborted(ReserveResult reserveResult);
        void onRequiredProxyAuthetication();
        void onUnresolvedProxyHost();
    }

    private final Config mConfig;
    private final Client mClient;
    private final ICallback mCallback;
    private volatile Client.Request mRequest = null;

    public ReserveTask(ServerConfig serverConfig, Config config, String userId,
            ProxyProperties proxyProperties, ICallback callback) {
        super(config);
        if (callback == null) throw new IllegalArgumentException("callback is null.");
        mConfig = config;
        mClient = new Client(serverConfig, userId, proxyProperties);
        mCallback = callback;
    }

    /**
     * Also stops a reserve call in progress.
     */
    @Override
    public void abort() {
        super.abort();
        // The field is read into a local so that it cannot change between the null check and the
        // call.
        Client.Request request = mRequest;
        if (request != null) request.abort();
    }

    @Override
    public void run() {
        if (waitForAbort(mConfig.getWaitMsForAbort())) {
            mCallback.onAborted(null);
            return;
        }
        for (int tries = 1; shouldContinueTask(tries); ++tries) {
            // Stored before the call so that an abort() during reserveOrNull reaches this request.
            mRequest = mClient.createReserveRequest();
            ReserveResult result = mClient.reserveOrNull(mRequest);
            // Checked right after the call. A call stopped by abort, or one that finished just as
            // the abort came, goes to onAborted with any reservation it made, so the caller still
            // learns of that reservation.
            if (waitForAbort(0)) {
                mCallback.onAborted(result);
                return;
            }
            if (result != null) {
                mCallback.onSucceeded(result);
                return;
            }
            // A failed try that the client blames on the proxy ends the task at once with the
            // matching callback instead of retrying.
            switch (mClient.getProxyStatus()) {
                case AUTH_REQUIRED:
                    mCallback.onRequiredProxyAuthetication();
                    return;
                case UNRESOLVED:
                    mCallback.onUnresolvedProxyHost();
                    return;
                default:
                    break;
            }
            Log.w(TAG, String.format("reserve failed (try %d).", tries));
            // An abort during the interval reports null, because this try made no reservation.
            if (waitForAbort(mConfig.getRetryIntervalMs())) {
                mCallback.onAborted(null);
                return;
            }
        }
        // Reached only when shouldContinueTask fails; for example, with maxTries 3 it is reached
        // after try 3 fails.
        mCallback.onFailed();
    }
}
