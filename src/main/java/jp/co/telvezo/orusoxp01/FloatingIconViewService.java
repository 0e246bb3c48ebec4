/*
 * Shows a tappable icon floating over other apps and removes it again, under the control of a
 * client bound through IFloatingIconView. The binder's start, stop and interrupt calls only set
 * mShown and mInterrupt and then call updateIcon, which adds the icon in the right colour or
 * removes it from the window manager. The manager and icon are made in onCreate, before any binder
 * call can arrive. A stop intent, or the last client unbinding, hides the icon and stops the
 * service.
 */
package jp.co.telvezo.orusoxp01;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;
import jp.co.telvezo.orusoxp01.service.IFloatingIconView;

/**
 * The floating icon shown over other apps while the control screen is hidden. Tapping it brings
 * the control screen back; in interrupt-wait mode it has the interrupt colour. The control screen
 * binds it and calls it on the main thread.
 */
public class FloatingIconViewService extends Service {

    private static final String TAG = "FloatingIconViewService";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "floating_icon";

    /**
     * The icon must accept touches, or its click listener would never fire.
     */
    private final FloatingViewParams mParams = new FloatingViewParams().setTouchable(true);
    private FloatingViewManager mManager = null;
    private ImageView mIcon = null;
    /**
     * Together with mInterrupt, this decides what updateIcon does; an interrupt(...) call while
     * the icon is hidden only records the colour for the next start.
     */
    private boolean mShown = false;
    private boolean mInterrupt = false;

    private final IFloatingIconView.Stub mBinder = new IFloatingIconView.Stub() {
        @Override
        public void start() {
            mShown = true;
            updateIcon();
        }

        @Override
        public void stop() {
            mShown = false;
            updateIcon();
        }

        @Override
        public void interrupt(boolean interrupt) {
            mInterrupt = interrupt;
            updateIcon();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mManager = new FloatingViewManager((WindowManager) getSystemService(WINDOW_SERVICE));
        mIcon = new ImageView(this);
        mIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A service has no task of its own, so the resume intent carries
                // FLAG_ACTIVITY_NEW_TASK, which IntentFactory already adds.
                startActivity(IntentFactory.createResumeIntent(FloatingIconViewService.this));
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The control screen starts this service with startForegroundService (API 26+), so it goes to
     * the foreground on every start, the stop intent included.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_MIN));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // A service started with startForegroundService must call startForeground soon after, or
        // the system stops the app, so this runs before the intent is even looked at.
        startForeground(NOTIFICATION_ID, builder.setSmallIcon(R.drawable.floating_icon).build());
        // Returns false on a null intent, so any other start leaves the icon as it is.
        if (IntentFactory.isStopInterruptedViewIntent(intent)) {
            stopIcon();
        }
        // If the system kills the service, it is not recreated on its own; the icon comes back
        // only through a new bind.
        return START_NOT_STICKY;
    }

    /**
     * The icon belongs to the control screen that bound this service.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        stopIcon();
        // Returning false means a later bind goes through onBind again, with no onRebind call.
        return false;
    }

    private void stopIcon() {
        mShown = false;
        updateIcon();
        // The icon is hidden first, because the removal has to happen while mManager and mIcon are
        // still in use.
        stopSelf();
    }

    private void updateIcon() {
        if (mShown) {
            // The colour is picked on every update, so an interrupt(...) call while the icon is
            // shown recolours it at once.
            mIcon.setImageResource(mInterrupt ? R.drawable.floating_icon_interrupt : R.drawable.floating_icon);
            mManager.addView(mIcon, mParams);
        } else {
            mManager.removeView(mIcon);
        }
    }
}
