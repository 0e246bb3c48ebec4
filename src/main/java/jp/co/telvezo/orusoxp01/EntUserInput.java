/*
 * Holds the Context and DeviceControl given at construction and presents them as an IUserInput;
 * the class body declares nothing beyond storing these two references.
 */
package jp.co.telvezo.orusoxp01;

import android.content.Context;

import com.sonymobile.enterprise.DeviceControl;

import jp.co.telvezo.android.userinput.IUserInput;

/**
 * The user input of the enterprise ODA context: the device control session through which the
 * operator's input reaches the device.
 */
public class EntUserInput implements IUserInput {

    private static final String TAG = "EntUserInput";

    private final Context mContext;
    private final DeviceControl mDeviceControl;

    /**
     * Neither argument is checked for null; both are kept exactly as given.
     */
    public EntUserInput(Context context, DeviceControl deviceControl) {
        mContext = context;
        mDeviceControl = deviceControl;
    }
}
