/*
 * Fills in what OruServiceBase asks its subclass for: the retry settings, server and proxy
 * configuration, notification, overlay views, string resource ids, intents and root certificate.
 * It also keeps track of which RTC handle belongs to the main session and which to an escalation.
 * Each session's Rtc.ICallback keeps its own handle and compares it with mRtc and mRtcEscalating,
 * so only the current main session updates the application's VoIP state. The web API settings are
 * taken from ReceptionActivity, so reception and escalation talk to the same server with the same
 * retry rules.
 */
package jp.co.telvezo.orusoxp01;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.sysinfo.item.Cpu;
import jp.co.telvezo.ore1.host.sysinfo.item.DeviceStatus;
import jp.co.telvezo.ore1.host.sysinfo.item.Hardware;
import jp.co.telvezo.ore1.host.sysinfo.item.NetworkType;
import jp.co.telvezo.ore1.host.sysinfo.item.Os;
import jp.co.telvezo.ore1.host.sysinfo.item.Storage;
import jp.co.telvezo.ore1.host.widget.FloatingPaintView;
import jp.co.telvezo.ore1.host.widget.FloatingPointView;
import jp.co.telvezo.ore1.host.widget.IInputView;
import jp.co.telvezo.ore1.host.widget.IPaintView;
import jp.co.telvezo.ore1.host.widget.IPointView;
import jp.co.telvezo.oru.app.RemoteSupportNotification;
import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.oru.peer.DesktopSharing;
import jp.co.telvezo.oru.service.OruServiceBase;
import jp.co.telvezo.oru.task.Config;
import jp.co.telvezo.oru.task.RemoteSupportTask;
import jp.co.telvezo.oru.webapi.ServerConfig;
import jp.co.telvezo.orusoxp01.activity.ReceptionActivity;

/**
 * The app's remote support service: this app's settings, strings, views and screens for
 * OruServiceBase, and the RTC of each session for VoIP.
 */
public class OruService extends OruServiceBase {
    private static final String TAG = "OruService";

    private static final String NOTIFICATION_CHANNEL_ID = "remote_support";
    private static final String ROOT_PEM_ASSET = "root.pem";

    /** First connection at once, then up to 3 tries, 1 s apart. */
    private static final Config REMOTE_TASK_CONFIG = new Config(0, 1000, 3);

