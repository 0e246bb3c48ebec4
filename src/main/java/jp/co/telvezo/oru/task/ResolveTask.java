/*
 * Polls on a worker thread for the operator who took the reservation named by the cookie, and
 * reports one outcome: the end point, failure, abort, or a proxy problem. Each try builds a fresh
 * request in the volatile mRequest so that abort() can stop the call under way. A null end point
 * with no proxy problem means no operator yet, so the task waits the retry interval and asks
 * again.
 */
package jp.co.telvezo.oru.task;

import android.util.Log;

import org.apache.http.client.HttpResponseException;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.webapi.Client;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;
import jp.co.telvezo.oru.webapi.ServerConfig;

/**
 * Waits for an operator to take a reservation: repeats the resolve call until it gives the
 * operator's end point, the Config's tries run out, the proxy stops it, or the task is aborted.
 * A reservation the server no longer knows (error 3000) fails at once.
 */
public class ResolveTask extends BaseTask {
    private static final String TAG = "ResolveTask";

    public interface ICallback {
        void onSucceeded(OperatorEndPoint resultEndPoint);
        void onFailed();
        /** resultEndPoint is the end point resolved before the abort was seen, or null. */
        void onAborted(OperatorEndPoint resultEndPoint);
        void onRequiredProxyAuthetication();
        void onUnresolvedProxyHost();
    }

    private final Config mConfig;
    private final Client mClient;
    private final String mCookie;
    private final ICallback mCallback;
    private volatile Client.Request mRequest = null;

    public ResolveTask(ServerConfig serverConfig, Config config, String cookie, String userId,
            ProxyProperties proxyProperties, ICallback callback) {
        super(config);
        if (callback == null) throw new IllegalArgumentException("callback is null.");
        mConfig = config;
        mClient = new Client(serverConfig, userId, proxyProperties);
        mCookie = cookie;
        mCallback = callback;
    }

    /**
     * Also stops a resolve call in progress.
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
            OperatorEndPoint endPoint;
            try {
                // Building the request also sits inside the try. An IllegalArgumentException
                // there, or an HttpResponseException from the call, ends the task with onFailed at
                // once and no retry.
                mRequest = mClient.createResolveRequest(mCookie);
                endPoint = mClient.resolveOrNull(mRequest);
            } catch (IllegalArgumentException | HttpResponseException e) {
                Log.e(TAG, e.toString());
                mCallback.onFailed();
                return;
            }
            // Checked after the call, so an end point resolved just as the abort came is handed to
            // onAborted instead of being lost.
            if (waitForAbort(0)) {
                mCallback.onAborted(endPoint);
                return;
            }
            if (endPoint != null) {
                mCallback.onSucceeded(endPoint);
                return;
            }
            // With no end point, a proxy problem reported by the client ends the task at once
            // rather than polling again.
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
            // An abort during the interval reports null, because this try resolved nothing.
            if (waitForAbort(mConfig.getRetryIntervalMs())) {
                mCallback.onAborted(null);
                return;
            }
        }
        // Reached when the tries run out with no operator. With maxTries 0 or less the loop ends
        // only through a return.
        mCallback.onFailed();
    }
}
