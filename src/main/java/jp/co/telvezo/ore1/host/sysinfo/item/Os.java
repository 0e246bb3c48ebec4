/*
 * Gives the operating-system values of the system information. Each item reads its value when
 * getValue() is called. Most read Build fields, and the kernel version comes from /proc/version
 * through ProcFiles.read. Name also appends the app type it was given at construction. IResId
 * lists the resource ids for the group's key and for each item.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.os.Build;

import java.util.List;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;

/** Operating system items, the fields of the platform's "About phone" screen. */
public class Os {
    public interface IResId {
        int key();
        int name();
        int firmware();
        int baseband();
        int kernel();
        int build();
    }

    /** "Android <release>", followed by the app type when one is given. */
    public static class Name extends ResourcedKey {
        private final String mAppType;

        public Name(Context context, int resId, String appType) {
            super(context, resId);
            mAppType = appType;
        }

        /**
         * Static, so the plain "Android <release>" string can be had without an item; getValue()
         * builds on it.
         */
        public static String get() {
            return "Android " + Build.VERSION.RELEASE;
        }

        @Override
        public String getValue() {
            // A null app type leaves the plain string; e.g. release "13" and app type "host" give
            // "Android 13 host".
            return mAppType == null ? get() : get() + " " + mAppType;
        }
    }

    public static class FirmwareVersion extends ResourcedKey {
        public FirmwareVersion(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            return Build.VERSION.RELEASE;
        }
    }

    /** Empty when the device has no radio. */
    public static class BasebandVersion extends ResourcedKey {
        public BasebandVersion(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            String version = Build.getRadioVersion();
            // getRadioVersion() can return null; that becomes "" so the value is never null.
            return version == null ? "" : version;
        }
    }

    /** The first line of /proc/version. */
    public static class KenelVersion extends ResourcedKey {
        public KenelVersion(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            List<String> lines = ProcFiles.read("/proc/version");
            // ProcFiles.read returns an empty list when the file cannot be read, so that case
            // gives "" instead of an index error. Only the first line is used, trimmed.
            return lines.isEmpty() ? "" : lines.get(0).trim();
        }
    }

    public static class BuildNumber extends ResourcedKey {
        public BuildNumber(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            return Build.DISPLAY;
        }
    }
}
