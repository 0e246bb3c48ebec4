/*
 * Walks the user from the EULA through a support reservation to the connect screen. Each step's
 * result starts the next: the EULA result triggers reserve, the reserve success triggers resolve,
 * and the resolve success starts ConnectActivity, whose result finishes this screen. The tasks run
 * on their own threads, so their callbacks post UI work with runOnUiThread, and fail() ends the
 * screen on any error. Aborting a resolve, whether from the cancel button or from onDestroy,
 * cancels the reservation on the server through a separate CancelTask.
 */
package jp.co.telvezo.orusoxp01.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.oru.task.CancelTask;
import jp.co.telvezo.oru.task.Config;
import jp.co.telvezo.oru.task.ReserveTask;
import jp.co.telvezo.oru.task.ResolveTask;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;
import jp.co.telvezo.oru.webapi.ReserveResult;
import jp.co.telvezo.oru.webapi.ServerConfig;
import jp.co.telvezo.orusoxp01.IntentFactory;
import jp.co.telvezo.orusoxp01.OruApplication;
import jp.co.telvezo.orusoxp01.R;

/**
 * The launcher: the EULA, then the reception at the support center (reserve, the receipt number
 * shown, resolve while waiting for an operator), then the connect screen with the operator's end
 * point. The web API settings here serve the service's escalation as well.
 */
public class ReceptionActivity extends Activity {

    private static final String TAG = "ReceptionActivity";

    /**
     * Request codes that tell onActivityResult whether the EULA or the connect screen has
     * returned.
     */
    private static final int REQUEST_EULA = 1;
    private static final int REQUEST_CONNECT = 2;

    /** Reserve: 3 tries, 3 s apart. */
    public static final Config RESERVE_CONFIG = new Config(0, 3000, 3);
    /** Resolve: asks every 3 s until an operator takes the receipt or the wait is cancelled. */
    public static final Config RESOLVE_CONFIG = new Config(0, 3000, 0);
    /** Cancel: 3 tries, 3 s apart. */
    public static final Config CANCEL_CONFIG = new Config(0, 3000, 3);

    private static final String PREFS_NAME = "reception";
    private static final String KEY_USER_ID = "userId";

    private TextView mMessageView;
    private TextView mReceiptNumberView;
    private View mCancelButton;

    private ServerConfig mServerConfig;
    private String mUserId;
    private ProxyProperties mProxyProperties;
    private ReserveTask mReserveTask = null;
    private ResolveTask mResolveTask = null;
    /**
     * The reservation's cookie, set in resolve; an abort during the resolve wait cancels the
     * reservation with it.
     */
    private String mCookie = null;

    public static ServerConfig createServerConfig(Context context) {
        return new ServerConfig(context.getString(R.string.webapi_host),
                context.getString(R.string.webapi_company_code));
    }

