/*
 * Service callbacks, arriving on binder threads, each append one line of text to a thread-safe
 * queue. expect takes lines from that queue on the test thread, running the main looper between
 * polls, and throws away any line that is not the one it waits for. An event that arrives before
 * the one currently awaited is therefore lost: expect("stopped", "connected") fails if "connected"
 * comes first.
 */
package jp.co.telvezo.test;

import static org.junit.Assert.assertEquals;


import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.telvezo.oru.service.IOruServiceCallback;

/** An IOruServiceCallback that records each call as one line, for tests to wait on in order. */
public class ServiceEvents extends IOruServiceCallback.Stub {
    /**
     * Unbounded, and safe to add to from service threads while the test thread polls.
     */
    private final BlockingQueue<String> mQueue = new LinkedBlockingQueue<String>();

    private void add(String event) { mQueue.add(event); }

    @Override public void onStopRequested() { add("stopRequested"); }
    @Override public void onStopped() { add("stopped"); }
    @Override public void onConnected() { add("connected"); }
    @Override public void onInterruptRequested() { add("interruptRequested"); }
    /**
     * Arguments follow the name after a space, e.g. onRemoteControlPermitted(2) records
     * "remoteControlPermitted 2".
     */
    @Override public void onRemoteControlRequested(boolean acceptsPermanently) { add("remoteControlRequested " + acceptsPermanently); }
    @Override public void onRemoteControlPermitted(int how) { add("remoteControlPermitted " + how); }
    @Override public void onFileListTransferRequested(boolean bNextConfirm) { add("fileListTransferRequested " + bNextConfirm); }
    @Override public void onFileListTransferPermitted(int how) { add("fileListTransferPermitted " + how); }
    @Override public void onFileTransferReceiveRequested(String[] fileNames) { add("fileTransferReceiveRequested " + Arrays.toString(fileNames)); }
    @Override public void onFileTransferError() { add("fileTransferError"); }
    @Override public void onFileTransferSendRequestedWithDest(String dirName, String[] fileNames) { add("fileTransferSendRequestedWithDest " + dirName + " " + Arrays.toString(fileNames)); }
    @Override public void onRebootRequested() { add("rebootRequested"); }
    @Override public void onRebootPermitted(boolean permitted) { add("rebootPermitted " + permitted); }
    @Override public void onMediaProjectionStopped() { add("mediaProjectionStopped"); }

    /**
     * Waits for each event in turn, skipping others, while the main looper runs; fails after
     * 10 s of waiting for one.
     */
    public void expect(String... events) throws InterruptedException {
        for (String event : events) {
            long until = System.currentTimeMillis() + 10000;
            String got = null;
            // The deadline restarts for each event, so expecting n events can take up to n times
            // 10 s.
            while (!event.equals(got) && System.currentTimeMillis() < until) {
                // Idling on each pass lets main-thread work that leads to the awaited callback
                // run.
                ShadowLooper.idleMainLooper();
                got = mQueue.poll(20, TimeUnit.MILLISECONDS);
            }
            // After a timeout got holds null or the last line polled, and the failure message
            // shows it.
            assertEquals(event, got);
        }
    }
}