    /**
     * Handler on the main looper, handed to the application when it builds the ODA contexts.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private OruApplication app() {
        // The manifest must name OruApplication as the application class, or this cast throws.
        return (OruApplication) getApplication();
    }

    @Override
    protected void setupDesktopSharingInitialParams(SparseIntArray initParams) {
        // OruServiceBase's defaults serve.
    }

    @Override
    protected DesktopSharing.DesktopSharingParam createDesktopSharingParam() {
        return new DesktopSharing.DesktopSharingParam();
    }

    @Override
    protected IOdaContext[] createOdaContexts() {
        // The application builds the contexts; this service only passes its main-thread handler.
        return app().createOdaContexts(null, mMainHandler);
    }

    @Override
    protected IInputView createInputView(FloatingViewManager fvm, Handler handler) {
        // The remote cursor is a single image that FloatingPointView shows over other apps.
        ImageView cursor = new ImageView(this);
        cursor.setImageResource(R.drawable.cursor);
        return new FloatingPointView(fvm, handler, 0.8f, 100, new View[] { cursor });
    }

    @Override
    protected IPointView createPointView(FloatingViewManager fvm, Handler handler) {
        // Same kind of view as the cursor, with the point-indicator image.
        ImageView pointer = new ImageView(this);
        pointer.setImageResource(R.drawable.point_indicator);
        return new FloatingPointView(fvm, handler, 0.8f, 100, new View[] { pointer });
    }

    @Override
    protected IPaintView createPaintView(FloatingViewManager fvm, Handler handler) {
        return new FloatingPaintView(fvm, this, handler);
    }

    @Override
    protected Os.IResId createOsResId() {
        // The system information items get their labels as this app's string resource ids; each
        // method returns one id.
        return new Os.IResId() {
            public int key() { return R.string.sysinfo_os; }
            public int name() { return R.string.sysinfo_os_name; }
            public int firmware() { return R.string.sysinfo_os_firmware; }
            public int baseband() { return R.string.sysinfo_os_baseband; }
            public int kernel() { return R.string.sysinfo_os_kernel; }
            public int build() { return R.string.sysinfo_os_build; }
        };
    }

    @Override
    protected Hardware.IResId createHardwareResId() {
        return new Hardware.IResId() {
            public int key() { return R.string.sysinfo_hardware; }
            public int modelNumber() { return R.string.sysinfo_hardware_model_number; }
            public int modelName() { return R.string.sysinfo_hardware_model_name; }
            public int board() { return R.string.sysinfo_hardware_board; }
        };
    }

    @Override
    protected Cpu.IResId createCpuResId() {
        return new Cpu.IResId() {
            public int key() { return R.string.sysinfo_cpu; }
            public int processor() { return R.string.sysinfo_cpu_processor; }
            public int clockFrequency() { return R.string.sysinfo_cpu_clock_frequency; }
        };
    }

    @Override
    protected Storage.IResId createStorageResId() {
        return new Storage.IResId() {
            public int key() { return R.string.sysinfo_storage; }
            public int internal() { return R.string.sysinfo_storage_internal; }
            public int external() { return R.string.sysinfo_storage_external; }
        };
    }

    @Override
    protected DeviceStatus.IResId createDeviceStatusResId() {
        return new DeviceStatus.IResId() {
            public int key() { return R.string.sysinfo_device_status; }
            public int suExistence() { return R.string.sysinfo_su_existence; }
            public int suFound() { return R.string.sysinfo_su_found; }
            public int suNotFound() { return R.string.sysinfo_su_not_found; }
            public int wifiMacAddress() { return R.string.sysinfo_wifi_mac_address; }
            public int batteryStatus() { return R.string.sysinfo_battery_status; }
            public int batteryCharging() { return R.string.sysinfo_battery_charging; }
            public int batteryDischarging() { return R.string.sysinfo_battery_discharging; }
            public int batteryNotCharging() { return R.string.sysinfo_battery_not_charging; }
            public int batteryFull() { return R.string.sysinfo_battery_full; }
            public int batteryUnknown() { return R.string.sysinfo_battery_unknown; }
            public int batteryVoltage() { return R.string.sysinfo_battery_voltage; }
            public int resolution() { return R.string.sysinfo_resolution; }
        };
    }

    @Override
    protected NetworkType.IResId createNetworkTypeResId() {
        return new NetworkType.IResId() {
            public int key() { return R.string.sysinfo_network; }
            public int type() { return R.string.sysinfo_network_type; }
            public int subtype() { return R.string.sysinfo_network_subtype; }
        };
    }

    @Override
    protected SysInfo.ICallback createSysInfoCallback() {
        return new SysInfo.ICallback() {
        };
    }

    /**
     * The RTC that the engine creates for a session is kept as mRtc (main session) or
     * mRtcEscalating; the main session's states are kept as the application's VoIP state.
     */
    @Override
    protected Rtc.ICallback createRtcCallback(final RemoteSupportTask sender) {
        return new Rtc.ICallback() {
            // The handle of the session that made this callback; later calls act only while it is
            // still mRtc or mRtcEscalating.
            private Rtc mHandle;

            @Override
            public void onCreate(Rtc handle) {
                mHandle = handle;
                // An escalation's RTC is parked in mRtcEscalating and does not touch the VoIP
                // state until escalateRtc makes it the main one.
                if (isEscalationTask(sender)) {
                    mRtcEscalating = handle;
                } else {
                    mRtc = handle;
                    app().setVoipConnectState(OruApplication.RTC_VOIP_STATE_INITIALIZED);
                }
            }

            @Override
            public void onDestroy() {
                // Each slot is checked against this callback's own handle, so a session that ends
                // after being replaced does not clear its replacement.
                if (mRtcEscalating == mHandle) {
                    mRtcEscalating = null;
                }
                if (mRtc == mHandle) {
                    mRtc = null;
                    app().setVoipConnectState(OruApplication.RTC_VOIP_STATE_INVALID);
                }
            }

            @Override
            public void onStateChanged(int prev, int next) {
                // After escalateRtc, this is true for the escalation's callback, so from then on
                // its state changes drive the VoIP state.
                if (mRtc == mHandle) {
                    app().setVoipConnectState(toVoipState(next));
                }
            }
        };
    }

