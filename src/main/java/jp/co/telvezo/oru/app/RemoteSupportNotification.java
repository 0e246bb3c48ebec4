/*
 * Keeps an ongoing status notification whose title is the connection state and whose text is an
 * elapsed-time string. Each change rebuilds the notification and posts it under one fixed id, so
 * it replaces the shown one. The constructor only builds a bare notification without posting it;
 * posting starts with showTimer, hideTimer, notifyEvent or a timer update while the timer is
 * visible. setStatus only stores the text, which appears at the next rebuild.
 */
package jp.co.telvezo.oru.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import jp.co.telvezo.oru.util.Duration;

/**
 * リモートサポートにおけるステータス通知を行うためのラッパークラス．
 * 大まかなリソースの使い方は以下の通り
 *
 * タイトル：現状の接続の状態
 *
 * コンテントテキスト：経過時間のテキスト
 *
 * スモールアイコン：指定されたアイコン
 */
public class RemoteSupportNotification {
    private final Context mContext;
    private final NotificationManager mManager;
    private final Intent mIntent;
    private final PendingIntent mContentIntent;
    private final String mNotificationChannelId;
    private final int mNotificationId;
    private final int mIconResId;
    private final int mTimerDescriptionFormatStringResId;

    /**
     * Last built notification; its tickerText is carried into the next rebuild.
     */
    private Notification mNotification;
    private boolean mTimerVisible = false;

    private final Duration mDuration = new Duration();

    private String mStateDesc = null;

    public RemoteSupportNotification(Context context, Intent resumeIntent, String notificationChannelId, int notificationId, int iconResId, int timerDescriptionFormatStringResId) {
        mContext = context;
        mManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mIntent = resumeIntent;
        // Adds these flags to the caller's intent itself, not to a copy.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Request code 0 with FLAG_UPDATE_CURRENT makes a matching pending intent take this
        // intent's extras; FLAG_IMMUTABLE keeps others from filling it in.
        mContentIntent = PendingIntent.getActivity(mContext, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mNotificationChannelId = notificationChannelId;
        mNotificationId = notificationId;
        mIconResId = iconResId;
        mTimerDescriptionFormatStringResId = timerDescriptionFormatStringResId;
        createNotification();
    }

    public void showTimer() {
        mTimerVisible = true;
        updateAndNotify();
    }

    public void hideTimer() {
        mTimerVisible = false;
        updateAndNotify();
    }

    public void setTimerElapsed(long elapsed) {
        // The elapsed value is always stored, so a later showTimer displays the latest value even
        // if it arrived while hidden.
        mDuration.update(elapsed);
        if (mTimerVisible) updateAndNotify();
    }

    public void notifyEvent(String eventDescription) {
        // Starts from a fresh bare notification so the event text becomes the ticker of the one
        // posted; clearing tickerText afterwards keeps later updates from repeating it.
        createNotification();
        mNotification.when = System.currentTimeMillis();
        mNotification.tickerText = eventDescription;
        updateAndNotify();
        mNotification.tickerText = null;
    }

    public void setStatus(String desc) {
        mStateDesc = desc;
    }

    public void cancel() {
        // Removes only the posted notification; the held one remains, so any later update posts it
        // again.
        mManager.cancel(mNotificationId);
    }

    public void notifyClear() {
        // Reposts the held notification with its ticker cleared and does nothing if none was
        // built.
        if( null != mNotification ) {
            mNotification.tickerText = null;
            mManager.notify(mNotificationId, mNotification);
        }
    }

    public Notification getNotification() {
        return mNotification;
    }

    private void createNotification() {
        // Android O and later need a channel id, so the platform builder is used there and the
        // compat builder elsewhere; ongoing and no auto cancel keep it from being dismissed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(mContext.getApplicationContext())
                    .setChannelId(mNotificationChannelId)
                    .setSmallIcon(mIconResId)
                    .setNumber(0)
                    .setAutoCancel(false)
                    .setOngoing(true);
            mNotification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext.getApplicationContext())
                    .setSmallIcon(mIconResId)
                    .setNumber(0)
                    .setAutoCancel(false)
                    .setOngoing(true);
            mNotification = builder.build();
        }
    }

    /**
     * Rebuilds the whole notification each time so the title, text and content intent match
     * current state, keeping the ticker of the one it replaces; the same id replaces the posted
     * one.
     */
    private void updateAndNotify() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(mContext.getApplicationContext())
                    .setChannelId(mNotificationChannelId)
                    .setSmallIcon(mIconResId)
                    .setNumber(0)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentTitle(getStateDescription())
                    .setContentText(getTimerDescription())
                    .setTicker(mNotification.tickerText)
                    .setContentIntent(mContentIntent);
            mNotification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext.getApplicationContext())
                    .setSmallIcon(mIconResId)
                    .setNumber(0)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentTitle(getStateDescription())
                    .setContentText(getTimerDescription())
                    .setTicker(mNotification.tickerText)
                    .setContentIntent(mContentIntent);
            mNotification = builder.build();
        }
        mManager.notify(mNotificationId, mNotification);
    }

    private String getStateDescription() {
        // A null status gives an empty title.
        return (null == mStateDesc) ? "" : mStateDesc;
    }

    private String getTimerDescription() {
        // Fills the format resource with total hours, minutes and seconds in that order, so the
        // resource must take three arguments; hidden timers give empty text.
        return mTimerVisible ? String.format(
                mContext.getString(mTimerDescriptionFormatStringResId),
                mDuration.getTotalHours(), mDuration.getMinutes(), mDuration.getSeconds()
        ) : "";
    }
}
