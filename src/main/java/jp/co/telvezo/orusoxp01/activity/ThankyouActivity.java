/*
 * Shows the string array passed in the starting intent under IntentFactory.EXTRA_OPERATION_LOG as
 * a list, one row per entry, and closes when the close button is pressed.
 */
package jp.co.telvezo.orusoxp01.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.co.telvezo.orusoxp01.IntentFactory;
import jp.co.telvezo.orusoxp01.R;

/**
 * The end screen of a session: the operation log the service handed over.
 */
public class ThankyouActivity extends Activity {

    private static final String TAG = "ThankyouActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thankyou);

        // Each entry becomes one row through simple_list_item_1, in the array's order.
        String[] operationLog = getIntent().getStringArrayExtra(IntentFactory.EXTRA_OPERATION_LOG);
        ((ListView) findViewById(R.id.operationLogListView)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, operationLog));

        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this screen closes; no result is returned to the screen that started it.
                finish();
            }
        });
    }
}
