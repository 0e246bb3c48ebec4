/*
 * Runs CheckHttpConnectionTask against a TestProxy on localhost, maps each of its three callbacks
 * to a word and compares the word. It also checks how ProxyPropertiesStorage pairs saved
 * credentials with proxy settings. check starts the task, then polls up to 500 times, running the
 * main looper and sleeping 20 ms each time, so a callback delivered through the main looper gets
 * run. After about ten seconds without a callback, check returns null. The first test sees proxy
 * authentication required without credentials, success with TestProxy's own credentials, and
 * failure once the proxy is closed.
 */
package jp.co.telvezo.net.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.co.telvezo.test.OruTestRunner;
import jp.co.telvezo.test.TestProxy;

/** CheckHttpConnectionTask against a proxy on this machine; ProxyPropertiesStorage's credentials. */
@RunWith(OruTestRunner.class)
public class ProxyCheckTest {

    private static String check(ProxyProperties pp) throws InterruptedException {
        // A one-element array lets the anonymous callback store the outcome that check returns.
        final String[] outcome = {null};
        // The target host uses the reserved .invalid domain, so the request can only be answered
        // by going through the proxy.
        new CheckHttpConnectionTask(pp, new CheckHttpConnectionTask.ICallback() {
            @Override public void onCheckHttpConnectionSucceeded() { outcome[0] = "succeeded"; }
            @Override public void onCheckHttpConnectionRequiredProxyAuthentication() { outcome[0] = "proxyAuth"; }
            @Override public void onCheckHttpConnectionFailed() { outcome[0] = "failed"; }
        }).execute("http://eula.invalid/");
        for (int i = 0; i < 500 && outcome[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return outcome[0];
    }

    @Test
    public void checkReportsProxyAuthSucceededAndFailed() throws Exception {
        TestProxy proxy = new TestProxy();
        int port = proxy.port();
        assertEquals("proxyAuth", check(new ProxyProperties("localhost", port)));
        assertEquals("succeeded", check(new ProxyProperties("localhost", port, TestProxy.USER, TestProxy.PASSWORD)));
        // After close nothing listens on that port any more, so the same settings now report
        // failure.
        proxy.close();
        assertEquals("failed", check(new ProxyProperties("localhost", port)));
    }

    @Test
    public void storedCredentialsAttachOnlyToTheSameHostAndPort() {
        Context context = RuntimeEnvironment.getApplication();
        // The settings are saved through one storage instance and read through a second with the
        // same name, so the test reads persisted data rather than an in-memory copy.
        new ProxyPropertiesStorage(context, "proxy").setProxyProperties(
                new ProxyProperties("proxy.invalid", 3128, "user", "secret"));
        ProxyPropertiesStorage storage = new ProxyPropertiesStorage(context, "proxy");

        // Credentials are attached only when host and port match the saved ones; the exclusion
        // list comes from the argument and is kept.
        ProxyProperties same = storage.getProxyPropertiesWithCredential(
                new ProxyProperties("proxy.invalid", 3128, new String[] {".corp.invalid"}));
        assertEquals("user secret .corp.invalid", same.userName + " " + same.password + " " + same.exclusionList[0]);
        // A port one higher, 3129, is enough for no credentials to be attached; the next line
        // shows the same for a different host.
        assertFalse(storage.getProxyPropertiesWithCredential(new ProxyProperties("proxy.invalid", 3129)).hasCredential());
        assertFalse(storage.getProxyPropertiesWithCredential(new ProxyProperties("other.invalid", 3128)).hasCredential());

        Uri uri = Uri.parse(new ProxyProperties("127.0.0.1", 3128, "us@er", "p:ss/w").toProxyURI());
        assertEquals("127.0.0.1 3128 us@er:p:ss/w", uri.getHost() + " " + uri.getPort() + " " + uri.getUserInfo());
    }
}
