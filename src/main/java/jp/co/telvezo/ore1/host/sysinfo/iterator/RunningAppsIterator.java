/*
 * Lists the processes running on the device as system-information items. update() fills mItems
 * with one fixed-value item per process. hasNext() and next() then drain that list from the front,
 * so update() must come before reading, and items are gone once read. Every item has the same key
 * and a value built from FORMAT.
 */
package jp.co.telvezo.ore1.host.sysinfo.iterator;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.sysinfo.IItemIterator;
import jp.co.telvezo.ore1.host.sysinfo.SysInfoAdaptor;

/**
 * Lists the running app processes. update() takes the list at once; an item's label is that of
 * the process's first package, else the process name.
 */
public class RunningAppsIterator implements IItemIterator {
    private static final String TAG = "RunningAppsIterator";
    private static final String FORMAT = "label=\"%s\" process_name=\"%s\" pid=\"%d\"";
    private static final String KEY = "04//key_mobile_running_application";
    private final ActivityManager mActivityManager;
    private final PackageManager mPackageManager;
    /**
     * Filled by update() and emptied by next(). pop() takes from the head, so items come out in
     * the order of the process list.
     */
    private final LinkedList<SysInfo.IItem> mItems = new LinkedList<SysInfo.IItem>();

    public RunningAppsIterator(Context context) {
        super();
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        mPackageManager = context.getPackageManager();
    }

    @Override
    public boolean update() {
        // Cleared first, so a failed update leaves nothing behind from an earlier one.
        mItems.clear();
        List<ActivityManager.RunningAppProcessInfo> infos =
                mActivityManager.getRunningAppProcesses();
        // getRunningAppProcesses() can return null; update() then reports failure with an empty
        // list.
        if (infos == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            String label = info.processName;
            if (info.pkgList != null && info.pkgList.length > 0) {
                try {
                    // Only the first package of the process gives the label. If that package is
                    // not found, the process name stays as the label.
                    label = mPackageManager.getApplicationLabel(
                            mPackageManager.getApplicationInfo(info.pkgList[0], 0)).toString();
                }
                catch (PackageManager.NameNotFoundException e) {
                    Log.d(TAG, e.toString());
                }
            }
            // The label and process name pass through SysInfoAdaptor.escape before going between
            // FORMAT's double quotes. The value is fixed now and does not change when the process
            // does.
            final String value = String.format(FORMAT, SysInfoAdaptor.escape(label),
                    SysInfoAdaptor.escape(info.processName), info.pid);
            mItems.add(new SysInfo.IItem() {
                @Override
                public String getKey() {
                    return KEY;
                }

                @Override
                public String getValue() {
                    return value;
                }
            });
        }
        return true;
    }

    @Override
    public boolean abort() {
        return false;
    }

    @Override
    public boolean hasNext() {
        return !mItems.isEmpty();
    }

    @Override
    public SysInfo.IItem next() {
        // Returns null instead of throwing once the list is empty.
        return mItems.isEmpty() ? null : mItems.pop();
    }

    @Override
    public void remove() {
    }
}
