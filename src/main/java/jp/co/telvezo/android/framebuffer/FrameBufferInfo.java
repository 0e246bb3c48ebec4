/*
 * A mutable record of a monitor's size and pixel layout. getMonitorInfo() and start() fill it, and
 * copy() duplicates it.
 */
package jp.co.telvezo.android.framebuffer;

import java.io.FileDescriptor;

/**
 * What a frame buffer reports about a monitor: size, pixel layout and where the pixels live.
 */
public class FrameBufferInfo {
    public int width;
    public int height;
    /** Bits per pixel. */
    public int bpp;
    public int pixelFormat;
    public int orientation;
    /** Bytes per row, 0 when rows are not padded. */
    public int stride;
    /** Buffer size in bytes, -1 when unknown. */
    public int size;
    /** The device buffer, null when the pixels come as a Bitmap. */
    public FileDescriptor fd;
    public boolean bufferIsScaled;
    public boolean bufferIsRotated;

    /**
     * Copies every field. fd is shared by reference, so both records then point to the same
     * descriptor.
     */
    public void copy(FrameBufferInfo src) {
        width = src.width;
        height = src.height;
        bpp = src.bpp;
        pixelFormat = src.pixelFormat;
        orientation = src.orientation;
        stride = src.stride;
        size = src.size;
        fd = src.fd;
        bufferIsScaled = src.bufferIsScaled;
        bufferIsRotated = src.bufferIsRotated;
    }
}
