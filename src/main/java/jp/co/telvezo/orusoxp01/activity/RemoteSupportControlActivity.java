/*
 * Runs the remote support control screen and turns requests from the Oru service into on-screen
 * prompts. Service callbacks arrive on mCallback, set static pending flags and post dialog tasks
 * to mHandler, so view work runs on the handler's looper. The user's answer goes back to the
 * service through the permit helpers, and then the task is moved to the background. Each show task
 * reads mPaused under mPausedLock. onPause and onResume write mPaused under the same lock and
 * pause or resume the dialogs, and a separately bound floating-view service is started while the
 * screen is paused and stopped when it resumes.
 */
package jp.co.telvezo.orusoxp01.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.telvezo.oru.util.SuspendableDialog;
import jp.co.telvezo.orusoxp01.CheckTargetDevice;
import jp.co.telvezo.orusoxp01.FloatingIconViewService;
import jp.co.telvezo.orusoxp01.IntentFactory;
import jp.co.telvezo.orusoxp01.OruApplication;
import jp.co.telvezo.orusoxp01.OruService;
import jp.co.telvezo.orusoxp01.R;
import jp.co.telvezo.orusoxp01.service.IFloatingIconView;
import jp.co.telvezo.oru.service.IOruServiceCallback;

/**
 * リモートサポートを行うためのコントロール画面です。
 *
 */
public class RemoteSupportControlActivity extends ServiceBindedActivity {

    private final String TAG = "RemoteSupportControlActivity";

    /**
     * 割込みが行われたかどうかを表します。
     */
    protected boolean mInterrupt = false;

    /**
     * Remembers that startInterruptService was called last, with no stop since. The connection
     * callback reads it so that a start requested before the floating-view service connected is
     * replayed once the binder is available.
     */
    private boolean mIsStarting = false;

    /**
     * チェックボックス「次回より確認しない」
     */
    protected CheckBox mConfirmNextTimeCheckBox = null;
    /**
     * Checkbox inside the file-list transfer dialog, assigned when that dialog is built in
     * onCreate. Both answer handlers and onRequestPermissionsResult read its state at the moment
     * of the answer, not when the dialog was shown.
     */
    protected CheckBox mFileListTransferConfirmNextTimeCheckBox = null;

    /**
     * Oruの停止処理中に表示するダイアログ
     */
    protected ProgressDialog mStopProgressDialog = null;

    /**
     * Oruの割込み処理中に表示するダイアログ
     */
    protected ProgressDialog mInterruptProgressDialog = null;

    /**
     * リモートコントロールの許可を求めるダイアログ
     */
    protected SuspendableDialog mRemoteControlPermissionDialog = null;

    /**
     * リブートの許可を求めるダイアログ
     */
    protected SuspendableDialog mRebootPermissionDialog = null;

    /**
     * ファイル一覧転送の許可を求めるダイアログ
     */
    protected SuspendableDialog mFileListTransferPermissionDialog = null;

    /**
     * ファイル送信の許可を求めるダイアログ
     */
    protected SuspendableDialog mFileTransferSendConfirmDialog = null;

    /**
     * ファイル受信の許可を求めるダイアログ
     */
    protected SuspendableDialog mFileTransferReceiveConfirmDialog = null;

    /**
     * ファイル送信毎に確認ダイアログに表示するファイルリスト
     */
    protected ListView mSendConfirmListView = null;

    /**
     * ファイル転送毎に確認ダイアログに表示するファイルリスト
     */
    protected ListView mRecvConfirmListView = null;

    /**
     * Wraps the VoIP start prompt. Unlike the other prompts it has no pending request flag; only
     * mIsShowVoipPermissionDialog decides whether onResume resumes it.
     */
    protected SuspendableDialog  mVoipConfirmDialog = null;


    /**
     * These flags are static, so they outlive any single instance of this activity and are seen by
     * a recreated one. onPause reads the first three to skip starting the floating view, and
     * onResume reads the mIsShow ones to decide which dialogs to resume.
     */
    protected static boolean mIsShowInformation = false;
    protected static boolean mIsShowLicense = false;
    protected static boolean mIsShowEula = false;
    protected static boolean mIsShowRemoteControlPermissionDialog= false;
    protected static boolean mIsShowFileListTransferPermissionDialog = false;
    protected static boolean mIsShowFileTransferSendConfirmDialog = false;
    protected static boolean mIsShowFileTransferReceiveConfirmDialog = false;
    protected static boolean mIsShowVoipPermissionDialog = false;

    /**
     * Set to true by a request callback and back to false by the matching permitted callback. The
     * show tasks copy the current value into the matching mIsShow flag, so a request already
     * settled before its task runs is not resumed later by onResume.
     */
    protected static boolean mHasPendingRemoteControlRequest = false;
    protected static boolean mHasPendingFileListTransferRequest = false;
    protected static boolean mHasPendingFileTransferSendRequest = false;
    protected static boolean mHasPendingFileTransferReceiveRequest = false;

    /**
     * アクティビティの一時停止状態を表します。
     */
    protected boolean mPaused = true;

    /**
     * アクティビティの一時停止状態判定と各ダイアログ表示に対応でのロックとして使用します。
     */
    protected final Object mPausedLock = new Object();

    /**
     * {@link IOruServiceCallback#onStopped()} が呼ばれた場合は true
     */
    protected boolean mOnStoppedCalled = false;

    /**
     * MediaProjection 生成時のオブジェクトロック
     */
    protected final Object mMediaProjectionLock = new Object();

    /**
     * MediaProjection 生成時
     */
    protected static boolean mMediaProjectionStopped = false;
    /**
     * Cleared in both onActivityResult and onConfirmAbortCompleted so that the next screen-capture
     * permission request is not blocked.
     */
    protected static boolean mIsShowMediaProjectionPermissionDialog = false;

    /**
     * 画面キャプチャ取得を開始する場合に振り分けるためのリクエストコード
     */
    private static final int REQUEST_SCREEN_CAPTURE = 1;

    /**
     * リクエストコード RTCのVoIP状態 開始
     */
    private static final int RTC_VOIP_REQUEST_START = 0;

