/*
 * Lists installed applications as SysInfo items that all share one key, each value holding the
 * escaped label, the package name and a size. update() starts a background thread that walks the
 * installed applications. Depending on the GET_PACKAGE_SIZE permission, the reflected
 * getPackageSizeInfo method and the OS version, each item is either queued at once with size 0 or
 * queued later by a package-stats callback. mItems, mThread and the pending-request count are
 * shared by the caller, the scan thread and the callback, and after construction they are touched
 * only under mLock. hasNext() stays true until the thread has ended, no request is pending and the
 * queue is empty.
 */
package jp.co.telvezo.ore1.host.sysinfo.iterator;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import jp.co.telvezo.android.OsVersion;
import jp.co.telvezo.android.permission.PermissionUtil;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.sysinfo.IItemIterator;
import jp.co.telvezo.ore1.host.sysinfo.SysInfoAdaptor;

public class InstalledAppsIterator implements IItemIterator {

    private static final String TAG = InstalledAppsIterator.class.getSimpleName();
    /**
     * This is an instance field read by the inner item class; its third placeholder receives
     * dataSize plus codeSize.
     */
    private final String FORMAT = "label=\"%s\" package_name=\"%s\" data_size=\"%d\"";
    private static final String KEY = "03//key_mobile_installed_application";
    private final PackageManager mManager;
    private LinkedList<InstalledAppItem> mItems;
    private final Object mLock = new Object();
    private Thread mThread = null;
    private final boolean mUsesPackageNameAsLabel;
    /**
     * Counts size requests whose item has not been queued yet. It is raised once a request is made
     * and lowered in addInfo(String, long, long) when the item is queued or the lookup fails.
     */
    private int mGetPackageSizeInfoSucceededCount = 0;
    private final boolean mPermitted;
    private final Method mGetPackageSizeInfo;
    
    public InstalledAppsIterator(Context context, boolean usesPackageNameAsLabel) {
        super();
        mUsesPackageNameAsLabel = usesPackageNameAsLabel;
        String permission = Manifest.permission.GET_PACKAGE_SIZE;
        mPermitted = PermissionUtil.check(context, permission);
        if (!mPermitted) {
            Log.d(TAG, "you don't have " + permission);
        }
        mManager = context.getPackageManager();
        Method getPackageSizeInfo = null;
        try {
            // If this lookup fails, mGetPackageSizeInfo stays null and items are added with sizes
            // of 0.
            getPackageSizeInfo = mManager.getClass().getMethod("getPackageSizeInfo",
                    String.class, IPackageStatsObserver.class);
        }
        catch (SecurityException e) {
            Log.d(TAG, e.toString());
        }
        catch (NoSuchMethodException e) {
            Log.d(TAG, e.toString());
        }
        mGetPackageSizeInfo = getPackageSizeInfo;
        mItems = new LinkedList<InstalledAppItem>();
    }
    public InstalledAppsIterator(Context context) {
        this(context, false);
    }
    
    @Override
    public boolean update() {
        boolean result = false;
        synchronized (mLock) {
            // Only one scan runs at a time. While a thread is running or size results are still
            // pending, update() returns false and keeps the current items.
            if (mThread == null && mGetPackageSizeInfoSucceededCount == 0) {
                mItems.clear();
                mGetPackageSizeInfoSucceededCount = 0;
                mThread = new Thread(mTask);
                mThread.start();
                result = true;
            }
        }
        return result;
    }
    @Override
    public boolean abort() {
        return false;
    }
    
    @Override
    public boolean hasNext() {
        // This can be true while mItems is empty, in which case next() returns null.
        boolean result = false;
        synchronized (mLock) {
            result = mThread != null
                    || mGetPackageSizeInfoSucceededCount > 0
                    || mItems.size() > 0;
        }
        return result;
    }
    
    @Override
    public SysInfo.IItem next() {
        synchronized (mLock) {
            // Takes items from the head, so they come out in queue order, which for callbacks is
            // the order in which the results arrived.
            return mItems.size() <= 0 ? null : mItems.pop();
        }
    }
    
    @Override
    public void remove() {
    }
    
