/*
 * A daemon thread, started by the constructor, accepts loopback connections one at a time. For
 * each one it reads the header lines up to the first empty line, checks for the expected
 * Proxy-Authorization value, writes either a 200 or a 407 that asks for Basic auth, and closes the
 * socket. close() makes accept throw, which ends the thread.
 */
package jp.co.telvezo.test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An HTTP proxy on a loopback port that answers 407 (Basic) until a request carries the
 * credentials user:secret, then 200 itself; one request per connection.
 */
public class TestProxy extends Thread {
    public static final String USER = "user";
    public static final String PASSWORD = "secret";
    /**
     * The Basic header value is the Base64 of "user:secret" in ISO-8859-1.
     */
    private static final String EXPECTED = "Basic " + Base64.getEncoder().encodeToString(
            (USER + ":" + PASSWORD).getBytes(StandardCharsets.ISO_8859_1));

    private final ServerSocket mServer;
    /** Requests answered 200, that is with the right credentials. */
    public volatile int passed = 0;

    public TestProxy() throws IOException {
        // Port 0 lets the system pick a free port, which port() reports; the server binds only to
        // loopback.
        mServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // A daemon, so the thread does not keep the JVM alive if close is never called.
        setDaemon(true);
        start();
    }

    public int port() {
        return mServer.getLocalPort();
    }

    public void close() throws IOException {
        mServer.close();
    }

    @Override
    public void run() {
        while (true) {
            try (Socket s = mServer.accept()) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                boolean authorized = false;
                // Only headers are read; the loop ends at the empty line or at end of stream, and
                // any body is ignored.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // Header name compared case-insensitively over its 20 characters; the value
                    // after it is trimmed and must equal EXPECTED; |= keeps authorized true once
                    // any line matches.
                    authorized |= line.regionMatches(true, 0, "Proxy-Authorization:", 0, 20)
                            && line.substring(20).trim().equals(EXPECTED);
                }
                if (authorized) passed++;
                String status = authorized ? "200 OK"
                        : "407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"";
                // With Content-Length 0 and Connection: close the answer is complete, matching the
                // socket closing after this one request.
                s.getOutputStream().write(("HTTP/1.1 " + status
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                // Any IOException, whether from accept after close or from a broken connection,
                // ends the thread.
                return;
            }
        }
    }
}
