/*
 * Context backed by an installed content provider; it is available when the authority resolves.
 * Each session gets a ProviderFrameBuffer, which decodes one screen image from the provider per
 * update(). BitmapFrameBuffer then scales and publishes that image. Input and power are the
 * do-nothing versions from FrameBufferSession.
 */
package jp.co.telvezo.oda.rcs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import jp.co.telvezo.android.framebuffer.BitmapFrameBuffer;
import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.oda.FrameBufferSession;
import jp.co.telvezo.oda.IOdaSession;

/**
 * For a device with a remote-control service (RCS): a privileged companion app whose content
 * provider hands out the current screen as an image (content://AUTHORITY/screen). Available only
 * when that provider is installed.
 */
public class OdaContextRcs implements IOdaContext {
    private static final String TAG = "OdaContextRcs";
    private static final String AUTHORITY = "jp.co.telvezo.rcs";
    private static final Uri SCREEN_URI = Uri.parse("content://" + AUTHORITY + "/screen");

    private final Context mContext;

    public OdaContextRcs(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must be not null.");
        }
        mContext = context;
    }

    @Override
    public IOdaSession create() {
        return new FrameBufferSession(new ProviderFrameBuffer(mContext));
    }

    @Override
    public boolean isAvailable() {
        // resolveContentProvider returns null when no installed package declares the authority.
        return mContext.getPackageManager().resolveContentProvider(AUTHORITY, 0) != null;
    }

    /**
     * Reads a new picture of the screen from the provider on each update.
     */
    private static class ProviderFrameBuffer extends BitmapFrameBuffer {
        private final Context mContext;

        ProviderFrameBuffer(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        protected Bitmap capture() {
            // Try-with-resources closes the stream whether decoding succeeds or not.
            try (InputStream in = mContext.getContentResolver().openInputStream(SCREEN_URI)) {
                // decodeStream returns null for data it cannot decode. A null result makes
                // update() keep the previous picture.
                return in == null ? null : BitmapFactory.decodeStream(in);
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "capture() " + e);
                return null;
            }
        }
    }
}
