/*
 * Shows the application name and version and opens the EULA view. Any local broadcast with the
 * action "menu.CLOSE" finishes it. On pause, it clears RemoteSupportControlActivity's flag that
 * marks the information screen as open.
 */
package jp.co.telvezo.orusoxp01.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import jp.co.telvezo.orusoxp01.BuildConfig;
import jp.co.telvezo.orusoxp01.R;

/**
 * Information screen: the application's name and version, and the way to the EULA view. It closes
 * on "menu.CLOSE" like the EULA view.
 */
public class InformationActivity extends Activity {

    private static final String TAG = "InformationActivity";

    /**
     * The broadcast carries nothing that is read; receiving it is enough to finish.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information);

        ((TextView) findViewById(R.id.informationTextView)).setText(getString(R.string.app_name)
                + "\n" + getString(R.string.information_version, BuildConfig.VERSION_NAME));
        findViewById(R.id.bt_eulaview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(InformationActivity.this, EulaViewActivity.class));
            }
        });

        // Registered on the application context's LocalBroadcastManager, the same instance that a
        // sender in the process reaches.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mReceiver, new IntentFilter("menu.CLOSE"));
    }

    /**
     * The control screen sets mIsShowInformation before opening this screen, so that its pause
     * does not bring up the floating icon; it is cleared here, before the control screen can be
     * back in front.
     */
    @Override
    public void onPause() {
        RemoteSupportControlActivity.mIsShowInformation = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregistering here matches onCreate's registration; without it, the manager would keep
        // the receiver and call finish on a destroyed screen.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
