/*
 * Tests the proxy preferences dialog reached from the no-internet dialog, and proxy authentication
 * while the EULA loads. openPreferences makes the network look absent only during setup, so the
 * no-internet dialog appears, then restores it so the check that runs after saving succeeds; enter
 * fills in and submits the dialog. Results are read back from AppPreferences and from the
 * application's ProxyProperties. The authentication test runs a loopback TestProxy and uses
 * EulaAtUrl so that the EULA is fetched through it.
 */
package jp.co.telvezo.orusoxp01.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.orusoxp01.AppPreferences;
import jp.co.telvezo.orusoxp01.OruApplication;
import jp.co.telvezo.orusoxp01.R;
import jp.co.telvezo.test.OruTestRunner;
import jp.co.telvezo.test.TestProxy;

/** The proxy preferences from the no-internet dialog, and proxy authentication. */
@RunWith(OruTestRunner.class)
public class ProxyJobTest {
    /** A host that is never looked up: the proxy answers for it. */
    private static final String EULA_URL = "http://eula.invalid/index_en.html";

    /** The EULA screen of a build whose EULA URL string is EULA_URL. */
    public static class EulaAtUrl extends EulaActivity {
        /**
         * Built on the first call and reused after that, so every lookup sees the same replaced
         * EULA URL.
         */
        private Resources mResources;

        @Override
        public Resources getResources() {
            if (mResources == null) {
                mResources = new Resources(null) {
                    @Override
                    public String getString(int id, Object... args) {
                        // Only the webapi_eula_url id is replaced; every other id falls through to
                        // the normal lookup.
                        return id == R.string.webapi_eula_url ? EULA_URL : super.getString(id, args);
                    }
                };
                // Sharing the real resources' implementation means everything except the
                // overridden getString resolves as it would without the wrapper.
                mResources.setImpl(super.getResources().getImpl());
            }
            return mResources;
        }
    }

    private static OruApplication app() {
        return (OruApplication) RuntimeEnvironment.getApplication();
    }

    /** The EULA screen with its preferences dialog open from the no-internet dialog. */
    private static EulaActivity openPreferences() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the activity's check show the no-internet dialog during
        // setup.
        shadowOf(cm).setActiveNetworkInfo(null);
        EulaActivity eula = Robolectric.setupActivity(EulaActivity.class);
        // Restored straight away, so the check that runs again after the preferences are saved
        // finds a network.
        shadowOf(cm).setActiveNetworkInfo(network);
        // The neutral button of the no-internet dialog opens the proxy preferences dialog.
        EulaJobTest.click(AlertDialog.BUTTON_NEUTRAL);
        return eula;
    }

    private static void enter(AlertDialog dialog, boolean automatic, String host, String port) {
        ((CheckBox) dialog.findViewById(R.id.automaticProxyCheckBox)).setChecked(automatic);
        ((EditText) dialog.findViewById(R.id.proxyHostEditText)).setText(host);
        ((EditText) dialog.findViewById(R.id.proxyPortEditText)).setText(port);
        // The positive button checks the input; a refused entry leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void hostAndPortAreSavedAndSetOnTheApplicationAndTheCheckRunsAgain() throws Exception {
        EulaActivity eula = openPreferences();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Port 0, port 70000 (above 65535) and an empty host must each be refused, leaving the
        // dialog open.
        for (String[] refused : new String[][] {{"proxy.invalid", "0"}, {"proxy.invalid", "70000"}, {"", "3128"}}) {
            enter(dialog, false, refused[0], refused[1]);
            assertTrue(dialog.isShowing());
        }
        enter(dialog, false, "proxy.invalid", "3128");
        assertFalse(dialog.isShowing());

        AppPreferences saved = AppPreferences.read(app());
        // All three saved values are joined so one assertion compares them.
        assertEquals("false proxy.invalid 3128", saved.automaticProxySetting + " " + saved.proxyHost + " " + saved.proxyPort);
        ProxyProperties pp = app().getProxyProperties();
        assertEquals("proxy.invalid:3128", pp.host + ":" + pp.port);
        // Saving runs the network check again; the page loading shows that check passed.
        EulaJobTest.pageShown(eula);
    }

    @Test
    public void automaticTakesTheSystemProxy() {
        // These are JVM-wide properties, so the finally block clears them even if the test fails.
        System.setProperty("http.proxyHost", "proxy.invalid");
        System.setProperty("http.proxyPort", "8081");
        System.setProperty("http.nonProxyHosts", "*.corp.invalid");
        try {
            openPreferences();
            // Automatic is checked, so the empty host and port 8080 are ignored and the saved
            // proxy comes from the properties, with port 8081.
            enter(ShadowAlertDialog.getLatestAlertDialog(), true, "", "8080");
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
        ProxyProperties pp = app().getProxyProperties();
        assertEquals("proxy.invalid:8081", pp.host + ":" + pp.port);
        assertFalse(pp.shouldPassProxy("http://www.corp.invalid/"));
        assertTrue(AppPreferences.read(app()).automaticProxySetting);
    }

    @Test
    public void proxyAuthenticationAsksTheAccountAndTheEulaShows() throws Exception {
        TestProxy proxy = new TestProxy();
        try {
            // Points the application at the loopback TestProxy, which answers 407 until
            // credentials arrive.
            app().setProxyProperties(new ProxyProperties("localhost", proxy.port()));
            EulaActivity eula = Robolectric.setupActivity(EulaAtUrl.class);
            // The account dialog appears only after the 407 has come back off the main thread,
            // hence the polling.
            Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog account = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(account.findViewById(R.id.proxyUserEditText));
            ((EditText) account.findViewById(R.id.proxyUserEditText)).setText(TestProxy.USER);
            ((EditText) account.findViewById(R.id.proxyPasswordEditText)).setText(TestProxy.PASSWORD);
            EulaJobTest.click(AlertDialog.BUTTON_POSITIVE);

            // The request carrying the credentials got 200 and the page loaded; passed == 1 shows
            // exactly one authorized request reached the proxy.
            assertEquals(EULA_URL, EulaJobTest.pageShown(eula));
            assertEquals(1, proxy.passed);
            assertEquals(TestProxy.USER, app().getProxyProperties().userName);

            // The page's own servers get no proxy credentials; the proxy does.
            final String[] answer = new String[1];
            HttpAuthHandler handler = new HttpAuthHandler() {
                @Override public void proceed(String user, String password) { answer[0] = user; }
                @Override public void cancel() { answer[0] = "cancel"; }
            };
            WebViewClient client = shadowOf((WebView) eula.findViewById(R.id.webview)).getWebViewClient();
            // For the page's own host the handler is cancelled; for localhost, the proxy host, it
            // proceeds with the stored user.
            client.onReceivedHttpAuthRequest(null, handler, "eula.invalid", "realm");
            assertEquals("cancel", answer[0]);
            client.onReceivedHttpAuthRequest(null, handler, "localhost", "realm");
            assertEquals(TestProxy.USER, answer[0]);
        } finally {
            proxy.close();
        }
    }
}
