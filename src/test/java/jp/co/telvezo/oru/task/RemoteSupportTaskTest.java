/*
 * Runs a RemoteSupportTask on its own thread against NativeRemoteTask and checks the order of its
 * callback reports. Events turns each report into a string in a blocking queue, skipping
 * onStarted, onPeerSetup and onIdle. expect then takes the next strings one by one, waiting up to
 * 5 seconds for each. newTask calls NativeRemoteTask.init before building the task. The tests
 * close the session or drop its connection and follow the reports that result.
 */
package jp.co.telvezo.oru.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.telvezo.oru.peer.NativeRemoteTask;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;
import jp.co.telvezo.test.OruTestRunner;

/** RemoteSupportTask against the engine stand-in: a session opens, closes and is retried. */
@RunWith(OruTestRunner.class)
public class RemoteSupportTaskTest {

    /** Keeps the task's reports in order, leaving out the per-round ones. */
    private static class Events implements RemoteSupportTask.ICallback {
        /**
         * Unbounded and thread-safe, since reports arrive from the task thread while the test
         * thread polls.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

        @Override public void onStarted(RemoteSupportTask task) { }
        @Override public void onStopped(RemoteSupportTask task) { queue.add("stopped"); }
        @Override public void onConnecting(RemoteSupportTask task, int tryCount) { queue.add("connecting " + tryCount); }
        @Override public void onDisconnected(RemoteSupportTask task, int tryCount) { queue.add("disconnected " + tryCount); }
        @Override public void onSessionOpened(RemoteSupportTask task, long objectId) { queue.add("opened"); }
        @Override public void onSessionClosed(RemoteSupportTask task, long objectId) { queue.add("closed"); }
        @Override public void onAborted(RemoteSupportTask task) { queue.add("aborted"); }
        @Override public void onFatalErrorOccured(RemoteSupportTask task) { queue.add("fatal"); }
        @Override public void onFailed(RemoteSupportTask task) { queue.add("failed"); }
        @Override public void onSessionClosedSuccessfully(RemoteSupportTask task, long objectId) { queue.add("closedSuccessfully"); }
        @Override public void onPeerSetup(RemoteSupportTask task, long objectId) { }
        @Override public void onIdle(RemoteSupportTask task, long objectId) { }

        void expect(String... events) throws InterruptedException {
            for (String event : events) {
                // poll returns null after 5 seconds, so a missing report fails as a mismatch
                // against null instead of hanging.
                assertEquals(event, queue.poll(5, TimeUnit.SECONDS));
            }
        }
    }

    private final Events mEvents = new Events();

    private Thread start(RemoteSupportTask task) {
        Thread thread = new Thread(task);
        thread.start();
        return thread;
    }

    private RemoteSupportTask newTask() {
        NativeRemoteTask.init();
        return new RemoteSupportTask(new Config(0, 10, 0),
                new OperatorEndPoint("localhost", 443, false, "session"), "pem", null, mEvents);
    }

    @Test
    public void closeEndsTheOpenedSession() throws Exception {
        RemoteSupportTask task = newTask();
        Thread thread = start(task);
        mEvents.expect("connecting 1", "opened");

        // Called from the test thread while the task thread holds the open session.
        task.close();

        // A requested close reports closed, then closedSuccessfully, then stopped, with no
        // disconnect or retry in between.
        mEvents.expect("closed", "closedSuccessfully", "stopped");
        thread.join(5000);
    }

    @Test
    public void droppedConnectionIsRetried() throws Exception {
        RemoteSupportTask task = newTask();
        Thread thread = start(task);
        mEvents.expect("connecting 1", "opened");
        // Kept so the test can drop this exact connection.
        long first = task.getObjectId();

        // Dropping the connection makes the task report a disconnect and try again, with the try
        // count going from 1 to 2.
        NativeRemoteTask.drop(first);

        mEvents.expect("closed", "disconnected 1", "connecting 2", "opened");
        // The task now holds the newest object id, the one opened by the retry.
        assertEquals(NativeRemoteTask.latest(), task.getObjectId());
        // abort ends the retry loop, so the thread can finish within the join.
        task.abort();
        thread.join(5000);
    }
}
