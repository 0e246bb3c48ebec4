/*
 * Checks escalation. During a session the operator asks to hand the user to another center, so the
 * app reserves a receipt at the local ReceptionServer and reports its number. Once an operator
 * takes the receipt, a second session opens alongside the first. setUp binds OruService through
 * its AIDL interface, starts the first session and records its object id in mFirst; tearDown stops
 * the service and the server. escalate and the static await read the calls the app sent through a
 * given object id, while VoipJobTest.await polls a condition.
 */
package jp.co.telvezo.orusoxp01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.oru.peer.NativeRemoteTask;
import jp.co.telvezo.oru.service.IOruService;
import jp.co.telvezo.oru.webapi.stub.ReceptionServer;
import jp.co.telvezo.test.OruTestRunner;
import jp.co.telvezo.test.ServiceEvents;

/** The operator escalates a session to another center through the reception stand-in. */
@RunWith(OruTestRunner.class)
public class EscalationJobTest {
    private ReceptionServer mReception;
    private IOruService mBinder;
    private final ServiceEvents mEvents = new ServiceEvents();
    /**
     * Object id of the first session, read as the latest right after connected.
     */
    private long mFirst;

    @Before
    public void setUp() throws Exception {
        mReception = ReceptionServer.start();
        OruService service = Robolectric.buildService(OruService.class).create().get();
        // Binds through the Stub as a client would, so the test calls the service's AIDL methods.
        mBinder = IOruService.Stub.asInterface(service.onBind(new Intent()));
        mBinder.registerCallback(mEvents);
        mBinder.start("localhost", 443, false, "first", 0, false, new ArrayList<String>(), "user");
        mEvents.expect("connected");
        mFirst = NativeRemoteTask.latest();
    }

    @After
    public void tearDown() throws Exception {
        mBinder.stop();
        mEvents.expect("stopped");
        mReception.stop();
    }

    /** Waits for the n-th record named name that the app sent through object o; returns its arguments. */
    private static Object[] await(long o, String name, int n) throws InterruptedException {
        // Same polling as Session.await, with a 15-second limit and an explicit object id, since
        // records from two sessions must be told apart.
        for (long until = System.currentTimeMillis() + 15000; System.currentTimeMillis() < until; ) {
            List<Object[]> found = new ArrayList<Object[]>();
            for (NativeRemoteTask.Sent s : NativeRemoteTask.sent(o)) {
                if (s.name.equals(name)) found.add(s.args);
            }
            if (found.size() >= n) return found.get(n - 1);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        throw new AssertionError(name + " #" + n + " was not sent through " + o);
    }

    private String escalate() throws InterruptedException {
        // Counts earlier receipt reports, so a second escalate waits for a new one instead of
        // returning the old receipt.
        int before = 0;
        for (NativeRemoteTask.Sent s : NativeRemoteTask.sent(mFirst)) {
            if (s.name.equals("reportEscalationReceiptNumber")) before++;
        }
        assertTrue(NativeRemoteTask.requestEscalation(mFirst, "from center A"));
        // The receipt number is the report's first argument, turned into a string for take and
        // comparison.
        return String.valueOf(await(mFirst, "reportEscalationReceiptNumber", before + 1)[0]);
    }

    @Test
    public void escalatedSessionTakesOverWhenTheFirstCloses() throws Exception {
        // An operator takes the receipt at localhost:443, without relay, under session "second".
        assertTrue(mReception.take(escalate(), "localhost", 443, false, "second"));
        // Waits for the second reportEscalationEnabled on the first session, counting the one sent
        // before.
        await(mFirst, "reportEscalationEnabled", 2);
        long second = NativeRemoteTask.latest();
        assertNotEquals(mFirst, second);
        // The new session is told escalation is off and receives the request's text.
        assertEquals("from center A", await(second, "reportEscalationDisabled", 1)[0]);
        // RTC OPEN and then OFFER on the second session, before the first session ends.
        assertTrue(NativeRemoteTask.rtc(second, Rtc.Operation.OPEN));
        assertTrue(NativeRemoteTask.rtc(second, Rtc.Operation.OFFER));

        // Ending the first session lets the second take over, which now receives
        // reportEscalationEnabled.
        NativeRemoteTask.end(mFirst);
        await(second, "reportEscalationEnabled", 1);
        mBinder.setVoipStateFromApp(0); // the user answers the call
        OruApplication app = (OruApplication) RuntimeEnvironment.getApplication();
        // Waits until the VoIP state is connected before the remote-control request.
        VoipJobTest.await(() -> app.getVoipConnectState() == OruApplication.RTC_VOIP_STATE_CONNECTED);
        assertTrue(NativeRemoteTask.requestRemoteControl(second));
        mEvents.expect("remoteControlRequested false");
        // The flag built from true, false must reach the second session as
        // permitRemoteControl(true).
        mBinder.permitRemoteControl(OruService.getRemoteControlPermissionFlag(true, false));
        assertEquals(true, await(second, "permitRemoteControl", 1)[0]);
        assertTrue(NativeRemoteTask.requestReboot(second));
        mEvents.expect("rebootRequested");
        // Declining the reboot sends permitReboot(false) through the second session, not the
        // first.
        mBinder.permitReboot(false);
        assertEquals(false, await(second, "permitReboot", 1)[0]);
    }

    @Test
    public void abortBeforeTakeOverCancelsTheReservation() throws Exception {
        String receipt = escalate();
        assertTrue(NativeRemoteTask.abortEscalation(mFirst));
        await(mFirst, "reportEscalationEnabled", 2);
        // The server must stop holding the receipt as waiting, which shows the reservation was
        // cancelled.
        VoipJobTest.await(() -> !mReception.isWaiting(receipt));
        // A fresh escalation gets a new receipt number rather than reusing the cancelled one.
        assertNotEquals(receipt, escalate());
    }

    @Test
    public void errorsAreReported() throws Exception {
        escalate();
        // A second request while one is still pending is answered with error 1.
        assertTrue(NativeRemoteTask.requestEscalation(mFirst, "again"));
        assertEquals(1, await(mFirst, "reportEscalationError", 1)[0]);
        // Aborting clears the pending escalation, so the next request can go ahead.
        assertTrue(NativeRemoteTask.abortEscalation(mFirst));

        // With the server handing out receipt number A-1 next, the request fails with error 2.
        mReception.setNextReceiptNumber("A-1");
        assertTrue(NativeRemoteTask.requestEscalation(mFirst, "from center A"));
        assertEquals(2, await(mFirst, "reportEscalationError", 2)[0]);

        // The reception loses the reservation while resolve waits: error 3000.
        escalate();
        // A new server holds none of the earlier reservations; mReception is replaced so tearDown
        // stops the new one.
        mReception.stop();
        mReception = ReceptionServer.start();
        // This case is also reported to the operator as code 2.
        assertEquals(2, await(mFirst, "reportEscalationError", 3)[0]);
    }
}
