/*
 * End-to-end tests of a session run through OruService and the engine object. The first test holds
 * a wake lock, shows the elapsed-time notification, survives a dropped connection by reconnecting,
 * and ends on the user's confirmed stop with the thank-you screen and its operation log. The
 * second keeps dropping every new engine object until the service stops, then checks that the
 * reconnect screen receives the saved session state.
 */
package jp.co.telvezo.orusoxp01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.oru.peer.NativeRemoteTask;
import jp.co.telvezo.orusoxp01.activity.ConnectActivity;
import jp.co.telvezo.orusoxp01.activity.RemoteSupportControlActivity;
import jp.co.telvezo.orusoxp01.activity.ThankyouActivity;
import jp.co.telvezo.test.OruTestRunner;

/** A session from OruService.start through the engine to the thank-you screen. */
@RunWith(OruTestRunner.class)
public class SessionJobTest {

    @Test
    public void sessionReconnectsShowsTheTimerAndEndsOnTheUsersStop() throws Exception {
        final JobSession s = new JobSession();
        long o = s.start(0);
        // A wake lock is held for as long as the session runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        NativeRemoteTask.showTimer(o, true);
        // 3723000 ms is 3600000 + 120000 + 3000, that is one hour, two minutes and three seconds,
        // so the notification text is "Elapsed 01:02:03".
        NativeRemoteTask.elapseTimer(o, 3723000);
        final NotificationManager nm = (NotificationManager) s.app.getSystemService(Context.NOTIFICATION_SERVICE);
        JobSession.waitFor(() -> shadowOf(nm).size() == 1 && "Elapsed 01:02:03".equals(
                shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
        assertTrue(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).isImmutable());

        // A drop makes the service reconnect with a new engine object, read after "connected".
        NativeRemoteTask.drop(o);
        s.events.expect("connected");
        long reconnected = NativeRemoteTask.latest();

        ActivityController<RemoteSupportControlActivity> c = s.controlScreen(IntentFactory.createResumeIntent(s.app));
        // Back on the control screen opens the stop confirmation, and its positive button ends the
        // session.
        c.get().onBackPressed();
        JobSession.answer(c, ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        s.events.expect("stopped");
        // The status is checked on the reconnected object, not on the first one.
        assertEquals(811, NativeRemoteTask.getStatus(reconnected));
        // Ending the session releases the wake lock and removes the notification.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(nm).size());

        Intent thankyou = s.started(ThankyouActivity.class);
        // The log holds all five steps in order, with the drop and the reconnect between connect
        // and stop.
        assertEquals(Arrays.asList("Connecting to the operator…", "Connected to the operator.",
                "Disconnected from the operator.", "Reconnecting to the operator…", "Reconnected to the operator."),
                Arrays.asList(thankyou.getStringArrayExtra(IntentFactory.EXTRA_OPERATION_LOG)));
        ListView log = Robolectric.buildActivity(ThankyouActivity.class, thankyou).setup().get()
                .findViewById(R.id.operationLogListView);
        // Item 4, the last one, is the reconnect line, so the list shows the log in order.
        assertEquals("Reconnected to the operator.", log.getAdapter().getItem(4));
    }

    /** The operator drops every new connection until the retries are used up. */
    @Test
    public void usedUpRetriesOpenTheReconnectScreenWithTheSessionState() throws Exception {
        JobSession s = new JobSession();
        s.start(0);
        // Busy loop on its own thread that drops each new engine object as soon as latest returns
        // it. last starts at 0, so the first nonzero object is dropped too. The loop ends once the
        // thread is interrupted after "stopped".
        Thread operator = new Thread(() -> {
            for (long last = 0; !Thread.currentThread().isInterrupted(); ) {
                long o = NativeRemoteTask.latest();
                if (o != last) NativeRemoteTask.drop(last = o);
            }
        });
        operator.start();
        s.events.expect("stopped");
        operator.interrupt();

        SessionState state = IntentFactory.getSessionState(s.started(ConnectActivity.class));
        assertEquals("localhost", state.getEndPoint().getAddress());
        assertEquals("session", state.getEndPoint().getSessionId());
        assertTrue(state.getOperationLog().contains("Reconnecting to the operator…"));
        // The wake lock is released even when the session ends by running out of retries.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
