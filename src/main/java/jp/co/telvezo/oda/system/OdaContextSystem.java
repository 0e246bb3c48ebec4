/*
 * Context for a privileged install, available only when both permissions are granted. On start(),
 * each session's MirrorFrameBuffer creates an ImageReader sized to the real screen and an
 * auto-mirroring virtual display that draws into it. BitmapFrameBuffer's update() then calls
 * capture(), which takes the newest image, copies its padded rows and crops them to the screen.
 * start(), stop() and capture() lock the same instance, so the reader is never closed while a
 * frame is being copied.
 */
package jp.co.telvezo.oda.system;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;

import jp.co.telvezo.android.framebuffer.BitmapFrameBuffer;
import jp.co.telvezo.android.framebuffer.FrameBufferInfo;
import jp.co.telvezo.android.permission.PermissionUtil;
import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.oda.FrameBufferSession;
import jp.co.telvezo.oda.IOdaSession;

/**
 * For the app installed as a system app: it mirrors the screen into a virtual display of its own
 * (CAPTURE_VIDEO_OUTPUT), and the engine injects the operator's input with the app's
 * INJECT_EVENTS. Available only when both platform permissions are granted.
 */
public class OdaContextSystem implements IOdaContext {
    private static final String TAG = "OdaContextSystem";
    private static final String CAPTURE_VIDEO_OUTPUT = "android.permission.CAPTURE_VIDEO_OUTPUT";
    private static final String INJECT_EVENTS = "android.permission.INJECT_EVENTS";

    private final Context mContext;

    public OdaContextSystem(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must be not null.");
        }
        mContext = context;
    }

    @Override
    public IOdaSession create() {
        return new FrameBufferSession(new MirrorFrameBuffer(mContext));
    }

    @Override
    public boolean isAvailable() {
        // Both permissions must be granted; a device that grants only one gives no session.
        return PermissionUtil.check(mContext, CAPTURE_VIDEO_OUTPUT)
                && PermissionUtil.check(mContext, INJECT_EVENTS);
    }

    /**
     * A virtual display mirroring the screen into an ImageReader while started.
     */
    private static class MirrorFrameBuffer extends BitmapFrameBuffer {
        private final DisplayManager mDisplayManager;
        /**
         * Read once at construction, so the virtual display keeps this density even if it changes
         * later.
         */
        private final int mDensityDpi;
        private ImageReader mImageReader = null;
        private VirtualDisplay mVirtualDisplay = null;

        MirrorFrameBuffer(Context context) {
            super(context);
            mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            mDensityDpi = context.getResources().getDisplayMetrics().densityDpi;
        }

        @Override
        public synchronized int start(int monitorIndex, FrameBufferInfo outInfo) {
            // Releases any display and reader left by an earlier start(), so a second start() does
            // not leave a second mirror running.
            release();
            // super.start() first fills outInfo with the real screen size, which the reader and
            // display below are sized from.
            int ret = super.start(monitorIndex, outInfo);
            // Allows up to two images in the queue, which acquireLatestImage() needs in order to
            // discard an older frame and keep the newest.
            mImageReader = ImageReader.newInstance(outInfo.width, outInfo.height,
                    PixelFormat.RGBA_8888, 2);
            // AUTO_MIRROR makes the display show the default display's content, since nothing else
            // draws into it.
            mVirtualDisplay = mDisplayManager.createVirtualDisplay(TAG, outInfo.width,
                    outInfo.height, mDensityDpi, mImageReader.getSurface(),
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR);
            return ret;
        }

        @Override
        public synchronized int stop() {
            release();
            return super.stop();
        }

        @Override
        protected synchronized Bitmap capture() {
            // Null before start() or after stop(), and when no new frame has arrived. In those
            // cases update() keeps the previous picture.
            Image image = mImageReader == null ? null : mImageReader.acquireLatestImage();
            if (image == null) {
                return null;
            }
            try {
                // Rows may be padded: copy whole rows, then cut the screen out of them.
                Image.Plane plane = image.getPlanes()[0];
                // Example: a 1080-pixel-wide screen with a 4352-byte row stride and 4 bytes per
                // pixel gives a 1088-pixel-wide bitmap, so the buffer is copied row for row. The
                // crop below then keeps the left 1080 columns.
                Bitmap rows = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(),
                        image.getHeight(), Bitmap.Config.ARGB_8888);
                rows.copyPixelsFromBuffer(plane.getBuffer());
                return Bitmap.createBitmap(rows, 0, 0, image.getWidth(), image.getHeight());
            } finally {
                // Closing returns the image to the reader. Without it, the two slots fill and no
                // further frames arrive.
                image.close();
            }
        }

        private void release() {
            // The display is released first, so nothing draws into the reader's surface after the
            // surface is closed.
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
        }
    }
}
