/*
 * Treats every device as a target device, logging that no model check is made.
 */
package jp.co.telvezo.orusoxp01;

import android.util.Log;

public class CheckTargetDevice {
    private static final String TAG = "CheckTargetDevice";

    public static boolean isTargetDevice() {
        Log.i(TAG, "Not Model check.");
        return true;
    }

}
