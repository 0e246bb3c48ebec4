/*
 * Clears the wallpaper while the desktop is shared and puts it back afterwards. onStarted() saves
 * the current system wallpaper as a Bitmap through the callback and sets a black one. onStopped()
 * sets the saved Bitmap back and resets the callback's state. The callback's cleared flag keeps a
 * second start from saving the black wallpaper over the real one, and makes a stop do nothing when
 * nothing was cleared.
 */
package jp.co.telvezo.oru.peer;

import android.app.Service;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

/**
 * Sharing of the desktop with the operator. The frames go through the session's frame buffer;
 * here the wallpaper of the main session's device is cleared while it is shared and restored after.
 * The saved wallpaper and the cleared flag are kept by the callback, so they outlive a reconnect.
 */
public class DesktopSharing {
    private static final String TAG = "DesktopSharing";

    public interface ICallback {
        Bitmap getBitmap();
        void setBitmap(Bitmap bitmap);
        void setWallpaperClear(boolean clear);
        boolean isWallpaperClear();
        boolean isRemoteSupport(Object param);
    }

    public static class DesktopSharingParam {
        /** Whether the wallpaper is cleared while the desktop is shared. */
        public boolean clearsWallpaper = true;
    }

    private final Service mService;
    private final ICallback mCallback;
    private final Object mParam;
    private final DesktopSharingParam mSharingParam;

    public DesktopSharing(Service service, ICallback callback, Object param, DesktopSharingParam sharingParam) {
        if (service == null) {
            throw new IllegalArgumentException("service must be not null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must be not null.");
        }
        mService = service;
        mCallback = callback;
        mParam = param;
        // A null sharing param gives the default, which clears the wallpaper.
        mSharingParam = sharingParam != null ? sharingParam : new DesktopSharingParam();
    }

    /**
     * Sets bitmap as the system wallpaper; onStopped() calls it with the Bitmap the callback
     * saved.
     */
    public void restoreWallpaper(Bitmap bitmap) throws IOException {
        WallpaperManager.getInstance(mService).setBitmap(bitmap);
    }

    /** Saves the wallpaper, then clears it. Nothing is cleared when it cannot be saved. */
    void onStarted() {
        Log.d(TAG, "onStarted");
        // Returns without change when clearing is turned off, when isRemoteSupport rejects the
        // param, or when the wallpaper is already cleared. The last check keeps a start after a
        // reconnect from saving the black wallpaper as the original.
        if (!mSharingParam.clearsWallpaper || !mCallback.isRemoteSupport(mParam) || mCallback.isWallpaperClear()) {
            return;
        }
        WallpaperManager wm = WallpaperManager.getInstance(mService);
        try {
            ParcelFileDescriptor fd = wm.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
            // A null descriptor means there is no wallpaper image to read, so nothing is saved and
            // nothing is cleared.
            if (fd == null) {
                return;
            }
            Bitmap saved;
            try {
                saved = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
            } finally {
                fd.close();
            }
            if (saved == null) {
                return;
            }
            // The wallpaper is replaced by a 1x1 bitmap erased to black.
            Bitmap clear = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            clear.eraseColor(Color.BLACK);
            wm.setBitmap(clear);
            // The saved Bitmap and the flag are stored only after setBitmap succeeds, so a failure
            // leaves the callback's state as it was.
            mCallback.setBitmap(saved);
            mCallback.setWallpaperClear(true);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, e.toString());
        }
    }

    void onStopped() {
        Log.d(TAG, "onStopped");
        // clearsWallpaper is not checked here; the cleared flag alone tells whether there is a
        // saved wallpaper to put back.
        if (!mCallback.isRemoteSupport(mParam) || !mCallback.isWallpaperClear()) {
            return;
        }
        try {
            restoreWallpaper(mCallback.getBitmap());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        mCallback.setBitmap(null);
        mCallback.setWallpaperClear(false);
    }
}
