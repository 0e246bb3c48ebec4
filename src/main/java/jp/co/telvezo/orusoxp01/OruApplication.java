/*
 * Application object that loads the native library oda_svc when the class is initialized and holds
 * process-wide state shared by the rest of the app: the enterprise DeviceControl session, proxy
 * settings, VoIP connection state and mute flag, and two flags for the file-list transfer
 * permission dialog. createOdaContexts() builds the three screen/input contexts in a fixed order
 * (enterprise, system, RCS) and passes the current DeviceControl to the enterprise one.
 * initOdaContexts() and terminateOdaContexts() forward to the static methods of
 * OdaContextEnterprise.
 */
package jp.co.telvezo.orusoxp01;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.sonymobile.enterprise.DeviceControl;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.oda.rcs.OdaContextRcs;
import jp.co.telvezo.oda.system.OdaContextSystem;

public class OruApplication extends Application {

    private static final String TAG = "OruApplication";

    static {
        // load lib
        System.loadLibrary("oda_svc");
    }
    private DeviceControl mDeviceControl = null;		/* Enterprise */
    /**
     * Set to true by setDeviceControl() even when the argument is null, and not reset by
     * endDeviceControlSession().
     */
    private boolean mIsDeviceControlAllowed = false;
    private ProxyProperties mProxyProperties = new ProxyProperties();
    private Intent mExtraIntent;
    private String mPackageName;
    private String mServiceClassName;
    private boolean mFileListTransferPermissionNextConfirmFlag = false;
    private boolean mIsFirstFileListTransferPermissionDialog = true;

    public static final int RTC_VOIP_STATE_IDLE = 1;
    public static final int RTC_VOIP_STATE_INITIALIZED = 0;
    public static final int RTC_VOIP_STATE_INVALID = -1;
    public static final int RTC_VOIP_STATE_ANSWER_READY = 2;
    public static final int RTC_VOIP_STATE_CONNECTING = 3;
    public static final int RTC_VOIP_STATE_CONNECTED = 4;
    public static final int RTC_VOIP_STATE_DISCONNECTED = 5;
    /**
     * Starts at RTC_VOIP_STATE_INVALID (-1); the numeric values do not follow the call flow, since
     * INITIALIZED is 0 and IDLE is 1.
     */
    private int mVoipConnectState = RTC_VOIP_STATE_INVALID;
    private boolean mIsMute = false;

    // Enterprise
    public DeviceControl getDeviceControl() {
        return mDeviceControl;
    }
    public void setDeviceControl(DeviceControl deviceControl) {
        mDeviceControl = deviceControl;
        mIsDeviceControlAllowed = true;
    }
    public boolean isDeviceControl() {
        return mIsDeviceControlAllowed;
    }
    /**
     * Does nothing when no session is held; contexts already built keep the ended DeviceControl
     * they were given.
     */
    public void endDeviceControlSession() {
        if(mDeviceControl!=null) {
            mDeviceControl.endSession();
            mDeviceControl=null;
            Log.d(TAG, "endDeviceControlSession()");
        }
    }
    public IOdaContext[] createOdaContexts() {
        // Passes a null handler on to OdaContextEnterprise.
        return createOdaContexts(null, null);
    }

    public IOdaContext[] createOdaContexts(Intent intent, Handler handler) {
        // Each call builds new instances, and constructing OdaContextEnterprise overwrites its
        // shared static DeviceControl with the value held here.
        IOdaContext[] odaCtx = {
                new OdaContextEnterprise(this, mDeviceControl, handler),
                new OdaContextSystem(this),
                new OdaContextRcs(this)
        };

        return odaCtx;
    }

    public ProxyProperties getProxyProperties() {
        return mProxyProperties;
    }

    /**
     * Null is rejected so getProxyProperties() never returns null, since the field also starts
     * with a default instance.
     */
    public void setProxyProperties(ProxyProperties proxyProperties) {
        if (proxyProperties == null) {
            throw new NullPointerException("proxyProperties must be not null.");
        }

        mProxyProperties = proxyProperties;
    }

    public int getVoipConnectState() {
        Log.d(TAG, "Rtc voip getVoipConnectState : " + String.valueOf(mVoipConnectState));
        return mVoipConnectState;
    }
    /**
     * The value is stored as given, with no check against the RTC_VOIP_STATE constants.
     */
    public void setVoipConnectState(int connectState) {
        Log.d(TAG, "Rtc voip setVoipConnectState : " + String.valueOf(connectState));
        mVoipConnectState = connectState;
    }

    public boolean getIsMuteOn() {
        Log.d(TAG, "Rtc voip getIsMuteOn : " + String.valueOf(mIsMute));
        return mIsMute;
    }
    public void setIsMuteOn(boolean bFlag) {
        Log.d(TAG, "Rtc voip setIsMuteOn : " + String.valueOf(bFlag));
        mIsMute = bFlag;
    }

    public boolean getIsFirstFileListTransferPermissionDialog() {
        Log.d(TAG, "getIsFirstFileListTransferPermissionDialog isFirst : " + String.valueOf(mIsFirstFileListTransferPermissionDialog));
        return mIsFirstFileListTransferPermissionDialog;
    }
    public void setIsFirstFileListTransferPermissionDialog(boolean bFlag) {
        mIsFirstFileListTransferPermissionDialog = bFlag;
    }


    public boolean getFileListTransferPermissionNextConfirmFlag() {
        return mFileListTransferPermissionNextConfirmFlag;
    }
    public void setFileListTransferPermissionNextConfirmFlag(boolean bFlag) {
        mFileListTransferPermissionNextConfirmFlag = bFlag;
    }

	public void initOdaContexts(){
		OdaContextEnterprise.init();
	}

	public void terminateOdaContexts(){
		OdaContextEnterprise.terminate();
	}
}
