/*
 * Sends run-command requests on a Session through NativeRemoteTask and reads back the device's
 * commandResult, checking its output text and exit code. A ping of localhost is run and its output
 * returned with code 0. An ls is answered with the command_not_permitted text and -1. A name with
 * the [ANDROID] prefix starts the matching Settings screen in a new task, while an unknown name
 * starts nothing but is still answered.
 */
package jp.co.telvezo.oru.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import jp.co.telvezo.orusoxp01.R;
import jp.co.telvezo.test.OruTestRunner;

/** The operator runs commands and settings shortcuts on the device. */
@RunWith(OruTestRunner.class)
public class CommandJobTest {
    private Session mSession;

    @Before
    public void setUp() throws Exception {
        mSession = new Session();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, also a failed one, so no session outlives its test.
        mSession.stop();
    }

    @Test
    public void permittedCommandRunsAndItsOutputComesBack() throws Exception {
        assertTrue(NativeRemoteTask.runCommand(mSession.o, "ping -c 1 localhost", true));
        // The number is how many commandResult messages must have arrived in all; the result
        // returned is that one.
        Object[] result = mSession.await("commandResult", 1);
        assertTrue((String) result[0], ((String) result[0]).contains("1 packets transmitted, 1 received"));
        assertEquals(0, result[1]);
    }

    @Test
    public void otherCommandIsNotPermitted() throws Exception {
        assertTrue(NativeRemoteTask.runCommand(mSession.o, "ls /", true));
        Object[] result = mSession.await("commandResult", 1);
        assertEquals(mSession.app.getString(R.string.command_not_permitted), result[0]);
        assertEquals(-1, result[1]);
    }

    @Test
    public void shortcutOpensItsSettingsScreenAndUnknownOneNothing() throws Exception {
        // Clears earlier starts, so getNextStartedActivity sees only what this command started.
        shadowOf(mSession.app).clearNextStartedActivities();
        assertTrue(NativeRemoteTask.runCommand(mSession.o, "[ANDROID]DisplaySettings", false));
        mSession.await("commandResult", 1);
        Intent started = shadowOf(mSession.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, started.getAction());
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertTrue(NativeRemoteTask.runCommand(mSession.o, "[ANDROID]NoSuchSettings", false));
        // Waiting for the second answer ensures the unknown shortcut was handled before checking
        // that nothing was started.
        mSession.await("commandResult", 2);
        assertNull(shadowOf(mSession.app).getNextStartedActivity());
    }
}
