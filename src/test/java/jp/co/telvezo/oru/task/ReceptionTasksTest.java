/*
 * Runs ReserveTask, ResolveTask and CancelTask against a local ReceptionServer started fresh for
 * each test. Most tasks run synchronously through run. One ResolveTask runs on its own thread,
 * because it keeps polling until the server's take hands the receipt to an operator. Outcome
 * records whichever callback fired, so a test can check both the event name and the value passed
 * with it. reserve is the shared first step; the receipt number and cookie it gives are then used
 * by resolve and cancel.
 */
package jp.co.telvezo.oru.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.ServerSocket;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;
import jp.co.telvezo.oru.webapi.ReserveResult;
import jp.co.telvezo.oru.webapi.ServerConfig;
import jp.co.telvezo.oru.webapi.stub.ReceptionServer;
import jp.co.telvezo.test.OruTestRunner;

/** Reserve, resolve and cancel against the reception stand-in over HTTPS. */
@RunWith(OruTestRunner.class)
public class ReceptionTasksTest {
    /**
     * Every task targets localhost with center code C001.
     */
    private static final ServerConfig SERVER = new ServerConfig("localhost", "C001");
    private ReceptionServer mReception;

    /** Records the one outcome a task reports. */
    private static class Outcome implements ReserveTask.ICallback, ResolveTask.ICallback {
        /**
         * Each callback overwrites both fields, so only the last report survives; the tests expect
         * exactly one.
         */
        String event;
        Object value;

        private void set(String e, Object v) { event = e; value = v; }
        @Override public void onSucceeded(ReserveResult r) { set("succeeded", r); }
        @Override public void onSucceeded(OperatorEndPoint p) { set("succeeded", p); }
        @Override public void onFailed() { set("failed", null); }
        @Override public void onAborted(ReserveResult r) { set("aborted", r); }
        @Override public void onAborted(OperatorEndPoint p) { set("aborted", p); }
        @Override public void onRequiredProxyAuthetication() { set("proxyAuth", null); }
        @Override public void onUnresolvedProxyHost() { set("proxyHost", null); }
    }

    @Before
    public void setUp() throws Exception {
        mReception = ReceptionServer.start();
    }

    @After
    public void tearDown() {
        mReception.stop();
    }

    private ReserveResult reserve() {
        Outcome outcome = new Outcome();
        // run blocks until the task reports, so the outcome is ready on return.
        new ReserveTask(SERVER, new Config(0, 100, 3), "user", new ProxyProperties(), outcome).run();
        assertEquals("succeeded", outcome.event);
        return (ReserveResult) outcome.value;
    }

    @Test
    public void resolveWaitsUntilTheOperatorTakesTheReceipt() throws Exception {
        ReserveResult reserved = reserve();
        assertNotNull(reserved.cookie);

        Outcome outcome = new Outcome();
        // Runs on its own thread, since it waits on the server until the receipt is taken.
        Thread resolving = new Thread(new ResolveTask(SERVER, new Config(0, 100, 100),
                reserved.cookie, "user", new ProxyProperties(), outcome));
        resolving.start();
        // The pause lets resolve poll at least once before the receipt is taken, so the wait path
        // is exercised.
        Thread.sleep(300);
        // An operator at localhost:5555 takes the receipt with relay on and session s-1; the end
        // point below must carry those same values.
        assertTrue(mReception.take(reserved.receiptNumber, "localhost", 5555, true, "s-1"));
        // Bounded join: a stuck resolve then fails on the event assertion instead of hanging the
        // run.
        resolving.join(10000);

        assertEquals("succeeded", outcome.event);
        OperatorEndPoint endPoint = (OperatorEndPoint) outcome.value;
        assertEquals("localhost", endPoint.getAddress());
        assertEquals(5555, endPoint.getPortNumber());
        assertTrue(endPoint.getUsesRelay());
        assertEquals("s-1", endPoint.getSessionId());
    }

    @Test
    public void cancelledReservationFailsResolveAtOnce() {
        ReserveResult reserved = reserve();
        // Cancels with the reservation's cookie before any resolve is started.
        new CancelTask(SERVER, new Config(0, 100, 3), "user", reserved.cookie, new ProxyProperties()).run();

        // The 3000 answer ends the task without waiting the retry interval.
        Outcome outcome = new Outcome();
        long start = System.currentTimeMillis();
        new ResolveTask(SERVER, new Config(0, 30000, 2), reserved.cookie, "user",
                new ProxyProperties(), outcome).run();
        assertEquals("failed", outcome.event);
        assertTrue(System.currentTimeMillis() - start < 30000);
        // The cancelled receipt can no longer be taken by an operator.
        assertTrue(!mReception.take(reserved.receiptNumber, "localhost", 5555, false, ""));
    }

    @Test
    public void aProxyThatRefusesTheConnectionIsReportedAsUnresolved() throws Exception {
        // Binding port 0 and then closing gives a local port with nothing listening, so connecting
        // to it is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Outcome outcome = new Outcome();
        // localhost never goes through a proxy; the proxy's refusal comes before any lookup.
        new ReserveTask(new ServerConfig("reception.invalid", "C001"), new Config(0, 100, 3), "user",
                new ProxyProperties("localhost", closed.getLocalPort()), outcome).run();
        // A refused proxy connection is reported through onUnresolvedProxyHost, not onFailed.
        assertEquals("proxyHost", outcome.event);
    }
}
