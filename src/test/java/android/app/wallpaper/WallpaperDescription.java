package android.app.wallpaper;

/**
 * Test class path only: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 type in its
 * signatures, so WallpaperManager cannot initialize on SDK 35 without it (robolectric issue 11520).
 */
public final class WallpaperDescription {
}
