/*
 * Shows the EULA for reading only, with no agree or decline buttons and no network probe. onCreate
 * hides the action bar and writes the screen ID into its text view. It also registers a local
 * receiver that closes the screen on a "menu.CLOSE" broadcast, then loads the page the same way
 * the agreement screen does. The inherited mIsShowEula flag is true only between onResume and
 * onPause.
 */
package jp.co.telvezo.orusoxp01.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Locale;

import jp.co.telvezo.orusoxp01.R;

/**
 * EULA 同意参照画面
 */
public class EulaViewActivity extends ResolveBaseActivity {

	private static final String TAG = "EulaViewActivity";

	/**
	 * Kept as a field so that both onReceive and onDestroy can unregister the same instance.
	 */
	BroadcastReceiver mReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.eulaview);

		ActionBar actionBar = getActionBar();
		actionBar.hide();

		// 戻るキーを中止扱いにしない
		super.setBackKeyAsAbort(false);

		// 画面IDは直接定義
		View v = findViewById(R.id.screenIdTextView);
		if (v != null && v instanceof TextView) {
			TextView tv = (TextView)v;
			tv.setText(getString(R.string.screen_id_eulaview));
		}

		// メニューを閉じるブロードキャストを受けたら画面を閉じる
		IntentFilter filter = new IntentFilter();
		filter.addAction("menu.CLOSE");
		// LocalBroadcastManager delivers only in-process broadcasts, so "menu.CLOSE" must be sent
		// the same way. The receiver unregisters itself before finishing, or at onDestroy.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context aContext, Intent aIntent) {
				//ブロードキャストを受け取ったら終了
				LocalBroadcastManager.getInstance(getApplicationContext())
					.unregisterReceiver(mReceiver);
				finish();
			}
		};
		LocalBroadcastManager.getInstance(getApplicationContext())
			.registerReceiver(mReceiver, filter);

		setWebView();
	}

	/**
	 * Loads the configured EULA URL, or the bundled index_<locale>.html asset when that URL is
	 * empty. A load error leaves an empty page.
	 */
	private void setWebView() {
		WebView webView = findViewById(R.id.eulaview_web);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollbarOverlay(true);
		String loadUrl = getString(R.string.webapi_eula_url, getString(R.string.webapi_eula_locale));

		webView.setWebViewClient(new WebViewClient(){
			//「WEBビュー」でエラーが発生したときに呼ばれる
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				//何も表示しない
				view.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links in the EULA open in an external ACTION_VIEW activity instead of inside
				// this view.
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
				return true;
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

	/**
	 * Empty override so this screen adds no abort button.
	 */
	@Override
	protected void setAbortButton() {
	}

    @Override
    public void onDestroy() {
    	// Unregisters the receiver in case no "menu.CLOSE" broadcast arrived before the screen
    	// closed.
    	LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
    	super.onDestroy();
    }

    @Override
    public void onPause() {
    	// Clears the flag while the screen is not in the foreground; onResume sets it again after
    	// the base class resumes.
    	mIsShowEula = false;
    	super.onPause();
    }

    @Override
    public void onResume() {
    	super.onResume();
    	mIsShowEula = true;
    }
}
