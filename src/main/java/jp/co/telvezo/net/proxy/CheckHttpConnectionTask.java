/*
 * Probes whether an HTTP URL can be reached by sending a HEAD request on AsyncTask's background
 * thread. If the ProxyProperties given at construction say the URL should go through the proxy,
 * the request is routed that way with the proxy credentials. The outcome is reduced to one of
 * three internal codes, and onPostExecute turns that code into exactly one ICallback call on the
 * main thread. Call execute with the test URL as the first argument; any further arguments are
 * ignored.
 */
package jp.co.telvezo.net.proxy;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class CheckHttpConnectionTask extends AsyncTask<String, Void, Integer> {

    public interface ICallback {
        void onCheckHttpConnectionSucceeded();
        void onCheckHttpConnectionRequiredProxyAuthentication();
        void onCheckHttpConnectionFailed();
    }

    /**
     * Internal result codes passed from doInBackground to onPostExecute. Any value other than
     * SUCCEEDED or PROXY_AUTH is reported as a failure.
     */
    private static final int SUCCEEDED = 0;
    private static final int PROXY_AUTH = 1;
    private static final int FAILED = -1;

    private final ICallback mCallback;
    private final ProxyProperties mProxyProperties;

    /**
     * Both arguments are required, because they are used later on the worker and main threads
     * without any null checks.
     */
    public CheckHttpConnectionTask(ProxyProperties proxyProperties, ICallback callback) {
        if (proxyProperties == null) {
            throw new IllegalArgumentException("proxyProperties must be not null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must be not null.");
        }

        this.mProxyProperties = proxyProperties;
        this.mCallback = callback;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // If no URL is given, or the URL is empty, success is reported without making any network
        // call.
        if (params == null || params.length == 0) {
            return SUCCEEDED;
        }

        String testUrl = params[0];
        if (testUrl.length() == 0) {
            return SUCCEEDED;
        }

        // A new client is made for each run and set up with the proxy before the request is built.
        DefaultHttpClient client = new DefaultHttpClient();
        configureHttpClient(client, mProxyProperties, testUrl);

        HttpHead request = new HttpHead(testUrl);
        int result = FAILED;
        try {
            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            // 407 maps to PROXY_AUTH and only 200 maps to SUCCEEDED. Any other status, such as 204
            // or 301, counts as a failure.
            result = (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) ? PROXY_AUTH
                    : (statusCode != HttpStatus.SC_OK) ? FAILED
                            : SUCCEEDED;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            result = FAILED;
        } catch (IOException e) {
            e.printStackTrace();
            result = FAILED;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the main thread. The default branch covers FAILED and any other unexpected code.
        switch (result) {
        case SUCCEEDED:
            mCallback.onCheckHttpConnectionSucceeded();
            break;
        case PROXY_AUTH:
            mCallback.onCheckHttpConnectionRequiredProxyAuthentication();
            break;
        default:
            mCallback.onCheckHttpConnectionFailed();
            break;
        }
    }

    /**
     * Sets the proxy only when the properties are enabled and shouldPassProxy accepts the URL.
     * Credentials are registered only for the proxy's own host and port. Returns true when a proxy
     * was set.
     */
    private boolean configureHttpClient(DefaultHttpClient client, ProxyProperties pp, String url) {
        boolean result = false;
        if (pp.isEnabled() && pp.shouldPassProxy(url)) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                    new HttpHost(pp.host, pp.port));
            if (pp.hasCredential()) {
                client.getCredentialsProvider().setCredentials(
                        new AuthScope(pp.host, pp.port),
                        new UsernamePasswordCredentials(pp.userName, pp.password));
            }
            result = true;
        }
        return result;
    }

}
