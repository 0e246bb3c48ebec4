/*
 * Collects system-information items into a StaticItemIterator in groups (OS, hardware, CPU,
 * storage, device status), each group led by a ResourcedKey built from its resId.key(). Callers
 * chain the add methods, each of which returns this, and then call build(). Items go to the inner
 * builder in the order of the add calls. A flag per group lets each group go in at most once per
 * builder, and build() leaves those flags set.
 */
package jp.co.telvezo.ore1.host.sysinfo.iterator;

import android.content.Context;

import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;
import jp.co.telvezo.ore1.host.sysinfo.StaticItemIterator;
import jp.co.telvezo.ore1.host.sysinfo.item.Cpu;
import jp.co.telvezo.ore1.host.sysinfo.item.DeviceStatus;
import jp.co.telvezo.ore1.host.sysinfo.item.Hardware;
import jp.co.telvezo.ore1.host.sysinfo.item.Os;
import jp.co.telvezo.ore1.host.sysinfo.item.Storage;

public class BasicItemsBuilder {
    private final Context mContext;
    private final StaticItemIterator.Builder mBuilder;
    /**
     * Each flag is set once its group's items are added. Later calls for the same group return
     * without adding anything, even with a different resId or appType.
     */
    private boolean mAddedOsItems = false;
    private boolean mAddedHardwareItems = false;
    private boolean mAddedCpuItems = false;
    private boolean mAddedStorageItems = false;
    private boolean mAddedDeviceStatusItems = false;
    
    public BasicItemsBuilder(Context context) {
        super();
        mContext = context;
        mBuilder = new StaticItemIterator.Builder();
    }
    
    public BasicItemsBuilder addOsItems(Os.IResId resId) {
        // Passes a null appType on to Os.Name.
        return addOsItems(resId, null);
    }
    public BasicItemsBuilder addOsItems(Os.IResId resId, String appType) {
        if (!mAddedOsItems) {
            add(new ResourcedKey(mContext, resId.key()));
            add(new Os.Name(mContext, resId.name(), appType));
            add(new Os.FirmwareVersion(mContext, resId.firmware()));
            add(new Os.BasebandVersion(mContext, resId.baseband()));
            add(new Os.KenelVersion(mContext, resId.kernel()));
            add(new Os.BuildNumber(mContext, resId.build()));
            mAddedOsItems = true;
        }
        return this;
    }
    
    public BasicItemsBuilder addHardwareItems(Hardware.IResId resId) {
        if (!mAddedHardwareItems) {
            add(new ResourcedKey(mContext, resId.key()));
            add(new Hardware.ModelNumber(mContext, resId.modelNumber()));
            add(new Hardware.ModelName(mContext, resId.modelName()));
            add(new Hardware.Board(mContext, resId.board()));
            mAddedHardwareItems = true;
        }
        return this;
    }
    
    public BasicItemsBuilder addCpuItems(Cpu.IResId resId) {
        if (!mAddedCpuItems) {
            add(new ResourcedKey(mContext, resId.key()));
            add(new Cpu.Processor(mContext, resId.processor()));
            add(new Cpu.ClockFrequency(mContext, resId.clockFrequency()));
            mAddedCpuItems = true;
        }
        return this;
    }
    
    public BasicItemsBuilder addStorageItems(Storage.IResId resId) {
        if (!mAddedStorageItems) {
            add(new ResourcedKey(mContext, resId.key()));
            add(new Storage.Internal(mContext, resId.internal()));
            add(new Storage.External(mContext, resId.external()));
            mAddedStorageItems = true;
        }
        return this;
    }
    
    /**
     * onWifiMacAddress only decides whether the WifiMacAddress item goes in between SuExistence
     * and Battery.Status; every other item of the group is added either way. SuExistence and
     * Battery.Status get the whole resId rather than a single id from it.
     */
    public BasicItemsBuilder addDeviceStatusItems(DeviceStatus.IResId resId, boolean onWifiMacAddress) {
        if (!mAddedDeviceStatusItems) {
            add(new ResourcedKey(mContext, resId.key()));
            add(new DeviceStatus.SuExistence(mContext, resId));
            if (onWifiMacAddress) {
                add(new DeviceStatus.WifiMacAddress(mContext, resId.wifiMacAddress()));
            }
            add(new DeviceStatus.Battery.Status(mContext, resId));
            add(new DeviceStatus.Battery.Voltage(mContext, resId.batteryVoltage()));
            add(new DeviceStatus.Resolution(mContext, resId.resolution()));
            mAddedDeviceStatusItems = true;
        }
        return this;
    }
    
    /**
     * Defaults to including the Wi-Fi MAC address item.
     */
    public BasicItemsBuilder addDeviceStatusItems(DeviceStatus.IResId resId) {
        return 
                addDeviceStatusItems(resId, true);
    }
    
    /**
     * Delegates to the single StaticItemIterator.Builder held since construction. The group flags
     * are not reset, so a group already added cannot be added again after building.
     */
    public StaticItemIterator build() {
        return mBuilder.build();
    }
    
    /**
     * Every group passes its items through this one funnel to the inner builder.
     */
    private void add(SysInfo.IItem item) {
        mBuilder.add(item);
    }
}
