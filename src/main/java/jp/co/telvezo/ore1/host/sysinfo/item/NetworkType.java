/*
 * Reports the type name and subtype name of the device's active network. Both item classes keep
 * the Context they were built with. On every getValue() they ask the connectivity service again
 * through active(), so the value follows the network at the time it is read, not when the item was
 * made.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;

/** Items of the active network; empty values while none is active. */
public class NetworkType {
    public interface IResId {
        int key();
        int type();
        int subtype();
    }

    /**
     * Returns null when no network is active; both callers turn that into an empty string.
     */
    private static NetworkInfo active(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /** e.g. "WIFI", "MOBILE". */
    public static class Type extends ResourcedKey {
        private final Context mContext;

        public Type(Context context, int resId) {
            super(context, resId);
            mContext = context;
        }

        @Override
        public String getValue() {
            NetworkInfo info = active(mContext);
            return info == null ? "" : info.getTypeName();
        }
    }

    /** e.g. "LTE" for a mobile network; empty when the type has none. */
    public static class Subtype extends ResourcedKey {
        private final Context mContext;

        public Subtype(Context context, int resId) {
            super(context, resId);
            mContext = context;
        }

        @Override
        public String getValue() {
            NetworkInfo info = active(mContext);
            // The subtype name is checked for null as well, so the value is "" rather than null
            // when the active network reports no subtype.
            return info == null || info.getSubtypeName() == null ? "" : info.getSubtypeName();
        }
    }
}
