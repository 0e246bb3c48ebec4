/*
 * Immutable proxy setting with two states. One is the no-proxy state: host null, port -1 and no
 * list. The other holds a host, port and exclusion list that all passed ProxyProperties's checks.
 */
package jp.co.telvezo.net.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The HTTP proxy of a Wi-Fi configuration. The validation is that of {@link ProxyProperties}.
 */
public class ProxyConfiguration {

    /** Null when no proxy is set. */
    public final String host;

    /** -1 when no proxy is set. */
    public final int port;

    /** Hosts reached without the proxy; null when no proxy is set. */
    public final List<String> exclusionList;

    /**
     * Lets callers check a host before building a configuration, by the same rule the constructor
     * uses.
     */
    public static boolean isValidHost(String host) {
        return ProxyProperties.isValidHost(host);
    }

    /**
     * No proxy.
     */
    public ProxyConfiguration() {
        this.host = null;
        this.port = -1;
        this.exclusionList = null;
    }

    /**
     * @throws IllegalArgumentException when the host, the port or an exclusion is invalid
     */
    public ProxyConfiguration(String host, int port, List<String> exclusionList) {
        if (!ProxyProperties.isValidHost(host)) {
            throw new IllegalArgumentException("host is invalid.");
        }
        if (!ProxyProperties.isValidPort(port)) {
            throw new IllegalArgumentException("port is invalid.");
        }
        // A null list is rejected rather than treated as empty. toArray hands the validator the
        // list's entries in order.
        if (exclusionList == null || !ProxyProperties.isValidExclusionList(
                exclusionList.toArray(new String[exclusionList.size()]))) {
            throw new IllegalArgumentException("exclusionList is invalid.");
        }
        this.host = host;
        this.port = port;
        // The list is copied, so later changes to the caller's list do not reach this object. It
        // is then wrapped so it cannot be changed through this object either.
        this.exclusionList = Collections.unmodifiableList(new ArrayList<String>(exclusionList));
    }
}
