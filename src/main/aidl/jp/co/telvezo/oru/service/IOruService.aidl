package jp.co.telvezo.oru.service;

import jp.co.telvezo.oru.service.IOruServiceCallback;

/**
 * The remote support service as the screens use it.
 */
interface IOruService {
    int start(String ipAddress, int port, boolean useRelay, String sessionId,
            int activeExclusiveFunction, boolean remoteControlAcceptsPermanently,
            in List<String> operationLog, String userId);
    void stop();
    boolean registerCallback(IOruServiceCallback callback);
    boolean unregisterCallback(IOruServiceCallback callback);
    boolean permitRemoteControl(int how);
    boolean permitFileListTransfer(int how);
    boolean permitFileTransfer(boolean permit);
    boolean permitFileTransferWithDest(boolean permit);
    boolean permitReboot(boolean permit);
    boolean isRemoteControlCanceled();
    void setVoipStateFromApp(int how);
    void cancelMediaProjectionIntent();
    void updateMediaProjectionIntent();
}
