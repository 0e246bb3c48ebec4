package jp.co.telvezo.android;

import android.os.Build;

/**
 * Static checks against Build.VERSION.SDK_INT. Each isXxxOrNewer is true at the named API level
 * and at every later level.
 */
public class OsVersion {

    /**
     * API level 26 = Android 8.0 Oreo　
     */
    public static boolean isOreoOrNewer() {
        return Build.VERSION.SDK_INT >= 26;
    }

    /**
     * API level 23 = Android 6.0 Marshmallow
     */
    public static boolean isMarshmallowOrNewer() {
        return Build.VERSION.SDK_INT >= 23;
    }

    /**
     * API level 16 = Android 4.1 JellyBean
     */
    public static boolean isJellyBeanOrNewer() {
        return Build.VERSION.SDK_INT >= 16;
    }

    /**
     * API level 14 = Android 4.0 IceCreamSandwich
     */
    public static boolean isIcsOrNewer() {
        return Build.VERSION.SDK_INT >= 14;
    }

    /**
     * API level 11 = Android 3.0 Honeycomb
     */
    public static boolean isHoneycombOrNewer() {
        return Build.VERSION.SDK_INT >= 11;
    }

    /**
     * API level 9 = Android 2.3 Gingerbread
     */
    public static boolean isGingerbreadOrNewer() {
        return Build.VERSION.SDK_INT >= 9;
    }

    /**
     * Returns the prefix of the Android version family.
     * @return
     *  version family prefix ("c" ... "j42")
     */
    public static String getFamilyPrefix() {
        String prefix;
        // Maps the running API level to a family prefix. For example, level 15 gives "i" and level
        // 28 gives "j42".
        switch (Build.VERSION.SDK_INT) {
            case 3:
            case 10000:
                prefix = "c";
                break;
            case 4:
                prefix = "d";
                break;
            case 5:
            case 6:
            case 7:
                prefix = "e";
                break;
            case 8:
                prefix = "f";
                break;
            case 9:
            case 10:
                prefix = "g";
                break;
            case 11:
            case 12:
            case 13:
                prefix = "h";
                break;
            case 14:
            case 15:
                prefix = "i";
                break;
            case 16:
                prefix = "j";
                break;
            case 17:
                prefix = "j42";
                break;
            // Levels above 17, and levels 1 and 2, fall through to "j42", the same prefix as level
            // 17.
            default:
                prefix = "j42";
                break;
        }
        return prefix;
    }
}
