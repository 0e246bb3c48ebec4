/*
 * Keeps the operator's strokes as Paths and redraws them on the floating surface. The engine's
 * press, move and release calls change the paths under the mPaths lock, then requestUpdate() posts
 * mUpdater at most once per interval. When mUpdater runs, updateSurfaceView() leads to
 * updateSurfaceViewImpl, which repaints every stored stroke. Showing, hiding and closing are
 * posted through postAction, like the redraws.
 */
package jp.co.telvezo.ore1.host.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.android.view.floating.FloatingViewManager;

/**
 * Draws the operator's strokes on the overlay. Strokes stay until clear(). A change redraws the
 * overlay once the update interval has passed, so changes within an interval are drawn together.
 */
public class FloatingPaintView extends FloatingPaintViewBase {
    private static final String TAG = "FloatingPaintView";

    /** mPaths guards itself, mPath and mUpdatePosted (press/move/release come from the engine). */
    private final List<Path> mPaths = new ArrayList<Path>();
    /** The stroke between press and release. */
    private Path mPath = null;
    /**
     * True while a redraw is posted and has not yet run; it keeps further changes from posting
     * another.
     */
    private boolean mUpdatePosted = false;

    public FloatingPaintView(FloatingViewManager manager, Context context, Handler handler) {
        super(manager, context, handler);
        // Strokes are outlined, not filled. Round caps and joins round the ends and corners of
        // each line.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    private final Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before drawing, so a change made during the redraw posts a new
            // one instead of being missed.
            synchronized (mPaths) {
                mUpdatePosted = false;
            }
            updateSurfaceView();
        }
    };

    private boolean requestUpdate() {
        synchronized (mPaths) {
            if (!mUpdatePosted) {
                // The result of postActionDelayed is kept, so if posting fails the flag stays
                // false and the next change tries again.
                mUpdatePosted = postActionDelayed(mUpdater, mUpdateIntervalMillis);
            }
            return mUpdatePosted;
        }
    }

    private boolean setVisibility(final int visibility) {
        // Posted after the base's creation of mSurfaceView, so it is there by then.
        return postAction(new Runnable() {
            @Override
            public void run() {
                mSurfaceView.setVisibility(visibility);
            }
        });
    }

    @Override
    protected boolean closeImpl() {
        // A pending redraw is dropped before the surface view is removed.
        removeAction(mUpdater);
        return postAction(new Runnable() {
            @Override
            public void run() {
                removeSurfaceView();
            }
        });
    }

    @Override
    protected boolean startImpl() {
        return setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean stopImpl() {
        return setVisibility(View.INVISIBLE);
    }

    @Override
    protected boolean pressImpl(int x, int y) {
        synchronized (mPaths) {
            // A press while a stroke is still open starts a new one; the open stroke stays in
            // mPaths as it is.
            mPath = new Path();
            mPath.moveTo(x, y);
            mPaths.add(mPath);
        }
        return requestUpdate();
    }

    @Override
    protected boolean moveImpl(int x, int y) {
        synchronized (mPaths) {
            // A move or release with no stroke open, e.g. without a press or after clear(), is
            // ignored and returns false without a redraw.
            if (mPath == null) {
                return false;
            }
            mPath.lineTo(x, y);
        }
        return requestUpdate();
    }

    @Override
    protected boolean releaseImpl(int x, int y) {
        synchronized (mPaths) {
            if (mPath == null) {
                return false;
            }
            mPath.lineTo(x, y);
            mPath = null;
        }
        return requestUpdate();
    }

    @Override
    protected boolean clearImpl() {
        synchronized (mPaths) {
            mPaths.clear();
            // Resetting mPath as well means moves of a stroke cut short by clear() are ignored
            // until the next press.
            mPath = null;
        }
        return requestUpdate();
    }

    /**
     * Draws every stroke from scratch.
     */
    @Override
    protected boolean updateSurfaceViewImpl(Canvas c) {
        // The canvas is wiped to transparent first, so erased strokes vanish and the screen shows
        // through. The lock is held while drawing, so the engine cannot change a Path during the
        // pass.
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        synchronized (mPaths) {
            for (Path path : mPaths) {
                c.drawPath(path, mPaint);
            }
        }
        return true;
    }
}
