package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in its methods, so on SDK 35
 * WallpaperManager fails with NoClassDefFoundError without it. Never used on SDK 35.
 */
public final class WallpaperDescription {
}
