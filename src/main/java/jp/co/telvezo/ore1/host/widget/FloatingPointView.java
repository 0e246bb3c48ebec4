/*
 * Shows one of several views as a floating overlay pointer and moves or hides it on request. show,
 * move and hide only record the wanted form and position under mLock and raise mNeedsUpdate; after
 * start(), a runnable on the handler checks that flag at each interval and applies the latest
 * state, so calls made between ticks collapse into one update. The first time a pointer is shown,
 * a transparent view is added at overlay position (0,0) and, when it draws, reads its own screen
 * location to learn how far overlay coordinates sit from screen coordinates. It then adds the
 * pointer shifted by that offset, and later updates correct the offset from where the view really
 * lands.
 */
package jp.co.telvezo.ore1.host.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;

import jp.co.telvezo.android.framebuffer.DisplayUtility;
import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;

/**
 * オーバレイ表示に特化した実装．
 */
public class FloatingPointView implements IPointView, IInputView {
    /** 更新間隔の最大 */
    public static final long UPDATE_INTERVAL_MILLIS_MAX = 1000L;
    /** 透明度の最小 */
    public static final float ALPHA_MIN = 0.0f;
    /** 透明度の最大 */
    public static final float ALPHA_MAX = 1.0f;

    /**
     * Guards mNeedsUpdate, mVisibled, mForm, mX and mY, which the caller's thread writes and the
     * handler loop reads.
     */
    private final Object mLock = new Object();

    private final DisplayUtility displayUtil = new DisplayUtility();

    private final FloatingViewManager mManager;
    private final FloatingViewParams mParams;
    private FloatingViewParams mTransParams;
    private final Handler mHandler;
    private final View[] mViews;
    private final long mUpdateIntervalMillis;

    private boolean mHasStarted = false;
    private boolean mNeedsUpdate = false;
    private boolean mVisibled = false;
    private int mForm = -1;
    private int mX = -1;
    private int mY = -1;

    /**
     * Last position requested through showImpl, compared with the view's real screen location on
     * the next update; -1 until the first show.
     */
    private int mPreX = -1;
    private int mPreY = -1;

    /**
     * Correction added to the requested position to get overlay coordinates; reset to 0 whenever
     * the pointer view has to be added again.
     */
    private int mDx = 0;
    private int mDy = 0;

    /**
     * View shown by the last showImpl, removed when the form changes; null after hideImpl.
     */
    private View mViewActive = null;

    private TransparentView mTransView = null;

    public FloatingPointView(FloatingViewManager manager, Handler handler,
            float alpha, long updateIntervalMillis, View[] views) {
        if (manager == null) {
            throw new NullPointerException("manager must be not null.");
        }
        if (handler == null) {
            throw new NullPointerException("handler must be not null.");
        }
        // Alpha must lie in [0, 1] and the interval in (0, 1000] ms.
        if (alpha < ALPHA_MIN) {
            throw new IllegalArgumentException("alpha is too small.");
        }
        if (alpha > ALPHA_MAX) {
            throw new IllegalArgumentException("alpha is too big.");
        }
        if (updateIntervalMillis <= 0) {
            throw new IllegalArgumentException("updateIntervalMillis must be positive value.");
        }
        if (updateIntervalMillis > UPDATE_INTERVAL_MILLIS_MAX) {
            throw new IllegalArgumentException("updateIntervalMillis is too big.");
        }
        verifyViews(views);
        mManager = manager;
        mHandler = handler;
        mViews = views;
        mUpdateIntervalMillis = updateIntervalMillis;
        mParams = new FloatingViewParams();
        mParams.setAlpha(alpha);
        mParams.setGravity(Gravity.LEFT | Gravity.TOP);
        mParams.setNoLimitAllowed(true);
        mParams.setTouchable(false);

        // With an empty views array no transparent view is made, and show always fails because no
        // form index is valid.
        if (views.length >= 1) {
            mTransView = new TransparentView(views[0].getContext());
        }

        mTransParams = new FloatingViewParams();
        mTransParams.setAlpha(ALPHA_MAX);
        mTransParams.setGravity(Gravity.LEFT | Gravity.TOP);
        mTransParams.setNoLimitAllowed(true);
        mTransParams.setTouchable(false);
        mTransParams.setPosition(0, 0);

    }

    @Override
    public boolean start() {
        // Returns true if already started; otherwise returns whether the first tick could be
        // posted.
        boolean ok = true;
        if (!mHasStarted) {
            mHasStarted = true;
            ok = mHandler.post(mUpdateHandler);
        }
        return ok;
    }

