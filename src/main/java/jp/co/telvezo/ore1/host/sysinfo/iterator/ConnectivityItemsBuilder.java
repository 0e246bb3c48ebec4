/*
 * Assembles the network group for the system information as a StaticItemIterator. It holds a plain
 * ResourcedKey heading for resId.key(), then the Type and Subtype items, in that order. The items
 * query the network only when their values are asked for.
 */
package jp.co.telvezo.ore1.host.sysinfo.iterator;

import android.content.Context;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;
import jp.co.telvezo.ore1.host.sysinfo.StaticItemIterator;
import jp.co.telvezo.ore1.host.sysinfo.item.NetworkType;

/** The network group: its heading and the active network's type and subtype. */
public class ConnectivityItemsBuilder {
    public static StaticItemIterator build(Context context, NetworkType.IResId resId) {
        return new StaticItemIterator.Builder()
                .add(new ResourcedKey(context, resId.key()))
                .add(new NetworkType.Type(context, resId.type()))
                .add(new NetworkType.Subtype(context, resId.subtype()))
                .build();
    }
}
