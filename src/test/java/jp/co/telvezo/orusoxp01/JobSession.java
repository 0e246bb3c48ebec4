/*
 * Fixture that creates OruService and FloatingIconViewService under Robolectric and registers
 * their binders, so a bindService call from a screen reaches these same instances. It also wraps
 * OruService's binder as an IOruService proxy with a ServiceEvents callback registered. A test
 * calls start first, which waits for "connected" and returns the engine object, and stop last,
 * which waits for "stopped". The static helpers do the rest: they poll the main looper until a
 * condition holds, render the calls made on an engine object as strings, answer dialogs and find
 * the floating icon among the window manager's views. started drains Robolectric's
 * started-activity list, so each lookup sees only activities started since the previous one.
 */
package jp.co.telvezo.orusoxp01;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.telvezo.oru.peer.NativeRemoteTask;
import jp.co.telvezo.oru.service.IOruService;
import jp.co.telvezo.orusoxp01.activity.RemoteSupportControlActivity;
import jp.co.telvezo.test.ServiceEvents;

/**
 * OruService and FloatingIconViewService for the job tests, bound for the screens as the system
 * would, with the engine stand-in as the operator.
 */
public class JobSession {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceEvents events = new ServiceEvents();
    /**
     * Proxy over the same binder the screens bind to, so calls from the test and from the screens
     * reach one OruService.
     */
    public final IOruService service;

    public JobSession() throws Exception {
        // onBind is called directly on the created service; its binder is both registered for
        // binding and wrapped as the proxy below.
        IBinder oru = Robolectric.buildService(OruService.class).create().get().onBind(new Intent());
        bind(OruService.class, oru);
        bind(FloatingIconViewService.class,
                Robolectric.buildService(FloatingIconViewService.class).create().get().onBind(new Intent()));
        service = IOruService.Stub.asInterface(oru);
        service.registerCallback(events);
    }

    private void bind(Class<?> c, IBinder binder) {
        // Robolectric then answers a bindService with an explicit intent for class c by connecting
        // to this binder under that component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c),
                new ComponentName(app, c), binder);
    }

    /** Starts a session (with the function active before, 1 remote control); returns its engine object. */
    public long start(int activeFunction) throws Exception {
        // NativeRemoteTask.latest is read only after "connected", so it returns the object created
        // for this start and not an earlier one.
        service.start("localhost", 443, false, "session", activeFunction, false, new ArrayList<String>(), "user");
        events.expect("connected");
        return NativeRemoteTask.latest();
    }

    public void stop() throws Exception {
        service.stop();
        events.expect("stopped");
    }

    public ActivityController<RemoteSupportControlActivity> controlScreen(Intent intent) {
        ActivityController<RemoteSupportControlActivity> c =
                Robolectric.buildActivity(RemoteSupportControlActivity.class, intent).setup();
        // Idling runs whatever the screen posted to the main looper during create, start and
        // resume, before the test goes on.
        ShadowLooper.idleMainLooper();
        return c;
    }

    /**
     * The dialog a request opens, once the service's resume intent has brought the control screen
     * (in the background) to the front; brought again until the screen has asked for the dialog.
     */
    AlertDialog dialogAfterResume(final ActivityController<RemoteSupportControlActivity> c) throws Exception {
        // Precondition: c must be stopped on entry, because each try starts with restart. A try
        // with no dialog showing sends the screen back with pause and stop, so the next try is
        // again a full restart. waitFor idles the looper between tries.
        waitFor(() -> {
            c.restart().resume();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing()) return true;
            c.pause().stop();
            return false;
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button; the control screen goes to the background (moveTaskToBack). */
    static void answer(ActivityController<?> c, AlertDialog d, int button) {
        // The pause and stop follow the screen going to the background after the click. Idling
        // then runs what the button handler posted.
        d.getButton(button).performClick();
        c.pause().stop();
        ShadowLooper.idleMainLooper();
    }

    /** What the app sent through engine object o, as "name[args]". */
    static List<String> sent(long o) {
        List<String> out = new ArrayList<String>();
        // Each call becomes its name followed by Arrays.toString of its arguments; for example
        // permitReboot with true gives "permitReboot[true]" and a call without arguments gives
        // "resumeRemoteControl[]".
        for (NativeRemoteTask.Sent s : NativeRemoteTask.sent(o)) {
            out.add(s.name + Arrays.toString(s.args));
        }
        return out;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Waits up to 5000 ms of wall-clock time. Each round idles the main looper and sleeps 10
        // ms so that service and engine threads can progress. The closing assertTrue checks the
        // condition once more, so a timeout fails the test, while a condition that turns true
        // right at the deadline still passes.
        long until = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    static void waitSent(final long o, final String call) throws Exception {
        waitFor(() -> sent(o).contains(call));
    }

    /** The floating icon over other apps, or null. */
    static ImageView floatingIcon() {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // The first ImageView among the window manager's views is returned; it is null when no
            // overlay is an ImageView.
            if (v instanceof ImageView) return (ImageView) v;
        }
        return null;
    }

    /** The newest started activity of class c, or null; Robolectric's list is emptied. */
    Intent started(Class<?> c) {
        Intent found = null;
        // The loop drains the whole list even after a match and keeps the first matching intent in
        // drain order. Intents with no component, which name no class, are skipped.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (found == null && i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }
}
