package jp.co.telvezo.oru.util;

/**
 * An elapsed time in milliseconds, split into whole hours, minutes and seconds for display.
 */
public class Duration {
    private long mMillis = 0;

    public void update(long millis) {
        mMillis = millis;
    }

    public long getTotalHours() { return mMillis / 3600000; }
    public long getMinutes() { return mMillis / 60000 % 60; }
    public long getSeconds() { return mMillis / 1000 % 60; }
}