    /**
     * The finally block clears mThread even if the scan throws, so a later update() can start a
     * new scan once no requests are pending.
     */
    private final Runnable mTask = new Runnable() {
        @Override
        public void run() {
            try {
                addInfos();
            }
            finally {
                synchronized (mLock) {
                    mThread = null;
                }
            }
        }
    };
    
    private void addInfos() {
        List<ApplicationInfo> infos = getAppInfos();
        for (ApplicationInfo info : infos) {
            // Without GET_PACKAGE_SIZE or the size method, items are added at once with sizes of 0.
            if (!mPermitted || mGetPackageSizeInfo == null) {
                addInfo(info);
            }
            else {
                addInfo(info.packageName);
            }
        }
    }
    
    private List<ApplicationInfo> getAppInfos() {
        // GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data.
        int flags = PackageManager.GET_UNINSTALLED_PACKAGES;
        return mManager.getInstalledApplications(flags);
    }
    
    private void addInfo(ApplicationInfo info) {
        String name = getLabel(info);
        synchronized (mLock) {
            mItems.add(new InstalledAppItem(info.packageName, name, 0, 0));
        }
    }
    
    private void addInfo(String packageName) {
        try {
            // On Oreo or newer no request is made. The count is raised here and lowered again
            // inside addInfo(packageName, 0, 0), so its net change is zero and the item is queued
            // with size 0.
            if (OsVersion.isOreoOrNewer()) {
                synchronized (mLock) {
                    ++mGetPackageSizeInfoSucceededCount;
                }
                addInfo(packageName, 0, 0);
                return;
            }
            // The result comes back later through mObserver. If invoke throws, the count is not
            // raised and this method queues nothing.
            mGetPackageSizeInfo.invoke(mManager, packageName, mObserver);
            synchronized (mLock) {
                ++mGetPackageSizeInfoSucceededCount;
            }
        }
        catch (IllegalArgumentException e) {
            Log.d(TAG, e.toString());
        }
        catch (IllegalAccessException e) {
            Log.d(TAG, e.toString());
        }
        catch (InvocationTargetException e) {
            Log.d(TAG, e.toString());
        }
    }
    
    /**
     * Runs when the stats for a requested package are ready. It passes dataSize and codeSize on
     * whether or not succeeded is set.
     */
    private final IPackageStatsObserver.Stub mObserver = new IPackageStatsObserver.Stub() {
        @Override
        public void onGetStatsCompleted(PackageStats stats, boolean succeeded)
                throws RemoteException {
            addInfo(stats.packageName, stats.dataSize, stats.codeSize);
        }
    };
    
    private void addInfo(String packageName, long dataSize, long codeSize) {
        InstalledAppItem item = null;
        try {
            // Looks the package up again to get its label. If the package has gone since the scan,
            // NameNotFoundException means the item is skipped.
            ApplicationInfo info = mManager.getApplicationInfo(packageName, 0);
            String name = getLabel(info);
            item = new InstalledAppItem(packageName, name, dataSize, codeSize);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        finally {
            synchronized (mLock) {
                if (item != null) {
                    mItems.add(item);
                }
                --mGetPackageSizeInfoSucceededCount;
            }
        }
    }
    
    /**
     * When mUsesPackageNameAsLabel is set, the package name stands in for the display label and
     * getApplicationLabel is not called.
     */
    private String getLabel(ApplicationInfo info) {
        return mUsesPackageNameAsLabel ? info.packageName :
                    mManager.getApplicationLabel(info).toString();
    }
    
    private class InstalledAppItem implements SysInfo.IItem {
        private final String mValue;
        
        public InstalledAppItem(String packageName, String label,
                long dataSize, long codeSize) {
            super();
            // Example: a dataSize of 2048 and a codeSize of 1024 give data_size="3072". The label
            // and package name pass through SysInfoAdaptor.escape first.
            mValue = String.format(FORMAT,
                    SysInfoAdaptor.escape(label),
                    SysInfoAdaptor.escape(packageName),
                    dataSize + codeSize);
        }
        
        @Override
        public String getKey() {
            return KEY;
        }
        
        @Override
        public String getValue() {
            return mValue;
        }
    }
}
