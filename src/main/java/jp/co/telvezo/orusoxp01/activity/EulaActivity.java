/*
 * Shows the EULA and returns RESULT_OK when the user agrees, or RESULT_CANCELED when the user
 * declines or leaves through an error dialog. onCreate first checks system permissions, call state
 * and target device. It then calls checkHttpConnection, which sends a HEAD request to the EULA URL
 * through any configured proxy. Only a successful probe leads to setWebView, whose page-finished
 * callback enables the Yes and No buttons. Pressing Yes checks for a device-admin grant where
 * Enterprise device control is supported, then the overlay permission. Settings screens are opened
 * with startActivityForResult, and onActivityResult repeats these checks. The activity finishes
 * with OK directly or, where device control applies, once the device-control session starts.
 */
package jp.co.telvezo.orusoxp01.activity;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sonymobile.enterprise.DeviceControl;
import com.sonymobile.enterprise.support.EnterpriseSupport;

import java.io.IOException;
import java.util.Locale;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.oda.OdaContextWrappter;
import jp.co.telvezo.orusoxp01.AppPreferences;
import jp.co.telvezo.orusoxp01.CheckTargetDevice;
import jp.co.telvezo.orusoxp01.EnterpriseReceiver;
import jp.co.telvezo.orusoxp01.OdaContextEnterprise;
import jp.co.telvezo.orusoxp01.OruApplication;
import jp.co.telvezo.orusoxp01.ProxyServer;
import jp.co.telvezo.orusoxp01.R;
import jp.co.telvezo.orusoxp01.dialog.PreferencesDialog;
import jp.co.telvezo.orusoxp01.dialog.ProxyServerAccountDialog;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * EULA 同意画面
 */
public class EulaActivity extends BaseActivity {

	private static final String TAG = "EulaActivity";
	/**
	 * Lets the caller of showPreferencesDialog act after the settings dialog is saved or
	 * cancelled; the error dialog uses it to re-run the HTTP check or finish.
	 */
	private interface AdditionalCallback {
		public void onPositiveButtonClicked();
		public void onNegativeButtonClicked();
	};

