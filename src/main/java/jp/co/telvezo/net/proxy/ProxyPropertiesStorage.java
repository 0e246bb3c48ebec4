/*
 * Saves proxy settings in a private SharedPreferences file named by the caller, and keeps the last
 * instance set in memory. getProxyProperties returns only that in-memory instance; it is disabled
 * until setProxyProperties is called and is not read from the file.
 * getProxyPropertiesWithCredential is the only path that reads the file: it rebuilds the stored
 * settings and borrows their credentials when the host and port match.
 */
package jp.co.telvezo.net.proxy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * プロキシ設定の保存を行う
 * 
 */
public class ProxyPropertiesStorage implements
		ProxyPropertiesStorageInterface {

	/**
	 * There is no key for the exclusion list, so exclusions are not persisted and stored instances
	 * always load with an empty list.
	 */
	private static final String KEY_PROXY_ENABLED = "proxy_enabled";
	private static final String KEY_PROXY_HOST = "proxy_host";
	private static final String KEY_PROXY_PORT = "proxy_port";
	private static final String KEY_PROXY_CRED = "proxy_cred";
	private static final String KEY_PROXY_USER = "proxy_user";
	private static final String KEY_PROXY_PASS = "proxy_pass";

	private final SharedPreferences mSP;
	/**
	 * Starts disabled and is replaced only by setProxyProperties.
	 */
	private ProxyProperties _proxyProperties = new ProxyProperties();

	/**
	 * インスタンスを生成します
	 * 
	 * @param context
	 * @param prefKey
	 */
	public ProxyPropertiesStorage(Context context, String prefKey) {
		mSP = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
	}

	@Override
	public boolean setProxyProperties(ProxyProperties pp) {
		boolean result = false;
		if (pp != null) {
		    // The in-memory copy is replaced before the commit, so it changes even if the commit
		    // fails.
		    _proxyProperties = pp;
			SharedPreferences.Editor editor = mSP.edit();
			boolean enabled = pp.isEnabled();
			editor.putBoolean(KEY_PROXY_ENABLED, enabled);
			// For a disabled instance only the flag is written, and older host, port and
			// credential values stay in the file. The loader ignores them while the flag is false,
			// and it likewise ignores stale user and password values while the credential flag is
			// false.
			if (enabled) {
				editor.putString(KEY_PROXY_HOST, pp.host);
				editor.putInt(KEY_PROXY_PORT, pp.port);
				boolean hasCred = pp.hasCredential();
				editor.putBoolean(KEY_PROXY_CRED, hasCred);
				if (hasCred) {
					editor.putString(KEY_PROXY_USER, pp.userName);
					editor.putString(KEY_PROXY_PASS, pp.password);
				}
			}

			// commit writes synchronously and its boolean success is returned.
			result = editor.commit();
		}
		return result;
	}

	@Override
	public ProxyProperties getProxyProperties() {
		return _proxyProperties;
	}

	@Override
	public ProxyProperties getProxyPropertiesWithCredential(ProxyProperties pp) {
	    // A null argument gives a new disabled instance, and a disabled argument is returned
	    // unchanged. For example, proxy.example.com:8080 with the same stored host and port plus
	    // stored credentials gives a new instance with those credentials and the caller's
	    // exclusion list. If the stored port is 3128, the argument comes back unchanged.
	    if (pp == null) {
	        pp = new ProxyProperties();
	    } else if (pp.isEnabled()) {
			ProxyProperties stored = loadProxyProperties();
			if (pp.host.equals(stored.host)
					&& pp.port == stored.port
					&& stored.hasCredential()) {
				pp = new ProxyProperties(pp.host, pp.port, pp.exclusionList,
						stored.userName, stored.password);
			}
		}
		return pp;
	}

	private ProxyProperties loadProxyProperties() {
		ProxyProperties ret;
		// Each missing piece degrades the result. A false flag, a missing host or a port of -1
		// gives a disabled instance. A missing credential flag, user or password gives host and
		// port without credentials.
		boolean enabled = mSP.getBoolean(KEY_PROXY_ENABLED, false);
		if (!enabled) {
			ret = new ProxyProperties();
		} else {
			String host = mSP.getString(KEY_PROXY_HOST, null);
			if (host == null) {
				ret = new ProxyProperties();
			} else {
				int port = mSP.getInt(KEY_PROXY_PORT, -1);
				if (port == -1) {
					ret = new ProxyProperties();
				} else {
					boolean hasCred = mSP.getBoolean(KEY_PROXY_CRED, false);
					if (!hasCred) {
						ret = new ProxyProperties(host, port);
					} else {
						String userName = mSP.getString(KEY_PROXY_USER, null);
						if (userName == null) {
							ret = new ProxyProperties(host, port);
						} else {
							String password = mSP
									.getString(KEY_PROXY_PASS, null);
							if (password == null) {
								ret = new ProxyProperties(host, port);
							} else {
								ret = new ProxyProperties(host, port, userName,
										password);
							}
						}
					}
				}
			}
		}
		return ret;
	}
}
