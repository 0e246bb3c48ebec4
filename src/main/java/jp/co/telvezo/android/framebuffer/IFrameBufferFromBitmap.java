/*
 * Adds the Bitmap read path and a dirty flag, so the engine can skip frames it has already read.
 */
package jp.co.telvezo.android.framebuffer;

import android.graphics.Bitmap;

/**
 * A frame buffer whose pixels are read as a Bitmap.
 */
public interface IFrameBufferFromBitmap extends IFrameBuffer {
    Bitmap getBitmap();
    /** True when getBitmap() has content the engine has not read yet. */
    boolean isDirty();
}
