/*
 * Reads the real pixel size of a display, system bars included, into a new Point on each call.
 */
package jp.co.telvezo.android.framebuffer;

import android.graphics.Point;
import android.view.Display;

/**
 * Display size helpers for the frame buffers.
 */
public class DisplayUtility {

    /**
     * The full size of the display in pixels, including the system bars, in its current rotation.
     */
    public Point getRealSize(Display display) {
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }
}
