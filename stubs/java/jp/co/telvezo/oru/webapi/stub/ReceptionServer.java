// Stand-in for the support center's reception web API server: takes reservations over HTTPS on
// port 443 of this machine ("localhost"), hands out receipt numbers and cookies, lets the
// operator's side take a receipt and give it an end point, and answers resolve and cancel calls.
package jp.co.telvezo.oru.webapi.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The reception server. start() makes (once per JVM) a certificate for "localhost" with keytool,
 * makes the JVM trust it (javax.net.ssl.trustStore) and listens on the loopback address, port 443.
 */
public class ReceptionServer {
    private static final String HOST = "localhost";
    private static final int PORT = 443;
    private static final String PASSWORD = "reception";
    private static final String KEYS_FILE = "reception-server.p12";
    private static final String TRUST_FILE = "reception-trust.p12";
    private static final String COOKIE_NAME = "ORUSESSION";
    private static final String HEADER_PREFIX = "X-Optimal-Remote-";

    /** A reservation, named by its cookie; endPoint is set once an operator takes it. */
    private static class Reservation {
        final String receiptNumber;
        String[] endPoint = null;

        Reservation(String receiptNumber) {
            this.receiptNumber = receiptNumber;
        }
    }

    private final Map<String, Reservation> mReservations = new HashMap<String, Reservation>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mLastReceiptNumber = 1000;
    private String mNextReceiptNumber = null;
    private HttpsServer mServer;
    private ExecutorService mExecutor;

    public static ReceptionServer start() throws IOException, GeneralSecurityException {
        ReceptionServer reception = new ReceptionServer();
        reception.listen();
        return reception;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * The operator's side: takes the reservation with this receipt number and gives it the end
     * point where the operator waits. False when no open reservation has that number.
     */
    public synchronized boolean take(String receiptNumber, String address, int port,
            boolean usesRelay, String sessionId) {
        Reservation r = waiting(receiptNumber);
        if (r != null) {
            r.endPoint = new String[] {
                    address, String.valueOf(port), String.valueOf(usesRelay), sessionId };
        }
        return r != null;
    }

    /** The receipt number the next reservation gets instead of the next in turn, as given. */
    public synchronized void setNextReceiptNumber(String receiptNumber) {
        mNextReceiptNumber = receiptNumber;
    }

    /** The operator's side: whether the receipt number waits for an operator. */
    public synchronized boolean isWaiting(String receiptNumber) {
        return waiting(receiptNumber) != null;
    }

    /** The open reservation with this receipt number that no operator has taken, or null. */
    private Reservation waiting(String receiptNumber) {
        for (Reservation r : mReservations.values()) {
            if (r.receiptNumber.equals(receiptNumber) && r.endPoint == null) return r;
        }
        return null;
    }

    private void listen() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(makeKeys(), KEYS_FILE))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/client/", this::handle);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /**
     * Makes the server's key and the trust store once per JVM (the platform's trust manager keeps
     * the first trust store it reads) and returns their directory.
     */
    private static File makeKeys() throws IOException, GeneralSecurityException {
        String trustPath = System.getProperty("javax.net.ssl.trustStore");
        if (trustPath != null && new File(trustPath).getName().equals(TRUST_FILE)) {
            return new File(trustPath).getParentFile();
        }
        File dir = Files.createTempDirectory("reception").toFile();
        File keys = new File(dir, KEYS_FILE);
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", HOST, "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).redirectOutput(new File(dir, "keytool.log")).start();
        try {
            if (p.waitFor() != 0) throw new IOException("keytool failed, see " + dir);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry(HOST, keyStore.getCertificate(HOST));
        File trust = new File(dir, TRUST_FILE);
        try (OutputStream out = new FileOutputStream(trust)) {
            trustStore.store(out, PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        return dir;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Headers req = exchange.getRequestHeaders();
        Headers res = exchange.getResponseHeaders();
        String path = exchange.getRequestURI().getPath();
        int code = 404;
        String body = null;
        synchronized (this) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
            } else if (req.getFirst(HEADER_PREFIX + "Protocol-Version") == null) {
                code = 400;
            } else if (path.equals("/client/reserve")) {
                code = reserve(req, res);
                if (code == 200) body = "<html><body><p>Receipt number: "
                        + res.getFirst(HEADER_PREFIX + "Receipt-Number") + "</p></body></html>";
            } else if (path.equals("/client/resolve")) {
                code = resolve(mReservations.get(cookieOf(req)), res);
            } else if (path.equals("/client/cancel")) {
                code = mReservations.remove(cookieOf(req)) != null ? 200 : 404;
            }
        }
        byte[] bytes = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        if (bytes != null) res.set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes == null ? -1 : bytes.length);
        if (bytes != null) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * A reservation needs the company code and the client's OS headers.
     */
    private int reserve(Headers req, Headers res) {
        if (isEmpty(req.getFirst(HEADER_PREFIX + "Galaxy-Code"))
                || isEmpty(req.getFirst(HEADER_PREFIX + "Os"))
                || isEmpty(req.getFirst(HEADER_PREFIX + "OsType"))) {
            return 400;
        }
        byte[] id = new byte[16];
        mRandom.nextBytes(id);
        StringBuilder cookie = new StringBuilder();
        for (byte b : id) cookie.append(String.format("%02x", b));
        String receiptNumber = mNextReceiptNumber != null ? mNextReceiptNumber
                : String.valueOf(++mLastReceiptNumber);
        mNextReceiptNumber = null;
        mReservations.put(cookie.toString(), new Reservation(receiptNumber));
        res.set("Set-Cookie", COOKIE_NAME + "=" + cookie + "; Path=/client; Secure; HttpOnly");
        res.set(HEADER_PREFIX + "Receipt-Number", receiptNumber);
        return 200;
    }

    /**
     * An unknown or cancelled reservation is error 3000; one no operator has taken yet is 3100.
     */
    private int resolve(Reservation r, Headers res) {
        if (r == null || r.endPoint == null) {
            res.set(HEADER_PREFIX + "Error-Code", r == null ? "3000" : "3100");
            return 400;
        }
        res.set(HEADER_PREFIX + "Address", r.endPoint[0]);
        res.set(HEADER_PREFIX + "Port", r.endPoint[1]);
        res.set(HEADER_PREFIX + "Use-Relay", r.endPoint[2]);
        res.set(HEADER_PREFIX + "Relay-Session-Id", r.endPoint[3]);
        return 200;
    }

    private static String cookieOf(Headers req) {
        String header = req.getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(COOKIE_NAME)) return pair[1];
        }
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
