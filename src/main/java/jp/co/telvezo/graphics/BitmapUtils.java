package jp.co.telvezo.graphics;

import android.graphics.Bitmap;

import java.nio.Buffer;

/**
 * Bitmapの各種操作を扱うクラス.
 *
 */
public class BitmapUtils {

    /**
     * Implemented in native code. The library that provides it must be loaded before the first
     * call, or UnsatisfiedLinkError is thrown.
     */
    public static native boolean rotatePixelsToBitmap(Bitmap bitmap, Buffer bytes, int width,
                                                      int height, int rowBytes, int rotationDegrees);

    /**
     * Copy pixel buffer to Bitmap
     *
     * @param bitmap        output bitmap
     * @param pixels       input pixel buffer
     * @param length
     * @return
     */
    public static native boolean copyPixelsToBitmap(Bitmap bitmap, Buffer pixels, int length);
}
