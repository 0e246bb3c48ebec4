/*
 * Runs EulaActivity both as the launcher starts it for a result and on its own, covering accept,
 * decline and the dialogs shown when device control, network or overlay permission is missing. The
 * page load, device admin, overlay permission and network state are all faked through Robolectric
 * shadows, and results go back to the launcher with receiveResult. pageShown and click are
 * package-visible helpers that ProxyJobTest reuses. EnterpriseSupport.sDeviceControl is a static
 * flag shared by every test in the JVM, so tearDown restores it after each one.
 */
package jp.co.telvezo.orusoxp01.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.sonymobile.enterprise.support.EnterpriseSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import jp.co.telvezo.orusoxp01.EnterpriseReceiver;
import jp.co.telvezo.orusoxp01.OruApplication;
import jp.co.telvezo.orusoxp01.R;
import jp.co.telvezo.test.OruTestRunner;

/** The EULA from the launcher. */
@RunWith(OruTestRunner.class)
public class EulaJobTest {

    @After
    public void tearDown() {
        // noOdaContextShowsPermissionDenied sets this flag to false; resetting it to true stops
        // later tests from starting without device control.
        EnterpriseSupport.sDeviceControl = true;
    }

    /** Waits for the EULA page and lets it finish loading; returns its URL. */
    static String pageShown(Activity eula) throws InterruptedException {
        WebView web = eula.findViewById(R.id.webview);
        ShadowWebView shadowWeb = shadowOf(web);
        // Loading can begin after setup returns, so the test polls with the main looper running
        // until a URL has been loaded.
        Idle.until(() -> shadowWeb.getLastLoadedUrl() != null);
        // ShadowWebView loads no real page, so onPageFinished is called by hand; the assertion
        // after it shows that this is what enables the yes button.
        shadowWeb.getWebViewClient().onPageFinished(web, shadowWeb.getLastLoadedUrl());
        assertTrue(eula.findViewById(R.id.bt_yes).isEnabled());
        return shadowWeb.getLastLoadedUrl();
    }

    static void click(int which) {
        // Idling afterwards lets any work that the button's listener posts to the main thread run
        // before the caller checks the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static void allowAdmin(Activity eula) {
        // Makes EnterpriseReceiver an active device admin, so the yes path finds admin rights
        // granted.
        shadowOf((DevicePolicyManager) eula.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(eula, EnterpriseReceiver.class));
    }

    @Test
    public void yesStartsDeviceControlAndTheLauncherGoesOnToTheReception() throws Exception {
        ActivityController<ReceptionActivity> launcherC = Robolectric.buildActivity(ReceptionActivity.class).setup();
        ReceptionActivity launcher = launcherC.get();
        // Setting up the launcher started the EULA for a result; the request carries the intent
        // that the EULA is built from below.
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, request.intent).setup().get();
        // The English asset page is the one expected under the test's default locale.
        assertEquals("file:///android_asset/index_en.html", pageShown(eula));

        allowAdmin(eula);
        // With both admin and overlay granted, yes goes straight through to finishing with
        // RESULT_OK.
        ShadowSettings.setCanDrawOverlays(true);
        eula.findViewById(R.id.bt_yes).performClick();
        Idle.until(eula::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());
        assertTrue(((OruApplication) eula.getApplication()).isDeviceControl());

        // An OK result makes the launcher move on to the reception and show its reserving message.
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(launcher.getString(R.string.reception_reserving),
                ((TextView) launcher.findViewById(R.id.receptionMessageTextView)).getText().toString());
        launcherC.destroy();
    }

    @Test
    public void noCancelsAndTheAppEnds() throws Exception {
        ReceptionActivity launcher = Robolectric.setupActivity(ReceptionActivity.class);
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, request.intent).setup().get();
        pageShown(eula);
        eula.findViewById(R.id.bt_no).performClick();
        // No idle is needed: the activity is already finishing when the click returns.
        assertTrue(eula.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(eula).getResultCode());
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // A canceled EULA makes the launcher finish as well, so the app ends.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void noOdaContextShowsPermissionDenied() {
        // With the flag false, the activity shows the failure dialog during setup instead of
        // loading the page.
        EnterpriseSupport.sDeviceControl = false;
        EulaActivity eula = Robolectric.setupActivity(EulaActivity.class);
        assertEquals(eula.getString(R.string.failure_title), dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(eula.isFinishing());
    }

    @Test
    public void noNetworkShowsNoInternetWhoseRetryChecksAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored before the retry.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        EulaActivity eula = Robolectric.setupActivity(EulaActivity.class);
        assertEquals(eula.getString(R.string.internet_connection_not_available_title), dialogTitle());

        // The network is restored before retry is pressed, so the second check passes and the page
        // loads.
        shadowOf(cm).setActiveNetworkInfo(network);
        click(AlertDialog.BUTTON_POSITIVE);
        pageShown(eula);
    }

    @Test
    public void overlayNotAllowedShowsItsDialogAndItsSettingsLeadOn() throws Exception {
        EulaActivity eula = Robolectric.setupActivity(EulaActivity.class);
        pageShown(eula);
        allowAdmin(eula);
        // Admin is granted but overlays are not, so yes stops at the overlay dialog.
        ShadowSettings.setCanDrawOverlays(false);
        eula.findViewById(R.id.bt_yes).performClick();
        assertEquals(eula.getString(R.string.internet_window_overlay_permission_not_available_title),
                dialogTitle());

        click(AlertDialog.BUTTON_POSITIVE);
        // The dialog's positive button opens the system overlay-permission screen for a result.
        Intent settings = shadowOf(eula).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings screen returns CANCELED, yet the EULA still finishes OK, so on return it
        // checks the permission again rather than the result code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(eula).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Idle.until(eula::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());
    }
}
