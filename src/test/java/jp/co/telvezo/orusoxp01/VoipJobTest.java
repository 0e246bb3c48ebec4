/*
 * Tests for answering the operator's VoIP call from the control screen. setUp starts a "voip"
 * session, registers the binder for bindService, builds the control screen and drives the engine
 * object through rtc OPEN and OFFER until the application reports ANSWER_READY; tearDown stops the
 * session and waits for "stopped". sayYes picks the VoIP menu item and confirms the dialog. The
 * RECORD_AUDIO permission decides whether the call is answered at once or only after the
 * permission is granted. Mute is checked both through the application flag and through the local
 * audio track of the service's Rtc, read by reflection.
 */
package jp.co.telvezo.orusoxp01;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.oru.peer.NativeRemoteTask;
import jp.co.telvezo.oru.service.IOruService;
import jp.co.telvezo.oru.service.OruServiceBase;
import jp.co.telvezo.orusoxp01.activity.RemoteSupportControlActivity;
import jp.co.telvezo.test.OruTestRunner;
import jp.co.telvezo.test.ServiceEvents;

/** The operator calls; the user answers from the control screen's VoIP menu and mutes. */
@RunWith(OruTestRunner.class)
public class VoipJobTest {
    private static final String RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;
    private final ServiceEvents mEvents = new ServiceEvents();
    private OruApplication mApp;
    private OruService mService;
    private IOruService mBinder;
    private RemoteSupportControlActivity mScreen;

    @Before
    public void setUp() throws Exception {
        mApp = (OruApplication) RuntimeEnvironment.getApplication();
        mService = Robolectric.buildService(OruService.class).create().get();
        // The binder is registered so that the control screen binds to this same service instance.
        IBinder binder = mService.onBind(new Intent());
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(mApp, OruService.class), new ComponentName(mApp, OruService.class), binder);
        mBinder = IOruService.Stub.asInterface(binder);
        mBinder.registerCallback(mEvents);
        mBinder.start("localhost", 443, false, "voip", 0, false, new ArrayList<String>(), "user");
        mEvents.expect("connected");
        mScreen = Robolectric.buildActivity(RemoteSupportControlActivity.class).setup().get();

        long session = NativeRemoteTask.latest();
        // rtc returns whether the engine object accepted the operation; both must be accepted
        // before the offer can be answered.
        assertTrue(NativeRemoteTask.rtc(session, Rtc.Operation.OPEN));
        assertTrue(NativeRemoteTask.rtc(session, Rtc.Operation.OFFER));
        await(() -> mApp.getVoipConnectState() == OruApplication.RTC_VOIP_STATE_ANSWER_READY);
    }

    @After
    public void tearDown() throws Exception {
        mBinder.stop();
        mEvents.expect("stopped");
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10000 ms of wall-clock time, sleeping 20 ms between rounds. Unlike
        // JobSession.waitFor, it fails inside the loop with "timed out" as soon as the deadline
        // passes and makes no final check.
        for (long until = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            ShadowLooper.idleMainLooper();
        }
    }

    private void sayYes() {
        shadowOf(mScreen).clickMenuItem(R.id.menuitem_voip);
        ShadowLooper.idleMainLooper();
        // Idling first lets the dialog from the menu item show before its positive button is
        // pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private boolean localTrackEnabled() throws Exception {
        // Reads the private field mRtc of OruServiceBase by reflection; renaming that field makes
        // getDeclaredField throw NoSuchFieldException.
        Field rtc = OruServiceBase.class.getDeclaredField("mRtc");
        rtc.setAccessible(true);
        return ((Rtc) rtc.get(mService)).getLocalPrimaryAudioTrackEnabled();
    }

    @Test
    public void yesAnswersTheCallAndMuteSwitchesTheLocalTrack() throws Exception {
        shadowOf(mApp).grantPermissions(RECORD_AUDIO);
        sayYes();
        await(() -> mApp.getVoipConnectState() == OruApplication.RTC_VOIP_STATE_CONNECTED);

        shadowOf(mScreen).clickMenuItem(R.id.menuitem_mute);
        await(() -> mApp.getIsMuteOn());
        // Mute on means the local audio track is disabled, and mute off enables it again.
        assertFalse(localTrackEnabled());
        shadowOf(mScreen).clickMenuItem(R.id.menuitem_mute);
        await(() -> !mApp.getIsMuteOn());
        assertTrue(localTrackEnabled());
    }

    @Test
    public void withoutThePermissionItIsAskedForAndAGrantAnswers() throws Exception {
        shadowOf(mApp).denyPermissions(RECORD_AUDIO);
        sayYes();
        PermissionsRequest request = shadowOf(mScreen).getLastRequestedPermission();
        assertArrayEquals(new String[] { RECORD_AUDIO }, request.requestedPermissions);
        // Sleeps 100 ms and then checks that, without the permission, the state stays ANSWER_READY
        // and the call is not answered.
        Thread.sleep(100);
        assertEquals(OruApplication.RTC_VOIP_STATE_ANSWER_READY, mApp.getVoipConnectState());

        shadowOf(mApp).grantPermissions(RECORD_AUDIO);
        // The result is delivered by hand as the system would, with the request code and
        // permissions from the recorded request, and it completes the answer.
        mScreen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        await(() -> mApp.getVoipConnectState() == OruApplication.RTC_VOIP_STATE_CONNECTED);
    }
}
