/*
 * Picks the HTTP proxy that the device itself uses. The current network's proxy configuration is
 * preferred, and the system proxy is used when there is none.
 */
package jp.co.telvezo.orusoxp01;

import android.content.Context;

import jp.co.telvezo.net.proxy.ProxyConfiguration;
import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.net.proxy.ProxyUtils;

/**
 * The device's own proxy setting, for the automatic proxy preference.
 */
public class ProxyServer {

    private static final String TAG = "ProxyServer";

    /**
     * The proxy of the connected Wi-Fi network's configuration; without one (not on Wi-Fi, or the
     * configuration cannot be read), the system's proxy properties. A disabled ProxyProperties
     * means no proxy.
     */
    public static ProxyProperties getProxyProperties(Context context) {
        ProxyConfiguration conf = ProxyUtils.getCurrentHttpProxyConfiguration(context);
        if (conf == null) {
            return ProxyUtils.getSystemHttpProxyConfiguration(context);
        }
        // A configuration with no host is a network set to "no proxy", so a disabled
        // ProxyProperties is returned.
        if (conf.host == null) {
            return new ProxyProperties();
        }
        // The exclusion list is passed on as an array.
        return new ProxyProperties(conf.host, conf.port, conf.exclusionList.toArray(new String[0]));
    }
}
