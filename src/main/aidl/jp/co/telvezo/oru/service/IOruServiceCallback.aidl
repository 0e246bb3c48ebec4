package jp.co.telvezo.oru.service;

/**
 * Events the remote support service reports to the bound screens.
 */
interface IOruServiceCallback {
    void onStopRequested();
    void onStopped();
    void onConnected();
    void onInterruptRequested();
    void onRemoteControlRequested(boolean acceptsPermanently);
    void onRemoteControlPermitted(int how);
    void onFileListTransferRequested(boolean bNextConfirm);
    void onFileListTransferPermitted(int how);
    void onFileTransferReceiveRequested(in String[] fileNames);
    void onFileTransferError();
    void onFileTransferSendRequestedWithDest(String destDir, in String[] fileNames);
    void onRebootRequested();
    void onRebootPermitted(boolean permitted);
    void onMediaProjectionStopped();
}
