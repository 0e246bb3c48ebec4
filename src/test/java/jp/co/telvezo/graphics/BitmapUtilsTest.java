package jp.co.telvezo.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * rotatePixelsToBitmap as OdaContextEnterprise calls it: (bitmap, RGBA_8888 buffer, width, height,
 * row bytes, clockwise degrees).
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {
    private static final int W = 3;
    private static final int H = 2;
    private static final int STRIDE = W * 4 + 4;

    private static int color(int x, int y) {
        return 0xFF000000 | (x * 50 + 10) << 16 | (y * 60 + 20) << 8 | (x + y * 3 + 1);
    }

    @Test
    public void copiesAndRotatesPixels() {
        System.loadLibrary("oda_svc");
        ByteBuffer buffer = ByteBuffer.allocateDirect(STRIDE * H);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int c = color(x, y);
                buffer.position(y * STRIDE + x * 4);
                buffer.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
            }
        }
        buffer.position(0);

        Bitmap upright = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        assertTrue(BitmapUtils.rotatePixelsToBitmap(upright, buffer, W, H, STRIDE, 0));
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                assertEquals(Integer.toHexString(color(x, y)), Integer.toHexString(upright.getPixel(x, y)));
            }
        }

        Bitmap turned = Bitmap.createBitmap(H, W, Bitmap.Config.ARGB_8888);
        assertTrue(BitmapUtils.rotatePixelsToBitmap(turned, buffer, W, H, STRIDE, 90));
        for (int y = 0; y < W; y++) {
            for (int x = 0; x < H; x++) {
                // clockwise: the source's bottom-left pixel lands top-left
                assertEquals(Integer.toHexString(color(y, H - 1 - x)), Integer.toHexString(turned.getPixel(x, y)));
            }
        }
    }
}