	/**
	 * Shared between setWebView and its WebViewClient: reset before each load and set by
	 * onReceivedError, so that the onPageFinished that follows an error page does not enable the
	 * buttons.
	 */
	private boolean isError = false;
	/**
	 * Request codes passed to startActivityForResult by the two settings handlers and told apart
	 * in onActivityResult.
	 */
	private static final int REQUEST_MANAGE_OVERLAY_PERMISSION = 1;
	private static final int REQUEST_MANAGE_DEVICE_ADMIN_PERMISSION = 2;
	/**
	 * Created with the activity, so its posts run on the UI thread; used to poll the overlay
	 * permission after returning from settings.
	 */
	private Handler mTimerHandler = new Handler();
	/**
	 * Set in onCreate; hasDeviceAdminPermission reports false while either is still null.
	 */
	private ComponentName mEnterpriseReceiver;
	private DevicePolicyManager mDPM;
	private DeviceControl.DeviceControlSessionListener mListener;
	/**
	 * Created by startDeviceControl and handed to the application once the session starts.
	 */
	private DeviceControl mDeviceControl = null;
	/**
	 * Tracks whether the device-control session is running, set by mListener's start and end
	 * callbacks.
	 */
	private boolean mIsDeviceControlAllowed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.eula, R.string.screen_id_eula);

		setBackKeyAsAbort(false);

		// DevicePolicyManager#isAdminActive(componentName receiver)で渡すパラメータ
		mDPM      = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		mEnterpriseReceiver = new ComponentName(getPackageName(), EnterpriseReceiver.class.getName());

		// Yes is gated in order: first the device-admin grant, when device control is supported,
		// then the overlay permission. Only when both pass does it either start device control or
		// finish with RESULT_OK.
		findViewById(R.id.bt_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasEnterpriseDeviceControl() && !hasDeviceAdminPermission()) {
					showDeviceAdminPermissionNotAllowedDialog();
					return;
				}

				if (!hasWindowOverlayPermission()) {
					showWindowOverlayPermissionNotAllowedDialog();
				} else {
					if (hasEnterpriseDeviceControl() && hasDeviceAdminPermission()) {
						startDeviceControl();
					} else {
						setResult(RESULT_OK);
						finish();
					}
				}
			}
		});

		findViewById(R.id.bt_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Checks run in order and stop at the first failure. A missing permission or non-target
		// device gives a dialog whose only button finishes the activity; the network probe runs
		// only when all three pass.
		if (!hasSystemSignaturePermissions()) {
			// パーミッションなし
			showPermissionDeniedDialog();
		} else if (!isDataConnectionAvailable()) {
			// データ通信不可
			showDataConnectionNotAvailableDialog();
		} else if (!CheckTargetDevice.isTargetDevice()) {
			// パーミッションなし
			showPermissionDeniedDialog();
		} else {
			checkHttpConnection();
		}

	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode,
			final Intent data) {
		// Polls rather than checking once: the first run is posted immediately, then up to 10
		// retries every 200 ms. If the grant has not appeared after about 2 seconds, the dialog is
		// shown again.
		if (requestCode == REQUEST_MANAGE_OVERLAY_PERMISSION) {
			mTimerHandler.post(new Runnable() {
				int cnt = 0;
				@Override
				public void run() {
					if (hasWindowOverlayPermission()) {
						if (hasEnterpriseDeviceControl()) {
							startDeviceControl();
						} else {
							setResult(RESULT_OK);
							finish();
						}
					} else if (cnt < 10) {
						cnt++;
						mTimerHandler.postDelayed(this, 200);
					} else {
						showWindowOverlayPermissionNotAllowedDialog();
					}
				}
			});
		} else if (requestCode == REQUEST_MANAGE_DEVICE_ADMIN_PERMISSION) {
			// Returning from security settings repeats the Yes-button checks in the same order, so
			// each missing grant leads back to its own dialog.
			Log.d(TAG, "onActivityResult() REQUEST_MANAGE_DEVICE_ADMIN_PERMISSION");
			if (!hasDeviceAdminPermission()) {
				showDeviceAdminPermissionNotAllowedDialog();
			} else if (!hasWindowOverlayPermission()) {
				showWindowOverlayPermissionNotAllowedDialog();
			} else {
				startDeviceControl();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	//--------------------------------------------------------------------------
	// ネットワーク制御
	//--------------------------------------------------------------------------
	private void checkHttpConnection() {
		// Without an active connected network, no request is attempted and the
		// retry/exit/preferences dialog is shown at once.
		if (!isInternetConnectionAvailable(this.getApplicationContext())) {
			// インターネット接続不可ダイアログ
			showInternetConnectionNotAvailableDialog();
			return;
		}

		// Runs the HEAD probe off the UI thread and reports one of three codes that onPostExecute
		// maps to a dialog or to loading the page.
		class AccessTask extends AsyncTask<String, Void, Integer> {

			private static final int SUCCEEDED = 0;
			private static final int FAILED = 1;
			private static final int PROXY_AUTH = 2;

			// 非同期で行う処理
			@Override
			protected Integer doInBackground(String... params) {
				String loadUrl = params[0];
				// An empty EULA URL skips the probe and counts as success, so setWebView then
				// loads the bundled asset page.
				if (loadUrl.length() == 0) {
					return SUCCEEDED;
				}
				// HttpClient を生成
				DefaultHttpClient httpClient = new DefaultHttpClient();
				OruApplication app = (OruApplication)getApplication();
				ProxyProperties pp = app.getProxyProperties();
				// プロキシ情報の設定
				if (pp.isEnabled() && pp.shouldPassProxy(loadUrl)) {
					// The proxy is applied only when pp is enabled and shouldPassProxy accepts the
					// URL; credentials are scoped to that proxy's host and port.
					httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
							new HttpHost(pp.host, pp.port));
	                if (pp.hasCredential()) {
	                    httpClient.getCredentialsProvider().setCredentials(
	                            new AuthScope(pp.host, pp.port),
	                            new UsernamePasswordCredentials(pp.userName, pp.password));
	                }
				}

				// HttpHead を生成
				HttpHead request = new HttpHead(loadUrl);
				HttpResponse response;
				// Protocol errors, I/O errors and ArrayIndexOutOfBoundsException from execute are
				// all reported as FAILED rather than thrown out of the task.
				try {
					// HEAD リクエストを送信
					response = httpClient.execute(request);
				} catch (ClientProtocolException e) {
					Log.e(TAG, e.toString());
					return FAILED;
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					return FAILED;
				} catch (ArrayIndexOutOfBoundsException e) {
					Log.e(TAG, e.toString());
					return FAILED;
				}
				// ステータスコードをチェックする
				int status = response.getStatusLine().getStatusCode();
				// 407 asks for proxy credentials; any other status except 200, such as 404 or 500,
				// is FAILED.
				if (status == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
					return PROXY_AUTH;
				} else if (status != HttpStatus.SC_OK) {
					// ネットワークエラー
					return FAILED;
				}

				return SUCCEEDED; // 200
			}

			@Override
			protected void onPostExecute(Integer status) {
				// Runs on the UI thread. FAILED shows the retry dialog, PROXY_AUTH shows the
				// credential dialog for the current proxy, and SUCCEEDED loads the EULA.
				if (status.intValue() == FAILED) {
					// ネットワークエラー
					showInternetConnectionNotAvailableDialog();
				} else if (status.intValue() == PROXY_AUTH) {
					// プロキシ認証ダイアログを表示する。
					OruApplication app = (OruApplication)getApplication();
					ProxyProperties pp = app.getProxyProperties();
					showProxyAuthenticateDialog(pp);

				} else {
					setWebView();
				}
			}
		}

		// 実行
		AccessTask task = new AccessTask();
		// The URL is the webapi_eula_url string formatted with the webapi_eula_locale string, the
		// same value setWebView loads.
		task.execute(new String[]{
				getString(R.string.webapi_eula_url, getString(R.string.webapi_eula_locale))
			});

	}

	/**
	 * Loads the EULA page, or the bundled asset when the URL is empty. The Yes and No buttons are
	 * enabled only after a page finishes without an error.
	 */
	private void setWebView() {
		// WebViewを表示する前にはエラーではない
		isError = false;

		WebView webView = findViewById(R.id.webview);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollbarOverlay(true);
		String loadUrl = getString(R.string.webapi_eula_url, getString(R.string.webapi_eula_locale));

		// 画面がロードされたタイミングで、YesボタンとNoボタンを有効にする。
		webView.setWebViewClient(new WebViewClient() {
			// ページが終了したタイミング
			@Override
			public void onPageFinished(WebView view, String url) {
				// Because onReceivedError replaces the content with an empty page, onPageFinished
				// can still fire after an error; isError keeps the buttons from being enabled
				// then.
				super.onPageFinished(view, url);
				// WebViewにエラーがなければ
				if (!isError) {
					// Yesボタン、Noボタンを有効化
					findViewById(R.id.bt_yes).setEnabled(true);
					findViewById(R.id.bt_no).setEnabled(true);
				}
			}
			//「WEBビュー」でエラーが発生したときに呼ばれる
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				// The error dialog offers retry, which runs checkHttpConnection again rather than
				// reloading the WebView directly.
				showInternetConnectionNotAvailableDialog();

				isError = true;

				//何も表示しない
				view.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link followed from the EULA opens in an external ACTION_VIEW activity;
				// returning true keeps the WebView on the EULA.
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
				return true;
			}
			@Override
			public void onReceivedHttpAuthRequest(WebView webView,
					HttpAuthHandler handler, String host, String realm) {
				OruApplication app = (OruApplication)getApplication();
				ProxyProperties pp = app.getProxyProperties();
				// The stored proxy credentials answer only an HTTP auth request from the proxy's
				// host. Without them, or for any other host, the default handling applies.
				if (!pp.hasCredential() || !host.equalsIgnoreCase(pp.host)) {
					super.onReceivedHttpAuthRequest(webView, handler, host, realm);
				} else {
					handler.proceed(pp.userName, pp.password);
				}
			}
		});
		// 与えられたURLが空の場合、リソースにあらかじめ持っているHTML文書を表示する。
		if (loadUrl.length() == 0) {
			Locale.getDefault();
			String defaultLocalString = getString(R.string.webapi_eula_locale);
			String url = "file:///android_asset/index_" + defaultLocalString + ".html";
			Log.i(TAG, "access url:" + url);
			webView.loadUrl(url);
		} else {
			webView.loadUrl(loadUrl);
		}
	}

	//--------------------------------------------------------------------------
	// セキュリティ制御
	//--------------------------------------------------------------------------
	private boolean hasSystemSignaturePermissions() {
		// True when OdaContextWrappter.hasAvailable accepts the contexts the application creates;
		// startDeviceControl uses the same contexts to pick the first available one.
		OruApplication app = (OruApplication)getApplication();
		return OdaContextWrappter.hasAvailable(app.createOdaContexts());
	}

	//--------------------------------------------------------------------------
	// エラーダイアログ表示
	//--------------------------------------------------------------------------
	private void showPermissionDeniedDialog() {
		showFinishDialog(R.string.failure_title, R.string.failure_message);
	}

	/**
	 * Dismisses the dialog and opens the overlay-permission screen for this package; the result
	 * returns to onActivityResult under REQUEST_MANAGE_OVERLAY_PERMISSION.
	 */
	DialogInterface.OnClickListener mShowWindowOverlaySettingHandler = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + EulaActivity.this.getPackageName()));
			startActivityForResult(intent, REQUEST_MANAGE_OVERLAY_PERMISSION);
		}
	};

	/**
	 * Opens the general security settings screen, where the device-admin grant is made; the result
	 * is handled under REQUEST_MANAGE_DEVICE_ADMIN_PERMISSION.
	 */
	DialogInterface.OnClickListener mShowDeviceAdminSettingHandler = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.d(TAG, "mShowDeviceAdminSettingHandler onClick() in");
			dialog.dismiss();

			// デバイス管理者/認証情報設定メニューへ
			Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
			startActivityForResult(intent, REQUEST_MANAGE_DEVICE_ADMIN_PERMISSION);
		}
	};

	private void showWindowOverlayPermissionNotAllowedDialog() {
		// Any exception while building or showing the dialog is logged, and no dialog appears.
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.internet_window_overlay_permission_not_available_title);
			dialog.setMessage(R.string.internet_window_overlay_permission_not_available_message);
			dialog.setCancelable(false);
			dialog.setPositiveButton(R.string.yes, mShowWindowOverlaySettingHandler);
			dialog.setNegativeButton(R.string.finish, mExitHandler);
			dialog.setOnKeyListener(getDialogOnKeyListener());
			dialog.show();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	private void showDeviceAdminPermissionNotAllowedDialog() {
		Log.d(TAG, "showDeviceAdminPermissionNotAllowedDialog() in");
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.device_admin_permission_not_available_title);
			dialog.setMessage(R.string.device_admin_permission_not_available_message);
			dialog.setCancelable(false);
			dialog.setPositiveButton(R.string.yes, mShowDeviceAdminSettingHandler);
			dialog.setNegativeButton(R.string.finish, mExitHandler);
			dialog.setOnKeyListener(getDialogOnKeyListener());
			dialog.show();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Edits the stored preferences. On save, the proxy is rebuilt from either automatic detection
	 * or the entered host and port, set on the application, and written to storage. The optional
	 * callback then runs.
	 */
	private void showPreferencesDialog(final AdditionalCallback additional) {
		// 設定項目を設定するUI
		PreferencesDialog dialog = new PreferencesDialog(this, AppPreferences.read(this));
		dialog.setCallback(new PreferencesDialog.ICallback() {
			@Override
			public void onPositiveButtonClicked(DialogInterface dialog, int which, AppPreferences preferences) {
				OruApplication app = (OruApplication)getApplication();
				ProxyProperties pp;
				if (preferences.automaticProxySetting) {
					pp = ProxyServer.getProxyProperties(EulaActivity.this);
				} else {
					pp = new ProxyProperties(preferences.proxyHost, preferences.proxyPort);
				}
				// The proxy is set on the application before the callback runs, so a
				// checkHttpConnection triggered by the callback already uses it.
				app.setProxyProperties(pp);
				// 設定値を保存する。
				AppPreferences.write(EulaActivity.this, preferences);
				if (additional != null) {
					additional.onPositiveButtonClicked();
				}
				dialog.dismiss();
			}

			@Override
			public void onNegativeButtonClicked(DialogInterface dialog, int which) {
				if (additional != null) {
					additional.onNegativeButtonClicked();
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	//--------------------------------------------------------------------------
	// データ通信制御
	//--------------------------------------------------------------------------
	/**
	 * データ通信利用可能チェック
	 */
	private boolean isDataConnectionAvailable() {
		// Only when support_center_default_callable is 0 and phone_call_idle_check_enabled is
		// nonzero does the call state matter. For example, with both flags set that way and a call
		// ringing, this returns false and the data-connection dialog is shown.
		boolean callable = (getResources()
				.getInteger(R.integer.support_center_default_callable) != 0);
		if (!callable) {
			// サポート連絡先ごとの通話許可/禁止設定より、通話状態を判定するか
			boolean checkCallState = (getResources()
					.getInteger(R.integer.phone_call_idle_check_enabled) != 0);
			if (checkCallState) {
				// 電話の通話状態をチェックし、通話中でない場合のみ許可する。
				TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

				return (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE);
			}
		}

		return true;
	}

	private void showDataConnectionNotAvailableDialog() {
		showFinishDialog(R.string.data_connection_not_available_title,
				R.string.data_connection_not_available_message);
	}

	//--------------------------------------------------------------------------
	// インターネット接続制御
	//--------------------------------------------------------------------------
	private boolean isInternetConnectionAvailable(Context context) {
		// False when there is no active network; otherwise, whether that network reports itself
		// connected.
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null) {
			return connMgr.getActiveNetworkInfo().isConnected();
		}

		return false;
	}

	/**
	 * Yes retries the HTTP check, No cancels the activity, and the neutral button opens
	 * preferences. Saving there re-runs the check, and cancelling finishes the activity.
	 */
	private void showInternetConnectionNotAvailableDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.internet_connection_not_available_title);
		dialog.setMessage(R.string.internet_connection_not_available_message);
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.yes, mRetryHandler);
		dialog.setNegativeButton(R.string.no, mExitHandler);
		dialog.setNeutralButton(R.string.preferences, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// プリファレンス設定の後、改めてHTTP接続チェックを行う。
				showPreferencesDialog(new AdditionalCallback() {
					@Override
					public void onPositiveButtonClicked() {
						checkHttpConnection();
					}
					@Override
					public void onNegativeButtonClicked() {
						finish();
					}
				});
			}
		});
		dialog.setOnKeyListener(getDialogOnKeyListener());
		dialog.show();
	}

    /**
     * The dialog is labelled with the proxy as host:port, for example "proxy.local:8080". On OK, a
     * new ProxyProperties keeps the host, port and exclusion list and adds the entered
     * credentials; the check then runs again with it.
     */
    private void showProxyAuthenticateDialog(ProxyProperties proxyProperties) {
        ProxyServerAccountDialog dialog
                = new ProxyServerAccountDialog(this,
                        String.format("%s:%d", proxyProperties.host, proxyProperties.port));
        final ProxyProperties origin = proxyProperties;
        dialog.setCallback(new ProxyServerAccountDialog.ICallback() {
            @Override
            public void onPositiveButtonClicked(DialogInterface dialog, int which, String userName, String password) {
                OruApplication app = (OruApplication)getApplication();
                app.setProxyProperties(new ProxyProperties(origin.host, origin.port,
                        origin.exclusionList, userName, password));
                checkHttpConnection();
                dialog.dismiss();
            }

            @Override
            public void onNegativeButtonClicked(DialogInterface dialog, int which) {
                mExitHandler.onClick(dialog, which);
            }
        });
        dialog.show();
    }

	/**
	 * Dismisses the dialog first so that a failing probe can show a fresh one.
	 */
	DialogInterface.OnClickListener mRetryHandler = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();

			// 改めてHTTP接続チェック
			checkHttpConnection();
		}
	};

	/**
	 * Shared by every error dialog's exit button: reports RESULT_CANCELED to the caller and
	 * closes.
	 */
	DialogInterface.OnClickListener mExitHandler = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	//--------------------------------------------------------------------------
	// その他ユーティリティ
	//--------------------------------------------------------------------------
	private void showFinishDialog(int aTitleId, int aMessageId) {
		// Builds a non-cancelable dialog with a single finish button, used for conditions that
		// retrying cannot change.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(aTitleId);
		builder.setMessage(aMessageId);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.finish, mExitHandler);
		builder.setOnKeyListener(getDialogOnKeyListener());
		builder.show();
	}

	/**
	 * オプションメニューのアイテムを選択したときの処理.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item opens InformationActivity; the item itself is not examined.
		Intent intent = new Intent(getApplicationContext(), InformationActivity.class);
		startActivity(intent);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks the Enterprise support library whether the DEVICE_CONTROL feature is available; this
	 * decides whether the device-admin grant and device control are needed at all.
	 */
	private boolean hasEnterpriseDeviceControl() {
		boolean ret = false;

		EnterpriseSupport support = new EnterpriseSupport();
		ret = support.isFeatureSupported(EnterpriseSupport.Feature.DEVICE_CONTROL);

		Log.d(TAG, "hasEnterpriseDeviceControl() " + String.valueOf(ret));

		return ret;
	}
	/**
	 * Asks DevicePolicyManager whether EnterpriseReceiver is an active device admin; reports false
	 * if onCreate has not yet set mDPM or the receiver.
	 */
	private boolean hasDeviceAdminPermission() {
		boolean ret = false;
		if (mDPM == null || mEnterpriseReceiver == null) {
			Log.e(TAG, "hasDeviceAdminPermission() error");
		} else {
			ret = mDPM.isAdminActive(mEnterpriseReceiver);
		}
		Log.d(TAG, "hasDeviceAdminPermission() " + String.valueOf(ret));
		return ret;
	}
	private void startDeviceControl() {
		// The success path runs here rather than in startDeviceControl. Once the session starts,
		// the DeviceControl is stored on the application and the activity finishes with RESULT_OK.
		mListener = new DeviceControl.DeviceControlSessionListener() {
			public void onSessionStarted() {
				mIsDeviceControlAllowed = true;
				OruApplication app = (OruApplication)getApplication();
				app.setDeviceControl(mDeviceControl);
				setResult(RESULT_OK);
				finish();
			}

			public void onSessionEnded(boolean isUserAction) {
				mIsDeviceControlAllowed = false;
			}
		};

		OruApplication app = (OruApplication)getApplication();
		IOdaContext[] odaContexts = app.createOdaContexts();
		// A DeviceControl session is requested only when the first available context is an
		// OdaContextEnterprise. The activity then finishes only through onSessionStarted.
		IOdaContext odaContext = OdaContextWrappter.findFirstAvailable(odaContexts);
		if (odaContext instanceof OdaContextEnterprise) {
			mDeviceControl = new DeviceControl(mEnterpriseReceiver, getApplicationContext(), mListener);
		}
	}
}
