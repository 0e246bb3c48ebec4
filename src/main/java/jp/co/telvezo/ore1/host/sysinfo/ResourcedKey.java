/*
 * Item whose key is a string resource read once at construction and whose value is empty unless a
 * subclass overrides it.
 */
package jp.co.telvezo.ore1.host.sysinfo;

import android.content.Context;

import jp.co.telvezo.orcp1.host.SysInfo;

/**
 * An item whose key is the string resource resId and whose value is empty: the heading of a
 * group. The items of ...sysinfo.item extend it and give their value.
 */
public class ResourcedKey implements SysInfo.IItem {
    private final String mKey;

    public ResourcedKey(Context context, int resId) {
        super();
        // Resolved now, so a later locale change does not change the key.
        mKey = context.getString(resId);
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public String getValue() {
        return "";
    }
}