    @Override
    public boolean stop() {
        boolean ok = false;
        if (mHasStarted) {
            // Stays started if the hide cannot be posted, so stop returns false and the loop keeps
            // running. Otherwise the pointer counts as hidden, so a show after start() shows it.
            if (mHandler.post(mHideHandler)) {
                mHasStarted = false;
                mHandler.removeCallbacks(mUpdateHandler);
                synchronized (mLock) {
                    mVisibled = false;
                }
                ok = true;
            }
        }
        return ok;
    }

    @Override
    public boolean show(int form, int x, int y) {
        boolean ok = false;
        // form must index mViews; a true result means the change is queued for the next tick, not
        // drawn yet.
        if (form < 0 || form >= mViews.length) {
            return ok;
        }
        synchronized (mLock) {
            // Returns false when the same form is already visible at the same position, so no
            // redundant update is queued.
            if (shouldUpdate(form, x, y)) {
                mNeedsUpdate = true;
                mVisibled = true;
                mForm = form;
                mX = x;
                mY = y;
                ok = true;
            }
        }
        return ok;
    }

    @Override
    public boolean hide() {
        boolean ok = false;
        synchronized (mLock) {
            // Returns false if the pointer is already hidden.
            if (mVisibled) {
                mNeedsUpdate = true;
                mVisibled = false;
                ok = true;
            }
        }
        return ok;
    }

    @Override
    public boolean move(int x, int y) {
        boolean ok = true;
        synchronized (mLock) {
            // Moving is only allowed while visible and keeps the current form.
            if (!mVisibled) {
                ok = false;
            } else {
                mNeedsUpdate = true;
                mX = x;
                mY = y;
            }
        }
        return ok;
    }

    private void verifyViews(View[] views) {
        if (views == null) {
            throw new IllegalArgumentException("views is null.");
        }
        for (View view : views) {
            if (view == null) {
                throw new IllegalArgumentException("views contains null.");
            }
        }
    }

    /**
     * 画面上の自身の位置からオーバレイ座標のずれを求め、ポインタのビューを追加する．
     */
    private class TransparentView extends View {

        public TransparentView(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Adds the pointer only once; for example, if this view lies at screen (0, 24), the
            // offset becomes (0, -24) and a request for (100, 100) is placed at (100, 76).
            if(!mManager.viewIsAdded(mViews[mForm])) {
                int[] location = new int[2];
                this.getLocationOnScreen(location);
                mDx = -location[0];
                mDy = -location[1];
                mParams.setPosition(mX + mDx, mY + mDy);
                mManager.addView(mViews[mForm], mParams);
            }
        }
    }

    private void showImpl() {
        final View view = mViews[mForm];
        // Switching forms removes the old view so only one pointer is on screen.
        if(view != mViewActive && mViewActive != null) {
            mManager.removeView(mViewActive);
        }
        mParams.setPosition(mX, mY);
        // For a view already on screen, any gap between where it was asked to be and where it is
        // feeds the offset: asked for x=100 but found at 110 gives mDx -10, so the next position
        // is mX - 10.
        if(mManager.viewIsAdded(view)) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            if(location[0] != mPreX || location[1] != mPreY) {
                mDx += mPreX - location[0];
                mDy += mPreY - location[1];
            }
            mParams.setPosition(mX + mDx, mY + mDy);
            mManager.updateView(view, mParams);
        } else {
            mDy = 0;
            mDx = 0;
            if(mTransView != null) {
                if(!mManager.viewIsAdded(mTransView)) {
                    mManager.addView(this.mTransView, this.mTransParams);
                }
                this.mTransView.invalidate();
            }
        }
        mPreX = mX;
        mPreY = mY;
        mViewActive = view;
    }

    /**
     * Removing every form's view and the transparent view means the next show goes through the add
     * path again and remeasures the offset.
     */
    private void hideImpl() {
        for(final View view:mViews) {
            mManager.removeView(view);
        }
        mManager.removeView(this.mTransView);
        mViewActive = null;
    }

    private boolean shouldUpdate(int form, int x, int y) {
        boolean update = false;
        if (!mVisibled || form != mForm || x != mX || y != mY) {
            update = true;
        }
        return update;
    }



    /**
     * Runs on the handler's thread and applies the latest state while holding the lock, so callers
     * cannot change it halfway through; it reposts itself after each tick until stop() removes it.
     */
    private final Runnable mUpdateHandler = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                if (mNeedsUpdate) {
                    mNeedsUpdate = false;
                    if (mVisibled) {
                        showImpl();
                    } else {
                        hideImpl();
                    }
                }
            }
            mHandler.postDelayed(mUpdateHandler, mUpdateIntervalMillis);
        }
    };

    private final Runnable mHideHandler = new Runnable() {
        @Override
        public void run() {
            // Removes the views directly; stop() has already cleared mVisibled.
            hideImpl();
        }
    };
}
