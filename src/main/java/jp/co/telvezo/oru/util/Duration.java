/*
 * Holds one elapsed time, set by update, and splits it into parts for display.
 */
package jp.co.telvezo.oru.util;

import android.text.format.DateUtils;

/**
 * An elapsed time in milliseconds, split into whole hours, minutes and seconds for display.
 */
public class Duration {
    private long mMillis = 0;

    public void update(long millis) {
        mMillis = millis;
    }

    public long getTotalHours() { return mMillis / DateUtils.HOUR_IN_MILLIS; }
    /**
     * For example, 3,725,000 ms gives 1 total hour, 2 minutes and 5 seconds. Hours are not
     * wrapped, so 25 hours stay 25.
     */
    public long getMinutes() { return mMillis / DateUtils.MINUTE_IN_MILLIS % 60; }
    public long getSeconds() { return mMillis / DateUtils.SECOND_IN_MILLIS % 60; }
}
