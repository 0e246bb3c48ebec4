/*
 * Items that read the device's state afresh on every getValue(): whether an su binary is on the
 * PATH, the Wi-Fi MAC address, battery status and voltage from the sticky battery broadcast, and
 * the real display resolution. Their texts come from the string resources IResId names. Most are
 * resolved once at construction; the battery status text is resolved on each call.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;

/** Items of the device's current state. */
public class DeviceStatus {
    /** Keys of the items, and the texts of the su and battery status values. */
    public interface IResId {
        int key();
        int suExistence();
        int suFound();
        int suNotFound();
        int wifiMacAddress();
        int batteryStatus();
        int batteryCharging();
        int batteryDischarging();
        int batteryNotCharging();
        int batteryFull();
        int batteryUnknown();
        int batteryVoltage();
        int resolution();
    }

    /** Whether an su command is found on the PATH, i.e. whether the device is rooted. */
    public static class SuExistence extends ResourcedKey {
        /**
         * Resolved once, so both texts follow the locale at construction time.
         */
        private final String mFound;
        private final String mNotFound;

        public SuExistence(Context context, IResId resId) {
            super(context, resId.suExistence());
            mFound = context.getString(resId.suFound());
            mNotFound = context.getString(resId.suNotFound());
        }

        @Override
        public String getValue() {
            // Example: a PATH of "/sbin:/system/bin::/system/xbin" checks /sbin/su, /system/bin/su
            // and /system/xbin/su. Only existence is tested, not whether the file can run.
            String path = System.getenv("PATH");
            if (path != null) {
                for (String dir : path.split(":")) {
                    // Empty entries are skipped because new File("", "su") resolves to /su rather
                    // than to nothing.
                    if (!dir.isEmpty() && new File(dir, "su").exists()) {
                        return mFound;
                    }
                }
            }
            // Also returned when PATH is unset.
            return mNotFound;
        }
    }

    /** The MAC address Wi-Fi reports (a fixed placeholder since Android 6). */
    public static class WifiMacAddress extends ResourcedKey {
        private final Context mContext;

        public WifiMacAddress(Context context, int resId) {
            super(context, resId);
            mContext = context;
        }

        @Override
        public String getValue() {
            // The Wi-Fi service is taken from the application context rather than from the context
            // the item was built with.
            WifiManager wifi = (WifiManager) mContext.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            String address = wifi == null ? null : wifi.getConnectionInfo().getMacAddress();
            return address == null ? "" : address;
        }
    }

    /** Battery items, read from the sticky ACTION_BATTERY_CHANGED broadcast. */
    public static class Battery {
        private static Intent get(Context context) {
            // A null receiver registers nothing and returns the current sticky broadcast, or null
            // when there is none. Each call therefore reads the latest values.
            return context.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        public static class Status extends ResourcedKey {
            private final Context mContext;
            private final IResId mResId;

            public Status(Context context, IResId resId) {
                super(context, resId.batteryStatus());
                mContext = context;
                mResId = resId;
            }

            @Override
            public String getValue() {
                Intent battery = get(mContext);
                // A missing broadcast or a missing extra counts as unknown.
                int status = battery == null ? BatteryManager.BATTERY_STATUS_UNKNOWN
                        : battery.getIntExtra(BatteryManager.EXTRA_STATUS,
                                BatteryManager.BATTERY_STATUS_UNKNOWN);
                int text;
                // Each known status maps to its string resource. Any other value, including
                // unknown, shows the unknown text.
                switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    text = mResId.batteryCharging();
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    text = mResId.batteryDischarging();
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    text = mResId.batteryNotCharging();
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    text = mResId.batteryFull();
                    break;
                default:
                    text = mResId.batteryUnknown();
                    break;
                }
                return mContext.getString(text);
            }
        }

        /** In millivolts; empty when the battery is not reported. */
        public static class Voltage extends ResourcedKey {
            private final Context mContext;

            public Voltage(Context context, int resId) {
                super(context, resId);
                mContext = context;
            }

            @Override
            public String getValue() {
                Intent battery = get(mContext);
                // A missing voltage extra gives "0 mV", and a reading of 4123 gives "4123 mV".
                return battery == null ? ""
                        : battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) + " mV";
            }
        }
    }

    /** The full size of the default display in pixels, "width x height". */
    public static class Resolution extends ResourcedKey {
        private final Context mContext;

        public Resolution(Context context, int resId) {
            super(context, resId);
            mContext = context;
        }

        @Override
        public String getValue() {
            // getRealMetrics includes the system bars, matching DisplayUtility.getRealSize().
            // Rotation swaps the numbers, as in 1080x2340 and 2340x1080.
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRealMetrics(metrics);
            return metrics.widthPixels + "x" + metrics.heightPixels;
        }
    }
}
