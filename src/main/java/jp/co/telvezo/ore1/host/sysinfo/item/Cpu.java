/*
 * Processor items whose values are read from kernel files each time getValue() is called. A
 * missing field or an unparsable number gives an empty string.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;

import java.util.List;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;

/** Processor items from /proc/cpuinfo and the cpufreq files of the first core. */
public class Cpu {
    private static final String CPUINFO = "/proc/cpuinfo";

    public interface IResId {
        int key();
        int processor();
        int clockFrequency();
    }

    /** The processor's name as the kernel gives it (ARM "Processor", x86 "model name"). */
    public static class Processor extends ResourcedKey {
        public Processor(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            // The field names are passed in this order. A null result becomes an empty string.
            String name = ProcFiles.field(CPUINFO, "Processor", "model name", "Hardware");
            return name == null ? "" : name;
        }
    }

    /** The maximum clock of the first core in MHz, else its current clock from cpuinfo. */
    public static class ClockFrequency extends ResourcedKey {
        public ClockFrequency(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            try {
                List<String> khz = ProcFiles.read(
                        "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
                if (!khz.isEmpty()) {
                    // The file gives kilohertz and the integer division truncates, so 1804800
                    // becomes "1804 MHz".
                    return Long.parseLong(khz.get(0).trim()) / 1000 + " MHz";
                }
                String mhz = ProcFiles.field(CPUINFO, "cpu MHz");
                // Falls back to cpuinfo's "cpu MHz" when the file gave no lines, rounding
                // "1995.312" to "1995 MHz".
                return mhz == null ? "" : Math.round(Double.parseDouble(mhz)) + " MHz";
            }
            catch (NumberFormatException e) {
                return "";
            }
        }
    }
}
