/*
 * Base for a full-screen, transparent drawing overlay that takes no touches. The constructor
 * checks its arguments, builds a Paint from them and posts the creation of a PaintSurfaceView to
 * the handler, which adds the view through the FloatingViewManager. The public press, move,
 * release, start, stop and clear calls return false once close() has run; otherwise they translate
 * screen coordinates into the view's own where needed and hand off to a subclass's abstract *Impl
 * methods. Subclasses draw by calling updateSurfaceView(), which locks the surface canvas and
 * calls updateSurfaceViewImpl, and they schedule work on the same handler with the postAction
 * helpers.
 */
package jp.co.telvezo.ore1.host.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;

public abstract class FloatingPaintViewBase implements IPaintView {
    public static final int PEN_COLOR_DEFAULT = Color.RED;
    public static final int PEN_STROKE_WIDTH_DEFAULT = 5;
    public static final boolean ANTI_ALIAS_ENABLED_DEFAULT = false;
    /**
     * The allowed range for mUpdateIntervalMillis is 1 to UPDATE_INTERVAL_MILLIS_MAX inclusive.
     * The base class only stores the value for subclasses.
     */
    public static final long UPDATE_INTERVAL_MILLIS_DEFAULT = 1;
    public static final long UPDATE_INTERVAL_MILLIS_MAX = 1000;
    
    private final FloatingViewManager mManager;
    private final Context mContext;
    private final Handler mHandler;
    protected final Paint mPaint;
    protected final long mUpdateIntervalMillis;
    /**
     * Set by press and cleared by release; move is ignored unless a press came first.
     */
    private boolean mDowned = false;
    /**
     * Once set, this is never cleared. Every public call then returns false, and closeImpl runs at
     * most once.
     */
    private boolean mClosed = false;
    protected PaintSurfaceView mSurfaceView = null;
    
