/*
 * Smoke tests of the start path. The first checks that the launcher starts EulaActivity and that
 * its two buttons read "Yes" and "No". The second calls OruService through its AIDL proxy without
 * any bind registration: start returns START_ERROR_OK, the connected and stopped callbacks arrive,
 * and an engine object exists in between.
 */
package jp.co.telvezo.orusoxp01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import jp.co.telvezo.oru.peer.NativeRemoteTask;
import jp.co.telvezo.oru.service.IOruService;
import jp.co.telvezo.orusoxp01.activity.EulaActivity;
import jp.co.telvezo.orusoxp01.activity.ReceptionActivity;
import jp.co.telvezo.test.OruTestRunner;
import jp.co.telvezo.test.ServiceEvents;

/** The app starts: the launcher shows the EULA screen, and the service opens a session. */
@RunWith(OruTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheEulaScreen() {
        Activity launcher = Robolectric.setupActivity(ReceptionActivity.class);
        Intent eula = shadowOf(launcher).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(EulaActivity.class, eula).setup().get();
        assertEquals("Yes", ((Button) screen.findViewById(R.id.bt_yes)).getText().toString());
        assertEquals("No", ((Button) screen.findViewById(R.id.bt_no)).getText().toString());
    }

    @Test
    public void serviceStartOpensASessionWithTheEngine() throws Exception {
        // The service is used straight from onBind; no screen binds to it in this test.
        OruService service = Robolectric.buildService(OruService.class).create().get();
        IOruService binder = IOruService.Stub.asInterface(service.onBind(new Intent()));
        ServiceEvents events = new ServiceEvents();
        binder.registerCallback(events);

        assertEquals(OruService.START_ERROR_OK, binder.start("localhost", 443, false, "session", 0,
                false, new ArrayList<String>(), "user"));

        events.expect("connected");
        // A nonzero engine object means start really reached the engine.
        assertTrue(NativeRemoteTask.latest() != 0);
        binder.stop();
        events.expect("stopped");
    }
}
