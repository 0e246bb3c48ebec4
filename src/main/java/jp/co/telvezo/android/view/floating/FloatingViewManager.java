/*
 * Wraps WindowManager so that each overlay view is attached at most once. mViews records what is
 * attached and is consulted before any update or removal. It changes only under the instance lock.
 */
package jp.co.telvezo.android.view.floating;

import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Adds, moves and removes overlay views through the WindowManager, and keeps which views it has
 * added. Call it on the thread that owns the views.
 */
public class FloatingViewManager {
    private static final String TAG = "FloatingViewManager";

    private final WindowManager mWindowManager;
    /**
     * Membership uses View's equals and hashCode. Holding a view here keeps it reachable until
     * removeView().
     */
    private final Set<View> mViews = new HashSet<View>();

    public FloatingViewManager(WindowManager windowManager) {
        if (windowManager == null) {
            throw new NullPointerException("windowManager must be not null.");
        }
        mWindowManager = windowManager;
    }

    /**
     * Does nothing for a view already added.
     */
    public synchronized void addView(View view, FloatingViewParams params) {
        if (mViews.contains(view)) {
            Log.d(TAG, "addView() already added");
            return;
        }
        // The view is recorded only after WindowManager accepts it, so a throw from addView leaves
        // it unrecorded.
        mWindowManager.addView(view, params.toLayoutParams());
        mViews.add(view);
    }

    /**
     * Does nothing for a view not added.
     */
    public synchronized void updateView(View view, FloatingViewParams params) {
        if (mViews.contains(view)) {
            mWindowManager.updateViewLayout(view, params.toLayoutParams());
        }
    }

    /**
     * @return false when the view was not added (including null)
     */
    public synchronized boolean removeView(View view) {
        // The view leaves the set before the WindowManager call. A null or unknown view returns
        // false without touching the WindowManager.
        if (!mViews.remove(view)) {
            return false;
        }
        mWindowManager.removeView(view);
        return true;
    }

    public synchronized boolean viewIsAdded(View view) {
        return mViews.contains(view);
    }
}
