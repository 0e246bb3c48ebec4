/*
 * Holds the timing that tasks read: the initial wait before the first try, the interval between
 * tries, and the try limit. The limit is package-private, read only through
 * BaseTask.shouldContinueTask.
 */
package jp.co.telvezo.oru.task;

/**
 * Timing of a task: how long it waits for an abort before its first try, the wait between tries,
 * and the most tries it makes (0 for no limit).
 */
public class Config {
    private final long mWaitMsForAbort;
    private final long mRetryIntervalMs;
    private final int mMaxTries;

    public Config(long waitMsForAbort, long retryIntervalMs, int maxTries) {
        mWaitMsForAbort = waitMsForAbort;
        mRetryIntervalMs = retryIntervalMs;
        mMaxTries = maxTries;
    }

    public long getWaitMsForAbort() { return mWaitMsForAbort; }
    public long getRetryIntervalMs() { return mRetryIntervalMs; }
    /**
     * In shouldContinueTask, a value of 0 or less means no limit.
     */
    int getMaxTries() { return mMaxTries; }
}