    /**
     * The order of checks matters: the exact INIT, ANSWER_READY and CONNECTED values win first,
     * then anything at or above RETIRED is disconnected. Any other status above ANSWER_READY is
     * connecting, and any other status below it is idle. For example, a status between
     * ANSWER_READY and RETIRED that is not CONNECTED gives RTC_VOIP_STATE_CONNECTING.
     */
    private static int toVoipState(int rtcStatus) {
        if (rtcStatus == Rtc.Status.INIT) {
            return OruApplication.RTC_VOIP_STATE_INITIALIZED;
        } else if (rtcStatus == Rtc.Status.ANSWER_READY) {
            return OruApplication.RTC_VOIP_STATE_ANSWER_READY;
        } else if (rtcStatus == Rtc.Status.CONNECTED) {
            return OruApplication.RTC_VOIP_STATE_CONNECTED;
        } else if (rtcStatus >= Rtc.Status.RETIRED) {
            return OruApplication.RTC_VOIP_STATE_DISCONNECTED;
        } else if (rtcStatus > Rtc.Status.ANSWER_READY) {
            return OruApplication.RTC_VOIP_STATE_CONNECTING;
        }
        return OruApplication.RTC_VOIP_STATE_IDLE;
    }

    /**
     * FileListTransfer passes (dir, false, false); OruServiceBase reads the two flags as
     * bNextConfirm and isFirst, which the application keeps from the control screen's answers.
     */
    @Override
    public void onFileListTransferRequested(String dirPath, boolean showHiddenFiles, boolean recursive) {
        super.onFileListTransferRequested(dirPath, app().getFileListTransferPermissionNextConfirmFlag(),
                app().getIsFirstFileListTransferPermissionDialog());
    }

    @Override
    protected void escalateRtc() {
        // The escalation's RTC becomes the main one. Clearing mRtcEscalating means that a later
        // onDestroy from that callback clears only mRtc and sets the VoIP state to invalid.
        mRtc = mRtcEscalating;
        mRtcEscalating = null;
    }

    @Override
    protected void onRtcMute(boolean bMute) {
        // The mute state is kept in the application, where screens can read it.
        app().setIsMuteOn(bMute);
    }

