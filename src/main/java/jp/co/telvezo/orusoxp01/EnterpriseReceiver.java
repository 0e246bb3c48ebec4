package jp.co.telvezo.orusoxp01;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device administrator the enterprise device control is granted to (policies in
 * res/xml/device_admin.xml).
 */
public class EnterpriseReceiver extends DeviceAdminReceiver {
}
