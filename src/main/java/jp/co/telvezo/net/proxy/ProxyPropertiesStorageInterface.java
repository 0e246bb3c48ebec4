/*
 * Persistence contract for ProxyProperties: save, load, and merge stored credentials into settings
 * for a matching host and port.
 */
package jp.co.telvezo.net.proxy;

/**
 * Keeps the proxy settings across runs.
 */
public interface ProxyPropertiesStorageInterface {
    /**
     * @return true when stored
     */
    boolean setProxyProperties(ProxyProperties pp);

    ProxyProperties getProxyProperties();

    /**
     * The given settings with the stored user name and password added, when there are some for
     * the same host and port.
     */
    ProxyProperties getProxyPropertiesWithCredential(ProxyProperties pp);
}
