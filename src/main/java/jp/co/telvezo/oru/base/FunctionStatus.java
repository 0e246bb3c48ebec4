/*
 * Holds two independent parts of state: the single active exclusive function and the command flag.
 * It turns start, finish and clear notices into callback reports. Every change of either part
 * calls its own callback first, then onFunctionStatusChanged with the whole state; a notice that
 * changes nothing reports nothing. All entry points are synchronized, so callbacks run under the
 * lock in the order of the changes.
 */
package jp.co.telvezo.oru.base;

/**
 * Keeps which exclusive function runs (0 none, 1 remote control, 2 desktop paint, 3 point
 * indicator) and whether a command runs beside it, and reports every change.
 */
public class FunctionStatus {
    public interface ICallback {
        void onFunctionStatusChanged(int activeExclusiveFunction, boolean isCommandRunning);
        void onExclusiveStatusChanged(int prevStatus, int currentStatus);
        void onCommandStatusChanged(boolean prevStatus, boolean currentStatus);
    }

    private static final int NONE = 0;
    private static final int REMOTE_CONTROL = 1;
    private static final int DESKTOP_PAINT = 2;
    private static final int POINT_INDICATOR = 3;

    private final ICallback mCallback;
    private int mExclusive = NONE;
    private boolean mCommandRunning = false;

    public FunctionStatus(ICallback callback) {
        mCallback = callback;
    }

    /**
     * Starting a function replaces whichever one was active. E.g. starting desktop paint while
     * remote control runs reports onExclusiveStatusChanged(1, 2).
     */
    public synchronized void notifyRemoteControlStarted() { setExclusive(REMOTE_CONTROL); }
    public synchronized void notifyRemoteControlFinished() { finishExclusive(REMOTE_CONTROL); }
    public synchronized void notifyDesktopPaintStarted() { setExclusive(DESKTOP_PAINT); }
    public synchronized void notifyDesktopPaintFinished() { finishExclusive(DESKTOP_PAINT); }
    public synchronized void notifyPointIndicatorStarted() { setExclusive(POINT_INDICATOR); }
    public synchronized void notifyPointIndicatorFinished() { finishExclusive(POINT_INDICATOR); }
    public synchronized void notifyCommandStarted() { setCommandRunning(true); }
    public synchronized void notifyCommandFinished() { setCommandRunning(false); }

    /**
     * Back to no function and no command, reporting what changes.
     */
    public synchronized void clear() {
        // Two separate steps, so clearing both parts reports each: up to two specific callbacks
        // and two whole-state reports.
        setExclusive(NONE);
        setCommandRunning(false);
    }

    /**
     * A finish notice for a function that is no longer the active one changes nothing.
     */
    private void finishExclusive(int function) {
        // E.g. with desktop paint active, notifyRemoteControlFinished() is ignored, so a late
        // finish of a replaced function cannot end the new one.
        if (mExclusive == function) setExclusive(NONE);
    }

    private void setExclusive(int function) {
        if (mExclusive == function) return;
        int prev = mExclusive;
        mExclusive = function;
        mCallback.onExclusiveStatusChanged(prev, function);
        mCallback.onFunctionStatusChanged(mExclusive, mCommandRunning);
    }

    private void setCommandRunning(boolean running) {
        if (mCommandRunning == running) return;
        mCommandRunning = running;
        // The previous value is always the opposite of the new one, because an unchanged value has
        // already returned above.
        mCallback.onCommandStatusChanged(!running, running);
        mCallback.onFunctionStatusChanged(mExclusive, mCommandRunning);
    }
}
