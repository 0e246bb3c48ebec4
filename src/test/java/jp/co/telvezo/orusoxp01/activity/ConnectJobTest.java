/*
 * Drives ConnectActivity against a real OruService that Robolectric creates, and whose binder is
 * registered with the shadow application so the activity binds to that same instance. setUp also
 * registers a ServiceEvents callback, so each test can wait for "connected" and "stopped" in
 * order. screen() builds the activity with its start still queued, and connect() runs the main
 * looper long enough for that start to be sent. Tests then check result codes, a local broadcast,
 * the next started activity or stopped service, and whether NativeRemoteTask.latest() moved, which
 * is taken to mean a new session was opened.
 */
package jp.co.telvezo.orusoxp01.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.oru.peer.NativeRemoteTask;
import jp.co.telvezo.oru.service.IOruService;
import jp.co.telvezo.oru.service.OruServiceBase;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;
import jp.co.telvezo.orusoxp01.IntentFactory;
import jp.co.telvezo.orusoxp01.OruService;
import jp.co.telvezo.orusoxp01.R;
import jp.co.telvezo.test.OruTestRunner;
import jp.co.telvezo.test.ServiceEvents;

/** The connect screen with a session state, bound to the real OruService. */
@RunWith(OruTestRunner.class)
public class ConnectJobTest {
    private Application mApp;
    private OruService mService;
    private IOruService mBinder;
    private final ServiceEvents mEvents = new ServiceEvents();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // create() runs only onCreate; onBind is called by hand to get the binder that the test
        // and the activity share.
        mService = Robolectric.buildService(OruService.class).create().get();
        IBinder binder = mService.onBind(new Intent());
        // Without this, the activity's bindService would not reach this service instance, and the
        // test's binder would talk to a different service from the one the screen uses.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, OruService.class), binder);
        mBinder = IOruService.Stub.asInterface(binder);
        // Registered before any start, so no callback is lost; events wait in mEvents until expect
        // takes them.
        mBinder.registerCallback(mEvents);
    }

    /** The connect screen for an operator on localhost, bound, before its posted start runs. */
    private ActivityController<ConnectActivity> screen() {
        Intent intent = IntentFactory.createAutoReconnectIntent(mApp,
                new SessionState(new OperatorEndPoint("localhost", 5555, false, "s-1")), false);
        return Robolectric.buildActivity(ConnectActivity.class, intent).setup();
    }

    /** The connect screen, once its start has been sent. */
    private ConnectActivity connect() {
        ConnectActivity connect = screen().get();
        // idleFor advances the looper clock, so a start posted with a delay of up to one second
        // also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return connect;
    }

    @Test
    public void connectedClosesMenusReturnsOkAndBringsUpTheControlScreen() throws Exception {
        // A one-element array lets the anonymous receiver set a flag that the test reads
        // afterwards.
        final boolean[] closed = {false};
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closed[0] = true;
            }
        }, new IntentFilter("menu.CLOSE"));

        ConnectActivity connect = connect();
        mEvents.expect("connected");
        // The activity finishes only after the connected callback has been handled on the main
        // thread, so the looper must keep running while the test waits.
        Idle.until(connect::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
        assertTrue(closed[0]);
        assertEquals(RemoteSupportControlActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        // Stopping here and waiting for "stopped" keeps the session from running on past this
        // test.
        mBinder.stop();
        mEvents.expect("stopped");
    }

    @Test
    public void abortWithConfirmationStopsTheServiceAndCancels() throws Exception {
        ConnectActivity connect = connect();
        connect.findViewById(R.id.bt_abort).performClick();
        // The abort button opens a confirmation; its positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.until(connect::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(connect).getResultCode());
        // The shadow application records stopService calls, so this shows the abort stopped
        // OruService.
        assertEquals(OruService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        mEvents.expect("stopped");
    }

    @Test
    public void abortConfirmedBeforeThePostedStartOpensNoSession() throws Exception {
        // The value is read before the screen exists; if it is unchanged after the waits, no new
        // session was opened.
        long before = NativeRemoteTask.latest();
        // screen(), not connect(): the abort is confirmed while the start is still queued.
        ConnectActivity connect = screen().get();
        connect.findViewById(R.id.bt_abort).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two seconds of looper time pass the start's delay, so a start that had not been
        // cancelled would be sent now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Real time for the service's background threads, which the looper does not drive, to open
        // a session if one had been started.
        Thread.sleep(500);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(connect).getResultCode());
        assertEquals(before, NativeRemoteTask.latest());
    }

    @Test
    public void destroyedBeforeThePostedStartOpensNoSession() throws Exception {
        long before = NativeRemoteTask.latest();
        // The whole lifecycle down to destroy runs before the looper is idled, so the posted start
        // is still queued when the screen goes away.
        screen().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        assertEquals(before, NativeRemoteTask.latest());
    }

    /** The service is held stopping (its task lock taken) while the screen's start arrives. */
    @Test
    public void startAnsweredStoppingIsRetriedOnceTheServiceStopped() throws Exception {
        mBinder.start("localhost", 5554, false, "s-0", 0, false, new ArrayList<String>(), "user");
        mEvents.expect("connected");
        // Reflection on a private field of OruServiceBase; renaming mTaskLock breaks this test.
        Field lock = OruServiceBase.class.getDeclaredField("mTaskLock");
        lock.setAccessible(true);
        ConnectActivity connect;
        // While the test holds this monitor the service cannot finish stopping, so the screen's
        // start arrives during the stop.
        synchronized (lock.get(mService)) {
            mBinder.stop();
            connect = connect();
        }
        // Once the monitor is released the stop completes first and only then does the retried
        // start connect; expect fails if they come in the other order.
        mEvents.expect("stopped", "connected");
        Idle.until(connect::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
        // Read after the retried start; the same value after the final stop and the sleep shows
        // that no further start followed.
        long started = NativeRemoteTask.latest();
        mBinder.stop();
        mEvents.expect("stopped");
        Thread.sleep(500);
        assertEquals(started, NativeRemoteTask.latest());
    }
}
