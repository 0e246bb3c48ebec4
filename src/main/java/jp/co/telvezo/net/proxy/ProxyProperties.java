package jp.co.telvezo.net.proxy;

import android.net.Uri;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * プロキシの設定
 * 
 */
public class ProxyProperties {

	/**
	 * プロキシのホストアドレス.
	 */
	public final String host;

	/**
	 * プロキシのポート.
	 */
	public final int port;

	/**
	 * プロキシ適用除外リスト.
	 */
	public final String[] exclusionList;

	/**
	 * プロキシの認証ユーザ名
	 */
	public final String userName;

	/**
	 * プロキシの認証パスワード
	 */
	public final String password;

	/**
	 * ホストが有効かどうかをチェックします。
	 * 
	 * @param host
	 * @return host が有効なら true
	 */
	public static boolean isValidHost(String host) {
		// Null and empty are rejected. Otherwise the text is prefixed with a scheme so that Uri
		// parses it as an authority. For example, "proxy.example.com:8080" yields the host
		// "proxy.example.com" and passes.
		if (TextUtils.isEmpty(host)) {
			return false;
		}
		Uri uri = Uri.parse("http://" + host);
		return uri.getHost() != null;
	}

	/**
	 * ポートが有効かどうかをチェックします
	 * 
	 * @param port
	 * @return port が有効なら true
	 */
	public static boolean isValidPort(int port) {
		// The accepted range is 1 to 65535 inclusive, so 0, -1 and 65536 all fail.
		return port > 0 && port < 65536;
	}

