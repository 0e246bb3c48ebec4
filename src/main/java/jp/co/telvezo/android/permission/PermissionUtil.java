/*
 * Checks, by permission name, whether the calling app itself has been granted a permission.
 */
package jp.co.telvezo.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {

    /**
     * Only static helpers, so no instances are made.
     */
    private PermissionUtil() {
    }

    /**
     * True when this app holds the permission.
     */
    public static boolean check(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
