/*
 * Answers questions about the running Android release by comparing Build.VERSION.SDK_INT against
 * the platform's version constants. Each is...OrNewer method is a separate at-or-above check, so
 * on a newer device every one of them returns true. getFamilyPrefix maps the exact SDK level to a
 * short letter tag instead, and several levels can share one tag.
 */
package jp.co.telvezo.android;

import android.os.Build;

public class OsVersion {

    /**
     * API level 26 = Android 8.0 Oreo　
     */
    public static boolean isOreoOrNewer() {
        // Uses >=, so API 27 or any later level also counts as Oreo or newer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * API level 23 = Android 6.0 Marshmallow
     */
    public static boolean isMarshmallowOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * API level 16 = Android 4.1 JellyBean
     */
    public static boolean isJellyBeanOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * API level 14 = Android 4.0 IceCreamSandwich
     */
    public static boolean isIcsOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * API level 11 = Android 3.0 Honeycomb
     */
    public static boolean isHoneycombOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * API level 9 = Android 2.3 Gingerbread
     */
    public static boolean isGingerbreadOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Returns the prefix of the Android version family.
     * @return
     *  version family prefix ("c" ... "j42")
     */
    public static String getFamilyPrefix() {
        String prefix;
        // The match is on the exact SDK level, and grouped cases share a tag. For example,
        // ECLAIR_MR1 gives "e" and JELLY_BEAN_MR1 gives "j42". CUR_DEVELOPMENT shares "c" with
        // CUPCAKE.
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.CUPCAKE:
            case Build.VERSION_CODES.CUR_DEVELOPMENT:
                prefix = "c";
                break;
            case Build.VERSION_CODES.DONUT:
                prefix = "d";
                break;
            case Build.VERSION_CODES.ECLAIR:
            case Build.VERSION_CODES.ECLAIR_0_1:
            case Build.VERSION_CODES.ECLAIR_MR1:
                prefix = "e";
                break;
            case Build.VERSION_CODES.FROYO:
                prefix = "f";
                break;
            case Build.VERSION_CODES.GINGERBREAD:
            case Build.VERSION_CODES.GINGERBREAD_MR1:
                prefix = "g";
                break;
            case Build.VERSION_CODES.HONEYCOMB:
            case Build.VERSION_CODES.HONEYCOMB_MR1:
            case Build.VERSION_CODES.HONEYCOMB_MR2:
                prefix = "h";
                break;
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                prefix = "i";
                break;
            case Build.VERSION_CODES.JELLY_BEAN:
                prefix = "j";
                break;
            case Build.VERSION_CODES.JELLY_BEAN_MR1:
                prefix = "j42";
                break;
            // Levels not listed fall here and get "j42". This covers every level above
            // JELLY_BEAN_MR1 and the two levels below CUPCAKE.
            default:
                prefix = "j42";
                break;
        }
        return prefix;
    }
}
