/*
 * Runs the connection screen. Once the bound service is ready, it starts the service and sends it
 * a start request built from the session state in the launching Intent. On devices with Sony
 * Enterprise Device Control, it first waits for a control session to start. When the service
 * reports a connection, the screen finishes with RESULT_OK. onSetupServiceIntent and the
 * DeviceControl listener both lead into onServiceConnected, which posts mStartServiceTask. The
 * service callbacks then either close the screen or resume a start that was deferred while an
 * earlier session stopped. Each use of mService here is under mServiceLock, and the abort dialog
 * stops the service and finishes with RESULT_CANCELED.
 */
package jp.co.telvezo.orusoxp01.activity;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;

import com.sonymobile.enterprise.DeviceControl;
import com.sonymobile.enterprise.support.EnterpriseSupport;

import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.oda.OdaContextWrappter;
import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;
import jp.co.telvezo.orusoxp01.CheckTargetDevice;
import jp.co.telvezo.orusoxp01.EnterpriseReceiver;
import jp.co.telvezo.orusoxp01.IntentFactory;
import jp.co.telvezo.orusoxp01.OdaContextEnterprise;
import jp.co.telvezo.orusoxp01.OruApplication;
import jp.co.telvezo.orusoxp01.OruService;
import jp.co.telvezo.orusoxp01.R;
import jp.co.telvezo.oru.service.IOruServiceCallback;

public class ConnectActivity extends ServiceBindedActivity {

    private static final String TAG = "ConnectActivity";

    private static final int REQUEST_SCREEN_CAPTURE = 1;

    /**
     * Set when a start request is answered with START_ERROR_STOPPING, and cleared by onStopped
     * before it sends the start again; it is read and written only under mServiceLock.
     */
    private boolean mNeedsStartOnStopped = false;

    //--------------------------------------------
    // 接続する画面で必要な定義
    //--------------------------------------------
    // サービスが接続されているか
    private boolean mServiceConnected = false;

    //--------------------------------------------
    // SOX定義
    //--------------------------------------------
    private DeviceControl mDeviceControl = null;
    private DevicePolicyManager mDPM;
    private ComponentName mEnterpriseReceiver;
    /**
     * True from the DeviceControl session's onSessionStarted until its onSessionEnded.
     */
    private boolean mIsDeviceControlAllowed = false;
    /**
     * Built in startDeviceControl before the DeviceControl, because the DeviceControl constructor
     * takes it.
     */
    private DeviceControl.DeviceControlSessionListener mListener;

