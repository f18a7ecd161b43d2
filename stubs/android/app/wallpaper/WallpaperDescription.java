// Stand-in for the SDK 36 class android.app.wallpaper.WallpaperDescription, which Robolectric 4.18.1's
// wallpaper shadow names but android-all 15 lacks; without it setWallpaper throws NoClassDefFoundError.
package android.app.wallpaper;

public final class WallpaperDescription {
    /**
     * Always null here, unlike the SDK class, which returns the crop hints its description holds.
     */
    public android.util.SparseArray<android.graphics.Rect> getCropHints() {
        return null;
    }
}
