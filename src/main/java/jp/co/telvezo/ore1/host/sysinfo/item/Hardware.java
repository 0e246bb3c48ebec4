/*
 * Supplies the device-model values of the system information. Each nested class is a ResourcedKey
 * built from a Context and a resource id, and its getValue() reads a Build field again on every
 * call. IResId lists the resource ids a caller passes: one for the group's key and one per item.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.os.Build;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;

/** Device model items. */
public class Hardware {
    public interface IResId {
        int key();
        int modelNumber();
        int modelName();
        int board();
    }

    public static class ModelNumber extends ResourcedKey {
        public ModelNumber(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            return Build.MODEL;
        }
    }

    /** The maker and the product name. */
    public static class ModelName extends ResourcedKey {
        public ModelName(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            // The two fields are joined with one space, e.g. maker "acme" and product "x1" give
            // "acme x1".
            return Build.MANUFACTURER + " " + Build.PRODUCT;
        }
    }

    public static class Board extends ResourcedKey {
        public Board(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            return Build.BOARD;
        }
    }
}
