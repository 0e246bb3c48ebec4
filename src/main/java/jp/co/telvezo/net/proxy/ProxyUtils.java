/*
 * Finds the device's HTTP proxy in two separate ways. The first starts from the active Wi-Fi
 * network: it matches the WifiConfiguration to the current connection and reads hidden fields by
 * reflection into a ProxyConfiguration. The second reads the JVM proxy system properties on ICS
 * and later, or the legacy android.net.Proxy calls below that, into a ProxyProperties. Reflection
 * failures are thrown as ReflectionException by the field helpers and turned into null by
 * readProxyConfiguration.
 */
package jp.co.telvezo.net.proxy;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ProxyUtils {

    /**
     * Unchecked wrapper, so reflection errors can pass through the private readers and be caught
     * in one place.
     */
    public static class ReflectionException extends RuntimeException {
        public ReflectionException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Returns null when the proxy could not be determined. When the network has no static proxy,
     * it returns a ProxyConfiguration built with no arguments instead.
     */
    public static ProxyConfiguration getCurrentHttpProxyConfiguration(Context context) {
        ProxyConfiguration result = null;

        // Each early exit prints a reason to stderr and returns null. Releases below API 12 always
        // exit here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            System.err.println("Proxy is not supported");
            return result;
        }

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wm.isWifiEnabled()) { // Wi-Fi機能off
            System.err.println("Wi-Fi is not enabled");
            return result;
        }
        WifiInfo info = wm.getConnectionInfo();
        if (info == null) { // 接続情報なし
            System.err.println("not found WifiInfo");
            return result;
        }
        // Only a fully associated connection counts; a network still authenticating or scanning
        // gives null.
        if (info.getSupplicantState() != SupplicantState.COMPLETED) { // Wi-Fi アクセスポイントと未接続
            System.err.println("not found completed WifiInfo");
            return result;
        }

        WifiConfiguration conf = matchWifiConfiguration(wm.getConfiguredNetworks(), info);
        if (conf == null) {
            System.err.println("not found active Wi-Fi configration");
            return result;
        }

        return readProxyConfiguration(conf);
    }

    /**
     * 現在接続中のネットワークのWifiConfigurationを取得する
     * 
     * @param configs
     *            接続可能なネットワークリスト。
     * @param info
     *            現在接続中のネットワークの情報。
     * @return
     *         引数configsのなかに取得できた場合はその要素。
     *         そうでない場合はnull。
     */
    public static WifiConfiguration matchWifiConfiguration(List<WifiConfiguration> configs,
            WifiInfo info) {
        // Both arguments must be non-null, or IllegalArgumentException is thrown.
        if (configs == null) {
            throw new IllegalArgumentException("configs must be not null.");
        }
        if (info == null) {
            throw new IllegalArgumentException("info must be not null.");
        }
        // NetworkIdが一致かつそのWifiConfigurationのSSIDと現在の接続が一致するかチェック
        for (WifiConfiguration conf : configs) {
            if (info.getNetworkId() == conf.networkId
                    && info.getSSID().equals(conf.SSID)) {
                return conf;
            }
        }

        // NetworkIdが一致するかのフォールバックチェック
        for (WifiConfiguration conf : configs) {
            if (info.getNetworkId() == conf.networkId) {
                return conf;
            }
        }
        return null; // 一致なし
    }

    public static ProxyConfiguration readProxyConfiguration(WifiConfiguration conf) {
        ProxyConfiguration result = null;
        try {
            // Only ReflectionException is caught. The stack trace is printed and null is returned.
            result = readProxyConfigurationImpl(conf);
        } catch (ReflectionException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static ProxyConfiguration readProxyConfigurationImpl(WifiConfiguration conf) {
        // Any proxySettings value other than "STATIC" gives a ProxyConfiguration built with no
        // arguments, and no other fields are read.
        if (!hasStaticProxySetting(conf)) {
            return new ProxyConfiguration();
        }

        // Follows the path conf.linkProperties.mHttpProxy; a missing or null link on that path
        // throws ReflectionException.
        Object linkProperties = getNotNullFieldValue(conf, "linkProperties");
        Object httpProxy = getNotNullFieldValue(linkProperties, "mHttpProxy");

        ProxyConfiguration result = null;
        // All three fields must be non-null and of the named type. Because mPort is an int,
        // Field.get boxes it as an Integer. A null mExclusionList also throws, so the whole read
        // returns null.
        Object host = getTypedFieldValue(httpProxy, "mHost", String.class);
        Object port = getTypedFieldValue(httpProxy, "mPort", Integer.class);
        Object exclusionList = getTypedFieldValue(httpProxy, "mExclusionList", String.class);
        try {
            // If the ProxyConfiguration constructor rejects these values with
            // IllegalArgumentException, the values are printed and null is returned.
            result = new ProxyConfiguration((String) host, (Integer) port,
                    parseProxyExclusionList((String) exclusionList));
        } catch (IllegalArgumentException e) {
            System.err.println("Invalid proxy configuration");
            System.err.println("  host: " + host);
            System.err.println("  port: " + port);
            System.err.println("  exclusionList: " + exclusionList);
            e.printStackTrace();
        }
        return result;
    }

    private static boolean hasStaticProxySetting(WifiConfiguration conf) {
        // Compares the string form of the proxySettings field value; a null value throws
        // ReflectionException first.
        return readProxySetting(conf).equals("STATIC");
    }

    private static String readProxySetting(WifiConfiguration conf) {
        return getNotNullFieldValue(conf, "proxySettings").toString();
    }

    private static List<String> parseProxyExclusionList(String exclusionList) {
        List<String> list = new ArrayList<String>();
        if (!TextUtils.isEmpty(exclusionList)) {
            // Splits on commas and silently drops entries that ProxyConfiguration.isValidHost
            // rejects. A null or empty string gives an empty list.
            for (String exclusion : exclusionList.split(",")) {
                if (ProxyConfiguration.isValidHost(exclusion)) {
                    list.add(exclusion);
                }
            }
        }
        return list;
    }

    public static Object getFieldValue(Object o, String fieldName) {
        try {
            // getDeclaredField looks only at the object's runtime class, not its superclasses.
            // setAccessible allows reading private fields.
            Field field = o.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(o);
        } catch (NoSuchFieldException e) {
            throw new ReflectionException(e);
        } catch (IllegalArgumentException e) {
            throw new ReflectionException(e);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e); // アクセスできない場合(private等)はないはず
        }
    }

    public static Object getNotNullFieldValue(Object o, String fieldName) {
        Object value = getFieldValue(o, fieldName);
        // A null value is treated as a failure, so callers of this method never receive null.
        if (value == null) {
            throw new ReflectionException(new NullPointerException(fieldName + " is null"));
        }
        return value;
    }

    public static Object getTypedFieldValue(Object o, String fieldName, Class<?> klass) {
        Object value = getNotNullFieldValue(o, fieldName);
        if (!klass.isInstance(value)) {
            throw new ReflectionException(
                    new NoSuchFieldException(fieldName + " is not a " + klass.getName()));
        }
        return value;
    }


    public static ProxyProperties getSystemHttpProxyConfiguration(Context context) {
        ProxyProperties result;
        // ICS and later read system properties; earlier releases use the deprecated
        // android.net.Proxy calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            result = getProxyServerIceCreamSandwich();
        } else {
            result = getProxyServerDefault(context);
        }
        return result;
    }

    private static ProxyProperties getProxyServerIceCreamSandwich() {
        String host = System.getProperty("http.proxyHost");
        // A missing or empty host or port gives a disabled instance. A port that is not a number
        // also gives a disabled instance, after its stack trace is printed.
        if (host == null || host.isEmpty()) {
            return new ProxyProperties();
        }

        String portStr = System.getProperty("http.proxyPort");
        if (portStr == null || portStr.isEmpty()) {
            return new ProxyProperties();
        }
        int port;
        try {
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return new ProxyProperties();
        }

        String nonProxyHosts = System.getProperty("http.nonProxyHosts");
        String[] exclusionList;
        if (nonProxyHosts == null || nonProxyHosts.isEmpty()) {
            exclusionList = new String[] {};
        } else {
            // "|" is the regex alternation operator, so it is escaped. For example,
            // "localhost|*.example.com" splits into two entries.
            exclusionList = nonProxyHosts.split("\\|"); // '|'はregexで正規表現の意味を持つので、split期待の文字であることを明示する必要がある
        }

        // The constructor checks the host, the port and every exclusion entry. Values it rejects
        // throw IllegalArgumentException out of this method.
        return new ProxyProperties(host, port, exclusionList);
    }

    @SuppressWarnings("deprecation")
    private static ProxyProperties getProxyServerDefault(Context context) {
        // A null host gives a disabled instance. Otherwise, the port from Proxy.getPort goes into
        // the validating two-argument constructor.
        String host = Proxy.getHost(context);
        if (host == null) {
            return new ProxyProperties();
        }

        int port = Proxy.getPort(context);
        return new ProxyProperties(host, port);
    }
}