	/**
	 * 除外リストが有効かどうかをチェックします
	 * 
	 * @param exclusionList
	 * @return 除外リストが有効なら true
	 */
	public static boolean isValidExclusionList(String[] exclusionList) {
		// A null list is invalid, but an empty array is valid because the loop never runs. One bad
		// entry rejects the whole list.
		boolean result = false;
		if (exclusionList != null) {
			for (String exclusion : exclusionList) {
				if (TextUtils.isEmpty(exclusion)) {
					return false;
				}
				// A leading dot is stripped before the host check, so ".example.com" is checked as
				// "example.com".
				String host = exclusion.startsWith(".") ? exclusion.substring(1)
						: exclusion;
				if (!isValidHost(host)) {
					return false;
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * {@link ProxyProperties}のインスタンスが認証情報を持っているかをチェックします
	 * 
	 * @return {@link ProxyProperties}のインスタンスが認証情報を持っているなら true
	 */
	public boolean hasCredential() {
		// Needs both values to be non-null; empty strings still count as a credential.
		return userName != null && password != null;
	}

    /**
     * The disabled form: a null host, port -1 and a null list all make isEnabled false.
     */
    public ProxyProperties() {
        this.host = null;
        this.port = -1;
        this.exclusionList = null;
        this.userName = null;
        this.password = null;
    }
	/**
	 * インスタンスを生成します.
	 * 
	 * @param host
	 *            プロキシのホストアドレス
	 * @param port
	 *            プロキシのポート
	 */
	public ProxyProperties(String host, int port) {
		if (!isValidHost(host)) {
			throw new IllegalArgumentException("host is invalid.");
		}
		if (!isValidPort(port)) {
			throw new IllegalArgumentException("port is invalid.");
		}

		this.host = host;
		this.port = port;
		// An empty, non-null list keeps isEnabled true while excluding nothing.
		this.exclusionList = new String[] {};
		this.userName = null;
		this.password = null;
	}

	/**
	 * インスタンスを生成します.
	 * 
	 * @param host
	 *            プロキシのホストアドレス
	 * @param port
	 *            プロキシのポート番号
	 * @param exclusionList
	 *            プロキシ除外リスト
	 */
	public ProxyProperties(String host, int port, String[] exclusionList) {
		if (!isValidHost(host)) {
			throw new IllegalArgumentException("host is invalid.");
		}
		if (!isValidPort(port)) {
			throw new IllegalArgumentException("port is invalid.");
		}
		if (!isValidExclusionList(exclusionList)) {
			throw new IllegalArgumentException("exclusionList is invalid.");
		}

		this.host = host;
		this.port = port;
		// Keeps the caller's array itself, so later changes to that array change this instance's
		// exclusions.
		this.exclusionList = exclusionList;
		this.userName = null;
		this.password = null;
	}

	/**
	 * インスタンスを生成します.
	 * 
	 * @param host
	 *            プロキシのホストアドレス
	 * @param port
	 *            プロキシのポート番号
	 * @param userName
	 *            プロキシの認証ユーザ名
	 * @param password
	 *            プロキシの認証パスワード
	 */
	public ProxyProperties(String host, int port, String userName,
			String password) {
		if (!isValidHost(host)) {
			throw new IllegalArgumentException("host is invalid.");
		}
		if (!isValidPort(port)) {
			throw new IllegalArgumentException("port is invalid.");
		}
		// Only null is refused here; an empty user name or password is accepted.
		if (userName == null) {
			throw new IllegalArgumentException("userName is invalid.");
		}
		if (password == null) {
			throw new IllegalArgumentException("password is invalid.");
		}

		this.host = host;
		this.port = port;
		this.exclusionList = new String[] {};
		this.userName = userName;
		this.password = password;
	}

	/**
	 * インスタンスを生成します.
	 * 
	 * @param host
	 *            プロキシのホストアドレス
	 * @param port
	 *            プロキシのポート番号
	 * @param exclusionList
	 *            プロキシ除外リスト
	 * @param userName
	 *            プロキシの認証ユーザ名
	 * @param password
	 *            プロキシの認証パスワード
	 */
	public ProxyProperties(String host, int port, String[] exclusionList,
			String userName, String password) {
		if (!isValidHost(host)) {
			throw new IllegalArgumentException("host is invalid.");
		}
		if (!isValidPort(port)) {
			throw new IllegalArgumentException("port is invalid.");
		}
		if (!isValidExclusionList(exclusionList)) {
			throw new IllegalArgumentException("exclusionList is invalid.");
		}
		if (userName == null) {
			throw new IllegalArgumentException("userName is invalid.");
		}
		if (password == null) {
			throw new IllegalArgumentException("password is invalid.");
		}

		this.host = host;
		this.port = port;
		this.exclusionList = exclusionList;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * プロキシ利用状態
	 * 
	 * @return プロキシが無効な場合 false
	 */
	public boolean isEnabled() {
		// All three conditions hold for every instance built by a validating constructor, because
		// they set a non-null list and a port of at least 1. Only the no-argument form is
		// disabled.
		return this.host != null && this.port != -1
				&& this.exclusionList != null;
	}

	/**
	 * 特定のurlをプロキシを経由して取得するかどうかをチェックします
	 * 
	 * @param url
	 *            (URL)
	 * @return プロキシ経由で取得する場合 true
	 */
	public boolean shouldPassProxy(String url) {
		boolean result = false;
		// When disabled, this returns false without looking at the URL. When enabled, an empty URL
		// or a URL without a host throws IllegalArgumentException.
		if (this.isEnabled()) {
			if (TextUtils.isEmpty(url)) {
				throw new IllegalArgumentException("url must be not empty.");
			}
			Uri uri = Uri.parse(url);
			String host = uri.getHost();
			if (host == null) {
				throw new IllegalArgumentException("url must contain host.");
			}
			if (!host.equals("localhost") && !host.equals("127.0.0.1")) {
				result = true;
				for (String exclusion : this.exclusionList) {
					// There are three kinds of entry. "*example.com" drops the star and matches by
					// suffix, so "a.example.com" is excluded. ".example.com" matches any host
					// ending with it. Any other entry must equal the host exactly.
					if (exclusion.startsWith("*") ? host.endsWith(exclusion.substring(1))
							: exclusion.startsWith(".") ? host.endsWith(exclusion)
							: host.equals(exclusion)) {
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		// Gives text like "[proxy.example.com] 8080 xl=a,b"; the user name and password are never
		// included.
		return !isEnabled() ? "disabled" : String.format(Locale.getDefault(),
				"[%s] %d xl=%s", host, port,
				TextUtils.join(",", exclusionList));
	}

	/**
	 * 文字列化
	 * 
	 * @return プロキシ利用中の場合 URI の文字列化、それ以外は null
	 */
	public String toProxyURI() {
		String result = null;
		if (this.isEnabled()) {
			try {
				// Resolves the host by name lookup, which can block, and uses the first address
				// returned. If the host cannot be resolved, the result stays null.
				InetAddress[] inetAddresses = InetAddress.getAllByName(host);
				if (inetAddresses != null && inetAddresses.length > 0) {
					String ip = String.format("%s",
							inetAddresses[0].getHostAddress());
					result = this.hasCredential() ? String.format(Locale.US,
							"proxy://%s:%s@%s:%d", Uri.encode(userName), Uri.encode(password), ip, port)
							: String.format(Locale.US, "proxy://%s:%d", ip, port);
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
