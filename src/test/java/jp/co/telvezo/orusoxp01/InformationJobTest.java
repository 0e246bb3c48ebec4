/*
 * Robolectric tests that walk the control screen, the information screen and the EULA view through
 * their lifecycles, with a JobSession providing the bound services and the engine object.
 * Robolectric never switches activities itself, so each test finds the intent the app started with
 * JobSession.started, builds that screen, and steps pause, stop, restart and resume by hand in the
 * order Android uses for a transition. Whether the control screen counts as in the background is
 * read from the floating icon, which JobSession finds among the window manager's views. Every
 * session ends through JobSession.stop, which waits for the stopped callback.
 */
package jp.co.telvezo.orusoxp01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.oru.peer.NativeRemoteTask;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;
import jp.co.telvezo.orusoxp01.activity.ConnectActivity;
import jp.co.telvezo.orusoxp01.activity.EulaActivity;
import jp.co.telvezo.orusoxp01.activity.EulaViewActivity;
import jp.co.telvezo.orusoxp01.activity.InformationActivity;
import jp.co.telvezo.orusoxp01.activity.RemoteSupportControlActivity;
import jp.co.telvezo.test.OruTestRunner;

/** The information screen, the EULA view and the floating icon around a session. */
@RunWith(OruTestRunner.class)
public class InformationJobTest {

    @Test
    public void informationAndEulaViewKeepTheSessionAndTheFloatingIconBringsTheControlScreenBack() throws Exception {
        JobSession s = new JobSession();
        long o = s.start(0);
        ActivityController<RemoteSupportControlActivity> c = s.controlScreen(IntentFactory.createResumeIntent(s.app));

        // started drains Robolectric's whole started-activity list, so this call throws away what
        // was launched so far. The next lookup then sees only what the menu click launched.
        s.started(RemoteSupportControlActivity.class);
        shadowOf(c.get()).clickMenuItem(R.id.menuitem_info_details);
        ActivityController<InformationActivity> info = Robolectric.buildActivity(InformationActivity.class,
                s.started(InformationActivity.class));
        // The old screen is paused before the new one is set up and stopped after it, as Android
        // orders the switch; the icon check below depends on that order.
        c.pause();
        info.setup();
        c.stop();
        // The control screen is stopped, yet no icon shows while another screen of the app is in
        // front.
        assertNull(JobSession.floatingIcon());
        info.get().findViewById(R.id.bt_eulaview).performClick();
        ActivityController<EulaViewActivity> eula = Robolectric.buildActivity(EulaViewActivity.class,
                s.started(EulaViewActivity.class));
        info.pause();
        eula.setup();
        info.stop();

        // Back from the EULA view resumes the information screen, and back from there resumes the
        // control screen, each with the same pause, resume, stop order.
        eula.get().onBackPressed();
        eula.pause();
        info.restart().resume();
        eula.stop().destroy();
        info.get().onBackPressed();
        info.pause();
        c.restart().resume();
        info.stop().destroy();
        // LocalBroadcastManager.sendBroadcast returns false when no registered receiver matches,
        // so this asserts nothing listens for "menu.CLOSE" any more once the screens have
        // returned.
        assertFalse(LocalBroadcastManager.getInstance(s.app).sendBroadcast(new Intent("menu.CLOSE")));
        // Drains every service intent started during the round trip; none may be one that
        // IntentFactory.isClearIntent accepts, so the session was not ended.
        for (Intent i; (i = shadowOf(s.app).getNextStartedService()) != null; ) {
            assertFalse(IntentFactory.isClearIntent(i));
        }
        // The engine object from start still reports status 810 after the detour through the other
        // screens.
        assertEquals(810, NativeRemoteTask.getStatus(o));

        // The icon appears only once the control screen itself is stopped. A click on it starts
        // RemoteSupportControlActivity, and resuming that screen removes the icon again.
        c.pause().stop();
        assertNotNull(JobSession.floatingIcon());
        JobSession.floatingIcon().performClick();
        assertNotNull(s.started(RemoteSupportControlActivity.class));
        c.restart().resume();
        assertNull(JobSession.floatingIcon());
        s.stop();
    }

    @Test
    public void connectAndEulaMenusOpenInformationAndConnectingClosesIt() throws Exception {
        JobSession s = new JobSession();
        // The EULA screen is built without an intent; its info menu alone must start
        // InformationActivity.
        Activity eulaScreen = Robolectric.buildActivity(EulaActivity.class).setup().get();
        shadowOf(eulaScreen).clickMenuItem(R.id.menuitem_info_details);
        assertNotNull(s.started(InformationActivity.class));

        // An auto-reconnect intent for a SessionState with endpoint localhost, port 443 and
        // session "session".
        Intent connect = IntentFactory.createAutoReconnectIntent(s.app,
                new SessionState(new OperatorEndPoint("localhost", 443, false, "session")), false);
        ActivityController<ConnectActivity> cc = Robolectric.buildActivity(ConnectActivity.class, connect).setup();
        shadowOf(cc.get()).clickMenuItem(R.id.menuitem_info_details);
        ActivityController<InformationActivity> info = Robolectric.buildActivity(InformationActivity.class,
                s.started(InformationActivity.class)).setup();
        ActivityController<EulaViewActivity> eula = Robolectric.buildActivity(EulaViewActivity.class).setup();

        // Moves the main looper one second of scheduler time forward so delayed connect work can
        // run. Once "connected" arrives, a second idle lets the finish calls of the three screens
        // go through.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        s.events.expect("connected");
        ShadowLooper.idleMainLooper();
        assertTrue(info.get().isFinishing());
        assertTrue(eula.get().isFinishing());
        assertTrue(cc.get().isFinishing());
        eula.pause().stop().destroy();
        info.pause().stop().destroy();
        s.stop();
    }

    /** The operator's vaccine interrupt ends the session and opens the control screen in interrupt-wait mode. */
    @Test
    public void interruptWaitModeGivesTheFloatingIconItsInterruptLook() throws Exception {
        JobSession s = new JobSession();
        // The interrupt is sent to the engine object of a running session; after "stopped" the
        // control screen is built from the intent the app itself started.
        NativeRemoteTask.interruptVaccine(s.start(0));
        s.events.expect("stopped");
        ActivityController<RemoteSupportControlActivity> c =
                s.controlScreen(s.started(RemoteSupportControlActivity.class));
        c.pause().stop();
        // In interrupt-wait mode the icon's drawable must come from
        // R.drawable.floating_icon_interrupt.
        assertEquals(R.drawable.floating_icon_interrupt,
                shadowOf(JobSession.floatingIcon().getDrawable()).getCreatedFromResId());
        c.restart().resume();
    }
}