    @Override
    protected String getRootPem() throws IOException {
        // The root certificate is shipped as the asset root.pem; a missing asset throws
        // IOException to the caller.
        InputStream in = getAssets().open(ROOT_PEM_ASSET);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // A PEM file is ASCII text, so US-ASCII decodes it byte for byte.
            return out.toString("US-ASCII");
        } finally {
            // The asset stream is closed even when reading throws.
            in.close();
        }
    }

    @Override
    protected ServerConfig createServerConfig() {
        // The same host and company code as the reception screen, so escalation reaches the same
        // web API.
        return ReceptionActivity.createServerConfig(this);
    }

    @Override
    protected Config createRemoteTaskConfig() {
        return REMOTE_TASK_CONFIG;
    }

    @Override
    protected Config createEscalationReserveTaskConfig() {
        // Escalation's reserve, resolve and cancel use the reception screen's retry settings.
        return ReceptionActivity.RESERVE_CONFIG;
    }

    @Override
    protected Config createEscalationResolveTaskConfig() {
        return ReceptionActivity.RESOLVE_CONFIG;
    }

    @Override
    protected Config createEscalationCancelTaskConfig() {
        return ReceptionActivity.CANCEL_CONFIG;
    }

    @Override
    protected jp.co.telvezo.net.proxy.ProxyProperties createProxyProperties() {
        // The same proxy settings that the reception screen uses.
        return app().getProxyProperties();
    }

    @Override
    protected RemoteSupportNotification createRemoteSupportNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // On API 26+, the channel must exist before a notification can use it; creating it
            // again on a later call leaves the user's importance setting as it is.
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the session notification brings the control screen back through the resume
        // intent.
        return new RemoteSupportNotification(this, createResumeIntent(), NOTIFICATION_CHANNEL_ID,
                R.string.app_name, R.drawable.ic_notification, R.string.notify_timer);
    }

    @Override
    protected boolean isClearIntent(Intent intent) {
        return IntentFactory.isClearIntent(intent);
    }

    @Override
    protected Intent createReconnectIntent(SessionState sessionState, String[] operationLog) {
        return IntentFactory.createReconnectIntent(this, sessionState, operationLog);
    }

    @Override
    protected IStringResId createStringResId() {
        return new IStringResId() {
            public int appName() { return R.string.app_name; }
            public int commandNotPermitted() { return R.string.command_not_permitted; }
            public int commandResultTimeout() { return R.string.command_result_timeout; }
            public int notifyConnecting() { return R.string.notify_connecting; }
            public int notifyReconnecting() { return R.string.notify_reconnecting; }
            public int notifyConnected() { return R.string.notify_connected; }
            public int notifyReconnected() { return R.string.notify_reconnected; }
            public int notifyDisconnected() { return R.string.notify_disconnected; }
            public int notifyStateNone() { return R.string.notify_state_none; }
            public int notifyStateRemoteControl() { return R.string.notify_state_remote_control; }
            public int notifyStateCommand() { return R.string.notify_state_command; }
            public int notifyStateDesktopPaint() { return R.string.notify_state_desktop_paint; }
            public int notifyStatePointIndicator() { return R.string.notify_state_point_indicator; }
            public int notifyRemoteControlRequested() { return R.string.notify_remote_control_requested; }
            public int notifyRemoteControlCanceled() { return R.string.notify_remote_control_canceled; }
            public int notifyRemoteControlAccepted() { return R.string.notify_remote_control_accepted; }
            public int notifyRemoteControlDeclined() { return R.string.notify_remote_control_declined; }
            public int notifyRemoteControlFinished() { return R.string.notify_remote_control_finished; }
            public int notifyUrlReceived() { return R.string.notify_url_received; }
            public int notifyInterrupt() { return R.string.notify_interrupt; }
            public int notifyRebootRequested() { return R.string.notify_reboot_requested; }
            public int notifyRebootAccepted() { return R.string.notify_reboot_accepted; }
            public int notifyRebootDeclined() { return R.string.notify_reboot_declined; }
            public int notifyShortcutExecuted() { return R.string.notify_shortcut_executed; }
            public int notifyCommandStarted() { return R.string.notify_command_started; }
            public int notifyCommandFinished() { return R.string.notify_command_finished; }
            public int notifyPointIndicatorStarted() { return R.string.notify_point_indicator_started; }
            public int notifyPointIndicatorStopped() { return R.string.notify_point_indicator_stopped; }
            public int notifyDesktopPaintStarted() { return R.string.notify_desktop_paint_started; }
            public int notifyDesktopPaintStopped() { return R.string.notify_desktop_paint_stopped; }
        };
    }

    @Override
    protected Intent createRemoteControlInterruptIntent(boolean retryConnect) {
        return IntentFactory.createRemoteControlInterruptIntent(this);
    }

    @Override
    protected Intent createResumeIntent() {
        return IntentFactory.createResumeIntent(this);
    }

    @Override
    protected Intent createThankyouIntent(String[] operationLogs) {
        return IntentFactory.createThankyouIntent(this, operationLogs);
    }

    @Override
    protected String getRemoteControlProtocolEncoding() {
        // Text in the remote control protocol is encoded as Shift_JIS.
        return "Shift_JIS";
    }
}