    /**
     * サービスを開始させるタスク
     */
    private final Runnable mStartServiceTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread through mHandler. It holds mServiceLock because start()
            // expects its caller to hold it. mCallback is registered before the request is sent,
            // so the onConnected or onStopped reply to this request has a receiver.
            synchronized (mServiceLock) {
                try {
                    mService.registerCallback(mCallback);
                    // サービス開始要求を送る
                    int result = start();
                    // Reply codes from start(): an earlier session still stopping is retried from
                    // onStopped; already started and any other value are treated as fatal.
                    switch (result) {
                    case OruService.START_ERROR_OK:
                        Log.d(TAG, "start ok onServiceConnected.");
                        break;
                    case OruService.START_ERROR_ALREADY_STARTED:
                        throw new InternalError("service is already stareted.");
                    case OruService.START_ERROR_STOPPING:
                        Log.d(TAG, "service is stopping. schdule start on stopped.");
                        mNeedsStartOnStopped = true;
                        break;
                    default:
                        throw new InternalError(String.format("start() failed(%d).", result));
                    }
                } catch (RemoteException err) {
                    Log.e(TAG, err.toString());
                    throw new InternalError("remote exception occured.");
                }
            }
        }
    };

    /**
     * UIスレッドで動くハンドラ
     */
    private final Handler mHandler = new Handler();

    /**
     * Set only by mOnConnected; onDestroy passes its negation to unbindService, so the argument is
     * false only after the service reported a connection.
     */
    private boolean mIsConnected = false;
    
    /**
     * 接続成功を通知するタスク
     */
    private final Runnable mOnConnected = new Runnable() {
        @Override
        public void run() {
            // This must be set before finish(), because onDestroy runs afterwards and reads it to
            // choose the unbindService argument.
            mIsConnected = true;
            // メニューを閉じる通知を送る
            sendMenuCloseMessage();

            // さいごに結果OKで終了しておく
            setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * サービスからのコールバック
     */
    private final IOruServiceCallback mCallback = new IOruServiceCallback.Stub() {

        @Override
        public void onStopRequested() throws RemoteException {

        }

        @Override
        public void onStopped() throws RemoteException {
            // The lock keeps the check and clearing of mNeedsStartOnStopped from interleaving with
            // mStartServiceTask setting it.
            synchronized (mServiceLock) {
                // Only a start deferred by mStartServiceTask is resumed here, once. A second
                // "stopping" reply is not retried again and ends with an error.
                if (mNeedsStartOnStopped) {
                    mNeedsStartOnStopped = false;
                    Log.d(TAG, "start on stopped..");
                    try {
                        int result = start();
                        switch (result) {
                        case OruService.START_ERROR_OK:
                            Log.d(TAG, "start ok onStopped.");
                            break;
                        case OruService.START_ERROR_ALREADY_STARTED:
                            throw new InternalError("service is already stareted.");
                        case OruService.START_ERROR_STOPPING:
                            throw new InternalError("service is stopping.");
                        default:
                            throw new InternalError(String.format("start() failed(%d).", result));
                        }
                    } catch (RemoteException err) {
                        Log.e(TAG, err.toString());
                        throw new InternalError("remote exception occured.");
                    }
                }
            }
        }

        @Override
        public void onInterruptRequested() throws RemoteException {

        }

        @Override
        public void onConnected() throws RemoteException {
            // 画面のUI操作は必ずUIスレッドで行なわれていること
            mHandler.post(mOnConnected);
        }

        @Override
        public void onRebootRequested() throws RemoteException {
        }

        @Override
        public void onRebootPermitted(boolean how) throws RemoteException {
        }

        @Override
        public void onRemoteControlPermitted(int how) throws RemoteException {

        }

        @Override
        public void onRemoteControlRequested(boolean acceptsPermanently) throws RemoteException {

        }

        @Override
        public void onFileListTransferRequested(boolean acceptsPermanently) throws RemoteException {
        }

        @Override
        public void onFileListTransferPermitted(int how) throws RemoteException {
        }

        @Override
        public void onFileTransferReceiveRequested(String[] fileNames) throws RemoteException {
        }

        @Override
        public void onFileTransferError() throws RemoteException {
        }

        @Override
        public void onFileTransferSendRequestedWithDest(String path, String[] fileNames)
                throws RemoteException {
        }

        @Override
        public void onMediaProjectionStopped() throws RemoteException {
            Log.i(TAG, "onMediaProjectionStopped()");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() only marks the activity to close, so the rest of onCreate still runs on an
        // unsupported device.
        if (!CheckTargetDevice.isTargetDevice()) {
            // 対象の端末でない場合は画面を終了する
            finish();
        }
        setContentView(R.layout.connect, R.string.screen_id_connect);

        // アボートボタンを押したとき、確認ダイアログを表示するようにする
        setAbortButton();
    }

    /**
     * サービスに対して、Intent を設定する。
     * サブクラスでオーバーライドすることで、Intent にExtraを設定可能。
     */
    protected void onSetupServiceIntent(Intent intent) {
        // The ODA contexts are initialised and created again on every Intent setup, and
        // findFirstAvailable picks one from them. Only when that pick is an OdaContextEnterprise
        // does this method start device control and the service. For any other context it just
        // forwards the Intent to the superclass.
        synchronized (mServiceLock) {
            OruApplication app = (OruApplication) getApplication();

            // DeviceControl
            app.initOdaContexts();
            IOdaContext[] odaAvailable = app.createOdaContexts();
            IOdaContext odaSelected = OdaContextWrappter.findFirstAvailable(odaAvailable);
            if ( odaSelected instanceof OdaContextEnterprise) {
                Log.d(TAG, "OdaContextEnterprise found");
                // If device control is supported but no session has started yet, the
                // onServiceConnected call below returns early. The session listener calls
                // onServiceConnected again once the session starts.
                if (hasEnterpriseDeviceControl()) {
                    startDeviceControl();
                }
                if (! mServiceConnected) {
                    onServiceConnected();
                }
            }
        }
        super.onSetupServiceIntent(intent);
    }

    @Override
    public void onDestroy() {
        // A start request still waiting in the handler is dropped, so it cannot reach the service
        // after the screen has unbound.
        mHandler.removeCallbacks(mStartServiceTask);
        synchronized (mServiceLock) {
            try {
                mService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The argument is true unless mOnConnected ran, for example true when the screen is
            // closed before the service reports a connection.
            unbindService(!mIsConnected);
        }
        super.onDestroy();
    }

    //-------------------------------------------------
    // 中断確認の結果を受け取るコールバック
    //-------------------------------------------------
    @Override
    protected void onConfirmAbortCompleted(boolean aborted) {
        if (aborted) {
            // The pending start is cancelled before stop(), so a start request cannot follow the
            // stop. The service is then unbound with true whatever the connection state.
            mHandler.removeCallbacks(mStartServiceTask);
            synchronized (mServiceLock) {
                try {
                    mService.stop();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            unbindService(true);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    // onServiceConnected() は DeviceControl のセッション開始時にも呼ばれる
    @Override
    protected void onServiceConnected() {
        // With Enterprise Device Control supported, nothing starts until app.isDeviceControl() is
        // true. Until then a call only returns, and the session listener calls this method again
        // after storing the DeviceControl.
        if (hasEnterpriseDeviceControl()) {
            OruApplication app = (OruApplication) getApplication();
            if (! app.isDeviceControl()) {
                Log.d(TAG, "DeviceControl is not started");
                return;
            }
        }
        synchronized (mServiceLock) {
            // This method is reached from onSetupServiceIntent, the session listener and the
            // superclass, so mServiceConnected makes the start happen once per activity. If the
            // first call is from onSetupServiceIntent, later calls do nothing.
            if (! mServiceConnected) {
                mServiceConnected = true;
                startServiceOnSDKVersion(mServiceIntent);
                // このステップでサービスの開始要求を送る
                mHandler.postDelayed(mStartServiceTask, 1000);
            }
        }
    }

    /**
     * サービスの開始要求を行う
     */
    private int start() throws RemoteException {
        // The endpoint address, port, relay flag and session id, plus the active function,
        // permanent remote-control acceptance and operation log, all come from the SessionState in
        // the Intent that opened this screen. The reception user id is added to them. Callers
        // treat START_ERROR_OK as success and START_ERROR_STOPPING as a deferral; any other code
        // ends in InternalError.
        SessionState state = IntentFactory.getSessionState(getIntent());

        // このメソッドの呼出元でロックを取得すること
        final OperatorEndPoint ep = state.getEndPoint();
        return mService.start(ep.getAddress(), ep.getPortNumber(),
                              ep.getUsesRelay(), ep.getSessionId(),
                              state.getActiveFunction(), state.getAcceptesRemoteControlPermanently(),
                              state.getOperationLog(), getReceptionUserId());
    }

    //-----------------------------------------------------------------
    // メニュー処理
    //-----------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item opens InformationActivity, whatever its id; the item is still passed on
        // to the superclass.
        Intent intent = new Intent(getApplicationContext(), InformationActivity.class);
        startActivity(intent);
        return super.onOptionsItemSelected(item);
    }


    //-----------------------------------------------------------------
    // Sony Enterprise Device Control
    //-----------------------------------------------------------------

    /**
     * Sony Enterprise Device Control がサポートされているかを返す
     * @return true / false
     */
    private boolean hasEnterpriseDeviceControl() {
        new EnterpriseSupport();
        return EnterpriseSupport.isFeatureSupported(EnterpriseSupport.Feature.DEVICE_CONTROL);
    }

    /**
     * Sony Enterprise Device Control と接続する
     */
    private void startDeviceControl() {
        OruApplication app = (OruApplication) getApplication();
        // If the application already reports device control, this returns early, so a repeated
        // setup does not build a second DeviceControl or listener.
        if(app.isDeviceControl()) {
            Log.d(TAG, "startDeviceControl() already started");
            return ;
        }

        mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The component for EnterpriseReceiver in this package is passed as the first
        // DeviceControl constructor argument.
        mEnterpriseReceiver = new ComponentName(getPackageName(), EnterpriseReceiver.class.getName());

        mListener = new DeviceControl.DeviceControlSessionListener() {
            // The callback reads the mDeviceControl field, which is assigned only after this
            // listener object exists.
            public void onSessionStarted() {
                mIsDeviceControlAllowed = true;
                
                OruApplication app = (OruApplication) getApplication();
                // onServiceConnected checks app.isDeviceControl() before starting anything, so the
                // DeviceControl is stored in the application before that call.
                app.setDeviceControl(mDeviceControl);

                // サービスがまだ接続されていなければ接続する
                if (!mServiceConnected) {
                    Log.d(TAG, "onSessionStarted() call onServiceConnected");
                    onServiceConnected();
                }
            }

            public void onSessionEnded(boolean isUserAction) {
                mIsDeviceControlAllowed = false;
            }
        };

        // The context list is built and searched again here, so a DeviceControl is created only
        // when the selection is still an OdaContextEnterprise; otherwise mDeviceControl stays
        // null.
        IOdaContext[] odaAvailable = app.createOdaContexts();
        IOdaContext odaSelected = OdaContextWrappter.findFirstAvailable(odaAvailable);
        if ( odaSelected instanceof OdaContextEnterprise) {
            mDeviceControl = new DeviceControl(mEnterpriseReceiver, getApplicationContext(), mListener);
        }
    }

}
