/*
 * Sends a cancel for the reservation named by the cookie after the initial wait for abort. After
 * each failure it retries until the client reports success, the tries run out, or abort() is
 * called. Nothing reports the outcome.
 */
package jp.co.telvezo.oru.task;

import android.util.Log;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.webapi.Client;
import jp.co.telvezo.oru.webapi.ServerConfig;

/**
 * Cancels a reservation, trying until the server takes the cancel, the Config's tries run out or
 * the task is aborted.
 */
public class CancelTask extends BaseTask {
    private static final String TAG = "CancelTask";

    private final Config mConfig;
    private final Client mClient;
    private final String mCookie;

    public CancelTask(ServerConfig serverConfig, Config config, String userId, String cookie,
            ProxyProperties proxyProperties) {
        super(config);
        mConfig = config;
        mClient = new Client(serverConfig, userId, proxyProperties);
        mCookie = cookie;
    }

    @Override
    public void run() {
        // With no cookie there is nothing to cancel, so the task ends without any call.
        if (mCookie == null || waitForAbort(mConfig.getWaitMsForAbort())) return;
        for (int tries = 1; shouldContinueTask(tries); ++tries) {
            // abort() does not stop a cancel call already under way; it only takes effect at the
            // next wait.
            if (mClient.cancelOrFalse(mClient.createCancelRequest(mCookie))) return;
            Log.w(TAG, String.format("cancel failed (try %d).", tries));
            if (waitForAbort(mConfig.getRetryIntervalMs())) return;
        }
    }
}
