/*
 * Sets a bitmap as the lock screen wallpaper only, leaving the home screen wallpaper unchanged.
 */
package app.kiosk;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import java.io.IOException;

public abstract class WallpaperHelper {

    // Solo pantalla de bloqueo (FLAG_LOCK).
    public static void applyWallpaper(WallpaperManager manager, Bitmap bitmap) throws IOException {
        // A null crop hint uses the whole bitmap, and true allows the wallpaper to be backed up.
        manager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
    }
}
