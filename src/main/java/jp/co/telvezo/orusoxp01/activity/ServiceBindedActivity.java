/*
 * Binds OruService with BIND_AUTO_CREATE in onCreate and unbinds it in onDestroy without stopping
 * it, after letting a subclass add extras to the bind intent. The connection turns the binder into
 * an IOruService proxy held in mService under mServiceLock, then calls the onServiceConnected
 * hook; a disconnect clears it. Subclasses start services through startServiceOnSDKVersion and may
 * stop the bound one with unbindService(true). Small helpers send the in-process close broadcast,
 * read the reception's user id and check two runtime permissions.
 */
package jp.co.telvezo.orusoxp01.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import jp.co.telvezo.oru.service.IOruService;
import jp.co.telvezo.orusoxp01.OruService;

/**
 * A screen bound to OruService from onCreate to onDestroy.
 */
public class ServiceBindedActivity extends BaseActivity {

    private static final String TAG = "ServiceBindedActivity";

    /**
     * The service, or null while it is not bound. Guarded by mServiceLock.
     */
    protected IOruService mService = null;
    /**
     * Every write of mService in this class is made while holding this lock; subclass code reading
     * mService should take the same lock.
     */
    protected final Object mServiceLock = new Object();
    /**
     * Built in onCreate and kept, so that unbindService(true) stops the very service that was
     * bound.
     */
    protected Intent mServiceIntent = null;

    /**
     * Holds bindService's result, so unbindService(ServiceConnection) runs at most once; Android
     * throws IllegalArgumentException when a connection that is not bound is unbound.
     */
    private boolean mBound = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mServiceLock) {
                mService = IOruService.Stub.asInterface(service);
            }
            // Called after the lock is released, so the hook already sees the new mService.
            ServiceBindedActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mServiceLock) {
                // mBound stays true here: after a disconnect the binding itself remains
                // registered, and onDestroy must still unbind it.
                mService = null;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mServiceIntent = new Intent(this, OruService.class);
        // The hook runs before bindService, so any extras it adds are part of the intent the
        // service receives on binding.
        onSetupServiceIntent(mServiceIntent);
        // If binding fails, mBound stays false and onDestroy skips the unbind.
        mBound = bindService(mServiceIntent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // False: this screen only lets go of the binding. A service that was also started keeps
        // running.
        unbindService(false);
        super.onDestroy();
    }

    /**
     * Called with the service intent before binding; a subclass may add extras to it.
     */
    protected void onSetupServiceIntent(Intent intent) {
    }

    /**
     * Called once the service is bound and mService is set.
     */
    protected void onServiceConnected() {
    }

    /**
     * Starts a service; from Android 8 as a foreground service, which then calls startForeground.
     */
    protected void startServiceOnSDKVersion(Intent intent) {
        // From API 26 a service may be started this way while the app is in the background,
        // provided the service then calls startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Unbinds from the service once; with stopService true the service is also stopped. mService
     * is kept, so a subclass may still unregister its callback afterwards.
     */
    protected void unbindService(boolean stopService) {
        if (mBound) {
            Log.d(TAG, "unbindService(" + stopService + ")");
            unbindService(mConnection);
            mBound = false;
        }
        // Stopping does not depend on mBound. A second call with true still stops the service
        // after the binding is already gone.
        if (stopService) {
            stopService(mServiceIntent);
        }
    }

    /**
     * Asks the information and EULA screens to close ("menu.CLOSE", in-process broadcast).
     */
    protected void sendMenuCloseMessage() {
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("menu.CLOSE"));
    }

    /**
     * The user id the reception used, so that the service's escalation sends the same one.
     */
    protected String getReceptionUserId() {
        return ReceptionActivity.getUserId(this);
    }

    protected boolean isGrantedWriteExternalStoragePermission() {
        // Reads the runtime grant state (API 23 and later); nothing is requested here.
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    protected boolean isGrantedRecordAudioPermission() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
}
