/*
 * Turns the pictures a subclass's capture() returns into a frame buffer the engine polls. start()
 * records the real screen size and clears the current picture. Each update() first rereads the
 * size and returns the size-changed code if the width or height differs. Otherwise it captures,
 * scales by the factor from setScale(), and publishes the result with the dirty flag under mLock.
 * getBitmap() hands out the latest picture and clears the flag, and stop() drops the picture.
 */
package jp.co.telvezo.android.framebuffer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * A frame buffer filled with pictures of the whole screen that the subclass captures. update()
 * takes a new picture, scaled by setScale(); getBitmap() returns the latest one.
 */
public abstract class BitmapFrameBuffer implements IFrameBufferFromBitmap {
    /** The size changed since start(); the engine starts again. */
    private static final int ERROR_SIZE_CHANGED = 7;

    private final WindowManager mWindowManager;
    private final DisplayUtility mDisplayUtility = new DisplayUtility();
    private final Object mLock = new Object();
    /**
     * Holds the size recorded by start(), which update() compares against. A rotation from
     * 1080x2340 to 2340x1080 therefore returns 7, and before any start() the recorded size is 0x0.
     */
    private final FrameBufferInfo mInfoOnStart = new FrameBufferInfo();
    /**
     * Scratch record that every update() overwrites, kept so that no new object is made per frame.
     */
    private final FrameBufferInfo mInfoTmp = new FrameBufferInfo();
    private double mScale = 1.0;
    private Bitmap mBitmap = null;
    /**
     * Set by update() when it publishes a picture, and cleared by getBitmap(), start() and stop().
     * It is guarded by mLock together with mBitmap.
     */
    private boolean mDirty = false;

    protected BitmapFrameBuffer(Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The whole screen at its real size, or null when there is no new picture.
     */
    protected abstract Bitmap capture();

    @Override
    public int connect() {
        return 0;
    }

    @Override
    public int shutdown() {
        return 0;
    }

    @Override
    public int setScale(double scale) {
        mScale = scale;
        return 0;
    }

    @Override
    public int getMonitorInfo(int monitorIndex, FrameBufferInfo outInfo) {
        Point p = mDisplayUtility.getRealSize(mWindowManager.getDefaultDisplay());
        // The same layout as OdaContextEnterprise reports: 32-bit pixels handed over as a Bitmap.
        outInfo.width = p.x;
        outInfo.height = p.y;
        outInfo.bpp = 32;
        outInfo.pixelFormat = 14;
        outInfo.orientation = 0;
        outInfo.stride = 0;
        outInfo.size = -1;
        outInfo.fd = null;
        outInfo.bufferIsScaled = false;
        outInfo.bufferIsRotated = false;
        return 0;
    }

    @Override
    public int start(int monitorIndex, FrameBufferInfo outInfo) {
        getMonitorInfo(monitorIndex, outInfo);
        synchronized (mLock) {
            mInfoOnStart.copy(outInfo);
            mBitmap = null;
            mDirty = false;
        }
        return 0;
    }

    @Override
    public int stop() {
        synchronized (mLock) {
            mBitmap = null;
            mDirty = false;
        }
        return 0;
    }

    @Override
    public int update() {
        getMonitorInfo(0, mInfoTmp);
        if (mInfoTmp.width != mInfoOnStart.width || mInfoTmp.height != mInfoOnStart.height) {
            return ERROR_SIZE_CHANGED;
        }
        // Capture and scaling run outside mLock, so getBitmap() and isDirty() never wait for a
        // frame. A null picture keeps the previous one and its dirty state.
        Bitmap screen = capture();
        if (screen != null) {
            // The cast truncates, so a scale of 0.5 on 1080x2340 gives 540x1170.
            // createScaledBitmap rejects a side of 0, so the scale must keep both sides at least
            // one pixel.
            Bitmap scaled = Bitmap.createScaledBitmap(screen,
                    (int) (mScale * mInfoTmp.width), (int) (mScale * mInfoTmp.height), false);
            synchronized (mLock) {
                mBitmap = scaled;
                mDirty = true;
            }
        }
        return 0;
    }

    @Override
    public Bitmap getBitmap() {
        synchronized (mLock) {
            mDirty = false;
            return mBitmap;
        }
    }

    @Override
    public boolean isDirty() {
        synchronized (mLock) {
            return mDirty;
        }
    }
}
