/*
 * Runs a remote-support session as an abstract Android bound service; the subclass supplies
 * configs, views, strings and intents. The binder start() launches a RemoteSupportTask on its own
 * thread, which reports back through the callback methods here, as do the peer modules built in
 * onPeerSetup. Requests that need a user answer are broadcast to registered IOruServiceCallback
 * clients. Answers arrive on binder threads, wait in atomic one-slot fields and go to
 * NativeRemoteTask when onIdle drains them. Escalation runs a reserve task, a resolve task and a
 * second RemoteSupportTask, which replaces the main one when the main session closes cleanly.
 * mTaskLock guards the shared task and escalation state.
 */
package jp.co.telvezo.oru.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.oda.IOdaSession;
import jp.co.telvezo.oda.OdaContextWrappter;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.sysinfo.StaticItemIterator;
import jp.co.telvezo.ore1.host.sysinfo.SysInfoAdaptor;
import jp.co.telvezo.ore1.host.sysinfo.item.Cpu;
import jp.co.telvezo.ore1.host.sysinfo.item.DeviceStatus;
import jp.co.telvezo.ore1.host.sysinfo.item.Hardware;
import jp.co.telvezo.ore1.host.sysinfo.item.NetworkType;
import jp.co.telvezo.ore1.host.sysinfo.item.Os;
import jp.co.telvezo.ore1.host.sysinfo.item.Storage;
import jp.co.telvezo.ore1.host.sysinfo.iterator.BasicItemsBuilder;
import jp.co.telvezo.ore1.host.sysinfo.iterator.ConnectivityItemsBuilder;
import jp.co.telvezo.ore1.host.sysinfo.iterator.InstalledAppsIterator;
import jp.co.telvezo.ore1.host.sysinfo.iterator.RunningAppsIterator;
import jp.co.telvezo.ore1.host.widget.IInputView;
import jp.co.telvezo.ore1.host.widget.IPaintView;
import jp.co.telvezo.ore1.host.widget.IPointView;
import jp.co.telvezo.oru.app.RemoteSupportNotification;
import jp.co.telvezo.oru.base.ConnectionStatus;
import jp.co.telvezo.oru.base.FunctionStatus;
import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.oru.peer.ClipboardSharing;
import jp.co.telvezo.oru.peer.Command;
import jp.co.telvezo.oru.peer.DesktopPaint;
import jp.co.telvezo.oru.peer.DesktopSharing;
import jp.co.telvezo.oru.peer.Escalation;
import jp.co.telvezo.oru.peer.EscalationRequest;
import jp.co.telvezo.oru.peer.FileListTransfer;
import jp.co.telvezo.oru.peer.FileTransfer;
import jp.co.telvezo.oru.peer.NativeRemoteTask;
import jp.co.telvezo.oru.peer.PointIndicator;
import jp.co.telvezo.oru.peer.Reboot;
import jp.co.telvezo.oru.peer.RemoteControl;
import jp.co.telvezo.oru.peer.SupportLog;
import jp.co.telvezo.oru.peer.Timer;
import jp.co.telvezo.oru.peer.UrlPush;
import jp.co.telvezo.oru.peer.Vaccine;
import jp.co.telvezo.oru.task.CancelTask;
import jp.co.telvezo.oru.task.Config;
import jp.co.telvezo.oru.task.RemoteSupportTask;
import jp.co.telvezo.oru.task.ReserveTask;
import jp.co.telvezo.oru.task.ResolveTask;
import jp.co.telvezo.oru.util.FileListHelper;
import jp.co.telvezo.oru.util.Preferences;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;
import jp.co.telvezo.oru.webapi.ReserveResult;
import jp.co.telvezo.oru.webapi.ServerConfig;

/**
 * One instance serves as the callback for the tasks, the status trackers and every peer module, so
 * each of their reports lands in a method of this class. Methods that get a sender or param
 * compare it with mRemoteSupportTask or mEscalationRemoteSupportTask to tell the main session from
 * the escalation.
 */
