package jp.co.telvezo.orusoxp01;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import jp.co.telvezo.oru.peer.NativeRemoteTask;
import jp.co.telvezo.orusoxp01.activity.RemoteSupportControlActivity;
import jp.co.telvezo.orusoxp01.activity.ThankyouActivity;
import jp.co.telvezo.test.OruTestRunner;

/** J7: the operator asks for remote control; the control screen asks the user. */
@RunWith(OruTestRunner.class)
public class RemoteControlJobTest {

    private static AlertDialog ask(JobSession s, ActivityController<RemoteSupportControlActivity> c, long o,
            boolean confirmNextTime) throws Exception {
        NativeRemoteTask.requestRemoteControl(o);
        s.events.expect("remoteControlRequested false");
        AlertDialog d = s.dialogAfterResume(c);
        ((CheckBox) d.findViewById(R.id.confirmNextTimeCheckBox)).setChecked(confirmNextTime);
        return d;
    }

    @Test
    public void acceptedRemoteControlRunsAndAcceptingPermanentlySkipsTheDialogAfterAReconnect() throws Exception {
        final JobSession s = new JobSession();
        final long o = s.start(0);
        ActivityController<RemoteSupportControlActivity> c = s.controlScreen(IntentFactory.createResumeIntent(s.app)).pause().stop();

        JobSession.answer(c, ask(s, c, o, true), DialogInterface.BUTTON_POSITIVE);
        s.events.expect("remoteControlPermitted 1");
        JobSession.waitFor(() -> NativeRemoteTask.cursorSynced(o));
        assertTrue(JobSession.sent(o).contains("permitRemoteControl[true]"));

        NativeRemoteTask.finishRemoteControl(o);
        AlertDialog d = ask(s, c, o, false);
        JobSession.answer(c, d, DialogInterface.BUTTON_POSITIVE);
        s.events.expect("remoteControlPermitted 2");

        NativeRemoteTask.drop(o);
        s.events.expect("connected");
        final long o2 = NativeRemoteTask.latest();
        JobSession.waitSent(o2, "resumeRemoteControl[]");
        JobSession.waitFor(() -> NativeRemoteTask.cursorSynced(o2));

        NativeRemoteTask.finishRemoteControl(o2);
        NativeRemoteTask.requestRemoteControl(o2);
        JobSession.waitSent(o2, "permitRemoteControl[true]");
        assertFalse(d.isShowing());

        s.stop();
        assertTrue(Arrays.asList(s.started(ThankyouActivity.class)
                .getStringArrayExtra(IntentFactory.EXTRA_OPERATION_LOG)).contains("Remote control"));
    }

    @Test
    public void declinedRequestIsRefusedAndTheOperatorsCancelClosesTheDialog() throws Exception {
        JobSession s = new JobSession();
        long o = s.start(0);
        ActivityController<RemoteSupportControlActivity> c = s.controlScreen(IntentFactory.createResumeIntent(s.app)).pause().stop();

        JobSession.answer(c, ask(s, c, o, true), DialogInterface.BUTTON_NEGATIVE);
        JobSession.waitSent(o, "permitRemoteControl[false]");

        AlertDialog d = ask(s, c, o, true);
        NativeRemoteTask.cancelRemoteControl(o);
        s.events.expect("remoteControlPermitted 3");
        JobSession.waitFor(() -> !d.isShowing());
        assertFalse(NativeRemoteTask.cursorSynced(o));
        s.stop();
    }
}
