/*
 * Reads and writes the user's proxy settings as a mutable object in a private SharedPreferences
 * file. read() starts from the field defaults and replaces each with the stored value, and write()
 * stores all three fields together.
 */
package jp.co.telvezo.orusoxp01;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's proxy preferences, kept in SharedPreferences.
 */
public class AppPreferences {

    private static final String TAG = "AppPreferences";

    private static final String NAME = "AppPreferences";
    private static final String KEY_AUTOMATIC_PROXY_SETTING = "automaticProxySetting";
    private static final String KEY_PROXY_HOST = "proxyHost";
    private static final String KEY_PROXY_PORT = "proxyPort";

    /**
     * true: the device's proxy (ProxyServer); false: proxyHost and proxyPort.
     */
    public boolean automaticProxySetting = true;
    public String proxyHost = "";
    public int proxyPort = 8080;

    public static AppPreferences read(Context context) {
        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        AppPreferences p = new AppPreferences();
        // A key that was never written keeps the field's default, so the first read after install
        // gives automatic proxy and port 8080.
        p.automaticProxySetting = sp.getBoolean(KEY_AUTOMATIC_PROXY_SETTING, p.automaticProxySetting);
        p.proxyHost = sp.getString(KEY_PROXY_HOST, p.proxyHost);
        p.proxyPort = sp.getInt(KEY_PROXY_PORT, p.proxyPort);
        return p;
    }

    /**
     * apply returns before the data reaches disk, but a read in the same process right afterwards
     * already sees the new values.
     */
    public static void write(Context context, AppPreferences p) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_AUTOMATIC_PROXY_SETTING, p.automaticProxySetting)
                .putString(KEY_PROXY_HOST, p.proxyHost)
                .putInt(KEY_PROXY_PORT, p.proxyPort)
                .apply();
    }
}