    /**
     * リクエストコード RTCのVoIP状態 ミュート
     */
    private static final int RTC_VOIP_REQUEST_MUTE_ON = 1;

    /**
     * リクエストコード RTCのVoIP状態 ミュート解除
     */
    private static final int RTC_VOIP_REQUEST_MUTE_OFF = 2;

    /**
     * リクエストコード RECORD_AUDIO
     */
    private static final int REQUEST_CODE_RECORD_AUDIO = 0;

    /**
     * リクエストコード WRITE_EXTERNAL_STORAGE
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_STATE = 1;

    /**
     * ハンドラ
     */
    protected static final Handler mHandler = new Handler();

    /**
     * Null until the floating-view service connects and again after it disconnects. Every method
     * that calls it checks for null first, so calls made before connection are silently skipped.
     */
    private IFloatingIconView mInterruptService = null;
    /**
     * Non-null from a successful bindService until onServiceDisconnected. bindInterruptService
     * refuses to run while it is set, and unbindInterruptService only unbinds while it is set.
     */
    private Intent mInterruptServiceIntent = null;
    private final ServiceConnection mInterruptServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only becomes usable here, so the current interrupt-wait state is pushed
            // first. Then a start that was requested earlier (mIsStarting still true) is replayed.
            mInterruptService = IFloatingIconView.Stub.asInterface(service);
            interruptWaitView(mInterrupt);
            if(mIsStarting) {
                startInterruptService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the intent lets bindInterruptService be called again without throwing, and
            // makes unbindInterruptService skip unbindService for a connection that is already
            // gone.
            mInterruptServiceIntent = null;
            mInterruptService = null;
        }
    };

    /**
     * Oruサービスのコールバック
     */
    protected final IOruServiceCallback mCallback = new IOruServiceCallback.Stub() {
        @Override
        public void onConnected() throws RemoteException {
            // Do nothing.
        }
        @Override
        public void onStopRequested() throws RemoteException {
            // Do nothing.
        }
        @Override
        public void onStopped() throws RemoteException {
            // onDestroy reads this flag: if the service never reported a stop, onDestroy sends the
            // stop and clear intents itself.
            mOnStoppedCalled = true;
        }
        @Override
        public void onRemoteControlRequested(boolean acceptsPermanently) throws RemoteException {
            Log.d(TAG, "onRemoteControlRequested");

            // The pending flag is set before anything is posted. The show task then copies true
            // into mIsShowRemoteControlPermissionDialog, which lets onResume resume the prompt if
            // the screen was paused.
            mHasPendingRemoteControlRequest = true;
            Log.d(TAG, String.format("mHasPendingRemoteControlRequest is %s", String.valueOf(mHasPendingRemoteControlRequest)));

            // The checkbox update is posted instead of run directly because this callback may
            // arrive off the handler's thread. It is posted before the show task, and the handler
            // runs these two posts in order, so the box is set before the dialog appears.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mConfirmNextTimeCheckBox.setChecked(acceptsPermanently);
                }
            });

            // 画面を表示
            mHandler.post(mShowRemoteControlPermissionDialogTask);
        }
        @Override
        public void onRemoteControlPermitted(int how) throws RemoteException {
            Log.d(TAG, String.format("onRemoteControlPermitted(%d)", how));
            // Clearing the flag here means that if this answer arrives before a queued show task
            // runs, that task copies false into mIsShowRemoteControlPermissionDialog and onResume
            // will not resume the prompt.
            mHasPendingRemoteControlRequest = false;
            Log.d(TAG, String.format("mHasPendingRemoteControlRequest is %s", String.valueOf(mHasPendingRemoteControlRequest)));

            // Only a cancel by the operator closes the dialog and moves the task back. Any other
            // value only clears the pending flag.
            if (how == OruService.REMOTE_CONTROL_PERMISSION_CANCELED_BY_PEER) {
                // ダイアログを閉じて、画面を終了させる.
                mHandler.post(mDismissRemoteControlPermissionDialogTask);
            }
        }
        @Override
        public void onRebootRequested() throws RemoteException {
            Log.d(TAG, "onRebootRequested");

            // 画面を表示
            mHandler.post(mShowRebootPermissionDialogTask);
        }
        @Override
        public void onRebootPermitted(boolean permitted) throws RemoteException {
            Log.d(TAG, String.format("onRebootPermitted(%s)", String.valueOf(permitted)));

            // The dismiss task is posted whether permitted is true or false. It hides the reboot
            // dialog and moves the task back in both cases.
            mHandler.post(mDismissRebootPermissionDialogTask);
        }
        @Override
        public void onInterruptRequested() throws RemoteException {
            Log.d(TAG, "onInterruptRequested");

            // Only the progress dialog is shown; nothing here dismisses it apart from onDestroy.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "show interrupt progress...");
                    try {
                        // show throws BadTokenException when the activity window can no longer
                        // host a dialog. That case is only logged, so a late interrupt request
                        // cannot crash the handler thread.
                        mInterruptProgressDialog.show();
                        Log.d(TAG, "show interrupt progress done.");
                    } catch (WindowManager.BadTokenException e) {
                        // ダイアログの表示に失敗した場合は特段の処置は行わない.
                        Log.d(TAG, "show interrupt progress failed.");
                    }
                }
            });
        }

        @Override
        public void onFileListTransferRequested(boolean bNextConfirm) throws RemoteException {
            Log.d(TAG, "onFileListTransferRequested");

            // Same pattern as remote control: the flag is set before the posts so the show task
            // records that the dialog should be resumed.
            mHasPendingFileListTransferRequest = true;
            Log.d(TAG, String.format("mHasPendingFileListTransferRequest is %s", String.valueOf(mHasPendingFileListTransferRequest)));

            // ダイアログに現在の設定状態を反映させる
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Reflects the service-side "do not confirm next time" value in the checkbox
                    // before the dialog is shown, using the same post ordering as the
                    // remote-control request.
                    mFileListTransferConfirmNextTimeCheckBox.setChecked(bNextConfirm);
                }
            });

            // 画面を表示
            mHandler.post(mShowFileListTransferPermissionDialogTask);
        }

        @Override
        public void onFileListTransferPermitted(int how) throws RemoteException {
            Log.d(TAG, String.format("onFileListTransferPermitted(%d)", how));
            mHasPendingFileListTransferRequest = false;
            Log.d(TAG, String.format("mHasPendingFileListTransferRequest is %s", String.valueOf(mHasPendingFileListTransferRequest)));

            // Same rule as for remote control: only a cancel by the operator posts the dismiss task.
            if (how == OruService.FILELIST_TRANSFER_PERMISSION_CANCELED_BY_PEER) {
                // ダイアログを閉じて、画面を終了させる.
                mHandler.post(mDissmissFileListTransferPermissionDialogTask);
            }
        }

        @Override
        public void onFileTransferReceiveRequested(String[] fileNames) throws RemoteException {
            Log.d(TAG, "onFileTransferReceiveRequested");

            // This receive-request callback uses the send-side pending flag, fills
            // mSendConfirmListView and shows the send confirmation dialog. The variant with a
            // destination further below fills the receive-side list and dialog.
            mHasPendingFileTransferSendRequest = true;

            // リストビューにファイルリストを表示
            List<String> members = new ArrayList<String>(Arrays.asList(fileNames));
            // The adapter is built on the calling thread and only setAdapter is posted. The copy
            // into a new ArrayList keeps the list independent of the caller's array; a null
            // fileNames makes Arrays.asList throw NullPointerException after the pending flag is
            // already set.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, members);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSendConfirmListView.setAdapter(adapter);
                }
            });

            // 画面を表示
            mHandler.post(mShowFileTransferSendConfirmDialogTask);
        }

        @Override
        public void onFileTransferError() throws RemoteException {
            Log.d(TAG, "onFileTransferReceiveRequested");
        }

        @Override
        public void onFileTransferSendRequestedWithDest(String destDir, String[] fileNames) throws RemoteException {
            Log.d(TAG, "onFileTransferReceiveRequested");

            // Sets the receive-side pending flag, so mShowFileTransferReceiveConfirmDialogTask
            // records the receive dialog for resumption. The destDir argument is not used here.
            mHasPendingFileTransferReceiveRequest = true;

            // リストビューにファイルリストを表示
            List<String> members = new ArrayList<String>(Arrays.asList(fileNames));
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, members);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Same ordering as the other callbacks: the list is filled by the first post
                    // and the dialog is shown by the second.
                    mRecvConfirmListView.setAdapter(adapter);
                }
            });

            // 画面を表示
            mHandler.post(mShowFileTransferReceiveConfirmDialogTask);
        }

        @Override
        public void onMediaProjectionStopped() throws RemoteException {
            // Do nothing.
        }
    };

    /**
     * ダイアログを表示するタスクです。
     */
    protected final Runnable mShowRemoteControlPermissionDialogTask = new Runnable() {
        @Override
        public void run() {
            // Once finish() has been called no new prompt is shown. The pending flag stays as it
            // is.
            if(!isFinishing()) {
                // Holding mPausedLock keeps onPause or onResume from changing mPaused between the
                // flag copy and the show call, so show receives the paused state that was in
                // effect at that moment.
                synchronized(mPausedLock) {
                     mIsShowRemoteControlPermissionDialog = mHasPendingRemoteControlRequest;
                     Log.d(TAG, String.format("mIsShowRemoteControlPermissionDialog is %s", String.valueOf(mIsShowRemoteControlPermissionDialog)));

                    mRemoteControlPermissionDialog.show(mPaused);
                }
            }
        }
    };

    /**
     * ダイアログを非表示にするタスクです。
     */
    protected final Runnable mDismissRemoteControlPermissionDialogTask = new Runnable() {
        @Override
        public void run() {
            // Used only for a cancel by the operator. The dialog's own answer buttons call
            // hideDialogAndActivity directly.
            hideDialogAndActivity(mRemoteControlPermissionDialog);
        }
    };

    /**
     * ダイアログを表示するタスクです。（ファイル一覧転送許可）
     */
    protected final Runnable mShowFileListTransferPermissionDialogTask = new Runnable() {
        @Override
        public void run() {
            if(!isFinishing()) {
                synchronized(mPausedLock) {
                    // The flag copy and show follow the same rule as
                    // mShowRemoteControlPermissionDialogTask, with its paused state read under
                    // mPausedLock.
                    mIsShowFileListTransferPermissionDialog = mHasPendingFileListTransferRequest;
                    Log.d(TAG, String.format("mIsShowFileListTransferPermissionDialog is %s", String.valueOf(mIsShowFileListTransferPermissionDialog)));
                    mFileListTransferPermissionDialog.show(mPaused);
                }
            }
        }
    };

    /**
     * ダイアログを非表示にするタスクです。（ファイル一覧転送許可）
     */
    protected final Runnable mDissmissFileListTransferPermissionDialogTask = new Runnable() {
        @Override
        public void run() {
            hideDialogAndActivity(mFileListTransferPermissionDialog);
        }
    };

    /**
     * ダイアログを表示するタスクです。（ファイル送信）
     */
    protected final Runnable mShowFileTransferSendConfirmDialogTask = new Runnable() {
        @Override
        public void run() {
            if(!isFinishing()) {
                synchronized(mPausedLock) {
                    // Copies the send-side pending flag. The callback named for a receive request
                    // is the one that sets this flag and posts this task.
                    mIsShowFileTransferSendConfirmDialog = mHasPendingFileTransferSendRequest;
                    mFileTransferSendConfirmDialog.show(mPaused);
                }
            }
        }
    };

    /**
     * ダイアログを非表示にするタスクです。（ファイル送信）
     */
    protected final Runnable mDissmissFileTransferSendConfirmDialogTask = new Runnable() {
        @Override
        public void run() {
            hideDialogAndActivity(mFileTransferSendConfirmDialog);
        }
    };

    /**
     * ダイアログを表示するタスクです。（ファイル受信）
     */
    protected final Runnable mShowFileTransferReceiveConfirmDialogTask = new Runnable() {
        @Override
        public void run() {
            if(!isFinishing()) {
                synchronized (mPausedLock) {
                    // Copies the receive-side pending flag, which only
                    // onFileTransferSendRequestedWithDest sets, and shows the dialog with the
                    // current paused state.
                    mIsShowFileTransferReceiveConfirmDialog = mHasPendingFileTransferReceiveRequest;
                    mFileTransferReceiveConfirmDialog.show(mPaused);
                }
            }
        }
    };

    /**
     * ダイアログを非表示にするタスクです。（ファイル受信）
     */
    protected final Runnable mDissmissFileTransferReceiveConfirmDialogTask = new Runnable() {
        @Override
        public void run() {
            hideDialogAndActivity(mFileTransferReceiveConfirmDialog);
        }
    };

    protected final Runnable mShowVoipConfirmDialogTask = new Runnable() {
        @Override
        public void run() {
            if(!isFinishing()) {
                synchronized(mPausedLock) {
                    // The flag is set to true unconditionally because the VoIP prompt comes from
                    // the local menu, not from a service request with a pending flag.
                    mIsShowVoipPermissionDialog = true;
                    mVoipConfirmDialog.show(mPaused);
                }
            }
        }
    };

    /**
     * リブート許可ダイアログを表示するタスクです。
     */
    protected final Runnable mShowRebootPermissionDialogTask = new Runnable() {
        @Override
        public void run() {
            // Unlike the other show tasks, this one has no isFinishing check and no mIsShow flag;
            // onResume resumes the reboot dialog every time.
            synchronized (mPausedLock) {
                mRebootPermissionDialog.show(mPaused);
            }
        }
    };

    /**
     * リブート許可ダイアログを閉じるタスク
     */
    protected final Runnable mDismissRebootPermissionDialogTask = new Runnable() {
        @Override
        public void run() {
            hideDialogAndActivity(mRebootPermissionDialog);
        }
    };

    /**
     * onCreate builds every dialog and progress dialog and checks whether the launch intent is an
     * interrupt wait, then binds the floating-view service. All of these fields are used later in
     * onPause, onResume and onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!CheckTargetDevice.isTargetDevice()) {
            // finish() does not return from onCreate. The remaining setup still runs, so the
            // dialog fields that onPause and onDestroy use without null checks are set even on a
            // non-target device.
            finish();
        }

        // The persisted "next confirm" setting seeds the file-list checkbox. The remote-control
        // checkbox starts unchecked and is set later from each request.
        boolean filelistNextConfirmFlag = ((OruApplication)getApplication()).getFileListTransferPermissionNextConfirmFlag();

        mStopProgressDialog = createStopProgressDialog();
        mInterruptProgressDialog = createInterruptProgressDialog();
        mRemoteControlPermissionDialog = new SuspendableDialog(
                createRemoteControlPermissionDialog(false));
        mRebootPermissionDialog = new SuspendableDialog(
                createRebootPermissionDialog());
        mFileListTransferPermissionDialog = new SuspendableDialog(
                createFileListTransferPermissionDialog(filelistNextConfirmFlag));
        mFileTransferSendConfirmDialog = new SuspendableDialog(
                createFileTransferSendConfirmDialog());
        mFileTransferReceiveConfirmDialog = new SuspendableDialog(
                createFileTransferReceiveConfirmDialog());
        mVoipConfirmDialog = new SuspendableDialog(
                createVoipPermissionDialog());

        // 割込み待ちで起動されているかをチェック
        if(IntentFactory.isRemoteControlInterruptedWait(getIntent())) {
            // The interrupt-wait state is only ever turned on here. The connection callback passes
            // it to the floating-view service, and the information screen intent carries it.
            mInterrupt = true;
        }

        bindInterruptService();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // This repeats the onCreate device and interrupt-wait checks for configuration changes
        // this activity handles itself; it does not rebuild the dialogs.
        if(!CheckTargetDevice.isTargetDevice()) {
            finish();
        }

        // 割込み待ちで起動されているかをチェック
        if(IntentFactory.isRemoteControlInterruptedWait(getIntent())) {
            mInterrupt = true;
        }
    }

    /**
     * パーミッションのリクエスト結果を受け取る
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes here are separate from activity-result codes, so
        // REQUEST_CODE_WRITE_EXTERNAL_STORAGE_STATE and REQUEST_SCREEN_CAPTURE can both be 1
        // without clashing.
        if (requestCode == REQUEST_CODE_RECORD_AUDIO) {
            // 結果として許可もしくは拒否が各(permissions)に対して対応する(grantResults)に配列される
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Each request asks for exactly one permission, so success needs a single GRANTED
                // entry. An empty result array, as returned when the request is interrupted, falls
                // into the denied branch.
                Log.i(TAG, "RECORD_AUDIO permission has been granted.");

                // Same effect as tapping Yes when the permission was already held: start VoIP,
                // then move the task back.
                setVoipState(RTC_VOIP_REQUEST_START);
                hide();
            } else {
                Log.i(TAG, "RECORD_AUDIO permission was not granted.");
            }
        } else if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE_STATE) {
            // 結果として許可もしくは拒否が各(permissions)に対して対応する(grantResults)に配列される
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "WRITE_EXTERNAL_STORAGE permission has been granted.");
                // The checkbox is read now, after the system prompt closes, so its state at tap
                // time carries over because nothing else changes it meanwhile.
                setFileListPermission(true, mFileListTransferConfirmNextTimeCheckBox.isChecked());

                ((OruApplication)getApplication()).setIsFirstFileListTransferPermissionDialog(false);

            } else {
                // A denial reports "not accepted" to the service and also persists false as the
                // next-confirm flag through setFileListPermission.
                setFileListPermission(false, false);
                Log.i(TAG, "WRITE_EXTERNAL_STORAGE permission was not granted.");
            }

            // The task is moved back whether or not storage access was granted, which finishes the
            // flow that the Yes handler left open.
            hide();
        } else {
            // Any other request code is left to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 再開ボタンを設定します。
     */
    @Override
    protected void setResumeButton() {
        // The view may be missing from the current layout, in which case no listener is set. A
        // click finishes this screen with RESULT_CANCELED.
        View view = findViewById(R.id.bt_resume);
        if(view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // mPaused is changed under the lock first, so any show task that runs afterwards passes
        // true. Then every dialog wrapper is told to pause.
        synchronized (mPausedLock) { mPaused = true; }
        mRemoteControlPermissionDialog.pause();
        mRebootPermissionDialog.pause();
        mFileListTransferPermissionDialog.pause();
        mFileTransferSendConfirmDialog.pause();
        mFileTransferReceiveConfirmDialog.pause();
        mVoipConfirmDialog.pause();

        // 情報・ライセンス・EULA 画面の表示による pause は無視する.
        if (!mIsShowInformation && !mIsShowLicense && !mIsShowEula && !isFinishing()) {
            // The floating view is started only for a pause caused by leaving this screen for
            // something other than the information, license or EULA screens, and not while
            // finishing.
            startInterruptService();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only dialogs whose mIsShow flag is still true are resumed. Answering a dialog clears its
        // flag, so an answered prompt does not come back.
        synchronized (mPausedLock) { mPaused = false; }
        Log.d(TAG, String.format("mIsShowRemoteControlPermissionDialog is %s", String.valueOf(mIsShowRemoteControlPermissionDialog)));
        if (mIsShowRemoteControlPermissionDialog) {
            mRemoteControlPermissionDialog.resume();
        }

        if (mIsShowFileListTransferPermissionDialog) {
            mFileListTransferPermissionDialog.resume();
        }

        if (mIsShowFileTransferSendConfirmDialog) {
            mFileTransferSendConfirmDialog.resume();
        }

        if (mIsShowFileTransferReceiveConfirmDialog) {
            mFileTransferReceiveConfirmDialog.resume();
        }
        // The reboot dialog has no show flag and is resumed on every resume.
        mRebootPermissionDialog.resume();

        if (mIsShowVoipPermissionDialog) {
            mVoipConfirmDialog.resume();
        }

        // The floating view is only needed while this screen is hidden, so it is stopped whenever
        // the screen is back in front.
        stopInterruptService();
    }

    @Override
    public void onDestroy() {
        // The callback is unregistered first so no new dialog task is posted while the dialogs are
        // being dismissed below.
        synchronized(mServiceLock) {
            try {
                if(mService != null) {
                    mService.unregisterCallback(mCallback);
                }
            } catch (RemoteException e) {
                Log.e(TAG,e.toString());
            }
        }

        // All dialogs are dismissed before the activity goes away, so their windows are not left
        // attached to a destroyed activity.
        mStopProgressDialog.dismiss();
        mInterruptProgressDialog.dismiss();
        mRemoteControlPermissionDialog.dismiss();
        mRebootPermissionDialog.dismiss();
        mFileListTransferPermissionDialog.dismiss();
        mFileTransferSendConfirmDialog.dismiss();
        mFileTransferReceiveConfirmDialog.dismiss();
        mVoipConfirmDialog.dismiss();

        if (!IntentFactory.isRemoteControlInterruptedWait(getIntent())) {
            // サービスが停止していない場合は停止させる.
            if (!mOnStoppedCalled) {
                // The service never reported a stop, so the floating view is stopped and the clear
                // intent is sent. In interrupt-wait mode only the floating view is stopped,
                // leaving the session in place.
                Log.d(TAG, "onDestroy() called, but the service is not stopped. stop services.");
                startServiceOnSDKVersion(IntentFactory.createStopInterruptedViewIntent(this));
                startServiceOnSDKVersion(IntentFactory.createClearIntent(this));
            }
        } else {
            // 割込み待ちの場合は割込みアラートの表示のみ停止する.
            startServiceOnSDKVersion(IntentFactory.createStopInterruptedViewIntent(this));
        }

        // getChangingConfigurations is nonzero when the activity is being recreated for a
        // configuration change. In that case only the floating view is stopped and the unbind is
        // skipped; on a real destroy the service is unbound.
        if (getChangingConfigurations() == 0) {
            unbindInterruptService();
        } else {
            stopInterruptService();
        }

        Log.e(TAG, "onDestroy()");

        super.onDestroy();
    }

    /**
     * 終了確認の完了時に呼び出されます。
     */
    @Override
    protected void onConfirmAbortCompleted(boolean aborted) {
        //----------------------------------------------------------
        // get consistency about MediaProjection related instances.
        synchronized(mMediaProjectionLock) {
            if(mMediaProjectionStopped) {
                // 次回の画面キャプチャ処理を可能にするため、必ず false に戻す.
                mIsShowMediaProjectionPermissionDialog = false;

                // Only an aborted confirmation asks the service to drop its pending
                // MediaProjection and clears the stopped flag. A completed one leaves
                // mMediaProjectionStopped set.
                if(aborted) {
                    // 直前の MediaProjection のインスタンスは破棄する.
                    synchronized (mServiceLock) {
                        // This takes mServiceLock while holding mMediaProjectionLock, so any other
                        // code that takes both locks needs the same order to avoid deadlock.
                        try {
                            if (mService != null) {
                                mService.cancelMediaProjectionIntent();
                            }
                        } catch (RemoteException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                    mMediaProjectionStopped = false;
                }
            }
        }

        // After an abort the session stays, so the floating view is stopped even if the screen was
        // not resumed.
        if(aborted) {
            stopInterruptService();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the screen-capture result is handled here, and every result, including this one, is
        // still passed to the base class afterwards.
        switch(requestCode) {
            case REQUEST_SCREEN_CAPTURE:
                // Anything other than RESULT_OK with an Intent counts as a refusal. Only the
                // dialog flag is cleared, and mMediaProjectionStopped keeps its value.
                if (resultCode != Activity.RESULT_OK || data == null) {
                    // 画面キャプチャは許可されなかったのでキャンセルとする.
                    mIsShowMediaProjectionPermissionDialog = false;
                } else {
                    // The service is updated first under mServiceLock, and the flags are cleared
                    // afterwards under mMediaProjectionLock. The two locks are not nested here.
                    synchronized (mServiceLock) {
                        // サービス側の MediaProjection を更新させる.
                        try {
                            if (mService != null) {
                                mService.updateMediaProjectionIntent();
                            }
                        } catch (RemoteException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                    synchronized (mMediaProjectionLock) {
                        // MediaProjection を更新したので停止フラグとダイアログ表示フラグを clear する.
                        mMediaProjectionStopped = false;
                        // Clearing both flags together under the lock keeps
                        // onConfirmAbortCompleted from seeing a stopped projection with its dialog
                        // flag already cleared.
                        mIsShowMediaProjectionPermissionDialog = false;
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onServiceConnected() {
        synchronized(mServiceLock) {
            try {
                // mService is used without a null check, which relies on this hook running only
                // once the base class has a bound service. Service callbacks reach this activity
                // only after this registration.
                mService.registerCallback(mCallback);
            } catch (RemoteException e) {
                Log.e(TAG,e.toString());
            }
        }
    }

    /**
     * インターセプト用のサービスをバインドします。
     *
     * @throws InternalError アプリケーション内部エラーが発生した
     */
    public void bindInterruptService() throws InternalError {
        // Calling this a second time without a disconnect throws InternalError instead of binding
        // twice with the same connection object.
        if(mInterruptServiceIntent != null) {
            throw new InternalError("mInterruptServiceIntent != null");
        }
        mInterruptServiceIntent = new Intent(RemoteSupportControlActivity.this, FloatingIconViewService.class);
        // On bind failure the intent is reset before throwing, so the precondition check above
        // allows a later retry.
        if(!bindService(mInterruptServiceIntent, mInterruptServiceConnection, BIND_AUTO_CREATE)) {
            mInterruptServiceIntent = null;
            throw new InternalError("bindService(InterruptRequestViewService) failed.");
        }
        // The same intent is also passed to startServiceOnSDKVersion after a successful bind.
        startServiceOnSDKVersion(mInterruptServiceIntent);
    }

    /**
     * インターセプト用のサービスをバインド解除します。
     */
    public void unbindInterruptService() {
        // mInterruptServiceIntent is left set after unbinding, so a later bindInterruptService on
        // this instance throws unless onServiceDisconnected has cleared it.
        if(mInterruptServiceIntent != null) {
            unbindService(mInterruptServiceConnection);
        }
    }

    /**
     * インターセプト用のView表示スタートします。
     */
    public void startInterruptService() {
        // The flag is set before the null check, so a start requested while the service is still
        // connecting is replayed by the connection callback.
        mIsStarting = true;
        if(mInterruptService != null) {
            try {
                mInterruptService.start();
            } catch (RemoteException e) {
                Log.e(TAG,e.toString());
            }
        }
    }

    /**
     * インターセプト用のView表示ストップします。
     */
    public void stopInterruptService() {
        // Clearing the flag also cancels a start that is still waiting for the service connection.
        mIsStarting = false;
        if(mInterruptService != null) {
            try {
                mInterruptService.stop();
            } catch (RemoteException e) {
                Log.e(TAG,e.toString());
            }
        }
    }

    /**
     * インターセプト用のView表示フラグ設定
     *
     * @param interrupt 表示フラグ
     */
    public void interruptWaitView(boolean interrupt) {
        // Without a connected service the call is dropped. The connection callback passes
        // mInterrupt again when the service connects.
        if(mInterruptService != null) {
            try {
                mInterruptService.interrupt(interrupt);
            } catch (RemoteException e) {
                Log.e(TAG,e.toString());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuitem_info_details:
                // The flag is set before startActivity so the onPause caused by opening the
                // information screen does not start the floating view.
                mIsShowInformation = true;
                startActivity(IntentFactory.createRemoteSupportInformationIntent(getApplicationContext(), mInterrupt));
                break;
            case R.id.menuitem_voip:
                Log.d(TAG, "menuitem voip was selected.");
                // Posted instead of run directly so the VoIP dialog goes through the same handler
                // and paused-state logic as the service-driven prompts.
                mHandler.post(mShowVoipConfirmDialogTask);
                break;
            case R.id.menuitem_mute:
                Log.d(TAG, "menuitem mute was selected.");
                // The current mute state comes from the application object, so each selection
                // toggles it: unmuted asks for mute on (request 1), muted asks for mute off
                // (request 2).
                if (((OruApplication)getApplication()).getIsMuteOn() == false) {
                    setVoipState(RTC_VOIP_REQUEST_MUTE_ON);
                } else {
                    setVoipState(RTC_VOIP_REQUEST_MUTE_OFF);
                }
                break;
        }
        // The base class is always given the selected item as well, including for the three items
        // handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * 停止中ダイアログを表示して Oru を停止します。
     */
    @Override
    protected void onConfirmAbortAccepted() {
        // The progress dialog is shown before the stop call and stays up until onDestroy dismisses
        // it.
        mStopProgressDialog.show();

        synchronized(mServiceLock) {
            try {
                // mService is not null-checked here; a RemoteException is only printed.
                mService.stop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * サービスにリモートコントロールの許可結果を返送する。
     */
    protected void setRemoteControlPermission(boolean accepted, boolean acceptsPermanently) {
        try {
            // The two booleans are merged into one int flag by OruService, and that int is what
            // the service receives.
            int how = OruService.getRemoteControlPermissionFlag(accepted, acceptsPermanently);
            mService.permitRemoteControl(how);
        } catch (RemoteException e) {
            Log.e(TAG,e.toString());
        }
    }

    /**
     * FileListTransfer 許可フラグを設定してサービスに返送する。
     * @param accepted
     * @param acceptsPermanently
     */
    protected void setFileListPermission(boolean accepted, boolean acceptsPermanently) {
        ((OruApplication)getApplication()).setFileListTransferPermissionNextConfirmFlag(acceptsPermanently);

        // The next-confirm setting was persisted above before this call, so it is saved even if
        // the remote call fails.
        try {
            int how = OruService.getFileListTransferPermissionFlag(accepted, acceptsPermanently);
            mService.permitFileListTransfer(how);
        } catch (RemoteException e) {
            Log.e(TAG,e.toString());
        }
    }

    /**
     * ファイル送信に対する操作結果をサービスに返送する。
     *
     */
    protected void confirmFileTransferSend(boolean accepted) {
        try {
            // The boolean result goes straight to the service; this is the send-side answer that
            // onFileTransferReceiveRequested asked for.
            mService.permitFileTransfer(accepted);
        } catch (RemoteException e) {
            Log.e(TAG,e.toString());
        }
    }

    /**
     * ファイル受信に対する操作結果をサービスに返送する。
     */
    protected void confirmFileTransferReceive(boolean accepted) {
        try {
            // Answers the request raised by onFileTransferSendRequestedWithDest.
            mService.permitFileTransferWithDest(accepted);
        } catch (RemoteException e) {
            Log.e(TAG,e.toString());
        }
    }

    /**
     * サービスに VoIP 状態のリクエストを送る。
     *
     * @param request リクエストコード
     */
    private void setVoipState(int request) {
        try {
            // request is one of the RTC_VOIP_REQUEST codes 0, 1 or 2. Failures are printed, not
            // logged with TAG.
            mService.setVoipStateFromApp(request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * サービスにリモート Reboot を返送する。
     *
     * @param accepted
     */
    protected void setRebootPermission(boolean accepted) {
        try {
            mService.permitReboot(accepted);
        } catch (RemoteException e) {
            Log.e(TAG,e.toString());
        }
    }

    /**
     * リモートコントロールの許可確認ダイアログを生成して返します。
     *
     * @param acceptsPermanently 次回も許可するかどうかの初期チェック状態
     * @return ダイアログ
     */
    private AlertDialog createRemoteControlPermissionDialog(boolean acceptsPermanently) {
        DialogInterface.OnClickListener yesHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A checked box accepts permanently, as it is set from acceptsPermanently.
                setRemoteControlPermission(true, mConfirmNextTimeCheckBox.isChecked());
                // The flag is cleared before hiding so the pause caused by moving the task back
                // cannot resume this answered prompt.
                mIsShowRemoteControlPermissionDialog = false;
                hideDialogAndActivity(mRemoteControlPermissionDialog);
            }
        };
        DialogInterface.OnClickListener noHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Refusal never accepts permanently, whatever the checkbox shows.
                setRemoteControlPermission(false, false);
                mIsShowRemoteControlPermissionDialog = false;
                hideDialogAndActivity(mRemoteControlPermissionDialog);
            }
        };
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.remote_control_permission_dialog, (ViewGroup)findViewById(R.id.layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle(R.string.remote_control_permission_dialog_title);
        // Not cancelable, so back and outside taps cannot close the prompt without an answer; key
        // events go to the base class listener.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, yesHandler);
        builder.setNegativeButton(R.string.no, noHandler);
        builder.setOnKeyListener(getDialogOnKeyListener());
        // The checkbox is kept in a field so that each new request can set its state through the
        // posted runnable in onRemoteControlRequested.
        mConfirmNextTimeCheckBox = layout.findViewById(R.id.confirmNextTimeCheckBox);
        mConfirmNextTimeCheckBox.setChecked(acceptsPermanently);
        return builder.create();
    }

    /**
     * ファイル一覧転送の許可確認ダイアログを返します。
     *
     * @param bNextConfirm 「次回より確認しない」の初期チェック状態
     * @return ダイアログ
     */
    private AlertDialog createFileListTransferPermissionDialog(boolean bNextConfirm) {
        DialogInterface.OnClickListener yesHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // File-list transfer is only confirmed once storage write access is held;
                // otherwise the answer waits for onRequestPermissionsResult.
                if (isGrantedWriteExternalStoragePermission()) {
                    // パーミッション許可済みの場合

                    // ダイアログのチェックボックスの状態を元にフラグを登録して返送する
                    setFileListPermission(true, mFileListTransferConfirmNextTimeCheckBox.isChecked());

                    ((OruApplication)getApplication()).setIsFirstFileListTransferPermissionDialog(false);

                    // The flag is cleared before hiding so onResume will not bring back an
                    // answered dialog.
                    mIsShowFileListTransferPermissionDialog = false;
                    hideDialogAndActivity(mFileListTransferPermissionDialog);
                } else {
                    // ファイルアクセスパーミッションの許可が必要な場合

                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_STATE);
                    // The dialog is hidden and its flag cleared while the system permission prompt
                    // is up. When that prompt closes and this screen resumes, onResume does not
                    // reopen the dialog, and onRequestPermissionsResult finishes the flow.
                    mIsShowFileListTransferPermissionDialog = false;

                    if(mFileListTransferPermissionDialog!=null){
                        mFileListTransferPermissionDialog.hide();
                    }
                    // setFileListPermission は onRequestPermissionsResult で呼ぶ
                }

            }
        };
        DialogInterface.OnClickListener noHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A refusal still saves the checkbox state as the next-confirm flag, unlike the
                // remote-control No handler, which always passes false.
                setFileListPermission(false, mFileListTransferConfirmNextTimeCheckBox.isChecked());
                mIsShowFileListTransferPermissionDialog = false;
                hideDialogAndActivity(mFileListTransferPermissionDialog);
            }
        };
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.filelist_transfer_permission_dialog, (ViewGroup) findViewById(R.id.layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle(R.string.filelist_transfer_permission_dialog_title);
        builder.setMessage(R.string.filelist_transfer_permission_dialog_desc);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, yesHandler);
        builder.setNegativeButton(R.string.no, noHandler);
        builder.setOnKeyListener(getDialogOnKeyListener());
        mFileListTransferConfirmNextTimeCheckBox = layout.findViewById(R.id.confirmNextTimeCheckBox);
        mFileListTransferConfirmNextTimeCheckBox.setChecked(bNextConfirm);
        return builder.create();
    }

    /**
     * ファイル送信の確認ダイアログを返します。
     *
     * @return ダイアログ
     */
    private AlertDialog createFileTransferSendConfirmDialog() {
        DialogInterface.OnClickListener yesHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmFileTransferSend(true);
                mIsShowFileTransferSendConfirmDialog = false;
                hideDialogAndActivity(mFileTransferSendConfirmDialog);
            }
        };
        DialogInterface.OnClickListener noHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmFileTransferSend(false);
                mIsShowFileTransferSendConfirmDialog = false;
                hideDialogAndActivity(mFileTransferSendConfirmDialog);
            }
        };
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.file_transfer_send_confirm_dialog, (ViewGroup) findViewById(R.id.layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle(R.string.confirm_to_file_transfer_send_title);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, yesHandler);
        builder.setNegativeButton(R.string.no, noHandler);
        builder.setOnKeyListener(getDialogOnKeyListener());
        // The description text is set in code, and the list view is kept so the request callback
        // can fill it with an adapter later.
        TextView tv_note = layout.findViewById(R.id.sendConfirmTextView);
        tv_note.setText(R.string.confirm_to_file_transfer_send_desc);
        mSendConfirmListView = layout.findViewById(R.id.sendConfirmListView);
        return builder.create();
    }

    /**
     * ファイル受信の確認ダイアログを返します。
     *
     * @return ダイアログ
     */
    private AlertDialog createFileTransferReceiveConfirmDialog() {
        DialogInterface.OnClickListener yesHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmFileTransferReceive(true);
                mIsShowFileTransferReceiveConfirmDialog = false;
                hideDialogAndActivity(mFileTransferReceiveConfirmDialog);
            }
        };
        DialogInterface.OnClickListener noHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmFileTransferReceive(false);
                mIsShowFileTransferReceiveConfirmDialog = false;
                hideDialogAndActivity(mFileTransferReceiveConfirmDialog);
            }
        };
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.file_transfer_receive_confirm_dialog, (ViewGroup) findViewById(R.id.layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle(R.string.confirm_to_file_transfer_title);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, yesHandler);
        builder.setNegativeButton(R.string.no, noHandler);
        builder.setOnKeyListener(getDialogOnKeyListener());
        TextView tv_note = layout.findViewById(R.id.receiveConfirmTextView);
        tv_note.setText(R.string.confirm_to_file_transfer_desc);
        // Kept so onFileTransferSendRequestedWithDest can post an adapter with the incoming file
        // names.
        mRecvConfirmListView = layout.findViewById(R.id.receiveConfirmListView);
        return builder.create();
    }

    private AlertDialog createVoipPermissionDialog() {
        DialogInterface.OnClickListener yesHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The flag is cleared first in both branches, so neither a granted start nor a
                // pending permission prompt resumes this dialog later.
                mIsShowVoipPermissionDialog = false;

                if (isGrantedRecordAudioPermission()) {
                    // RECORD_AUDIOに関するパーミッション許可済みの場合
                    setVoipState(RTC_VOIP_REQUEST_START);
                    // With RECORD_AUDIO already held, VoIP starts at once (request 0) and the task
                    // moves back.
                    hideDialogAndActivity(mVoipConfirmDialog);
                } else {
                    // RECORD_AUDIO パーミッションの許可が必要な場合

                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_RECORD_AUDIO);

                    // The dialog is hidden while the system prompt runs;
                    // onRequestPermissionsResult starts VoIP only if the permission was granted.
                    if(mVoipConfirmDialog!=null){
                        mVoipConfirmDialog.hide();
                    }
                }

            }
        };
        DialogInterface.OnClickListener noHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No answer goes to the service and the task is not moved back; the dialog simply
                // closes and only the resume flag is cleared.
                mIsShowVoipPermissionDialog = false;
            }
        };
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.voip_confirm_dialog, (ViewGroup)findViewById(R.id.layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle(R.string.rtc_voip_dialog_title);
        builder.setMessage(R.string.rtc_voip_dialog_start_voip);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, yesHandler);
        builder.setNegativeButton(R.string.no, noHandler);
        builder.setOnKeyListener(getDialogOnKeyListener());
        return builder.create();
    }

    /**
     * Rebootの許可確認ダイアログを生成して返します。
     *
     * @return ダイアログ
     */
    private AlertDialog createRebootPermissionDialog() {
        DialogInterface.OnClickListener yesHandler = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setRebootPermission(true);
                hideDialogAndActivity(mRebootPermissionDialog);
            }
        };

        DialogInterface.OnClickListener noHandler = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setRebootPermission(false);
                hideDialogAndActivity(mRebootPermissionDialog);
            }
        };

        // The reboot prompt uses only a title and a message, with no custom layout or checkbox.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reboot_permission_dialog_title);
        builder.setMessage(R.string.reboot_permission_dialog_desc);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, yesHandler);
        builder.setNegativeButton(R.string.no, noHandler);
        builder.setOnKeyListener(getDialogOnKeyListener());
        return builder.create();
    }

    /**
     * ダイアログを非表示にし、タスクをバックグラウンドへ移動させます。
     */
    protected void hideDialogAndActivity(SuspendableDialog dialog) {
        // A null dialog is skipped, but the task is still moved to the background.
        if(dialog != null) {
            dialog.hide();
        }
        hide();
    }

    /**
     * Oru 停止中プログレスダイアログを生成して返します。
     *
     * @return Oru 停止中プログレスダイアログ
     */
    protected ProgressDialog createStopProgressDialog() {
        // The stop and interrupt progress dialogs differ only in their message resource.
        return createProgressDialog(R.string.exiting);
    }

    /**
     * Oru 割込み中プログレスダイアログを生成して返します。
     *
     * @return Oru 割込み中プログレスダイアログ
     */
    protected ProgressDialog createInterruptProgressDialog() {
        return createProgressDialog(R.string.interrupting);
    }

    /**
     * プログレスダイアログを生成して返します。
     *
     * @param messageResId メッセージテキストリソースID
     * @return プログレスダイアログ
     */
    protected ProgressDialog createProgressDialog(int messageResId) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(messageResId));
        // Not cancelable and given the shared key listener, so the spinner stays until code
        // dismisses it.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(getDialogOnKeyListener());
        return dialog;
    }

    /**
     * タスクをバックグラウンドへ移動させます。
     */
    protected void hide() {
        // With true, the task moves to the back even when this activity is not the root of its
        // task.
        moveTaskToBack(true);
    }

}
