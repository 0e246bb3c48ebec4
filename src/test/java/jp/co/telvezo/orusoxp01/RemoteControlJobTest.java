/*
 * Tests for the operator's remote-control request. The helper ask has the engine object send a
 * request, waits for the service callback, brings the dialog up through
 * JobSession.dialogAfterResume and sets its "next time" checkbox; JobSession.answer then presses a
 * button. The effect is checked through the calls sent to the engine object and through the cursor
 * overlay, whose position is read from its window layout params. The tests also cover accepting
 * permanently, which carries over a dropped connection, and an operator cancel while the dialog is
 * open.
 */
package jp.co.telvezo.orusoxp01;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import jp.co.telvezo.oru.peer.NativeRemoteTask;
import jp.co.telvezo.orusoxp01.activity.RemoteSupportControlActivity;
import jp.co.telvezo.orusoxp01.activity.ThankyouActivity;
import jp.co.telvezo.test.OruTestRunner;

/** The operator asks for remote control; the control screen asks the user. */
@RunWith(OruTestRunner.class)
public class RemoteControlJobTest {

    /**
     * The caller must answer or cancel the dialog; it is returned still showing.
     */
    private static AlertDialog ask(JobSession s, ActivityController<RemoteSupportControlActivity> c, long o,
            boolean acceptPermanently) throws Exception {
        NativeRemoteTask.requestRemoteControl(o);
        s.events.expect("remoteControlRequested false");
        AlertDialog d = s.dialogAfterResume(c);
        ((CheckBox) d.findViewById(R.id.confirmNextTimeCheckBox)).setChecked(acceptPermanently);
        return d;
    }

    /** Where the cursor view stands over the screen once the overlays are drawn, or null. */
    private static Point cursor() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
        // Every overlay is drawn into a 1×1 bitmap before the search, and the cursor's position is
        // then taken from the x and y of its WindowManager.LayoutParams.
        for (View v : views) v.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        for (View v : views) {
            // The cursor is told apart from other ImageView overlays, such as the floating icon,
            // by its drawable resource R.drawable.cursor.
            if (v instanceof ImageView
                    && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.cursor) {
                WindowManager.LayoutParams at = (WindowManager.LayoutParams) v.getLayoutParams();
                return new Point(at.x, at.y);
            }
        }
        return null;
    }

    private static void waitCursor(final Point at) throws Exception {
        JobSession.waitFor(() -> {
            // Each round moves the looper 100 ms forward so delayed cursor updates run. A null
            // target waits for the cursor overlay to disappear.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return Objects.equals(at, cursor());
        });
    }

    @Test
    public void acceptedRemoteControlRunsAndAcceptingPermanentlySkipsTheDialogAfterAReconnect() throws Exception {
        final JobSession s = new JobSession();
        final long o = s.start(0);
        ActivityController<RemoteSupportControlActivity> c = s.controlScreen(IntentFactory.createResumeIntent(s.app)).pause().stop();

        // First acceptance, with the checkbox cleared; the service reports "remoteControlPermitted
        // 1" and the cursor is synced.
        JobSession.answer(c, ask(s, c, o, false), DialogInterface.BUTTON_POSITIVE);
        s.events.expect("remoteControlPermitted 1");
        JobSession.waitFor(() -> NativeRemoteTask.cursorSynced(o));
        assertTrue(JobSession.sent(o).contains("permitRemoteControl[true]"));
        // The overlay follows the engine's coordinates exactly; a move to 100, 200 puts the cursor
        // at x 100, y 200.
        NativeRemoteTask.moveCursor(o, 100, 200);
        waitCursor(new Point(100, 200));
        NativeRemoteTask.moveCursor(o, 150, 250);
        waitCursor(new Point(150, 250));

        NativeRemoteTask.finishRemoteControl(o);
        waitCursor(null);
        // Second acceptance, with the checkbox set; it is reported as "remoteControlPermitted 2".
        AlertDialog d = ask(s, c, o, true);
        JobSession.answer(c, d, DialogInterface.BUTTON_POSITIVE);
        s.events.expect("remoteControlPermitted 2");

        // After the drop, the reconnected engine object o2 gets resumeRemoteControl without any
        // dialog. A fresh request is then permitted directly, and the earlier dialog stays closed.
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
        // The thank-you screen's operation log records the remote control.
        assertTrue(Arrays.asList(s.started(ThankyouActivity.class)
                .getStringArrayExtra(IntentFactory.EXTRA_OPERATION_LOG)).contains("Remote control"));
    }

    @Test
    public void declinedRequestIsRefusedAndTheOperatorsCancelClosesTheDialog() throws Exception {
        JobSession s = new JobSession();
        long o = s.start(0);
        ActivityController<RemoteSupportControlActivity> c = s.controlScreen(IntentFactory.createResumeIntent(s.app)).pause().stop();

        // A refusal with the checkbox set is still sent as permitRemoteControl[false], and a later
        // request asks again.
        JobSession.answer(c, ask(s, c, o, true), DialogInterface.BUTTON_NEGATIVE);
        JobSession.waitSent(o, "permitRemoteControl[false]");

        AlertDialog d = ask(s, c, o, true);
        // The operator cancels while the dialog is showing; the callback reports 3, the dialog
        // closes on its own and the cursor is never synced.
        NativeRemoteTask.cancelRemoteControl(o);
        s.events.expect("remoteControlPermitted 3");
        JobSession.waitFor(() -> !d.isShowing());
        assertFalse(NativeRemoteTask.cursorSynced(o));
        s.stop();
    }
}