    public FloatingPaintViewBase(FloatingViewManager manager, Context context, Handler handler,
            int penColor, int penStrokeWidth, boolean antiAliasEnabled, long updateIntervalMillis) {
        super();
        if (manager == null) {
            throw new NullPointerException("manager must be not null.");
        }
        if (context == null) {
            throw new NullPointerException("context must be not null.");
        }
        if (handler == null) {
            throw new NullPointerException("handler must be not null.");
        }
        // A non-positive stroke width, or an interval outside 1 to 1000 ms, throws here before
        // anything is posted to the handler.
        if (penStrokeWidth <= 0) {
            throw new IllegalArgumentException("penStrokeWidth must be positive value.");
        }
        if (updateIntervalMillis <= 0) {
            throw new IllegalArgumentException("updateIntervalMillis must be positive value.");
        }
        if (updateIntervalMillis > UPDATE_INTERVAL_MILLIS_MAX) {
            throw new IllegalArgumentException("updateIntervalMillis is too big.");
        }
        mManager = manager;
        mContext = context;
        mHandler = handler;
        mUpdateIntervalMillis = updateIntervalMillis;
        mPaint = new Paint();
        mPaint.setColor(penColor);
        mPaint.setStrokeWidth(penStrokeWidth);
        mPaint.setAntiAlias(antiAliasEnabled);
        // The view is created on the handler's thread, so mSurfaceView stays null until this runs.
        // invalidateSurfaceView and adjustLocation check for that; until then press, move and
        // release take the coordinates as they are.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSurfaceView = new PaintSurfaceView(mContext);
                mSurfaceView.setVisibility(View.INVISIBLE);
                FloatingViewParams params = new FloatingViewParams();
                params.setGravity(Gravity.TOP | Gravity.LEFT);
                // The view is not touchable, so touches reach whatever lies below it; drawing
                // follows the press, move and release calls instead.
                params.setTouchable(false);
                params.setNoLimitAllowed(true);
                params.setSize(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                mManager.addView(mSurfaceView, params);
            }
        });
    }
    public FloatingPaintViewBase(FloatingViewManager manager, Context context,
            Handler handler) {
        this(manager, context, handler,
                PEN_COLOR_DEFAULT,
                PEN_STROKE_WIDTH_DEFAULT,
                ANTI_ALIAS_ENABLED_DEFAULT,
                UPDATE_INTERVAL_MILLIS_DEFAULT);
    }
    protected abstract boolean closeImpl();
    protected abstract boolean startImpl();
    protected abstract boolean stopImpl();
    protected abstract boolean pressImpl(int x, int y);
    protected abstract boolean moveImpl(int x, int y);
    protected abstract boolean releaseImpl(int x, int y);
    protected abstract boolean clearImpl();
    protected abstract boolean updateSurfaceViewImpl(Canvas c);
    
    @Override
    public boolean close() {
        boolean result = false;
        // closeImpl runs only on the first call. The base class does not remove the view itself;
        // removeSurfaceView is there for subclasses.
        if (!mClosed) {
            mClosed = true;
            result = closeImpl();
        }
        return result;
    }
    
    @Override
    public boolean start() {
        return mClosed ? false : startImpl();
    }
    
    @Override
    public boolean stop() {
        return mClosed ? false : stopImpl();
    }
    
    @Override
    public boolean press(int x, int y) {
        int[] loc = adjustLocation(x, y);
        boolean result = false;
        if (!mClosed) {
            mDowned = true;
            result = pressImpl(loc[0], loc[1]);
        }
        return result;
    }
    
    @Override
    public boolean move(int x, int y) {
        int[] loc = adjustLocation(x, y);
        return mClosed || !mDowned ? false : moveImpl(loc[0], loc[1]);
    }
    
    @Override
    public boolean release(int x, int y) {
        int[] loc = adjustLocation(x, y);
        boolean result = false;
        if (!mClosed) {
            mDowned = false;
            result = releaseImpl(loc[0], loc[1]);
        }
        return result;
    }
    
    @Override
    public boolean clear() {
        return mClosed ? false : clearImpl();
    }
    
    /**
     * Example: with the view's top-left at screen position (0, 63), a touch at (120, 300) becomes
     * (120, 237).
     */
    protected int[] adjustLocation(int x, int y) {
        int[] location = new int[2];
        if (mSurfaceView != null) {
            mSurfaceView.getLocationOnScreen(location);
        }
        location[0] = x - location[0];
        location[1] = y - location[1];
        return location;
    }
    /**
     * Both post helpers run actions on the same handler that created the view. removeAction drops
     * any pending runs of that action.
     */
    protected boolean postAction(Runnable action) {
        return mHandler.post(action);
    }
    protected boolean postActionDelayed(Runnable action, long delayMillis) {
        return mHandler.postDelayed(action, delayMillis);
    }
    protected void removeAction(Runnable action) {
        mHandler.removeCallbacks(action);
    }
    /**
     * Undoes the addView made in the runnable the constructor posts.
     */
    protected boolean removeSurfaceView() {
        return mManager.removeView(mSurfaceView);
    }
    protected boolean updateSurfaceView() {
        return invalidateSurfaceView(false);
    }
    protected boolean clearSurfaceView() {
        return invalidateSurfaceView(true);
    }
    /**
     * Returns false when the view has not been created yet, when its surface does not exist, or
     * when lockCanvas returns null.
     */
    protected boolean invalidateSurfaceView(boolean initialize) {
        return mSurfaceView == null ? false : mSurfaceView.invalidateCanvas(initialize);
    }
    /**
     * A transparent SurfaceView whose canvas can only be used between surfaceCreated and
     * surfaceDestroyed; mHolder records that window.
     */
    protected class PaintSurfaceView extends SurfaceView {
        private SurfaceHolder mHolder = null;
        private final SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mHolder = holder;
            }
            
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                    int width, int height) {
                // Redraws through updateSurfaceViewImpl on every size or format change.
                invalidateCanvas(false);
            }
            
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mHolder = null;
            }
        };
        public PaintSurfaceView(Context context) {
            super(context);
            // The TRANSPARENT pixel format lets pixels that are left clear show the screen behind
            // the overlay.
            getHolder().setFormat(PixelFormat.TRANSPARENT);
            getHolder().addCallback(mCallback);
        }
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }
        public boolean invalidateCanvas(boolean initialize) {
            boolean result = false;
            if (mHolder != null) {
                // lockCanvas can return null, for example while the surface is being torn down. In
                // that case nothing is drawn and the result stays false.
                Canvas canvas = mHolder.lockCanvas();
                if (canvas != null) {
                    if (initialize) {
                        // CLEAR mode wipes every pixel to fully transparent. drawColor with
                        // TRANSPARENT in the default mode would leave the old content in place.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    }
                    else {
                        updateSurfaceViewImpl(canvas);
                    }
                    // This must run whenever the canvas was locked; otherwise the surface stays
                    // locked and later lockCanvas calls fail.
                    mHolder.unlockCanvasAndPost(canvas);
                    result = true;
                }
            }
            return result;
        }
    }
}
