/*
 * Handles a reboot in two steps. onRequested records whether remote control was running and asks
 * the callback to get the user's answer. onReady then lets the app save its state and asks
 * PowerManager to reboot. The recorded flag is volatile, so a thread that reads
 * isRemoteControlling sees the latest request.
 */
package jp.co.telvezo.oru.peer;

import android.app.Service;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * Reboots the device at the operator's request once the user has accepted.
 */
public class Reboot {
    private static final String TAG = "Reboot";

    public interface ICallback {
        void onRebootRequested(boolean isRemoteControlling);
        void onReadyToReboot();
    }

    private final Service mService;
    private final ICallback mCallback;
    private volatile boolean mIsRemoteControlling = false;

    public Reboot(Service service, ICallback callback) {
        if (service == null) {
            throw new IllegalArgumentException("service must be not null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must be not null.");
        }
        mService = service;
        mCallback = callback;
    }

    /** Whether remote control was running when the reboot was requested. */
    public boolean isRemoteControlling() {
        return mIsRemoteControlling;
    }

    void onRequested(boolean isRemoteControlling) {
        Log.d(TAG, "onRequested remoteControlling=" + isRemoteControlling);
        // Stored before the callback runs, so code inside onRebootRequested that reads
        // isRemoteControlling already gets this request's value.
        mIsRemoteControlling = isRemoteControlling;
        mCallback.onRebootRequested(isRemoteControlling);
    }

    /** The accepted reboot was reported to the operator: the app saves its state, then reboot. */
    void onReady() {
        Log.d(TAG, "onReady");
        // The callback runs first because PowerManager.reboot does not return when the reboot
        // succeeds, and this order gives the app its only chance to save.
        mCallback.onReadyToReboot();
        PowerManager pm = (PowerManager) mService.getSystemService(Context.POWER_SERVICE);
        try {
            // Without permission to reboot, the SecurityException is only logged and the device
            // keeps running, even though onReadyToReboot has already been called.
            pm.reboot(null);
        } catch (SecurityException e) {
            Log.e(TAG, e.toString());
        }
    }
}