    /**
     * The user id sent to the support center: made once per installation and kept.
     */
    public static synchronized String getUserId(Context context) {
        // synchronized, so two threads cannot each find no id and store two different UUIDs.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String userId = prefs.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before any later call reads it.
            prefs.edit().putString(KEY_USER_ID, userId).commit();
        }
        return userId;
    }

    private final ReserveTask.ICallback mReserveTaskHandler = new ReserveTask.ICallback() {
        @Override
        public void onSucceeded(final ReserveResult reserveResult) {
            // Callbacks arrive on the task's thread, so the UI changes in resolve are posted to
            // the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resolve(reserveResult);
                }
            });
        }

        @Override
        public void onFailed() {
            fail(R.string.reception_failed);
        }

        @Override
        public void onAborted(ReserveResult reserveResult) {
            // A reservation made just before the abort is not left behind.
            if (reserveResult != null) {
                // Cancels on a new thread, so a UI-thread caller is not blocked.
                cancelReservation(reserveResult.cookie);
            }
        }

        @Override
        public void onRequiredProxyAuthetication() {
            fail(R.string.reception_proxy_auth_required);
        }

        @Override
        public void onUnresolvedProxyHost() {
            fail(R.string.reception_proxy_unresolved);
        }
    };

    private final ResolveTask.ICallback mResolveTaskHandler = new ResolveTask.ICallback() {
        @Override
        public void onSucceeded(final OperatorEndPoint resultEndPoint) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The finished task is dropped, so onDestroy does not abort it and send a
                    // cancel for a reservation that an operator has taken.
                    mResolveTask = null;
                    mCancelButton.setVisibility(View.GONE);
                    // newTask is false because an activity starts it; whatever ConnectActivity
                    // returns, REQUEST_CONNECT then finishes this screen.
                    startActivityForResult(IntentFactory.createAutoReconnectIntent(
                            ReceptionActivity.this, new SessionState(resultEndPoint), false),
                            REQUEST_CONNECT);
                }
            });
        }

        @Override
        public void onFailed() {
            fail(R.string.reception_failed);
        }

        @Override
        public void onAborted(OperatorEndPoint resultEndPoint) {
            // Uses the cookie that resolve saved; the cancel runs on a thread of its own.
            cancelReservation(mCookie);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

        @Override
        public void onRequiredProxyAuthetication() {
            fail(R.string.reception_proxy_auth_required);
        }

        @Override
        public void onUnresolvedProxyHost() {
            fail(R.string.reception_proxy_unresolved);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reception);
        mMessageView = findViewById(R.id.receptionMessageTextView);
        mReceiptNumberView = findViewById(R.id.receiptNumberTextView);
        mCancelButton = findViewById(R.id.bt_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The aborted resolve task cancels the reservation (onAborted).
                mCancelButton.setEnabled(false);
                mResolveTask.abort();
            }
        });

        // On recreation, the EULA is not started again; its pending result still reaches
        // onActivityResult.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, EulaActivity.class), REQUEST_EULA);
        }
    }

    /**
     * EULA accepted: the reception starts. EULA declined, or the connect screen done: the app ends.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, String.format("onActivityResult(%d, %d)", requestCode, resultCode));
        // Only an accepted EULA continues. For example, a cancelled REQUEST_EULA, or
        // REQUEST_CONNECT with any result code, goes to finish.
        if (requestCode == REQUEST_EULA && resultCode == RESULT_OK) {
            reserve();
        } else {
            finish();
        }
    }

    /**
     * Leaving the screen ends the reception; an aborted resolve cancels the reservation.
     */
    @Override
    public void onDestroy() {
        // A task that has already finished or failed is still referenced here, so abort can reach
        // a task that is no longer running.
        if (mReserveTask != null) {
            mReserveTask.abort();
        }
        if (mResolveTask != null) {
            mResolveTask.abort();
        }
        super.onDestroy();
    }

    private void reserve() {
        // Kept in fields because resolve and cancelReservation reuse the same server, user and
        // proxy.
        mServerConfig = createServerConfig(this);
        mUserId = getUserId(this);
        mProxyProperties = ((OruApplication) getApplication()).getProxyProperties();
        mMessageView.setText(R.string.reception_reserving);
        mReserveTask = new ReserveTask(mServerConfig, RESERVE_CONFIG, mUserId, mProxyProperties,
                mReserveTaskHandler);
        // Network access on the main thread is not allowed on Android, so the task runs on its own
        // thread.
        new Thread(mReserveTask).start();
    }

    private void resolve(ReserveResult reserveResult) {
        mReserveTask = null;
        mCookie = reserveResult.cookie;
        mReceiptNumberView.setText(getString(R.string.reception_receipt_number,
                reserveResult.receiptNumber));
        mMessageView.setText(R.string.reception_waiting);
        mCancelButton.setVisibility(View.VISIBLE);
        // Started only after a reservation succeeded, with that reservation's cookie.
        mResolveTask = new ResolveTask(mServerConfig, RESOLVE_CONFIG, mCookie, mUserId,
                mProxyProperties, mResolveTaskHandler);
        new Thread(mResolveTask).start();
    }

    private void cancelReservation(String cookie) {
        // No callback is passed, so whether the cancel succeeds is never reported back.
        new Thread(new CancelTask(mServerConfig, CANCEL_CONFIG, mUserId, cookie,
                mProxyProperties)).start();
    }

    /**
     * Called from a task thread: shows the message and ends the app.
     */
    private void fail(final int messageResId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message is shown before finish, so it stays visible after the screen closes.
                Toast.makeText(ReceptionActivity.this, messageResId, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}
