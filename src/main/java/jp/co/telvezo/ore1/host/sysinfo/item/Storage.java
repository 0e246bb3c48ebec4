/*
 * Shows the free and total space of the internal data directory and of the primary external
 * storage. Both items call space(), which queries the file system with StatFs each time getValue()
 * runs. It formats both byte counts with Formatter for the item's Context. External first checks
 * the mount state.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;

/** Free and total space, as "free / total". */
public class Storage {
    public interface IResId {
        int key();
        int internal();
        int external();
    }

    private static String space(Context context, File dir) {
        StatFs stat = new StatFs(dir.getPath());
        // The available size comes first, then " / ", then the total size.
        return Formatter.formatFileSize(context, stat.getAvailableBytes()) + " / "
                + Formatter.formatFileSize(context, stat.getTotalBytes());
    }

    public static class Internal extends ResourcedKey {
        private final Context mContext;

        public Internal(Context context, int resId) {
            super(context, resId);
            mContext = context;
        }

        @Override
        public String getValue() {
            return space(mContext, Environment.getDataDirectory());
        }
    }

    /** Empty while no external storage is mounted. */
    public static class External extends ResourcedKey {
        private final Context mContext;

        public External(Context context, int resId) {
            super(context, resId);
            mContext = context;
        }

        @Override
        public String getValue() {
            // Any state but MEDIA_MOUNTED, including a read-only mount, gives "", so StatFs is
            // only built on a mounted volume.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return "";
            }
            return space(mContext, Environment.getExternalStorageDirectory());
        }
    }
}
