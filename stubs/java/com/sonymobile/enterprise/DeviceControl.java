/*
 * Stand-in for the Xperia enterprise device API (com.sonymobile.enterprise.DeviceControl), a part
 * of the device: a control session that starts when constructed, reports to its listener on the
 * main thread, ends on endSession(), and answers screenshots of the display's real size while open.
 */
package com.sonymobile.enterprise;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

public class DeviceControl {
    private static final String TAG = "DeviceControl";

    public interface DeviceControlSessionListener {
        void onSessionStarted();
        void onSessionEnded(boolean isUserAction);
    }

    private final Context mContext;
    private final DeviceControlSessionListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mInSession;

    /**
     * Starts the control session for the device admin; the listener hears of it on the main thread.
     */
    public DeviceControl(ComponentName admin, Context context, DeviceControlSessionListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
        mInSession = true;
        Log.d(TAG, "session started for " + admin);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onSessionStarted();
            }
        });
    }

    public void endSession() {
        if (!mInSession) {
            return;
        }
        mInSession = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onSessionEnded(false);
            }
        });
    }

    /**
     * A picture of the whole display at its real size. Refused outside a session.
     */
    public Bitmap getScreenshot() {
        if (!mInSession) {
            throw new SecurityException("no device control session");
        }
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        // The bitmap comes back blank, with every pixel transparent, and only its size follows the
        // display; the real device API's screenshot holds what the screen shows.
        return Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
    }
}
