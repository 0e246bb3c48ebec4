/*
 * Base for retrying tasks run on a worker thread. Subclasses pause with waitForAbort and bound
 * their loops with shouldContinueTask, while abort() from another thread sets a flag under mLock
 * and wakes the waiting thread. The flag never resets, so once aborted, a task stays aborted.
 */
package jp.co.telvezo.oru.task;

/**
 * A task run on its own thread that another thread may abort. The task waits through
 * waitForAbort(), which returns early once aborted, and counts its tries against the Config.
 */
public abstract class BaseTask implements Runnable {
    private final Config mConfig;
    private final Object mLock = new Object();
    private boolean mAborted = false;

    protected BaseTask(Config config) {
        if (config == null) throw new IllegalArgumentException("config is null.");
        mConfig = config;
    }

    /**
     * Marks the task aborted and wakes a waitForAbort() in progress. Later waits return at once.
     */
    public void abort() {
        synchronized (mLock) {
            mAborted = true;
            mLock.notifyAll();
        }
    }

    /**
     * Waits up to ms milliseconds; true when the task is, or becomes, aborted.
     */
    protected boolean waitForAbort(long ms) {
        // A deadline taken from nanoTime, which does not jump with the wall clock, makes an early
        // wakeup wait only for the time left: with ms 500, waking after 200 leaves 300. With ms 0
        // the loop is skipped and the flag is returned at once, which subclasses use as a check.
        long end = System.nanoTime() / 1000000 + ms;
        synchronized (mLock) {
            long left = ms;
            while (!mAborted && left > 0) {
                try {
                    mLock.wait(left);
                } catch (InterruptedException e) {
                    // The interrupt status is restored and the wait ends early; the return value
                    // still reports only whether abort() was called.
                    Thread.currentThread().interrupt();
                    break;
                }
                left = end - System.nanoTime() / 1000000;
            }
            return mAborted;
        }
    }

    /**
     * True while tries has not passed the Config's maximum.
     */
    protected boolean shouldContinueTask(int tries) {
        // With maxTries 3, tries 1 to 3 run and try 4 stops the loop. A maxTries of 0 or less
        // never stops it.
        return mConfig.getMaxTries() <= 0 || tries <= mConfig.getMaxTries();
    }
}
