/*
 * Tests for the operator's reboot request. The engine object asks, the control screen waits in the
 * background until JobSession.dialogAfterResume brings it forward to show the dialog, and the
 * answer reaches the engine as permitReboot. An accepted reboot triggers one PowerManager reboot
 * and saves the session, which a boot-completed broadcast turns into a single ConnectActivity
 * start. A declined reboot is refused, and running remote control is taken up again in a fixed
 * order of engine calls.
 */
package jp.co.telvezo.orusoxp01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.oru.peer.NativeRemoteTask;
import jp.co.telvezo.orusoxp01.activity.ConnectActivity;
import jp.co.telvezo.orusoxp01.activity.RemoteSupportControlActivity;
import jp.co.telvezo.test.OruTestRunner;

/** The operator asks to reboot; after the boot OruReceiver reconnects from the saved state. */
@RunWith(OruTestRunner.class)
public class RebootJobTest {

    @Test
    public void acceptedRebootSavesTheSessionStateForTheBoot() throws Exception {
        JobSession s = new JobSession();
        long o = s.start(0);
        // The screen is built and then paused and stopped, because dialogAfterResume opens with a
        // restart and needs a stopped screen.
        ActivityController<RemoteSupportControlActivity> c = s.controlScreen(IntentFactory.createResumeIntent(s.app)).pause().stop();

        NativeRemoteTask.requestReboot(o);
        s.events.expect("rebootRequested");
        JobSession.answer(c, s.dialogAfterResume(c), DialogInterface.BUTTON_POSITIVE);
        JobSession.waitSent(o, "permitReboot[true]");
        final PowerManager pm = (PowerManager) s.app.getSystemService(Context.POWER_SERVICE);
        // Robolectric's PowerManager shadow counts reboot calls; exactly one must happen.
        JobSession.waitFor(() -> shadowOf(pm).getTimesRebooted() == 1);

        // Drains the activities started so far, so the ConnectActivity lookup below sees only what
        // the boot broadcast started.
        s.started(RemoteSupportControlActivity.class);
        s.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        SessionState state = IntentFactory.getSessionState(s.started(ConnectActivity.class));
        assertEquals("localhost", state.getEndPoint().getAddress());
        assertEquals(443, state.getEndPoint().getPortNumber());
        assertEquals("session", state.getEndPoint().getSessionId());
        // The saved operation log carries "Reboot accepted." into the reconnect.
        assertTrue(state.getOperationLog().contains("Reboot accepted."));

        // A second boot broadcast starts no ConnectActivity, so the saved state is used only once.
        s.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(s.started(ConnectActivity.class));
        s.stop();
    }

    @Test
    public void declinedRebootIsRefusedAndRunningRemoteControlResumed() throws Exception {
        JobSession s = new JobSession();
        // Starting with 1 means remote control is already running, and its cursor is synced before
        // the request arrives.
        final long o = s.start(1);
        ActivityController<RemoteSupportControlActivity> c = s.controlScreen(IntentFactory.createResumeIntent(s.app)).pause().stop();
        JobSession.waitFor(() -> NativeRemoteTask.cursorSynced(o));

        NativeRemoteTask.requestReboot(o);
        s.events.expect("rebootRequested");
        JobSession.answer(c, s.dialogAfterResume(c), DialogInterface.BUTTON_NEGATIVE);
        JobSession.waitSent(o, "permitReboot[false]");
        List<String> sent = JobSession.sent(o);
        // The last four engine calls, in this order: remote control withdrawn, resumed, permitted
        // again, then the reboot refused.
        assertEquals(Arrays.asList("permitRemoteControl[false]", "resumeRemoteControl[]", "permitRemoteControl[true]",
                "permitReboot[false]"), sent.subList(sent.size() - 4, sent.size()));
        JobSession.waitFor(() -> NativeRemoteTask.cursorSynced(o));
        s.stop();
    }
}