public abstract class OruServiceBase extends Service implements
        RemoteSupportTask.ICallback,
        ConnectionStatus.ICallback,
        FunctionStatus.ICallback,
        RemoteControl.ICallback,
        UrlPush.ICallback,
        Command.ICallback,
        Timer.ICallback,
        PointIndicator.ICallback,
        DesktopPaint.ICallback,
        Escalation.ICallback,
        Reboot.ICallback,
        Vaccine.ICallback,
        DesktopSharing.ICallback,
        FileTransfer.ICallback,
        FileListTransfer.ICallback {
    private static final String TAG = "OruServiceBase";

    /**
     * Results of the binder start(). OK means a new main task was launched. When a task already
     * exists, the value comes from mStatus, and UNKNOWN covers an existing task while the status
     * is still idle.
     */
    public static final int START_ERROR_UNKNOWN = -1;
    public static final int START_ERROR_OK = 0;
    public static final int START_ERROR_ALREADY_STARTED = 1;
    public static final int START_ERROR_STOPPING = 2;

    /**
     * Answers to a remote control request, as stored in mRemoteControlPermitted; INVALID means no
     * answer is waiting. Clients pass DECLINE, ACCEPT or ACCEPT_PERMANENTLY to
     * permitRemoteControl. CANCELED_BY_PEER is sent out to clients by onRemoteControlCanceled.
     */
    public static final int REMOTE_CONTROL_PERMISSION_INVALID = -1;
    public static final int REMOTE_CONTROL_PERMISSION_DECLINE = 0;
    public static final int REMOTE_CONTROL_PERMISSION_ACCEPT = 1;
    public static final int REMOTE_CONTROL_PERMISSION_ACCEPT_PERMANENTLY = 2;
    public static final int REMOTE_CONTROL_PERMISSION_CANCELED_BY_PEER = 3;

    /**
     * Outcomes of a file list request, held in mFileListTransferPermitted. This service sets
     * NOT_READABLE_DIR and INVALID_DIR itself in onFileListTransferRequested without asking the
     * user, and processFileListTransferRequest turns each outcome into a native status code.
     */
    public static final int FILELIST_TRANSFER_PERMISSION_INVALID = -1;
    public static final int FILELIST_TRANSFER_PERMISSION_DECLINE  = 0;
    public static final int FILELIST_TRANSFER_PERMISSION_ACCEPT  = 1;
    public static final int FILELIST_TRANSFER_PERMISSION_ACCEPT_PERMANENTLY  = 2;
    public static final int FILELIST_TRANSFER_PERMISSION_CANCELED_BY_PEER = 3;
    public static final int FILELIST_TRANSFER_PERMISSION_NOT_READABLE_DIR = 4;
    public static final int FILELIST_TRANSFER_PERMISSION_INVALID_DIR = 5;

    /**
     * Values of mFileListTransferSendBlock. processFileListTransferSendBlock acts only on REQUEST,
     * which onFileListTransferContinued queues.
     */
    public static final int FILELIST_TRANSFER_SEND_INVALID = -1;
    public static final int FILELIST_TRANSFER_SEND_REQUEST = 0;
    public static final int FILELIST_TRANSFER_SEND_CANCELED_BY_PEER = 1;
    public static final int FILELIST_TRANSFER_SEND_ERROR = 2;

    /**
     * Shared by mFileTransferPermitted and mFileTransferPermittedWithDest; INVALID means no client
     * answer is waiting.
     */
    public static final int FILE_TRANSFER_PERMISSION_INVALID = -1;
    public static final int FILE_TRANSFER_PERMISSION_DECLINE = 0;
    public static final int FILE_TRANSFER_PERMISSION_ACCEPT = 1;

    /**
     * VoIP requests parked in mRtcVoipState by setVoipStateFromApp and carried out by
     * processRtcVoipRequest on the next idle callback.
     */
    private static final int RTC_VOIP_INVALID = -1;
    private static final int RTC_VOIP_REQUEST_START = 0;
    private static final int RTC_VOIP_REQUEST_MUTE_ON = 1;
    private static final int RTC_VOIP_REQUEST_MUTE_OFF = 2;

    /**
     * Service lifecycle kept in mStatus: start() sets STARTED, stop() or an interrupt sets
     * STOPPING, and onStopped returns to IDLE once neither task is left.
     */
    private static final int STATUS_IDLE = 0;
    private static final int STATUS_STARTED = 1;
    private static final int STATUS_STOPPING = 2;

    /**
     * Results of checkEscalationStatus: ACTIVATING means the escalation task object exists but its
     * native object id is still 0.
     */
    private static final int ESCALATION_IS_NOT_ACTIVATED_YET = 0;
    private static final int ESCALATION_IS_ACTIVATING = 1;
    private static final int ESCALATION_IS_ACTIVATED = 2;

    /**
     * Whether the peer announced a "Unicode" role. It stays UNCLEAR until mRoleHandler receives
     * roles, and only ENABLE switches the protocol encoding to UTF-8.
     */
    public enum UnicodeStatus {
        ENABLE,
        DISABLE,
        UNCLEAR
    };

    /**
     * String resource ids supplied by the subclass. The notify ids go through notifyEvent, which
     * shows the text in the notification and appends it to the operation log. appName also serves
     * as the id of the foreground notification.
     */
    public interface IStringResId {
        int appName();

        int commandNotPermitted();
        int commandResultTimeout();

        int notifyConnecting();
        int notifyReconnecting();
        int notifyConnected();
        int notifyReconnected();
        int notifyDisconnected();

        int notifyStateNone();
        int notifyStateRemoteControl();
        int notifyStateCommand();
        int notifyStateDesktopPaint();
        int notifyStatePointIndicator();

        int notifyRemoteControlRequested();
        int notifyRemoteControlCanceled();
        int notifyRemoteControlAccepted();
        int notifyRemoteControlDeclined();
        int notifyRemoteControlFinished();
        int notifyUrlReceived();
        int notifyInterrupt();
        int notifyRebootRequested();
        int notifyRebootAccepted();
        int notifyRebootDeclined();

        int notifyShortcutExecuted();
        int notifyCommandStarted();
        int notifyCommandFinished();

        int notifyPointIndicatorStarted();
        int notifyPointIndicatorStopped();

        int notifyDesktopPaintStarted();
        int notifyDesktopPaintStopped();
    }

    /**
     * Received data is written to a temp file with this prefix in the destination directory. It is
     * renamed to the requested name only after the peer ends the file, so a half-written file
     * never carries that name.
     */
    private static final String mFileTransferTempFilePrefix = "orc-";
    /**
     * Upper bound on bytes read per outgoing block; each block holds the smaller of the available
     * bytes and this value.
     */
    private static int mFileTransfeBlockSize = 5120;

    /**
     * Send direction: the local paths the peer asked for, and the index of the current file. The
     * receive direction reuses that index for mFileTransferRecvFileList.
     */
    private String[] mFileTransferSendFileList = null;
    private int mFileTransferFileCount = 0;
    /**
     * Open stream of the file being sent or received. It is null between files, which is how the
     * pump methods know to open the next one.
     */
    private FileInputStream mFileTransferInput = null;
    private FileOutputStream mFileTransferOutput = null;
    /**
     * Receive direction: target directory, requested names, and one temp path reused for every
     * file of the batch, because each finished file is renamed away from it.
     */
    private String mFileTransferDestDir = null;
    private String[] mFileTransferRecvFileList = null;
    private String mFileTransferTmpFilePath = null;

    /**
     * Starts true. It is set false when a file list request is taken up or answered by the service
     * itself, and true again when the peer cancels.
     */
    private final AtomicBoolean mFileListTransferCanceled = new AtomicBoolean(true);
    private String mFileListTransferDir = null;

    /**
     * Opens mFileTransferSendFileList[mFileTransferFileCount]. Callers keep the index inside the
     * list, either by resetting it to 0 or by checking it against the list length first.
     */
    private void fileTransferOpenFile() throws FileNotFoundException {
        Log.d(TAG, "fileTransferOpenFile()");

        File file = new File( mFileTransferSendFileList[mFileTransferFileCount] );
        mFileTransferInput = new FileInputStream(file);
    }

    /**
     * Builds "<destDir>/orc-<random UUID>". The random part makes a clash with an existing file or
     * a requested name in that directory unlikely.
     */
    private String fileTransferGetTmpFilePath() {
        Log.d(TAG, "fileTransferGetTmpFileName()");

        // Generate temp file name.
        String tmpName = mFileTransferTempFilePrefix + UUID.randomUUID().toString();
        Log.d(TAG, "tmpName = " + tmpName);

        return mFileTransferDestDir + "/" + tmpName;
    }

    /**
     * Throws when no temp path was set up, so onFileReceived routes the absent request state into
     * fileTransferError. Append is false, so the temp file is truncated for each new file of the
     * batch.
     */
    private void fileTransferOpenOutputFile() throws FileNotFoundException {
        Log.d(TAG, "fileTransferOpenOutputFile()");

        if(mFileTransferTmpFilePath == null) {
            Log.e(TAG, "mFileTransferTmpFileName == null");
            throw new FileNotFoundException();
        }

        String fullPathName = mFileTransferTmpFilePath;
        Log.d(TAG, "fullPathName = " + fullPathName);

        mFileTransferOutput = new FileOutputStream(fullPathName, false);

    }

    /**
     * Nulls the field even after a close failure, so the next block opens a fresh stream.
     */
    private void fileTransferCloseOutputFile() {
        Log.d(TAG, "fileTransferCloseOutputFile()");

        if (mFileTransferOutput != null) {
            try {
                mFileTransferOutput.close();
            } catch (java.io.IOException e) {
                Log.e(TAG, e.toString());
            }
            mFileTransferOutput = null;
        }
    }

    /**
     * Moves the finished temp file to destDir plus the name at the current index. A name that
     * resolves outside destDir, such as "../x", or to destDir itself is refused. The result of
     * renameTo reports whether the move happened.
     */
    private boolean fileTransferOverwriteOutputFile() {
        Log.d(TAG, "fileTransferOverwriteOutputFile()");

        String fileName = mFileTransferRecvFileList[mFileTransferFileCount];
        String fullPathName = mFileTransferDestDir + "/" + fileName;

        File tmpFile = new File(mFileTransferTmpFilePath);
        File outputFile = new File(fullPathName);

        if (!isInsideDirectory(new File(mFileTransferDestDir), outputFile)) {
            Log.e(TAG, "invalid file name: " + fileName);
            return false;
        }

        return tmpFile.renameTo(outputFile);
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. The separator
     * is appended to the directory so that "/data/in" does not match "/data/inbox/f", and the
     * length test rejects the directory itself. Example: dir "/a/b" and file "/a/b/../c" give
     * "/a/c" against prefix "/a/b/", which fails. A resolve failure counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix) && filePath.length() > prefix.length();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    /**
     * Removes a partial temp file left by an aborted receive. fileTransferClean calls it after
     * closing the output stream.
     */
    private void fileTransferDeleteTmpFile() {
        Log.d(TAG, "fileTransferDeleteTmpFile() " + mFileTransferTmpFilePath);

        /* Create a file object to test for existence and delete */
        if(mFileTransferTmpFilePath != null) {
            File tmpFile = new File(mFileTransferTmpFilePath);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }

    /**
     * A null buffer becomes an empty array, so the native call always gets an array.
     * processFileTransferRequest passes code 0 with data, 1 when the user declined, and 2 when the
     * file cannot be opened or read. Every caller treats a non-zero return as failure.
     */
    private int fileTransferSendBlock(int len, byte[] buffer, int code) {
        Log.d(TAG, "fileTransferSendBlock()");

        byte[] localBuffer = buffer;
        if(buffer == null) {
            localBuffer = new byte[0];
        }

        return NativeRemoteTask.sendBlockFileTransfer(mRemoteSupportTask.getObjectId(), 0, len, localBuffer, code);
    }

    /**
     * Marks the end of the current file for processFileTransferBlockEnd to send at the next idle.
     * It then closes the input and moves the index on, so the next onFileTransferContinued opens
     * the following file or ends the batch. compareAndSet keeps a flag that is already pending as
     * one.
     */
    private void fileTransferBlockEnd() {
        Log.d(TAG, "fileTransferBlockEnd()");

        mFileTransferBlockEnd.compareAndSet(BOOL_NONE, BOOL_TRUE);

        try {
            mFileTransferInput.close();
        } catch(IOException e) {
            Log.e(TAG, e.toString());

        }
        mFileTransferInput = null;
        mFileTransferFileCount++;
    }

    /**
     * Clears every transfer field and flags the end of the whole batch for
     * processFileTransferAllEnd.
     */
    private void fileTransferEnd() {
        Log.d(TAG, "fileTransferEnd()");

        fileTransferClean();
        mFileTransferEnd.compareAndSet(BOOL_NONE, BOOL_TRUE);
        mFileTransferSendFileList = null;
    }

    /**
     * Clients hear about the error at once, while the native error report waits for
     * processFileTransferError at the next idle.
     */
    private void fileTransferError() {
        Log.d(TAG, "fileTransferError()");

        fileTransferClean();

        mFileTransferError.compareAndSet(BOOL_NONE, BOOL_TRUE);
        notifyFileTransferError();
    }

    /**
     * Resets both directions. Each resource is checked for null, so repeated calls from the peer's
     * end, cancel, busy and error callbacks only close what is still open. The output stream is
     * closed before the temp file is deleted.
     */
    private void fileTransferClean() {
        Log.d(TAG, "fileTrtansferClean()");

        mFileTransferSendFileList = null;
        mFileTransferFileCount = 0;

        if( mFileTransferInput != null ) {
            try {
                mFileTransferInput.close();
            } catch(IOException e) {
                Log.e(TAG, e.toString());
            }
            mFileTransferInput = null;
        }

        if( mFileTransferOutput != null ) {
            try {
                mFileTransferOutput.close();
            } catch(IOException e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
            mFileTransferOutput = null;
        }

        mFileTransferDestDir = null;
        mFileTransferRecvFileList = null;

        fileTransferDeleteTmpFile();
        mFileTransferTmpFilePath = null;
    }

    /**
     * Each way the peer can end a transfer (closed, errored, busy or canceled) drops all transfer
     * state through fileTransferClean.
     */
    @Override
    public void onFileTransferClosed() {
        Log.d(TAG, "onFileTransferClosed()");

        fileTransferClean();
    }

    @Override
    public void onFileTransferSendRequest() {
        Log.d(TAG, "onFileTransferSendRequest()");

    }

    @Override
    public void onFileTransferGetReady() {
        Log.d(TAG, "onFileTransferGetReady()");
    }

    @Override
    public void onFileTransferErrored() {
        Log.d(TAG, "onFileTransferErrored()");

        fileTransferClean();
    }

    @Override
    public void onFileTransferBusied() {
        Log.d(TAG, "onFileTransferBusied()");

        fileTransferClean();
    }

    @Override
    public void onFileTransferCanceled() {
        Log.d(TAG, "onFileTransferCanceled()");

        fileTransferClean();
    }

    /**
     * Receive pump. The first block of each file opens the temp output, and every block is written
     * whole. After a successful write the native task is told to continue, so blocks arrive one at
     * a time. A failure to open or write ends the transfer through fileTransferError.
     */
    @Override
    public void onFileReceived(int blockSize, byte[] data) {
        Log.d(TAG, "onFileReceived()");

        if( mFileTransferOutput == null &&
                mFileTransferFileCount < mFileTransferRecvFileList.length ) {
            try {
                fileTransferOpenOutputFile();
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.toString());
                fileTransferError();
                return;
            }
        }

        try {
            mFileTransferOutput.write(data);
        } catch (IOException e) {
            // The stream is closed and nulled here before fileTransferError runs, so that call
            // finds nothing left to close.
            Log.e(TAG, e.toString());
            try{
                mFileTransferOutput.close();
            } catch (Exception e2) {
                Log.e(TAG, e2.toString());
            }
            mFileTransferOutput = null;
            fileTransferError();
            return;
        }

        NativeRemoteTask.continueFileTransfer(mRemoteSupportTask.getObjectId());
    }

    /**
     * Send pump, run once per native continue. Each call sends at most one block, opens the next
     * file when none is open, and ends the batch once the index passes the list. Example with the
     * 5120-byte block: processFileTransferRequest sends the first 5120 bytes of a 12000-byte file,
     * later calls send 5120 and 1760, and the next call sees 0 available and ends that file.
     */
    @Override
    public void onFileTransferContinued() {
        Log.d(TAG, "onFileTransferContinued()");

        if( mFileTransferInput == null ) {
            if( mFileTransferFileCount < mFileTransferSendFileList.length ) {
                try {
                    fileTransferOpenFile();
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.toString());
                    fileTransferError();
                    return;
                }
            } else {
                fileTransferEnd();
                return;
            }
        }

        int size;
        try {
            size = mFileTransferInput.available();
        } catch( IOException e ) {
            Log.e(TAG, e.toString());
            fileTransferError();
            return;
        }

        // Zero available bytes, or a read returning -1 below, counts as end of file.
        if (size == 0) {
            fileTransferBlockEnd();
        } else {
            int len;
            byte[] buffer;

            if( size > mFileTransfeBlockSize ){
                buffer = new byte[mFileTransfeBlockSize];
            } else {
                buffer = new byte[size];
            }

            try {
                len = mFileTransferInput.read(buffer);
            } catch(IOException e) {
                Log.e(TAG, e.toString());
                fileTransferError();
                return;
            }

            if(len == -1) {
                fileTransferBlockEnd();
            } else {
                int ret = fileTransferSendBlock(len, buffer, 0);
                if(ret != 0) {
                    fileTransferError();
                }
            }
        }
    }

    /**
     * The peer finished the current file. The output is closed, the temp file is renamed to the
     * requested name, and the index moves on before continuing. A refused name or a failed rename
     * ends the whole transfer.
     */
    @Override
    public void onFilePushed() {
        Log.d(TAG, "onFilePushed()");

        if (mFileTransferOutput==null) {
            Log.e(TAG, "mFileTrnsferOutput is null");
        }

        // EOF検知対応
        fileTransferCloseOutputFile();
        mFileTransferOutput = null;

        if (!fileTransferOverwriteOutputFile()) {
            fileTransferError();
        } else {
            mFileTransferFileCount++;

            NativeRemoteTask.continueFileTransfer(mRemoteSupportTask.getObjectId());
        }
    }

    @Override
    public void onFileTransferEnded() {
        Log.d(TAG, "onFileTransferEnded()");

        fileTransferClean();
    }

    /**
     * The peer asks for these local files. The list is kept for the send pump and the UI is
     * brought forward. A client answers through permitFileTransfer, which
     * processFileTransferRequest consumes at the next idle.
     */
    @Override
    public void onFileTransferReceiveRequested( String[] fileNames ) {
        Log.d(TAG, "onFileTransferReceiveRequested()");

        mFileTransferSendFileList = fileNames;
        // Rise a activity to show a dialog
        resumeActivity();
        notifyFileTransferReceiveRequested(fileNames);
    }

    /**
     * The peer wants to write files into destDir. The receive state and temp path are prepared
     * before the user answers through permitFileTransferWithDest, and
     * processFileTransferRequestWithDest forwards that answer.
     */
    @Override
    public void onFileTransferSendRequestedWithDest( String destDir, String[] fileNames ) {
        Log.d(TAG, "onFileTransferSendRequestedWithDest()");

        mFileTransferFileCount = 0;
        mFileTransferDestDir = destDir;
        mFileTransferRecvFileList = fileNames;
        mFileTransferTmpFilePath = fileTransferGetTmpFilePath();

        // Rise a activity to show a dialog
        resumeActivity();
        notifyFileTransferSendRequestedWithDest(destDir, fileNames);

    }

    @Override
    public void onFileTransferGetReadyWithDest() {
        Log.d(TAG, "onFileTransferGetReadyWithDest()");
    }

    /**
     * An empty path answers INVALID_DIR and an unreadable one NOT_READABLE_DIR, without asking
     * anyone. For a readable directory, the first request always asks the clients. Later requests
     * ask only when bNextConfirm is true and are otherwise accepted at once. The answer waits in
     * mFileListTransferPermitted for the next idle.
     */
    @Override
    public void onFileListTransferRequested( String dirPath, boolean bNextConfirm, boolean isFirst ) {
        Log.i(TAG, "onFileListTransferRequested()");

        if(TextUtils.isEmpty(dirPath)) {
            mFileListTransferCanceled.set(false);
            setFileListTransferPermitted(FILELIST_TRANSFER_PERMISSION_INVALID_DIR);
            return;
        }

        File file = new File(dirPath);
        if (!file.canRead()) {
            mFileListTransferCanceled.set(false);
            setFileListTransferPermitted(FILELIST_TRANSFER_PERMISSION_NOT_READABLE_DIR);
        } else {
            mFileListTransferDir = dirPath;
            if(isFirst) {
                mFileListTransferCanceled.set(false);
                resumeActivity();
                notifyFileListTransferRequested(bNextConfirm);
            } else {
                if (bNextConfirm) {
                    resumeActivity();
                    notifyFileListTransferRequested(bNextConfirm);
                } else {
                    mFileListTransferCanceled.set(false);
                    setFileListTransferPermitted(FILELIST_TRANSFER_PERMISSION_ACCEPT);
                }
            }
        }
    }

    /**
     * Queues a request for the next XML block, which processFileListTransferSendBlock builds at
     * the next idle.
     */
    @Override
    public void onFileListTransferContinued() {
        Log.i(TAG, "onFileListTransferContinued()" );
        setFileListTransferSendBlock(FILELIST_TRANSFER_SEND_REQUEST);
    }

    @Override
    public void onFileListTransferEnded() {
        Log.i(TAG, "onFileListTransferEnded()" );
    }

    @Override
    public void onFileListTransferCanceled() {
        Log.i(TAG, "onFileListTransferCanceled()" );
        onFileListTransferCanceled(true);
    }


    /**
     * Clears the pending remote control flag and marks the list transfer canceled. Clients get
     * CANCELED_BY_PEER only when doesCallback is true, which onFileListTransferCanceled passes.
     */
    private void onFileListTransferCanceled(boolean doesCallback) {
        mHasPendingRemoteControlRequest = false;
        mFileListTransferCanceled.set(true);
        if(doesCallback) {
            notifyFileListTransferPermitted(FILELIST_TRANSFER_PERMISSION_CANCELED_BY_PEER);
        }
    }

    @Override
    public void onFileListTransferErrored() {
        Log.i(TAG, "onFileListTransferErrored()" );
    }

    @Override
    public void onFileListTransferBusied() {
        Log.i(TAG, "onFileListTransferBusied()" );
    }


    private IStringResId mStringResId = null;
    private WindowManager mWM = null;
    private FloatingViewManager mFVM = null;

    /**
     * Guards the task references, their connected flags, mStatus and the escalation state, which
     * binder threads and task callbacks both touch. Java monitors are reentrant, so helpers may
     * take the lock again while a caller holds it.
     */
    private Object mTaskLock = new Object();

    private int mStatus = STATUS_IDLE;
    private ServerConfig mServerConfig = null;
    private Config mRemoteSupportTaskConfig = null;
    private Config mEscalationReserveTaskConfig = null;
    private Config mEscalationResolveTaskConfig = null;
    private Config mEscalationCancelTaskConfig = null;
    /**
     * Stays null when getRootPem failed in onCreate.
     */
    private String mRootPem = null;
    private String mUserId = null;
    /**
     * Registered UI clients; RemoteCallbackList drops a client whose process dies.
     */
    private final RemoteCallbackList<IOruServiceCallback> mCallbackList = new RemoteCallbackList<IOruServiceCallback>();
    /**
     * Handler created on the thread that builds the service; it is passed to the view factories.
     */
    private final Handler mHandler = new Handler();
    /**
     * Lines from notifyEvent and status changes, handed to the thank-you and reconnect screens and
     * capped by addOperationLog.
     */
    private final List<String> mOperationLog = new LinkedList<String>();
    private PowerManager mPowerManager = null;
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Endpoint and function state of the current main session, used to build reconnect and
     * saved-session snapshots.
     */
    private SessionState mSessionState = null;
    /**
     * Main session task. It is null when idle, and start() refuses to run while it is set.
     */
    protected RemoteSupportTask mRemoteSupportTask = null;
    private boolean mRemoteSupportTaskConnected = false;
    private Thread mThread = null;
    private RemoteControl mRemoteControl = null;
    /**
     * One-slot mailbox. A thread writes an answer only into an empty (INVALID or BOOL_NONE) slot,
     * and onIdle takes it with getAndSet, so each answer is acted on once. The other AtomicInteger
     * answer and flag fields below work the same way.
     */
    private AtomicInteger mRemoteControlPermitted = new AtomicInteger(REMOTE_CONTROL_PERMISSION_INVALID);
    /**
     * Permanent remote control acceptance to restore when the main session opens;
     * handOverFunctionStatus carries it across a session reopen.
     */
    private boolean mShouldAcceptPermanentlyRemoteControlOnSessionOpend = false;
    private FileListTransfer mFileListTransfer = null;
    private AtomicInteger mFileListTransferPermitted = new AtomicInteger(FILELIST_TRANSFER_PERMISSION_INVALID);
    /**
     * File list built when a list request is accepted, and the position of the next entry to pack
     * into XML.
     */
    private ArrayList<FileListHelper.FileListData> mFileList = null;
    private int mFileListIndex = 0;
    private AtomicInteger mFileListTransferSendBlock = new AtomicInteger(FILELIST_TRANSFER_SEND_INVALID);
    private AtomicInteger mFileTransferPermitted = new AtomicInteger(FILE_TRANSFER_PERMISSION_INVALID);
    private AtomicInteger mFileTransferBlockEnd = new AtomicInteger(BOOL_NONE);
    private AtomicInteger mFileTransferEnd = new AtomicInteger(BOOL_NONE);
    private AtomicInteger mFileTransferError = new AtomicInteger(BOOL_NONE);
    private AtomicInteger mFileTransferPermittedWithDest = new AtomicInteger(FILE_TRANSFER_PERMISSION_INVALID);
    private Reboot mReboot = null;
    private AtomicInteger mRebootPermitted = new AtomicInteger(BOOL_NONE);
    /**
     * Stop flags set by setStopRequest and consumed once by processStopRequest at the next idle.
     */
    private AtomicBoolean mIsStopRequested = new AtomicBoolean( false );
    private AtomicBoolean mIsPushItemCompleted = new AtomicBoolean( false );
    /**
     * Escalation state: request, reservation cookie, reserve and resolve tasks, and the second
     * session's state and task. Any non-null task among them makes escalating() true.
     */
    private EscalationRequest mEscalationRequest = null;
    private String mEscalationCookie = null;
    private ReserveTask mEscalationReserveTask = null;
    private ResolveTask mEscalationResolveTask = null;
    private SessionState mEscalationSessionState = null;
    private RemoteSupportTask mEscalationRemoteSupportTask = null;
    private boolean mEscalationRemoteSupportTaskConnected = false;
    private AtomicBoolean mIsEscalationStopRequested = new AtomicBoolean( false );
    /**
     * Set when a stop has to wait for the escalation task to stop first; onStopped then stops the
     * main task.
     */
    private boolean mRemoteSupportTaskStopHasPending = false;
    /**
     * Peer modules of the escalation session, swapped into the main fields by
     * onEscalationActivated.
     */
    private RemoteControl mEscalationRemoteControl = null;
    private Reboot mEscalationReboot = null;
    private DesktopSharing mEscalationDesktopSharing = null;
    /**
     * Makes the end of the session show the interrupt screen instead of the thank-you screen.
     */
    private AtomicBoolean mIsInterruptRequested = new AtomicBoolean( false );
    protected Rtc mRtc = null;
    protected Rtc mRtcEscalating = null;
    private AtomicInteger mRtcVoipState = new AtomicInteger(RTC_VOIP_INVALID);

    private RemoteSupportNotification mNotification = null;

    private ConnectionStatus mConnectionStatus = null;
    private FunctionStatus mFunctionStatus = null;
    /**
     * Active exclusive function as reported by FunctionStatus. Going by the labels picked in
     * onFunctionStatusChanged, 0 is none, 1 remote control, 2 desktop paint and 3 point indicator.
     * The pending value is what takeOverFunctionStatus resumes when a session opens.
     */
    private int mActiveExclusiveFunction = 0;
    private int mPendingExclusiveFunction = 0;

    private DesktopSharing mDesktopSharing = null;

    /**
     * Wallpaper saved by desktop sharing through setBitmap and put back by restoreWallpaper.
     */
    private Bitmap mBitmap = null;
    private Boolean mWallpaperClear = false;
    private NotificationManager mNM = null;
    private UnicodeStatus mUnicodeStatus = UnicodeStatus.UNCLEAR;

    /**
     * Binder interface for the UI. Its methods run on binder threads, so anything they share with
     * task callbacks goes through mTaskLock or the atomic mailboxes.
     */
    private final IOruService.Stub mBinder = new IOruService.Stub() {
        @Override
        public int start(String ipAddress, int port, boolean useRelay, String sessionId,
                int activeExclusiveFunction, boolean remoteControlAcceptsPermanently,
                List<String> operationLog, String userId)
        throws RemoteException {
            Log.v(TAG, "start() called.");

            int ret = START_ERROR_OK;
            // Only one main task runs at a time, and state from a previous run is reset before the
            // new task starts.
            synchronized( mTaskLock ) {
                if( mRemoteSupportTask == null ) {
                    mRemoteSupportTaskStopHasPending = false;
                    mRemoteSupportTaskConnected = false;

                    mIsStopRequested.set( false );
                    mIsInterruptRequested.set( false );

                    // 起動復帰, 再接続時のセッション情報を保持.
                    mSessionState = new SessionState(
                            new OperatorEndPoint(ipAddress, port, useRelay, sessionId),
                            activeExclusiveFunction,
                            remoteControlAcceptsPermanently,
                            operationLog);
                    // The client's log seeds this one only when this one is empty, so lines
                    // already collected in this process are not doubled.
                    if( mOperationLog.size() == 0 && operationLog.size() > 0 ) {
                        setOperationLog(operationLog);
                    }
                    // Resumed by takeOverFunctionStatus once the new session opens.
                    mPendingExclusiveFunction = activeExclusiveFunction;

                    mShouldAcceptPermanentlyRemoteControlOnSessionOpend = remoteControlAcceptsPermanently;
                    mUserId = userId;

                    mRemoteSupportTask = new RemoteSupportTask(
                            mRemoteSupportTaskConfig, mSessionState.getEndPoint(), mRootPem, createProxyProperties(), OruServiceBase.this);
                    mThread = new Thread(mRemoteSupportTask);
                    mThread.start();

                    setStatus(STATUS_STARTED);

                } else {
                    Log.e(TAG, "failed to start. mRemoteSupportTask != null.");
                    switch (mStatus) {
                    case STATUS_STARTED:
                        ret = START_ERROR_ALREADY_STARTED;
                        break;
                    case STATUS_STOPPING:
                        ret = START_ERROR_STOPPING;
                        break;
                    default:
                        ret = START_ERROR_UNKNOWN;
                        break;
                    }
                }
            }
            return ret;
        }

        // Clients hear the stop request first. A started service moves to STOPPING and stops its
        // tasks. Otherwise nothing is running, and the thank-you screen is shown at once.
        @Override
        public void stop() throws RemoteException {
            Log.v(TAG, "stop() called.");
            notifyStopRequested();
            Preferences.pop(OruServiceBase.this);
            synchronized( mTaskLock ) {
                if( mStatus == STATUS_STARTED ) {
                    setStatus(STATUS_STOPPING);
                    stopTasks();
                } else {
                    Log.d(TAG, "stop failed. service is not started.");
                    startThankyouActivity();
                }
            }
        }

        // A client that binds while a remote control request waits for an answer has that request
        // replayed first, with the stored acceptsPermanently value.
        @Override
        public boolean registerCallback(IOruServiceCallback callback) throws RemoteException {
            if(mHasPendingRemoteControlRequest) {
                notifyPendingRemoteControlPermitted(callback);
            }
            return mCallbackList.register(callback);
        }

        private void notifyPendingRemoteControlPermitted(IOruServiceCallback callback) throws RemoteException {
            synchronized (mAcceptsPermanentlyLock) {
                Log.d(TAG, String.format("notifyPendingRemoteControlPermitted(%s)", String.valueOf(mAcceptsPermanently)));
                if(mAcceptsPermanently != null)
                    callback.onRemoteControlRequested(mAcceptsPermanently);
            }
        }

        @Override
        public boolean unregisterCallback(IOruServiceCallback callback) throws RemoteException {
            return mCallbackList.unregister(callback);
        }

        // Clears the pending request, parks the answer for the next idle and echoes it to every
        // client; always returns true.
        @Override
        public boolean permitRemoteControl(int how) throws RemoteException {
            mHasPendingRemoteControlRequest = false;
            setRemoteControlPermitted(how);
            notifyRemoteControlPermitted(how);
            return true;
        }

        @Override
        public boolean permitFileListTransfer(int how) throws RemoteException {
            setFileListTransferPermitted(how);
            notifyFileListTransferPermitted(how);
            return true;
        }

        // The first answer per request wins, and later ones are dropped with a warning until
        // processFileTransferRequest empties the slot. This method always returns true, as do the
        // other permit methods.
        @Override
        public boolean permitFileTransfer(boolean permit) throws RemoteException {
            if (!mFileTransferPermitted.compareAndSet(FILE_TRANSFER_PERMISSION_INVALID,
                    permit ? FILE_TRANSFER_PERMISSION_ACCEPT
                            : FILE_TRANSFER_PERMISSION_DECLINE)) {
                Log.w(TAG, "mRebootPermitted is already set.");
            }
            return true;
        }

        @Override
        public boolean permitFileTransferWithDest(boolean permit) throws RemoteException {
            if (!mFileTransferPermittedWithDest.compareAndSet(FILE_TRANSFER_PERMISSION_INVALID,
                    permit ? FILE_TRANSFER_PERMISSION_ACCEPT
                            : FILE_TRANSFER_PERMISSION_DECLINE)) {
                Log.w(TAG, "mRebootPermitted is already set.");
            }
            return true;
        }

        // Same first-answer rule, but clients are told of this answer even when it was dropped.
        @Override
        public boolean permitReboot(boolean permit) throws RemoteException {
            if (!mRebootPermitted.compareAndSet(BOOL_NONE, permit ? BOOL_TRUE : BOOL_FALSE)) {
                Log.w(TAG, "mRebootPermitted is already set.");
            }
            notifyRebootPermitted(permit);
            return true;
        }
        @Override
        public boolean isRemoteControlCanceled() throws RemoteException {
            return mRemoteControlCanceled.get();
        }

        /**
         * アプリから呼び出されるSetVoipState関数
         * @param how : 0～2が保持される
         */
        @Override
        public void setVoipStateFromApp(int how){
            setVoipState(how);
        }

        /**
         * The screen is captured through the ODA context, so this service holds no MediaProjection
         * to drop or renew; both calls are only logged.
         */
        @Override
        public void cancelMediaProjectionIntent() throws RemoteException {
            Log.d(TAG, "cancelMediaProjectionIntent(): no MediaProjection held.");
        }

        @Override
        public void updateMediaProjectionIntent() throws RemoteException {
            Log.d(TAG, "updateMediaProjectionIntent(): no MediaProjection held.");
        }
    };

    /**
     * Starts true. It is false while a request is live or after a normal finish, and true after
     * the peer cancels.
     */
    private final AtomicBoolean mRemoteControlCanceled = new AtomicBoolean( true );
    /**
     * True only while a confirming remote control request waits for a client answer;
     * registerCallback and notifyAndLogFinished read it.
     */
    private boolean mHasPendingRemoteControlRequest = false;

    /**
     * ENABLE when any role equals "Unicode" exactly, case included; DISABLE otherwise, including
     * for an empty array.
     */
    private SysInfoAdaptor.ICallback mRoleHandler = new SysInfoAdaptor.ICallback() {
        @Override
        public void onRoles(String[] roles) {
            for(int i = 0; i < roles.length; i++) {
                if(roles[i].equals("Unicode")) {
                    mUnicodeStatus = UnicodeStatus.ENABLE;
                    return;
                }
            }
            mUnicodeStatus = UnicodeStatus.DISABLE;
        }
    };

    /**
     * UTF-8 once the peer announced Unicode. Otherwise the subclass's encoding is used, which also
     * covers UNCLEAR.
     */
    private SysInfo.CallbackProtocolEncoding mProtocolEncodingHandler = new SysInfo.CallbackProtocolEncoding() {
        @Override
        public String getProtocolEncoding() {
            return (mUnicodeStatus == UnicodeStatus.ENABLE) ? "UTF-8" : getRemoteControlProtocolEncoding();
        }
    };

    /**
     * Last step of escalation: the resolved endpoint gets its own RemoteSupportTask, built with
     * the main task config, on a new thread. If it cannot be built, the peer hears a web API error
     * and the reservation is canceled.
     */
    private ResolveTask.ICallback mEscalationResolveTaskHandler = new ResolveTask.ICallback() {
        @Override
        public void onSucceeded(OperatorEndPoint resultEndPoint) {
            synchronized( mTaskLock ) {
                try {
                    mEscalationRemoteSupportTaskConnected = false;
                    mEscalationResolveTask = null;
                    mEscalationSessionState = new SessionState(resultEndPoint);
                    mEscalationRemoteSupportTask = new RemoteSupportTask(
                            mRemoteSupportTaskConfig, mEscalationSessionState.getEndPoint(), mRootPem, createProxyProperties(), OruServiceBase.this);
                    Thread thread = new Thread(mEscalationRemoteSupportTask);
                    thread.start();

                } catch( OutOfMemoryError e ) {
                    Log.e(TAG, e.toString() );
                    onEscalationErrorByWebApi();
                    cancelEscalationReservation( mEscalationCookie );
                    mEscalationCookie = null;
                    mEscalationRemoteSupportTask = null;
                    mEscalationRemoteSupportTaskConnected = false;
                }
            }
        }

        @Override
        public void onFailed() {
            synchronized( mTaskLock ) {
                mEscalationResolveTask = null;
                onEscalationErrorByWebApi();
            }
        }

        // An aborted resolve cancels the reservation it was waiting on. That cancel runs outside
        // the lock and only starts a thread.
        @Override
        public void onAborted(OperatorEndPoint resultEndPoint) {
            synchronized( mTaskLock ) {
                mEscalationResolveTask = null;
            }
            cancelEscalationReservation( mEscalationCookie );
        }

        @Override
        public void onRequiredProxyAuthetication() {
            // must not reach here.
            Log.e("mEscalationResolveTaskHandler","mEscalationResolveTaskHandler.onRequiredProxyAuthetication()");
        }

        @Override
        public void onUnresolvedProxyHost() {
            // must not reach here.
            Log.e("mEscalationResolveTaskHandler","mEscalationResolveTaskHandler.onUnresolvedProxyHost()");
        }
    };

    /**
     * Reservation done. If the main session dropped meanwhile, the reservation is canceled at
     * once. Otherwise the receipt number is sent to the peer, the cookie is kept, and a resolve
     * task is started.
     */
    private ReserveTask.ICallback mEscalationReserveTaskHandler = new ReserveTask.ICallback() {
        @Override
        public void onSucceeded(ReserveResult reserveResult) {
            synchronized( mTaskLock ) {
                mEscalationReserveTask = null;
                if( !mRemoteSupportTaskConnected ) {
                    Log.w( TAG, "escalation reserve succeeded, but main task is already disconneected. give up to resolve and cancel reserve." );
                    cancelEscalationReservation( reserveResult.cookie );
                } else {
                    try {
                        // A non-numeric receipt number such as "12a" throws here and ends the
                        // escalation with a web API error.
                        int receiptNumber = Integer.parseInt(reserveResult.receiptNumber);
                        NativeRemoteTask.reportEscalationReceiptNumber(mRemoteSupportTask.getObjectId(), receiptNumber);
                        mEscalationCookie = reserveResult.cookie;
                        mEscalationResolveTask = new ResolveTask(
                                mServerConfig, mEscalationResolveTaskConfig, mEscalationCookie, mUserId,
                                createProxyProperties(), mEscalationResolveTaskHandler);
                        Thread thread = new Thread(mEscalationResolveTask);
                        thread.start();

                    } catch( NumberFormatException e ) {
                        Log.e(TAG, e.toString() );
                        onEscalationErrorByWebApi();
                        mEscalationCookie = null;
                        mEscalationResolveTask = null;

                    } catch( OutOfMemoryError e ) {
                        Log.e(TAG, e.toString() );
                        onEscalationErrorByWebApi();
                        mEscalationCookie = null;
                        mEscalationResolveTask = null;

                    }
                }
            }
        }

        @Override
        public void onFailed() {
            synchronized( mTaskLock ) {
                mEscalationReserveTask = null;
                onEscalationErrorByWebApi();
            }
        }

        @Override
        public void onAborted(ReserveResult reserveResult) {
            synchronized( mTaskLock ) {
                mEscalationReserveTask = null;
            }
        }

        @Override
        public void onRequiredProxyAuthetication() {
            // must not reach here.
            Log.e("mEscalationReserveTaskHandler","mEscalationReserveTaskHandler.onUnresolvedProxyHost()");
        }

        @Override
        public void onUnresolvedProxyHost() {
            // must not reach here.
            Log.e("mEscalationReserveTaskHandler","mEscalationReserveTaskHandler.onUnresolvedProxyHost()");
        }
    };

    /**
     * Appends in order, without the cap that addOperationLog applies.
     */
    private void setOperationLog(List<String> operationLog) {
        for(String log: operationLog) {
            mOperationLog.add(log);
        }
    }

    /**
     * Writes only into an empty slot, so a second answer that arrives before onIdle drains the
     * first is logged and dropped. The other set helpers follow the same rule.
     */
    private void setRemoteControlPermitted(int how) {
        if (!mRemoteControlPermitted.compareAndSet(REMOTE_CONTROL_PERMISSION_INVALID, how)) {
            Log.w( TAG, "mRemoteControlPermitted is already set." );
        }
    }

    private void setFileListTransferPermitted(int how) {
        if (!mFileListTransferPermitted.compareAndSet(FILELIST_TRANSFER_PERMISSION_INVALID, how)) {
            Log.w( TAG, "mFileListTransferPermitted is already set." );
        }
    }

    private void setFileListTransferSendBlock(int how) {
        if (!mFileListTransferSendBlock.compareAndSet(FILELIST_TRANSFER_SEND_INVALID, how)) {
            Log.w( TAG, "mFileListTransferSendBlock is already set." );
        }
    }

    /**
     * アプリからのVoIP実行状態($number)の設定
     * @param how : 0～2が保持される
     */
    private void setVoipState(int how){
        if (!mRtcVoipState.compareAndSet(RTC_VOIP_INVALID, how)) {
            Log.w( TAG, "mRtcVoipState is already set." );
        }
    }

    /**
     * Last acceptsPermanently value of a confirming request, replayed by registerCallback. It is
     * null when none is waiting and is cleared in onStopped.
     */
    private Object mAcceptsPermanentlyLock = new Object();
    private Boolean mAcceptsPermanently = null;

    private void updateAcceptsPermanently(Boolean value) {
        synchronized (mAcceptsPermanentlyLock) {
            Log.d(TAG, String.format("updateAcceptsPermanently(%s) -> %s", String.valueOf(mAcceptsPermanently), String.valueOf(value)));
            mAcceptsPermanently = value;
        }
    }

    private void clearAcceptsPermanently() {
        updateAcceptsPermanently(null);
    }

    /**
     * Drains the parked answer and does nothing when none is waiting. ACCEPT and
     * ACCEPT_PERMANENTLY permit natively and turn cursor sync on. Any other value refuses, with a
     * declined event only for DECLINE. Example: ACCEPT_PERMANENTLY gives permit true, cursor sync
     * on, the permanent flag on the remote control, an accepted event and a started function
     * status.
     */
    private void processRemoteControlRequest(long objectId) {
        int how = mRemoteControlPermitted.getAndSet(REMOTE_CONTROL_PERMISSION_INVALID);
        if (how == REMOTE_CONTROL_PERMISSION_INVALID) {
            return;
        } else {
            Log.v(TAG, "remote soon....");
        }

        boolean accepted =
                how == REMOTE_CONTROL_PERMISSION_ACCEPT ||
                how== REMOTE_CONTROL_PERMISSION_ACCEPT_PERMANENTLY;

        NativeRemoteTask.permitRemoteControl(objectId, accepted);
        mRemoteControl.setCursorSyncEnabled(accepted);
        if (how == REMOTE_CONTROL_PERMISSION_ACCEPT_PERMANENTLY) {
            mRemoteControl.setAcceptsPermanently(true);
        }

        if (accepted) {
            notifyEvent(mStringResId.notifyRemoteControlAccepted());
            mFunctionStatus.notifyRemoteControlStarted();
        } else {
            if (how == REMOTE_CONTROL_PERMISSION_DECLINE)
                notifyEvent(mStringResId.notifyRemoteControlDeclined());
        }
    }

    /**
     * Drains the list answer and maps it to a native status: DECLINE 1, NOT_READABLE_DIR 2,
     * INVALID_DIR 3, and 0 with the entry count when accepted. A list that cannot be built also
     * goes out as 3.
     */
    private void processFileListTransferRequest(long objectId) {
        int how = mFileListTransferPermitted.getAndSet(FILELIST_TRANSFER_PERMISSION_INVALID);
        if (how == FILELIST_TRANSFER_PERMISSION_INVALID) {
            return;
        }

        switch( how ) {
        case FILELIST_TRANSFER_PERMISSION_DECLINE:
        {
            Log.d(TAG, "FileListTransfer was declined.");
            NativeRemoteTask.permitFileListTransfer(objectId,1,0);
        }
        break;

        case FILELIST_TRANSFER_PERMISSION_NOT_READABLE_DIR:
        {
            Log.d(TAG, "FileListTransfer is not readable dir.");
            NativeRemoteTask.permitFileListTransfer(objectId,2,0);
        }
        break;

        case FILELIST_TRANSFER_PERMISSION_INVALID_DIR:
        {
            Log.d(TAG, "FileListTransfer invalid dir.");
            NativeRemoteTask.permitFileListTransfer(objectId,3,0);
        }
        break;

        case FILELIST_TRANSFER_PERMISSION_ACCEPT:
        case FILELIST_TRANSFER_PERMISSION_ACCEPT_PERMANENTLY:
        {
            //初期化
            if(mFileList != null ) {
                mFileList.clear();
            }
            // The old list was emptied above, a new one is built from the directory, and packing
            // restarts at entry 0.
            mFileList = FileListHelper.createFileList(mFileListTransferDir);
            mFileListIndex = 0;

            if(mFileList != null ) {
                int file_count = mFileList.size();
                Log.d(TAG, "FileListTransfer file_count = " + file_count);

                Log.v(TAG, "FileListTransfer will be permitted soon....");
                NativeRemoteTask.permitFileListTransfer(objectId,0,file_count);
            }
            else{
                Log.d(TAG, "FileListTransfer create file list error.");
                NativeRemoteTask.permitFileListTransfer(objectId,3,0);
            }
        }
        break;
        default:
            break;
        }
    }

    /**
     * Packs the next chunk of mFileList into XML, starting at mFileListIndex. On status 1 the
     * index moves past the packed entries and the chunk goes out with flag 1. On 0 the chunk goes
     * with flag 0 and the list resets. On -1 the list resets and an error is sent. Example: if the
     * helper packs 40 entries twice and then reports 0, the index goes 0, 40, 80 and back to 0.
     */
    private void processFileListTransferSendBlock(long objectId) {
        int how = mFileListTransferSendBlock.getAndSet(FILELIST_TRANSFER_SEND_INVALID);
        switch( how ) {
        case FILELIST_TRANSFER_SEND_REQUEST:
        {
            // xml data send
            Log.v(TAG, "processFileListTransferSendBlock xml will be sent.");
            StringBuilder out_xmlString = new StringBuilder();
            int[] out_count = new int[]{0};

            int status = FileListHelper.buildFileListXml(mFileListTransferDir,mFileList,mFileListIndex,out_xmlString,out_count);
            Log.d(TAG, "processFileListTransferSendBlock() xml file count:"+ Integer.toString(out_count[0]));
            Log.d(TAG, "processFileListTransferSendBlock() xml:"+ out_xmlString.toString());

            if( status == 1 ){
                mFileListIndex += out_count[0];
                NativeRemoteTask.sendBlockFileListTransfer(objectId,out_count[0],out_xmlString.toString(),1);
            }
            else if( status == 0 ){
                mFileListIndex = 0;
                mFileList.clear();
                NativeRemoteTask.sendBlockFileListTransfer(objectId,out_count[0],out_xmlString.toString(),0);
            }
            else if( status == -1 ) {
                //ERROR
                mFileListIndex = 0;
                mFileList.clear();
                NativeRemoteTask.sendErrorFileListTransfer(objectId);
            }
        }
        break;

        default:
            break;
        }
    }

    /**
     * Drains the user's answer to a send request. When accepted, the first file is opened and its
     * first block sent here, and later blocks come from onFileTransferContinued. Open and read
     * failures send an empty block with code 2, and a decline sends code 1. Only a failed send
     * ends the transfer through fileTransferError.
     */
    private void processFileTransferRequest( long objectId ) {
        byte[] buffer = null; // dummy
        int how = mFileTransferPermitted.getAndSet(FILE_TRANSFER_PERMISSION_INVALID);
        if(how != FILE_TRANSFER_PERMISSION_INVALID) {
            boolean accepted = how == FILE_TRANSFER_PERMISSION_ACCEPT;

            if (accepted) {
                mFileTransferFileCount = 0;
                try {
                    fileTransferOpenFile();
                } catch( FileNotFoundException e ) {
                    Log.e(TAG, e.toString());

                    if(fileTransferSendBlock(0, buffer, 2) != 0){
                        fileTransferError();
                    }
                    return;
                }

                int size;
                try {
                    size = mFileTransferInput.available();
                } catch( IOException e ) {
                    Log.e(TAG, e.toString());

                    int ret = fileTransferSendBlock(0, buffer, 2);
                    if(ret != 0) {
                        fileTransferError();
                    }
                    return;
                }

                // A 3000-byte file gives a 3000-byte block; a 20000-byte file gives 5120 bytes
                // here.
                if(size > mFileTransfeBlockSize) {
                    buffer = new byte[mFileTransfeBlockSize];
                } else {
                    buffer = new byte[size];
                }

                int len;
                try {
                    len = mFileTransferInput.read(buffer);
                } catch(IOException e) {
                    Log.e(TAG, e.toString());

                    int ret = fileTransferSendBlock(0, new byte[0], 2);
                    if(ret != 0) {
                        fileTransferError();
                    }
                    return;
                }

                if(len == -1) {
                    fileTransferBlockEnd();

                } else {
                    int ret = fileTransferSendBlock(len, buffer, 0);
                    if(ret != 0) {
                        fileTransferError();
                    }
                }

            } else {
                int ret = fileTransferSendBlock(0, buffer, 1);
                if(ret != 0) {
                    fileTransferError();
                }
            }
        }
    }

    /**
     * This method and the next two drain the flags set by the pump methods, each sending at most
     * one message per idle.
     */
    private void processFileTransferBlockEnd(long objectId) {
        int ret = mFileTransferBlockEnd.getAndSet(BOOL_NONE);
        if(ret == BOOL_TRUE) {
            NativeRemoteTask.sendBlockEndFileTransfer(objectId);
        }
    }

    private void processFileTransferAllEnd(long objectId) {
        int ret = mFileTransferEnd.getAndSet(BOOL_NONE);
        if (ret == BOOL_TRUE) {
            NativeRemoteTask.sendAllEndFileTransfer(objectId);
        }
    }

    private void processFileTransferError(long objectId) {
        int ret = mFileTransferError.getAndSet(BOOL_NONE);
        if(ret == BOOL_TRUE) {
            NativeRemoteTask.sendErrorFileTransfer(objectId);
        }
    }

    /**
     * Forwards the user's answer to a receive request; the transfer itself then runs through
     * onFileReceived.
     */
    private void processFileTransferRequestWithDest(long objectId) {
        int how = mFileTransferPermittedWithDest.getAndSet(FILE_TRANSFER_PERMISSION_INVALID);
        if (how != FILE_TRANSFER_PERMISSION_INVALID) {
            NativeRemoteTask.permitFileTransferWithDest(objectId, how == FILE_TRANSFER_PERMISSION_ACCEPT);
        }
    }

    /**
     * Drains the reboot answer. Accepting shows the accepted event, puts the wallpaper back and
     * ends a pending escalation. If the reboot module reports remote control running, the decline
     * parked by onRebootRequested has been drained by now, since onIdle handles remote control
     * first; here remote control is resumed and accepted right away. The native reboot answer goes
     * last.
     */
    private void processRebootRequest(long objectId) {
        int rebootPermitted = mRebootPermitted.getAndSet(BOOL_NONE);
        if (rebootPermitted != BOOL_NONE) {
            if (rebootPermitted == BOOL_TRUE) {
                Log.v(TAG, "reboot soon....");
                // will reboot.
                notifyEvent(mStringResId.notifyRebootAccepted());
                restoreWallpaper();
                if( escalating() ) {
                    NativeRemoteTask.reportEscalationEnabled(mRemoteSupportTask.getObjectId());
                    abortPendingEscalation();
                }
            } else {
                // never reboot.
                notifyEvent(mStringResId.notifyRebootDeclined());
            }

            if (mReboot.isRemoteControlling()) {
                // is restarting remote control request.
                resumeRemoteControl(objectId);
                setRemoteControlPermitted(REMOTE_CONTROL_PERMISSION_ACCEPT);
                processRemoteControlRequest(objectId);
            }
            NativeRemoteTask.permitReboot(objectId, rebootPermitted == BOOL_TRUE ? true : false);
        }
    }

    /**
     * compareAndSet clears the flag so close() runs once per request. With no request waiting,
     * this returns true.
     */
    private boolean processStopRequest(RemoteSupportTask sender, AtomicBoolean isStopRequested ) {
        if(isStopRequested.compareAndSet( true, false )) {
            Log.v(TAG, "close soon....");
            return sender.close();
        } else {
            return true;
        }
    }
    /**
     * Drains one VoIP request. START answers the call only if the Rtc allows ANSWER at that
     * moment. The mute requests switch the local audio track and call the onRtcMute hook. With no
     * Rtc, the request is dropped.
     */
    protected void processRtcVoipRequest(long objectId) {
        int how = mRtcVoipState.getAndSet(RTC_VOIP_INVALID);
        if (how != RTC_VOIP_INVALID) {
            Log.v(TAG, "voip soon....");

            switch( how ) {
            case RTC_VOIP_REQUEST_START:
            {
                //VoIPが着信したので応答する
                if( mRtc != null ){
                    if( mRtc.canOperate( Rtc.Operation.ANSWER ) ) {
                        mRtc.answer();
                    }
                }
            }
            break;

            case RTC_VOIP_REQUEST_MUTE_ON:
            {
                //ミュートON 音声が消音されるように変更
                if (mRtc != null) {
                    mRtc.setLocalPrimaryAudioTrackEnabled(false);
                    onRtcMute(true);    //ミュートOn時処理用
                }
            }
            break;

            case RTC_VOIP_REQUEST_MUTE_OFF:
            {
                //ミュートOFF 音声が聞こえるように変更
                if (mRtc != null) {
                    mRtc.setLocalPrimaryAudioTrackEnabled(true);
                    onRtcMute(false);   //ミュートOff時処理用
                }
            }
            break;

            default:
                break;
            }

        }
    }

    /**
     * Builds the managers, initializes the native layer and asks the subclass for every config. If
     * the root PEM cannot be read, the service stops itself.
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mStringResId = createStringResId();

        NativeRemoteTask.init();
        mPowerManager = (PowerManager)getSystemService(POWER_SERVICE);
        mServerConfig = createServerConfig();
        mRemoteSupportTaskConfig = createRemoteTaskConfig();
        mEscalationReserveTaskConfig = createEscalationReserveTaskConfig();
        mEscalationResolveTaskConfig = createEscalationResolveTaskConfig();
        mEscalationCancelTaskConfig = createEscalationCancelTaskConfig();

        mWM = (WindowManager)getSystemService( WINDOW_SERVICE );
        mFVM = new FloatingViewManager(mWM);

        try {
            mRootPem = getRootPem();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Goes foreground with an empty notification under the appName id, which notifyEvent later
     * re-posts with real content. A clear intent wipes the log, puts the wallpaper back and stops
     * the service.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "onStart");
        super.onStart(intent, startId);

        Log.d(TAG, "startForeground");
        startForeground( mStringResId.appName(), new Notification());

        if( isClearIntent(intent)) {
            clearOperationLog();
            restoreWallpaper();
            stopSelf();
        }
    }

    /**
     * Removes all notifications and releases the wake lock if a session still holds it.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();

        if (mNM != null) {
            mNM.cancelAll();
        }

        releaseWakeLock();
    }

    /**
     * Returning true asks the system to call onRebind for the next bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        super.onUnbind(intent);
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "onRebind");
        super.onRebind(intent);
    }

    /**
     * Returning null leaves RTC out of onPeerSetup; a subclass returns a callback to have it
     * registered.
     */
    protected Rtc.ICallback createRtcCallback(RemoteSupportTask sender) {
        return null;
    }

    /**
     * OS and hardware data come from one iterator built with all basic items, registered under
     * both keys 0 and 1. Network, installed apps and running apps follow under keys 2 to 4. The
     * adaptor also carries the role and encoding handlers.
     */
    protected final SysInfo.IProvider createSysInfoProvider() {
        Log.d(TAG, "createSysInfoProvider()");

        StaticItemIterator osSysInfoIterator;
        StaticItemIterator hwSysInfoIterator;
        StaticItemIterator nwSysInfoIterator;
        InstalledAppsIterator iaSysInfoIterator;
        RunningAppsIterator raSysInfoIterator;

        // os hw
        StaticItemIterator staticSysInfoIterator =
                        new BasicItemsBuilder(this)
                            .addOsItems(createOsResId())
                            .addHardwareItems(createHardwareResId())
                            .addCpuItems(createCpuResId())
                            .addStorageItems(createStorageResId())
                            .addDeviceStatusItems(createDeviceStatusResId(), true)
                            .build();

        osSysInfoIterator = staticSysInfoIterator;
        hwSysInfoIterator = staticSysInfoIterator;

        // nw
        nwSysInfoIterator = ConnectivityItemsBuilder.build(this, createNetworkTypeResId());

        // ia
        iaSysInfoIterator = new InstalledAppsIterator(this);

        // ra
        raSysInfoIterator = new  RunningAppsIterator(this);

        SysInfoAdaptor sysInfoAdaptor =
                new SysInfoAdaptor(mRoleHandler, mProtocolEncodingHandler);
        sysInfoAdaptor.add((byte) 0, osSysInfoIterator);
        sysInfoAdaptor.add((byte) 1, hwSysInfoIterator);
        sysInfoAdaptor.add((byte) 2, nwSysInfoIterator);
        sysInfoAdaptor.add((byte) 3, iaSysInfoIterator);
        sysInfoAdaptor.add((byte) 4, raSysInfoIterator);

        return sysInfoAdaptor;
    }

    /**
     * Only the main task gets the screen-dim wake lock, the notification and the status trackers;
     * starting an escalation task creates none of them.
     */
    @Override
    public void onStarted(RemoteSupportTask sender) {
        if(sender == mRemoteSupportTask) {
            mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "OruServiceBase");
            mWakeLock.acquire();

            mNotification = createRemoteSupportNotification();
            mConnectionStatus = new ConnectionStatus(OruServiceBase.this);
            mFunctionStatus = new FunctionStatus(OruServiceBase.this);
        }
    }

    protected abstract void setupDesktopSharingInitialParams(SparseIntArray initParams);
    /**
     * Fills keys 1 to 4 with defaults unless the subclass set them. Example: a subclass that sets
     * only key 2 to 10 ends with key 2 as 10, and keys 1, 3 and 4 as 3, 0 and 32768.
     */
    private SparseIntArray setupDesktopSharingInitialParams() {
        // 必須パラメータのデフォルト設定値
        SparseIntArray defaultParams = new SparseIntArray();
        defaultParams.append(1, 3);
        defaultParams.append(2, 20);
        defaultParams.append(3, 0);
        defaultParams.append(4, 32 * 1024);

        // 呼び出し元で設定してあれば、そちらを優先.
        SparseIntArray params = new SparseIntArray();
        setupDesktopSharingInitialParams(params);

        // デフォルトパラメータを埋める.
        for( int i = 0; i < defaultParams.size(); i++ ) {
            int key = defaultParams.keyAt(i);
            if( params.indexOfKey(key) < 0 ) {
                // ないものを追加.
                params.append(key, defaultParams.get(key));
            }
        }
        return params;
    }

    /**
     * Runs for each task's session, main or escalation. A fresh set of peer modules, using the
     * first available ODA context, is created and registered with the native task under objectId.
     * Under the lock, the remote control, reboot and desktop sharing modules are stored for
     * whichever task asked, and the file list module is stored for the main task only.
     */
    @Override
    public void onPeerSetup(RemoteSupportTask sender, long objectId) {
        IOdaContext[] odaContexts = createOdaContexts();
        IOdaContext odaContext = OdaContextWrappter.findFirstAvailable(odaContexts);
        IOdaSession odaSession = odaContext.create();
        IInputView inputView = createInputView(mFVM, mHandler);
        RemoteControl rc = new RemoteControl(OruServiceBase.this, this, inputView, odaSession.getUserInput(), mProtocolEncodingHandler);
        UrlPush up = new UrlPush(OruServiceBase.this, this);
        Reboot rb = new Reboot(OruServiceBase.this, this);
        Command cmd = new Command(OruServiceBase.this, this, mProtocolEncodingHandler,
                mStringResId.commandNotPermitted(), mStringResId.commandResultTimeout());
        Timer tm = new Timer(OruServiceBase.this, sender);
        IPointView pointView = createPointView(mFVM, mHandler);
        PointIndicator pi = new PointIndicator(OruServiceBase.this, pointView);
        IPaintView paintView = createPaintView(mFVM, mHandler);
        DesktopPaint dp = new DesktopPaint(OruServiceBase.this, paintView);
        DesktopSharing ds = new DesktopSharing(OruServiceBase.this, this, sender, createDesktopSharingParam());
        Escalation escalation = new Escalation(OruServiceBase.this, sender);
        ClipboardSharing cb = new ClipboardSharing(OruServiceBase.this);
        Vaccine vc = new Vaccine(OruServiceBase.this);
        SupportLog sl = new SupportLog(OruServiceBase.this, escalating());
        SysInfo.IProvider sysInfoProvider = createSysInfoProvider();
        SysInfo.ICallback sysInfoCallback = createSysInfoCallback();
        FileTransfer fileTransfer = new FileTransfer(OruServiceBase.this, this);
        FileListTransfer fileListTransfer = new FileListTransfer(OruServiceBase.this, this);

        // rc:remotecontrol
        NativeRemoteTask.setRemoteControl(objectId, rc);
        // url:urlpush
        NativeRemoteTask.setUrlPush(objectId, up);
        // rb:reboot
        NativeRemoteTask.setReboot(objectId, rb);
        // cmd:run command
        NativeRemoteTask.setCommand(objectId, cmd);
        // timer
        NativeRemoteTask.setTimer(objectId, tm);
        // pointindcator
        NativeRemoteTask.setPointIndicator(objectId, pi);
        // desktoppaint
        NativeRemoteTask.setDesktopPaint(objectId, dp);
        // desktopsharing
        NativeRemoteTask.setDesktopSharing(objectId, ds);
        // escalation
        NativeRemoteTask.setEscalation(objectId, escalation);
        // clipboardsharing
        NativeRemoteTask.setClipboardSharing(objectId, cb);
        // vaccine
        NativeRemoteTask.setVaccine(objectId, vc);
        // supportlog
        NativeRemoteTask.setSupportLog(objectId, sl);
        // sysinfo
        NativeRemoteTask.setSystemInformationPush(objectId, sysInfoCallback, sysInfoProvider);
        // fileTransfer
        NativeRemoteTask.setFileTransfer(objectId, fileTransfer);
        // fileListTransfer
        NativeRemoteTask.setFileListTransfer(objectId, fileListTransfer);
        // rtc
        Rtc.ICallback rtcCallback = createRtcCallback(sender);
        // RTC is registered only when the subclass returns a callback.
        if(rtcCallback != null) {
            NativeRemoteTask.setRTC(objectId, OruServiceBase.this, rtcCallback);
        }
        // oda
        NativeRemoteTask.setOda(objectId, odaSession.getFrameBuffer(), odaSession.getUserInput(), getApplicationInfo().nativeLibraryDir);
        synchronized( mTaskLock ) {
            if (sender == mRemoteSupportTask) {
                mRemoteControl = rc;
                mReboot = rb;
                mDesktopSharing = ds;
                mFileListTransfer = fileListTransfer;
            } else if (sender == mEscalationRemoteSupportTask) {
                mEscalationRemoteControl = rc;
                mEscalationReboot = rb;
                mEscalationDesktopSharing = ds;
            }
        }
    }

    protected abstract DesktopSharing.DesktopSharingParam createDesktopSharingParam();
    protected abstract IOdaContext[] createOdaContexts();
    protected abstract IInputView createInputView(FloatingViewManager fvm, Handler handler);
    protected abstract IPointView createPointView(FloatingViewManager fvm, Handler handler);
    protected abstract IPaintView createPaintView(FloatingViewManager fvm, Handler handler);

    protected abstract Os.IResId createOsResId();
    protected abstract Hardware.IResId createHardwareResId();
    protected abstract Cpu.IResId createCpuResId();
    protected abstract Storage.IResId createStorageResId();
    protected abstract DeviceStatus.IResId createDeviceStatusResId();
    protected abstract NetworkType.IResId createNetworkTypeResId();

    protected abstract SysInfo.ICallback createSysInfoCallback();

    /**
     * Connection status follows the main task only.
     */
    @Override
    public void onConnecting(RemoteSupportTask sender, int totalCount) {
        Log.v(TAG, String.format("onConnecting(%d)", totalCount));
        synchronized( mTaskLock ) {
            if(sender == mRemoteSupportTask) {
                mConnectionStatus.notifyConnecting();
            }
        }
    }

    /**
     * Desktop sharing parameters are pushed for either task. When the main session opens, clients
     * are told, the function from the previous session is resumed and the UI is brought forward.
     * When the escalation session opens, it is sent the request text through
     * reportEscalationDisabled, and the main session gets reportEscalationEnabled only if it is
     * connected.
     */
    @Override
    public void onSessionOpened(RemoteSupportTask sender, long objectId) {
        Log.v(TAG, String.format("onSessionOpened(%d)", objectId));
        NativeRemoteTask.pushDesktopSharingParams(objectId, setupDesktopSharingInitialParams());
        synchronized( mTaskLock ) {
            if( sender == mRemoteSupportTask ) {
                mRemoteSupportTaskConnected = true;
                notifyConnected();
                mConnectionStatus.notifyConnected();
                takeOverFunctionStatus(objectId);
                NativeRemoteTask.reportEscalationEnabled(objectId);
                resumeActivity();
            } else if( sender == mEscalationRemoteSupportTask ) {
                mEscalationRemoteSupportTaskConnected = true;
                Log.d(TAG, String.format("reportEscalationDisabled(%s)", mEscalationRequest.toString() ));
                NativeRemoteTask.reportEscalationDisabled(objectId, mEscalationRequest.toString());
                if( mRemoteSupportTask != null && mRemoteSupportTaskConnected ) {
                    NativeRemoteTask.reportEscalationEnabled(mRemoteSupportTask.getObjectId());
                } else {
                    Log.d(TAG, "escalation source is not connected yet.");
                }
            }
        }
    }

    /**
     * The drain point for every parked answer and flag, run on each idle callback of the main
     * task. Remote control runs before reboot, so a decline parked by onRebootRequested is sent
     * before processRebootRequest may accept again. The escalation task handles only its stop
     * request.
     */
    @Override
    public void onIdle(RemoteSupportTask sender, long objectId) {
        synchronized( mTaskLock ) {
            if (sender == mRemoteSupportTask) {
                processRemoteControlRequest(objectId);
                processRebootRequest(objectId);
                processStopRequest(sender, mIsStopRequested);
                processFileListTransferRequest(objectId);
                processFileListTransferSendBlock(objectId);
                processFileTransferRequest(objectId);
                processFileTransferBlockEnd(objectId);
                processFileTransferAllEnd(objectId);
                processFileTransferError(objectId);
                processFileTransferRequestWithDest(objectId);
                processRtcVoipRequest(objectId);
            } else if (sender == mEscalationRemoteSupportTask) {
                processStopRequest(sender, mIsEscalationStopRequested);
            }
        }
    }

    private int checkEscalationStatus() {
        return mEscalationRemoteSupportTask == null ?
                ESCALATION_IS_NOT_ACTIVATED_YET : //not activated yet.
                    (mEscalationRemoteSupportTask.getObjectId() == 0 ?
                            ESCALATION_IS_ACTIVATING :
                                ESCALATION_IS_ACTIVATED);
    }

    /**
     * The main session closed cleanly, and the running function is logged as finished. A fully
     * activated escalation takes over as the main session. Otherwise any pending escalation is
     * ended and the closing screen is shown.
     */
    @Override
    public void onSessionClosedSuccessfully(RemoteSupportTask sender, long objectId) {
        Log.v(TAG, "onSessionClosedSuccessfully");
        synchronized( mTaskLock ) {
            if( sender == mRemoteSupportTask ) {
                int escalationStatus = checkEscalationStatus();
                notifyAndLogFinished(mActiveExclusiveFunction, escalationStatus == ESCALATION_IS_ACTIVATED );
                switch( escalationStatus ) {
                case ESCALATION_IS_ACTIVATED:
                    onEscalationActivated();
                    break;
                case ESCALATION_IS_ACTIVATING:
                    Log.d(TAG, "Escalation is activating, but not active yet. abort escalation.");
                    abortPendingEscalation();
                    startThankyouOrInterruptActivity();
                    break;
                case ESCALATION_IS_NOT_ACTIVATED_YET:
                    Log.d(TAG, "Escalation is not activated yet. abort escalation.");
                    abortPendingEscalation();
                    startThankyouOrInterruptActivity();
                    break;
                }
            } else if( sender == mEscalationRemoteSupportTask ) {
                Log.d(TAG, "escalation session closed successfully.");
            }
        }
    }

    /**
     * The interrupt flag is consumed here, so one interrupt gives one interrupt screen.
     */
    private void startThankyouOrInterruptActivity() {
        if( mIsInterruptRequested.getAndSet( false ) ) {
            setStatus( STATUS_STOPPING );
            startInterruptActivity();
        } else {
            startThankyouActivity();
        }
    }

    /**
     * Stops the cursor and saves the active function so it can be resumed when the session
     * reopens.
     */
    @Override
    public void onSessionClosed(RemoteSupportTask sender, long objectId) {
        Log.v(TAG, String.format("onSessionClosed(%d)", objectId));
        synchronized( mTaskLock ) {
            if (sender == mRemoteSupportTask) {
                mRemoteControl.stopCursor();
                handOverFunctionStatus(objectId);
            }
        }
    }

    /**
     * For the main task, retrying is given up by aborting when the task has already closed its
     * session. For the escalation task, one that had connected is aborted and one still connecting
     * is left to retry.
     */
    @Override
    public void onDisconnected(RemoteSupportTask sender, int tries) {
        Log.v(TAG, String.format("onDisconnected(%d)", tries));
        synchronized( mTaskLock ) {
            if( sender == mRemoteSupportTask ) {
                mRemoteSupportTaskConnected = false;
                mConnectionStatus.notifyDisconnected();
                //SessionClose→RESPONSE=1までは切断しない
                if( mRemoteSupportTask.hasClosed() ) {
                    //既にクローズ済みなので接続を維持する必要はない
                    Log.d(TAG, "give up to retry because task is already closed.");
                    mRemoteSupportTask.abort();
                }
            } else if( sender == mEscalationRemoteSupportTask ) {
                if( mEscalationRemoteSupportTaskConnected ) {
                    // 既に接続されている場合は資源解放に向かう.
                    // まだ接続されていない場合は再試行する.
                    Log.d(TAG, "escalation disconnected. give up to retry.");
                    mEscalationRemoteSupportTask.abort();
                }
                mEscalationRemoteSupportTaskConnected = false;
            }
        }
    }

    @Override
    public void onFatalErrorOccured(RemoteSupportTask sender) {
        // TODO fatal errorをユーザにどのように通知して、どう対応を取るか。
        Log.v(TAG, "onFatalErrorOccured");
    }

    /**
     * The main task failed for good. Any pending escalation ends, and the reconnect screen gets a
     * snapshot of the session and the log.
     */
    @Override
    public void onFailed(RemoteSupportTask sender) {
        Log.v(TAG, "onFailed");
        synchronized( mTaskLock ) {
            if (sender == mRemoteSupportTask) {
                abortPendingEscalation();
                startActivity(createReconnectIntent(handoverSessionState((mShouldAcceptPermanentlyRemoteControlOnSessionOpend)),
                        mOperationLog.toArray(new String[mOperationLog.size()])));
            }
        }
    }

    /**
     * Snapshot for reconnect and Preferences: endpoint, active function, the given permanent flag
     * and the current log.
     */
    private SessionState handoverSessionState(boolean remoteControlAcceptsPermanently) {
        return new SessionState(mSessionState.getEndPoint(),
                mActiveExclusiveFunction,
                remoteControlAcceptsPermanently,
                mOperationLog);
    }

    @Override
    public void onAborted(RemoteSupportTask sender) {
        Log.v(TAG, "onAborted");
        synchronized( mTaskLock ) {
            if (sender == mRemoteSupportTask) {
                startThankyouActivity();
            }
        }
    }

    /**
     * Forgets whichever task stopped. An escalation stop that a stop request was waiting on now
     * stops the main task. Once neither task remains, the wake lock, notification and foreground
     * state go and the status returns to IDLE. Clients are told after the lock is released.
     */
    @Override
    public void onStopped(RemoteSupportTask sender) {
        Log.v(TAG, "onStopped");
        boolean allTaskIsStopped = false;
        synchronized( mTaskLock ) {
            if (sender == mRemoteSupportTask) {
                mRemoteSupportTaskConnected = false;
                mRemoteSupportTask = null;

            } else if( sender == mEscalationRemoteSupportTask ) {
                mEscalationRemoteSupportTaskConnected = false;
                mEscalationRemoteSupportTask = null;

                if( mRemoteSupportTaskStopHasPending ) {
                    Log.d(TAG, "escalation stopped. stop main task...");
                    stopMainTask();
                }
            }

            if( mRemoteSupportTask == null && mEscalationRemoteSupportTask == null ) {
                releaseWakeLock();
                mNotification.cancel();
                stopForeground(true);
                allTaskIsStopped = true;
                setStatus(STATUS_IDLE);
            }
        }
        clearAcceptsPermanently();
        if(allTaskIsStopped) {
            notifyStopped();
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Codes 3, 5 and 7 add a connecting or reconnecting line to the log; 9, 2 and 6 go through
     * notifyEvent; others are ignored. For 3 and 2, a connected line already in the log switches
     * to the reconnect wording.
     */
    @Override
    public void onConnectionStatusChanged(int prevStatus, int currentStatus) {
        Log.v(TAG, String.format("Connection Status has changed %d -> %d.", prevStatus, currentStatus));
        switch (currentStatus) {
        case 3:
            if(isConnectedLog()) {
                addOperationLog(getString(mStringResId.notifyReconnecting()));
            } else {
                addOperationLog(getString(mStringResId.notifyConnecting()));
            }
            break;
        case 5:
            addOperationLog(getString(mStringResId.notifyReconnecting()));
            break;
        case 7:
            addOperationLog(getString(mStringResId.notifyReconnecting()));
            break;
        case 9:
            notifyEvent(mStringResId.notifyDisconnected());
            break;
        case 2:
            if(isConnectedLog()) {
                notifyEvent(mStringResId.notifyReconnected());
            } else {
                notifyEvent(mStringResId.notifyConnected());
            }
            break;
        case 6:
            notifyEvent(mStringResId.notifyReconnected());
            break;
        default:
            break;
        }
    }

    /**
     * A running command wins over the exclusive function. Functions 1 to 3 also add their label to
     * the log. Function 0 and unknown values show the none label without logging it.
     */
    @Override
    public void onFunctionStatusChanged(int activeExclusiveFunction, boolean isCommandRunning) {
        String notifyString = "";
        if( isCommandRunning ) {
            notifyString =  getString(mStringResId.notifyStateCommand());
        } else {
            switch( activeExclusiveFunction ) {
            case 0:
                notifyString = getString(mStringResId.notifyStateNone());
                break;
            case 1:
                notifyString = getString(mStringResId.notifyStateRemoteControl());
                addOperationLog(notifyString);
                break;
            case 2:
                notifyString = getString(mStringResId.notifyStateDesktopPaint());
                addOperationLog(notifyString);
                break;
            case 3:
                notifyString = getString(mStringResId.notifyStatePointIndicator());
                addOperationLog(notifyString);
                break;
            default:
                notifyString = getString(mStringResId.notifyStateNone());
                break;
            }
        }
        mNotification.setStatus(notifyString);
    }

    /**
     * Kept so that handOverFunctionStatus and the close handling know which function was active.
     */
    @Override
    public void onExclusiveStatusChanged(int prevStatus, int currentStatus) {
        mActiveExclusiveFunction = currentStatus;
        Log.v(TAG, String.format("onExclusiveStatusChanged %d -> %d", prevStatus, currentStatus));
    }

    @Override
    public void onCommandStatusChanged(boolean prevStatus, boolean currentStatus) {
        Log.v(TAG, String.format("onCommandStatusChanged %b -> %b", prevStatus, currentStatus));
    }

    /**
     * One client call per broadcast item; walkCallbacks runs the broadcast around it.
     */
    private interface CallbackWalker {
        public void onCallback(IOruServiceCallback iSubject) throws RemoteException;
    }

    /**
     * beginBroadcast must always be paired with finishBroadcast, and RemoteCallbackList allows
     * only one broadcast at a time, so task and binder threads take turns. A RemoteException from
     * one client is logged so the rest still receive the call.
     */
    private synchronized void walkCallbacks(CallbackWalker walker) {
        final int callbackCount = mCallbackList.beginBroadcast();
        for (int i = 0; i < callbackCount; i++) {
            try {
                walker.onCallback(mCallbackList.getBroadcastItem(i));
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
        mCallbackList.finishBroadcast();
    }


    /**
     * Each notify method below broadcasts one IOruServiceCallback call to every registered client.
     */
    public void notifyStopRequested() {

        walkCallbacks(new CallbackWalker() {
            @Override
            public void onCallback(IOruServiceCallback iSubject)
                    throws RemoteException {
                iSubject.onStopRequested();
            }
        });
    }
    public void notifyStopped() {

        walkCallbacks(new CallbackWalker() {
            @Override
            public void onCallback(IOruServiceCallback iSubject) throws RemoteException {
                iSubject.onStopped();
            }
        });
    }

    public void notifyConnected() {
        walkCallbacks(new CallbackWalker() {
            @Override
            public void onCallback(IOruServiceCallback iSubject) throws RemoteException {
                iSubject.onConnected();
            }
        });
    }

    /**
     * The request is shown as an event. When it needs confirmation, it stays pending, the UI is
     * brought forward and the clients are asked. Otherwise an accept is parked for the next idle
     * without asking.
     */
    @Override
    public void onRemoteControlRequested(final boolean needsToConfirm, final boolean acceptsPermanently) {
        Log.v(TAG, "onRemoteControlRequested");
        notifyEvent(mStringResId.notifyRemoteControlRequested());
        if( needsToConfirm ) {
            mHasPendingRemoteControlRequest = true;
            mRemoteControlCanceled.set(false);
            resumeActivity();
            notifyRemoteControlRequested(acceptsPermanently);
        } else {
            mHasPendingRemoteControlRequest = false;
            mRemoteControlCanceled.set(false);
            setRemoteControlPermitted(REMOTE_CONTROL_PERMISSION_ACCEPT);
        }
    }

    /**
     * The value is stored before the broadcast, so registerCallback can replay it to a client that
     * binds during or after the request.
     */
    private void notifyRemoteControlRequested( final boolean acceptsPermanently ) {
        updateAcceptsPermanently(acceptsPermanently);
        walkCallbacks(new CallbackWalker() {
            @Override
            public void onCallback(IOruServiceCallback iSubject) throws RemoteException {
                iSubject.onRemoteControlRequested(acceptsPermanently);
            }
        });
    }

    private void notifyRemoteControlPermitted(final int how) {
        walkCallbacks(new CallbackWalker() {
            @Override
            public void onCallback(IOruServiceCallback iSubject) throws RemoteException {
                iSubject.onRemoteControlPermitted(how);
            }
        });
    }
    private void notifyFileListTransferRequested(final boolean bNextConfirm) {
        walkCallbacks(new CallbackWalker() {
            @Override
            public void onCallback(IOruServiceCallback iSubject) throws RemoteException {
                iSubject.onFileListTransferRequested(bNextConfirm);
            }
        });
    }
    private void notifyFileListTransferPermitted(final int how) {
        walkCallbacks(new CallbackWalker() {
            @Override
            public void onCallback(IOruServiceCallback iSubject) throws RemoteException {
                iSubject.onFileListTransferPermitted(how);
            }
        });
    }

    private void notifyFileTransferReceiveRequested( final String[] fileNames ) {
        walkCallbacks(new CallbackWalker() {
            @Override
            public void onCallback(IOruServiceCallback iSubject) throws RemoteException {
                iSubject.onFileTransferReceiveRequested(fileNames);
            }
        });
    }

    private void notifyFileTransferError() {
        walkCallbacks(new CallbackWalker() {
            @Override
            public void onCallback(IOruServiceCallback iSubject) throws RemoteException {
                iSubject.onFileTransferError();
            }
        });
    }

    private void notifyFileTransferSendRequestedWithDest( final String destDir, final String[] fileNames ) {
        walkCallbacks(new CallbackWalker() {
            @Override
            public void onCallback(IOruServiceCallback iSubject) throws RemoteException {
                iSubject.onFileTransferSendRequestedWithDest(destDir, fileNames);
            }
        });
    }

    private void notifyRebootRequested() {
        walkCallbacks(new CallbackWalker() {
            @Override
            public void onCallback(IOruServiceCallback iSubject) throws RemoteException {
                iSubject.onRebootRequested();
            }
        });
    }

    private void notifyRebootPermitted(final boolean permit) {
        walkCallbacks(new CallbackWalker() {
            @Override
            public void onCallback(IOruServiceCallback iSubject) throws RemoteException {
                iSubject.onRebootPermitted(permit);
            }
        });
    }

    private void notifyInterruptRequested() {
        walkCallbacks(new CallbackWalker() {
            @Override
            public void onCallback(IOruServiceCallback iSubject) throws RemoteException {
                iSubject.onInterruptRequested();
            }
        });
    }

    @Override
    public void onRemoteControlCanceled() {
        onRemoteControlCanceled(true);
    }

    /**
     * Logs the cancel and tells clients CANCELED_BY_PEER only when doesCallback is true. The
     * peer's cancel passes true, and notifyAndLogFinished passes whether escalation is taking
     * over.
     */
    private void onRemoteControlCanceled(boolean doesCallback) {
        Log.v(TAG, "onRemoteControlCanceled");
        mHasPendingRemoteControlRequest = false;
        mRemoteControlCanceled.set(true);
        notifyEvent(mStringResId.notifyRemoteControlCanceled());
        if (doesCallback)
            notifyRemoteControlPermitted(REMOTE_CONTROL_PERMISSION_CANCELED_BY_PEER);
    }

    /**
     * Clears the pending flag and reports the finish to the notification, the log and the function
     * status.
     */
    @Override
    public void onRemoteControlFinished() {
        Log.v(TAG, "onRemoteControlFinished");
        mHasPendingRemoteControlRequest = false;
        mRemoteControlCanceled.set(false);
        notifyEvent(mStringResId.notifyRemoteControlFinished());
        mFunctionStatus.notifyRemoteControlFinished();
    }

    @Override
    public void onUrlPushed(String url) {
        mNotification.notifyClear();
        notifyEvent(mStringResId.notifyUrlReceived());
    }

    /**
     * Parks a decline for remote control while a reboot is pending. processRebootRequest resumes
     * and accepts it again if remote control was running.
     */
    @Override
    public void onRebootRequested(boolean isRemoteControlling) {
        if (isRemoteControlling) {
            setRemoteControlPermitted(REMOTE_CONTROL_PERMISSION_DECLINE);
        }
        notifyEvent(mStringResId.notifyRebootRequested());
        resumeActivity();
        notifyRebootRequested();
    }

    /**
     * Saves the session snapshot with the remote control's current permanent flag.
     */
    @Override
    public void onReadyToReboot() {
        putToPreferences(mRemoteControl.getAcceptsPermanently());
    }

    /**
     * While escalating, the main session is told through reportEscalationEnabled.
     */
    @Override
    public void onVaccineRequested() {
        if (escalating()) {
            NativeRemoteTask.reportEscalationEnabled(mRemoteSupportTask.getObjectId());
        }
    }

    /**
     * Only a started service reacts. The interrupt is logged and saved, clients are told, and the
     * tasks are stopped with the interrupt flag set, so the end shows the interrupt screen.
     */
    @Override
    public void onVaccineInterrupted() {
        synchronized( mTaskLock ) {
            if( mStatus == STATUS_STARTED ){
                addOperationLog(getString(mStringResId.notifyInterrupt()));
                putToPreferences(mRemoteControl.getAcceptsPermanently());
                notifyInterruptRequested();
                NativeRemoteTask.reportEscalationEnabled(mRemoteSupportTask.getObjectId());
                mIsInterruptRequested.set( true );
                stopTasks();
            } else {
                Log.d(TAG, "onVaccineInterrupted ignored.");
            }
        }
    }

    @Override
    public void onExecuteStarted() {
        notifyEvent(mStringResId.notifyCommandStarted());
        mFunctionStatus.notifyCommandStarted();
    }

    @Override
    public void onExecuteFinished() {
        notifyEvent(mStringResId.notifyCommandFinished());
        mFunctionStatus.notifyCommandFinished();
    }

    @Override
    public void onShortcutExecuted() {
        mNotification.notifyClear();
        notifyEvent(mStringResId.notifyShortcutExecuted());
    }

    /**
     * Timer events from the escalation task are ignored; only the main task's timer reaches the
     * notification.
     */
    @Override
    public void onTimerVisibilityChanged(boolean shouldVisible, Object param) {
        synchronized( mTaskLock ) {
            if( param == mRemoteSupportTask ) {
                if( shouldVisible ) {
                    mNotification.showTimer();
                } else {
                    mNotification.hideTimer();
                }
            }
        }
    }

    @Override
    public void onTimerElapsed(long elapsed, Object param) {
        synchronized( mTaskLock ) {
            if( param == mRemoteSupportTask ) {
                mNotification.setTimerElapsed(elapsed);
            }
        }
    }

    @Override
    public void onPointIndicatorStarted() {
        notifyEvent(mStringResId.notifyPointIndicatorStarted());
        mFunctionStatus.notifyPointIndicatorStarted();
    }

    @Override
    public void onPointIndicatorStopped() {
        notifyEvent(mStringResId.notifyPointIndicatorStopped());
        mFunctionStatus.notifyPointIndicatorFinished();
    }

    @Override
    public void onDesktopPaintStarted() {
        notifyEvent(mStringResId.notifyDesktopPaintStarted());
        mFunctionStatus.notifyDesktopPaintStarted();
    }

    @Override
    public void onDesktopPaintStopped() {
        notifyEvent(mStringResId.notifyDesktopPaintStopped());
        mFunctionStatus.notifyDesktopPaintFinished();
    }

    /**
     * Escalation failures in the web API steps reach the main session as error 2; an escalation
     * that is already running is reported as error 1.
     */
    private void onEscalationErrorByWebApi() {
        NativeRemoteTask.reportEscalationError(mRemoteSupportTask.getObjectId(), 2);
    }

    /**
     * The cancel runs on its own thread, and its result is not checked here.
     */
    private void cancelEscalationReservation(String escalationCookie) {
        CancelTask cancelEscalationTask = new CancelTask(
                mServerConfig, mEscalationCancelTaskConfig, mUserId, escalationCookie, createProxyProperties());
        Thread thread = new Thread(cancelEscalationTask);
        thread.start();
    }

    /**
     * Ends an escalation that has not taken over. An aborted resolve task cancels the reservation
     * it waits on in its own onAborted. An escalation session that has connected is left to
     * stopEscalationTask.
     */
    private void abortPendingEscalation() {
        synchronized( mTaskLock ) {
            if( mEscalationReserveTask != null ) {
                mEscalationReserveTask.abort();
                mEscalationReserveTask = null;
            }
            if( mEscalationResolveTask != null ) {
                mEscalationResolveTask.abort();
                mEscalationResolveTask = null;
            }
            if( !mEscalationRemoteSupportTaskConnected ) {
                if( mEscalationRemoteSupportTask != null ) {
                    mEscalationRemoteSupportTask.abort();
                }
                mEscalationRequest = null;
            }
        }
    }

    /**
     * Starts the reservation on its own thread and records the request only after the thread
     * starts. If it cannot be built, the peer gets error 2 and null is returned, so escalating()
     * stays false. The caller already holds mTaskLock.
     */
    private ReserveTask startEscalation(EscalationRequest escalationRequest,
            long objectId) {
        mIsEscalationStopRequested.set( false );
        mEscalationRequest = null;
        mEscalationCookie = null;
        ReserveTask escalateReservationTask = null;
        synchronized( mTaskLock ) {
            try {
                escalateReservationTask =
                        new ReserveTask(mServerConfig, mEscalationReserveTaskConfig, mUserId,
                                createProxyProperties(), mEscalationReserveTaskHandler);
                Thread thread = new Thread(escalateReservationTask);
                thread.start();
                mEscalationRequest = escalationRequest;

            } catch( OutOfMemoryError e ) {
                Log.e(TAG, e.toString());
                NativeRemoteTask.reportEscalationError(objectId, 2);

            }
        }
        return escalateReservationTask;
    }

    private void reportEscalationAlreadyStarted(long objectId) {
        Log.e(TAG, "escalaction start requested, but escalation has already run.");
        NativeRemoteTask.reportEscalationError(objectId, 1);
    }

    /**
     * From the main task, escalation starts unless one is running, in which case error 1 is sent.
     * From the escalation task, the answer is always error 1. Requests from other senders are only
     * logged.
     */
    @Override
    public void onEscalationStartRequested(final EscalationRequest escalationRequest, Object param) {
        Log.d(TAG, String.format("onEscalationStartRequested: %s", escalationRequest.toString()));
        synchronized( mTaskLock ) {
            if( param instanceof RemoteSupportTask ) {
                RemoteSupportTask sender = (RemoteSupportTask)param;
                long objectId = sender.getObjectId();
                if( sender == mRemoteSupportTask ) {
                    if( escalating() ) {
                        reportEscalationAlreadyStarted(objectId);
                        NativeRemoteTask.reportEscalationEnabled(objectId);
                    } else {
                        Log.d(TAG, "start escalation soon..");
                        mEscalationReserveTask = startEscalation(escalationRequest, objectId);
                    }
                } else if( sender == mEscalationRemoteSupportTask ) {
                    reportEscalationAlreadyStarted(objectId);
                    NativeRemoteTask.reportEscalationDisabled(objectId, mEscalationRequest.toString());
                } else {
                    Log.e(TAG, "onEscalationAbortRequested from unknown task.");
                }
            } else {
                Log.e(TAG, "onEscalationStartRequested from unknown object.");
            }
        }
    }

    /**
     * Only the main task may abort, and only while escalating.
     */
    @Override
    public void onEscalationAbortRequested(Object param) {
        Log.d(TAG, "onEscalationAbortRequested");
        synchronized( mTaskLock ) {

            if( param instanceof RemoteSupportTask ) {
                RemoteSupportTask sender = (RemoteSupportTask)param;
                long objectId = sender.getObjectId();
                if( sender == mRemoteSupportTask ) {
                    if( escalating() ) {
                        Log.d(TAG, "abort escalation soon..");
                        NativeRemoteTask.reportEscalationEnabled(objectId);
                        abortPendingEscalation();
                    } else {
                        Log.e(TAG, "escalation abort requested, but not escalating.");
                    }
                } else if( sender == mEscalationRemoteSupportTask ) {
                    Log.e(TAG, "must not reach here! escalation abroted from escalating.");
                } else {
                    Log.e(TAG, "onEscalationAbortRequested from unknown task.");
                }
            } else {
                Log.e(TAG, "onEscalationAbortRequested from unknown object.");
            }
        }
    }

    /**
     * True while any escalation step (reservation, resolve or second task) exists.
     */
    private boolean escalating() {
        return mEscalationReserveTask != null ||
                mEscalationResolveTask != null ||
                mEscalationRemoteSupportTask != null;
    }

    protected boolean isEscalationTask(RemoteSupportTask task) {
        return task == mEscalationRemoteSupportTask;
    }

    /**
     * Example: accepted with acceptsPermanently gives ACCEPT_PERMANENTLY (2), accepted alone gives
     * ACCEPT (1), and not accepted gives DECLINE (0) whatever the second flag is.
     */
    public static int getRemoteControlPermissionFlag(
            boolean accepted, boolean acceptsPermanently) {
        return accepted ?
                (acceptsPermanently ? REMOTE_CONTROL_PERMISSION_ACCEPT_PERMANENTLY : REMOTE_CONTROL_PERMISSION_ACCEPT) :
                REMOTE_CONTROL_PERMISSION_DECLINE;
    }

    /**
     * Same mapping for file list answers.
     */
    public static int getFileListTransferPermissionFlag(
            boolean accepted, boolean acceptsPermanently) {
        return accepted ?
                (acceptsPermanently ? FILELIST_TRANSFER_PERMISSION_ACCEPT_PERMANENTLY : FILELIST_TRANSFER_PERMISSION_ACCEPT) :
                FILELIST_TRANSFER_PERMISSION_DECLINE;
    }

    protected abstract String getRootPem() throws IOException;
    protected abstract ServerConfig createServerConfig();
    protected abstract Config createRemoteTaskConfig();
    protected abstract Config createEscalationReserveTaskConfig();
    protected abstract Config createEscalationResolveTaskConfig();
    protected abstract Config createEscalationCancelTaskConfig();
    protected abstract ProxyProperties createProxyProperties();
    protected abstract RemoteSupportNotification createRemoteSupportNotification();
    protected abstract boolean isClearIntent(Intent intent);

    /**
     * @param sessionState: 再接続の際に必要となる情報を保持.
     */
    protected abstract Intent createReconnectIntent(SessionState sessionState, String[] operationLog);


    protected abstract IStringResId createStringResId();
    protected abstract Intent createRemoteControlInterruptIntent(boolean retryConnect);
    protected abstract Intent createResumeIntent();
    protected abstract Intent createThankyouIntent(String[] operationLogs);
    protected abstract String getRemoteControlProtocolEncoding();

    /**
     * Resolves the string, shows it as the latest event, re-posts the foreground notification
     * under the appName id and logs the text. It needs mNotification, which onStarted creates.
     */
    private void notifyEvent(int resId) {
        String log = getString(resId);
        mNotification.notifyEvent(log);
        Log.d(TAG, "startForeground");
        startForeground( mStringResId.appName(), mNotification.getNotification());
        addOperationLog(log);
    }

    public void onPushItemCompleted() {
        if( !mIsPushItemCompleted.compareAndSet( false, true ) ) {
            Log.w( TAG, "mIsPushItemCompleted is failed" );
        }
    }

    /**
     * Because the check uses MAX - 1, the oldest line is dropped before each add once 9999 lines
     * are held, so this method never grows the log past 9999 lines.
     */
    private final static int MAX_OPERATION_LOG_LINES = 10000;
    private void addOperationLog( String log ) {
        if( mOperationLog.size() >= (MAX_OPERATION_LOG_LINES - 1)) {
            // ログの上限数を設ける。
            mOperationLog.remove( 0 );
        }
        mOperationLog.add( log );
    }

    private void clearOperationLog(){
        mOperationLog.clear();
    }

    /**
     * The log is copied into the intent before it is cleared; then function state is reset and the
     * wallpaper put back.
     */
    private void startThankyouActivity() {
        startActivity(createThankyouIntent(
                mOperationLog.toArray(new String[mOperationLog.size()])));

        clearOperationLog();
        clearFunctionStatus();

        restoreWallpaper();
    }

    /**
     * Keeps the operation log, unlike the thank-you path.
     */
    private void startInterruptActivity(){
        startActivity(createRemoteControlInterruptIntent(false));

        restoreWallpaper();
    }

    /**
     * Puts the saved wallpaper back if one exists, then forgets it even after a failure, so it is
     * restored at most once.
     */
    private void restoreWallpaper() {
        try {
            if(mBitmap != null) {
                mDesktopSharing.restoreWallpaper(mBitmap);
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        mBitmap = null;
        mWallpaperClear = false;
    }

    /**
     * These four methods let desktop sharing keep its saved wallpaper and its clear flag in this
     * service.
     */
    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }
    @Override
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public void setWallpaperClear(boolean clear) {
        mWallpaperClear = clear;
    }

    @Override
    public boolean isWallpaperClear() {
        return mWallpaperClear;
    }

    /**
     * Lets a peer module tell the main session from the escalation.
     */
    @Override
    public boolean isRemoteSupport(Object param) {
        return param == mRemoteSupportTask;
    }

    /**
     * Tri-state values for the AtomicInteger flags; NONE means nothing is waiting.
     */
    private static final int BOOL_NONE = -1;
    private static final int BOOL_FALSE = 0;
    private static final int BOOL_TRUE = 1;

    private void putToPreferences(boolean remoteControlAcceptsPermanently) {
        Preferences.put(OruServiceBase.this,
                handoverSessionState(remoteControlAcceptsPermanently));
    }

    /**
     * True when the exact connected text appears anywhere in the log, which makes a later connect
     * read as a reconnect.
     */
    private boolean isConnectedLog() {
        String notifyConnected = getString(mStringResId.notifyConnected());
        for(String log: mOperationLog) {
            if(log.equals(notifyConnected))
                return true;
        }
        return false;
    }
    /**
     * Resumes natively, restarts the cursor and turns cursor sync on.
     */
    private void resumeRemoteControl(long objectId) {
        // Resume remote control.
        NativeRemoteTask.resumeRemoteControl(objectId);
        mRemoteControl.startCursor();
        mRemoteControl.setCursorSyncEnabled(true);
    }

    /**
     * NEW_TASK is required to start an activity from a service context.
     */
    private void resumeActivity() {
        Intent intent = createResumeIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    private void setStatus(int status) {
        Log.d(TAG, String.format("status changed %d -> %d.", mStatus, status));
        mStatus = status;
    }

    /**
     * Logs whether the flag was newly set or was already set.
     */
    private void setStopRequest(AtomicBoolean stopVariable, String description) {
        if(!stopVariable.compareAndSet( false, true )) {
            Log.w( TAG, String.format("stop request for '%s' is already true.", description));
        } else {
            Log.w( TAG, String.format("stop request for '%s' is set to true.", description));
        }
    }

    /**
     * A connected task is asked to close at its next idle, one still connecting is aborted, and
     * with no task the thank-you screen is shown.
     */
    private void stopMainTask() {
        if( mRemoteSupportTaskConnected ) {
            // stop main task.
            setStopRequest(mIsStopRequested, "Main");

        } else if( mRemoteSupportTask != null ) {
            // まだ接続されていないだけなので、パケットを送っても無駄.
            mRemoteSupportTask.abort();

        } else {
            startThankyouActivity();
        }
    }

    /**
     * Returns true when the escalation task is being stopped or aborted; the main stop then waits
     * for that task's onStopped.
     */
    private boolean stopEscalationTask() {
        boolean stopScheduled = false;
        if( mEscalationRemoteSupportTaskConnected ) {
            // stop escalation.
            Log.d(TAG, "first, stop escalation.");
            mRemoteSupportTaskStopHasPending = true;
            setStopRequest(mIsEscalationStopRequested, "Escalation");
            stopScheduled = true;

        } else if( mEscalationRemoteSupportTask != null ) {
            Log.d(TAG, "first, abort escalation.");
            mRemoteSupportTaskStopHasPending = true;
            mEscalationRemoteSupportTask.abort();
            stopScheduled = true;

        }
        return stopScheduled;
    }

    /**
     * With no escalation task to stop first, pending escalation steps end and the main task stops
     * now.
     */
    private void stopTasks() {
        if( !stopEscalationTask() ) {
            abortPendingEscalation();
            stopMainTask();
        }
    }

    /**
     * Restores the function carried over from the previous session. A value of 1 resumes remote
     * control with an accepted event, 2 resumes desktop paint natively, and any other value
     * resumes nothing. The permanent flag is reapplied and the carried value cleared.
     */
    private void takeOverFunctionStatus(long objectId) {
        Log.v(TAG, String.format("takeOverFunctionStatus(%d)", mPendingExclusiveFunction));
        mActiveExclusiveFunction = 0;
        mFunctionStatus.clear();
        switch (mPendingExclusiveFunction) {
        case 1:
            Log.v(TAG, "resume remote control..");
            resumeRemoteControl(objectId);
            notifyEvent(mStringResId.notifyRemoteControlAccepted());
            mFunctionStatus.notifyRemoteControlStarted();
            break;
        case 2:
            NativeRemoteTask.resumeDesktopPaint(objectId);
            break;
        }
        mRemoteControl.setAcceptsPermanently(mShouldAcceptPermanentlyRemoteControlOnSessionOpend);
        mPendingExclusiveFunction = 0;
    }

    /**
     * Keeps the active function, and for remote control also the permanent flag, for
     * takeOverFunctionStatus after a reconnect.
     */
    private void handOverFunctionStatus(long objectId) {
        Log.v(TAG, String.format("handOverFunctionStatus(%d)", mActiveExclusiveFunction));
        switch (mActiveExclusiveFunction) {
        case 1:
            mShouldAcceptPermanentlyRemoteControlOnSessionOpend = mRemoteControl.getAcceptsPermanently();
            break;
        default:
            break;
        }
        mPendingExclusiveFunction = mActiveExclusiveFunction;
    }

    /**
     * Resets function state so a new session starts with nothing carried over.
     */
    private void clearFunctionStatus() {
        if(mFunctionStatus != null) {
            mFunctionStatus.clear();
        } else {
            Log.d(TAG, "mFunctionStatus == null");
        }
        mActiveExclusiveFunction = 0;
        mPendingExclusiveFunction = 0;
        mShouldAcceptPermanentlyRemoteControlOnSessionOpend = false;
    }

    /**
     * Promotes the escalation: its task, session state and peer modules replace the main ones. The
     * old remote control's permanent flag carries over, and function state restarts empty before
     * escalateRtc runs.
     */
    private void onEscalationActivated() {
        Log.d(TAG, "Escalation is activated. swap escalation to main.");
        boolean remoteControlAcceptsPermanently = mRemoteControl.getAcceptsPermanently();
        mRemoteSupportTask = mEscalationRemoteSupportTask;
        mEscalationRemoteSupportTask = null;
        mSessionState = mEscalationSessionState;
        mEscalationSessionState = null;
        mRemoteControl = mEscalationRemoteControl;
        mEscalationRemoteControl = null;
        mReboot = mEscalationReboot;
        mEscalationReboot = null;
        mDesktopSharing = mEscalationDesktopSharing;
        mEscalationDesktopSharing = null;
        mRemoteSupportTaskConnected = true;
        mEscalationRemoteSupportTaskConnected = false;
        mActiveExclusiveFunction = 0;
        mFunctionStatus.clear();
        mPendingExclusiveFunction = 0;
        mRemoteControl.setAcceptsPermanently(remoteControlAcceptsPermanently);
        NativeRemoteTask.reportEscalationEnabled(mRemoteSupportTask.getObjectId());

        // VoIP未対応の方のためprotectedで空のメソッドを実装
        escalateRtc();
    }

    /**
     * Hook run at the end of onEscalationActivated; empty here.
     */
    protected void escalateRtc() {
        // VoIP対応の方のため
        // サポートによりオーバーライドさせる
    }

    /**
     * Emits the finished event for the active function. With none active, a pending remote control
     * request is canceled instead, and clients are told only when escalation is taking over.
     */
    private void notifyAndLogFinished( final int function, boolean isComingEscalatedActivation ) {
        switch( function ) {
        case 1:
            onRemoteControlFinished(); // remotecontrolの終了通知.
            break;

        case 2:
            onDesktopPaintStopped(); // desktoppaintの終了通知.
            break;

        case 3:
            onPointIndicatorStopped(); // pointindicatorの終了通知.
            break;

        default:
            if(mHasPendingRemoteControlRequest) {
                onRemoteControlCanceled( isComingEscalatedActivation );
            }
            break;
        }
    }

    /**
     * Hook called after a mute switch in processRtcVoipRequest; empty here.
     */
    protected void onRtcMute(boolean bMute) {}
}
