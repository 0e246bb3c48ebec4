/*
 * Talks to a web API over HTTPS on port 443 using three POST calls: reserve, resolve and cancel.
 * The create*Request methods build Request wrappers carrying the protocol headers. reserve returns
 * a ReserveResult holding the Set-Cookie value, while resolve and cancel requests carry a cookie
 * string. Every call goes through execute(), which builds a fresh DefaultHttpClient, routes it
 * through the configured proxy when needed and records in mProxyStatus whether a proxy was used.
 * reserve() and resolve() refine that status when the proxy cannot be reached or asks for
 * authentication, and getProxyStatus() reports the status from the latest call. The OrNull and
 * OrFalse variants log checked failures and turn them into null or false.
 */
package jp.co.telvezo.oru.webapi;

import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.ore1.host.sysinfo.item.Os;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Client {

    /**
     * userId is not checked here; only reserve requests send it, as a header.
     */
    public Client(ServerConfig config, String userId, ProxyProperties proxyProperties)
            throws IllegalArgumentException {
        if (config == null) throw new IllegalArgumentException("config is null.");
        if (proxyProperties == null) throw new IllegalArgumentException("proxyProperties is null.");

        mConfig = config;
        mHost = new HttpHost(mConfig.getHostName(), Client.PORT, SCHEME);
        mUserId = userId;
        mProxyProperties = proxyProperties;

        createRequest(URI_RESERVE);
        createRequest(URI_RESOLVE);
        createRequest(URI_CANCEL);
    }


    /**
     * The reserve request is the only one carrying company code, user ID and OS headers.
     */
    public Request createReserveRequest() {
        return createRequestForReserve(URI_RESERVE);
    }

    /**
     * Throws IllegalArgumentException for a null cookie.
     */
    public Request createResolveRequest(String cookie) throws IllegalArgumentException {
        return createRequestWithCookie(URI_RESOLVE, cookie);
    }

    public Request createCancelRequest(String cookie) throws IllegalArgumentException {
        return createRequestWithCookie(URI_CANCEL, cookie);
    }

    public ReserveResult reserve(Request request)
            throws IllegalArgumentException, ClientProtocolException,
                   HttpHostConnectException, IOException, HttpException {
        // Reset so a status from an earlier call does not carry into this one; execute() then sets
        // PASSED or UNUSED.
        mProxyStatus = ProxyStatus.UNUSED;

        HttpResponse res;
        try {
            res = execute(request.getInnerRequest());
        } catch (HttpHostConnectException e) {
            // mProxyHost is set only when execute() used a proxy, so a direct connection failure
            // leaves the status unchanged. The exception is rethrown as a new one carrying the
            // same host and message.
            if (e.getHost().equals(mProxyHost)) {
                Log.e(TAG, String.format("Unresolved proxy host: %s", mProxyHost.toHostString()));
                mProxyStatus = ProxyStatus.UNRESOLVED;
            }

            throw new HttpHostConnectException(e.getHost(), new ConnectException(e.getMessage()));
        }

        StatusLine res_line = res.getStatusLine();

        switch (res_line.getStatusCode()) {
            // A 200 still fails with HttpResponseException if either header is missing, since
            // getHeaderValue throws. The body may be null.
            case HttpStatus.SC_OK:
                return new ReserveResult(
                        getHeaderValue(res, "Set-Cookie"),
                        getHeaderValue(res, "X-Optimal-Remote-Receipt-Number"),
                        extractHtmlContentAsString(res));
            // There is no break here: after AUTH_REQUIRED is recorded, control falls into default
            // and throws the same HttpResponseException.
            case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
                Log.e(TAG, "HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED");
                mProxyStatus = ProxyStatus.AUTH_REQUIRED;
            default:
                throw new HttpResponseException(res_line.getStatusCode(), res_line.toString());
        }
    }

    public OperatorEndPoint resolve(Request request)
            throws IllegalArgumentException, ClientProtocolException,
                   HttpHostConnectException, IOException, HttpException {
        mProxyStatus = ProxyStatus.UNUSED;

        HttpResponse res;
        try {
            res = execute(request.getInnerRequest());
        } catch (HttpHostConnectException e) {
            if (e.getHost().equals(mProxyHost)) {
                Log.e(TAG, String.format("Unresolved proxy host: %s", mProxyHost.toHostString()));
                mProxyStatus = ProxyStatus.UNRESOLVED;
            }

            throw new HttpHostConnectException(e.getHost(), new ConnectException(e.getMessage()));
        }

        StatusLine res_line = res.getStatusLine();

        switch (res_line.getStatusCode()) {
            case HttpStatus.SC_OK:
                Log.e(TAG, "HttpStatus.SC_OK");
                // The endpoint comes entirely from response headers. A missing header throws
                // HttpResponseException carrying status 200.
                return new OperatorEndPoint(
                        getHeaderValue(res, "X-Optimal-Remote-Address"),
                        Integer.parseInt(getHeaderValue(res, "X-Optimal-Remote-Port")),
                        Boolean.parseBoolean(getHeaderValue(res, "X-Optimal-Remote-Use-Relay")),
                        getHeaderValue(res, "X-Optimal-Remote-Relay-Session-Id"));
            case HttpStatus.SC_BAD_REQUEST:
                Log.e(TAG, "HttpStatus.SC_BAD_REQUEST");
                // Error code 3000 gets a message with a fixed marker that resolveOrNull() searches
                // for in order to rethrow it. Any other 400 uses the status line as its message.
                if (Integer.parseInt(getHeaderValue(res, "X-Optimal-Remote-Error-Code")) == 3000) {
                    throw new HttpResponseException(res_line.getStatusCode(),
                            "X-Optimal-Remote-Error-Code: 3000");
                } else {
                    throw new HttpResponseException(res_line.getStatusCode(), res_line.toString());
                }
            case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
                Log.e(TAG, "HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED");
                mProxyStatus = ProxyStatus.AUTH_REQUIRED;
            default:
                throw new HttpResponseException(res_line.getStatusCode(), res_line.toString());
        }
    }

    public void cancel(Request request)
            throws IllegalArgumentException, ClientProtocolException, IOException, HttpException,
                   UnknownHostException {
        // Unlike reserve() and resolve(), this does not reset the proxy status or map connect
        // failures; execute() still sets PASSED or UNUSED.
        HttpResponse res = execute(request.getInnerRequest());

        StatusLine res_line = res.getStatusLine();

        switch (res_line.getStatusCode()) {
            case HttpStatus.SC_OK:
            // Both 200 and 404 return normally; every other status throws.
            case HttpStatus.SC_NOT_FOUND:
                break;

            default:
                throw new HttpResponseException(res_line.getStatusCode(), res_line.toString());
        }
    }

    /**
     * Returns null on any checked failure, including non-200 responses and missing headers. The
     * cause is only logged, and getProxyStatus() shows any proxy trouble.
     */
    public ReserveResult reserveOrNull(Request request) {
        ReserveResult res = null;

        try {
            res = reserve(request);

        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());

        } catch (ClientProtocolException e) {
            Log.e(TAG, e.toString());

        } catch (HttpHostConnectException e) {
            Log.e(TAG, e.toString());

        } catch (IOException e) {
            Log.e(TAG, e.toString());

        } catch (HttpException e) {
            Log.e(TAG, e.toString());
        }

        return res;
    }

    /**
     * Returns null on most failures but rethrows the HttpResponseException for a 400 with error
     * code 3000. It finds that case through the marker text resolve() puts in the message, which
     * Throwable.toString() includes.
     */
    public OperatorEndPoint resolveOrNull(Request request) throws HttpResponseException {
        OperatorEndPoint endPoint = null;

        try {
            endPoint = resolve(request);

        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());

        } catch (HttpResponseException e) {
            Log.e(TAG, e.toString());
            if((e.getStatusCode() == HttpStatus.SC_BAD_REQUEST) && (e.toString().indexOf("X-Optimal-Remote-Error-Code: 3000") != -1)){
                Log.e(TAG, "Http Status:400 X-Optimal-Remote-Error-Code: 3000");
                throw e;
            }else {
                Log.e(TAG, "Http Status:400 X-Optimal-Remote-Error-Code: 3100");
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, e.toString());

        } catch (IOException e) {
            Log.e(TAG, e.toString());

        } catch (HttpException e) {
            Log.e(TAG, e.toString());
        }

        return endPoint;
    }

    /**
     * Returns true only when cancel() returned normally, that is, on a 200 or 404.
     */
    public boolean cancelOrFalse(Request request) {
        boolean canceled = false;

        try {
            cancel(request);
            canceled = true;

        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());

        } catch (ClientProtocolException e) {
            Log.e(TAG, e.toString());

        } catch (IOException e) {
            Log.e(TAG, e.toString());

        } catch (HttpException e) {
            Log.e(TAG, e.toString());
        }

        return canceled;
    }

    /**
     * Request is an inner, non-static class, so each Request belongs to one Client.
     * getInnerRequest is private but stays reachable from Client.
     */
    public class Request {
        public Request(HttpRequestBase request) throws IllegalArgumentException {
            if (request == null) throw new IllegalArgumentException("request is null.");
            mRequest = request;
        }

        /**
         * Delegates to HttpRequestBase.abort(), which may be called from another thread to stop a
         * running execute().
         */
        public void abort() {
            mRequest.abort();
        }

        private HttpUriRequest getInnerRequest() {
            return mRequest;
        }

        private final HttpRequestBase mRequest;
    }

    /**
     * PASSED means a proxy route was configured, not that the proxy accepted the request. Only
     * reserve() and resolve() set AUTH_REQUIRED and UNRESOLVED.
     */
    public static enum ProxyStatus {
        PASSED,
        AUTH_REQUIRED,
        UNRESOLVED,
        UNUSED
    }

    /**
     * The URI is relative; execute() supplies the target host separately when sending.
     */
    private Request createRequest(String uri) {
        HttpRequestBase req = new HttpPost(uri);
        req.addHeader("X-Optimal-Remote-Protocol-Version", PROTOCOL_VER);
        return new Request(req);
    }

    private Request createRequestForReserve(String uri) {
        HttpRequestBase req = new HttpPost(uri);
        req.addHeader("X-Optimal-Remote-Protocol-Version", PROTOCOL_VER);
        req.addHeader("X-Optimal-Remote-Galaxy-Code", mConfig.getCompanyCode());
        req.addHeader("X-Optimal-Remote-User-ID", mUserId);
        req.addHeader("X-Optimal-Remote-Os", Os.Name.get());
        req.addHeader("X-Optimal-Remote-OsType", OS_TYPE);
        return new Request(req);
    }

    private Request createRequestWithCookie(String uri, String cookie)
            throws IllegalArgumentException {
        if (cookie == null) throw new IllegalArgumentException("cookie is null.");
        Request req = createRequest(uri);
        req.getInnerRequest().addHeader("Cookie", cookie);
        return req;
    }

    private HttpResponse execute(HttpRequest request)
            throws IllegalArgumentException, ClientProtocolException,
                   HttpHostConnectException, IOException {

        if (request == null) throw new IllegalArgumentException("request is null.");

        // A new client per call means no connection or cookie store survives between requests. The
        // cookie travels only in the explicit Cookie header.
        DefaultHttpClient client = new DefaultHttpClient();
        if(mustSetProxy()) {
            // mProxyHost is overwritten on each proxied call and kept afterwards, so reserve() and
            // resolve() can compare a failing host against it.
            mProxyHost = new HttpHost(mProxyProperties.host, mProxyProperties.port);
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, mProxyHost);
            // Credentials are scoped to the proxy's host and port, so they are offered only to the
            // proxy.
            if(mProxyProperties.hasCredential()) {
                client.getCredentialsProvider().setCredentials(
                        new AuthScope(mProxyProperties.host, mProxyProperties.port),
                        new UsernamePasswordCredentials(mProxyProperties.userName,
                                                        mProxyProperties.password));
            }
            mProxyStatus = ProxyStatus.PASSED;
        } else {
            mProxyStatus = ProxyStatus.UNUSED;
        }

        return client.execute(mHost, request);
    }

    private boolean mustSetProxy() {
        String uri = mHost.toURI();
        return mProxyProperties.isEnabled() && mProxyProperties.shouldPassProxy(uri);
    }

    /**
     * A missing header is reported as an HttpResponseException with the response's own status
     * code, so callers handle it like a bad status.
     */
    private String getHeaderValue(HttpResponse res, String name) throws HttpResponseException {
        Header header = res.getFirstHeader(name);

        if (header == null) {
            StatusLine res_line = res.getStatusLine();
            throw new HttpResponseException(res_line.getStatusCode(), res_line.toString());
        }

        return header.getValue();
    }

    /**
     * Returns null when there is no body or it cannot be read. UTF-8 applies only when the entity
     * declares no charset.
     */
    private String extractHtmlContentAsString(HttpResponse res) {
        String html = null;

        HttpEntity entity = res.getEntity();
        if (entity != null) {
            try {
                html = EntityUtils.toString(entity, DEFAULT_CHARSET);

            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());

            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }

        return html;
    }

    public ProxyStatus getProxyStatus() {
        return mProxyStatus;
    }

    private static final String TAG = Client.class.getSimpleName();

    private static final String SCHEME = "https";

    private static final String DEFAULT_CHARSET = "UTF-8";

    private static final String PROTOCOL_VER = "1.5.0.0";

    private static final String URI_RESERVE = "/client/reserve";

    private static final String URI_RESOLVE = "/client/resolve";

    private static final String URI_CANCEL = "/client/cancel";

    private static final String OS_TYPE = "2";

    private static final int PORT = 443;

    private final ServerConfig mConfig;

    private final HttpHost mHost;

    private final String mUserId;

    private HttpHost mProxyHost = null;

    private final ProxyProperties mProxyProperties;

    /**
     * execute(), reserve() and resolve() write this on each call; it starts as UNUSED.
     */
    private ProxyStatus mProxyStatus = ProxyStatus.UNUSED;
}
