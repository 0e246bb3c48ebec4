/*
 * Wraps a JobSession for the peer tests. The constructor starts it with argument 0 and keeps the
 * returned object id o, which tests pass to NativeRemoteTask hooks and use to read the records
 * sent back. Static helpers drive Robolectric's main looper from the test thread, polling with
 * real sleeps so other threads can make progress. dialog and click answer confirmation dialogs,
 * await waits for a given record, and settle advances the looper's clock. stopped lets a test mark
 * a session that ended on its own, so tearDown does not stop it twice.
 */
package jp.co.telvezo.oru.peer;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.telvezo.orusoxp01.IntentFactory;
import jp.co.telvezo.orusoxp01.JobSession;
import jp.co.telvezo.orusoxp01.activity.RemoteSupportControlActivity;

/** A connected session of OruService with the engine stand-in, optionally with the control screen bound. */
final class Session extends JobSession {
    /**
     * Object id of this session; every NativeRemoteTask call and sent lookup uses it.
     */
    final long o;

    Session() throws Exception {
        o = start(0);
    }

    RemoteSupportControlActivity screen() {
        // Starts the control screen with the resume intent and returns the activity.
        return controlScreen(IntentFactory.createResumeIntent(app)).get();
    }

    /** Waits (running the main looper) for the latest dialog to show. */
    static AlertDialog dialog() throws InterruptedException {
        // Up to 10 seconds of wall time. Each pass runs the main looper, checks the latest dialog,
        // then sleeps 20 ms so other threads can post it.
        for (long until = System.currentTimeMillis() + 10000; System.currentTimeMillis() < until; ) {
            ShadowLooper.idleMainLooper();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // isShowing skips an earlier dialog that is still the latest but already dismissed.
            if (d != null && d.isShowing()) return d;
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog shown");
    }

    static void click(int button) throws InterruptedException {
        dialog().getButton(button).performClick();
        // Runs the looper once more, so the click's handler has taken effect before returning.
        ShadowLooper.idleMainLooper();
    }

    static void yes() throws InterruptedException { click(DialogInterface.BUTTON_POSITIVE); }

    static void no() throws InterruptedException { click(DialogInterface.BUTTON_NEGATIVE); }

    /** The arguments of every record named name so far. */
    List<Object[]> sent(String name) {
        List<Object[]> found = new ArrayList<Object[]>();
        // Scans the whole record list each time, so the result includes records sent before this
        // call.
        for (NativeRemoteTask.Sent s : NativeRemoteTask.sent(o)) {
            if (s.name.equals(name)) found.add(s.args);
        }
        return found;
    }

    /** Waits (running the main looper) for the n-th record named name; returns its arguments. */
    Object[] await(String name, int n) throws InterruptedException {
        for (long until = System.currentTimeMillis() + 10000; System.currentTimeMillis() < until; ) {
            List<Object[]> found = sent(name);
            // n counts from 1 over every record with that name since the session started, so
            // callers pass a count past the ones already seen.
            if (found.size() >= n) return found.get(n - 1);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        throw new AssertionError(name + " #" + n + " was not sent");
    }

    /** Lets the task thread run a few rounds while the main looper's clock moves on. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            // Ten rounds of 50 ms looper time and 30 ms real sleep: about 500 ms of looper time
            // and 300 ms of wall time in all.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
    }

    /** Set once the session has stopped by itself. */
    boolean stopped;

    @Override
    public void stop() throws Exception {
        // Calls JobSession's stop only when the test has not marked the session as already
        // stopped.
        if (!stopped) super.stop();
    }
}
