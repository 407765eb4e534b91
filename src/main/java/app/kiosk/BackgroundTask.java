/*
 * Bundles several small jobs in one Runnable, picked by type: loading the app page, answering a
 * WebView camera request, opening the lost-device screen, setting the wallpaper from a URL, and
 * the periodic work of a Segundoplano service. owner is the object each job acts on and argument
 * is its input. Each case casts both to the types it needs, so the type must match the objects
 * given.
 */
package app.kiosk;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;

import mx.com.sellero.cati.MainActivity;
import mx.com.sellero.cati.Perdido;
import mx.com.sellero.cati.Segundoplano;

public final class BackgroundTask
implements Runnable {
    public final int type;
    public final Object owner;
    public final Object argument;

    /**
     * owner comes first and argument second, the reverse of the String-and-Context constructor.
     */
    public BackgroundTask(Object owner, Object argument, int type) {
        this.type = type;
        this.owner = owner;
        this.argument = argument;
    }

    /**
     * Always builds the wallpaper job, type 3, from the image URL and a context.
     */
    public BackgroundTask(String imageUrl, Context context) {
        this.type = 3;
        this.argument = imageUrl;
        this.owner = context;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                MainActivity mainActivity = (MainActivity) owner;
                WebView webView = mainActivity.webView;
                if (webView != null) {
                    // argument is the server base, to which app/tv.html is appended on TV devices
                    // and app/ elsewhere.
                    webView.loadUrl((String) argument
                            + (MainActivity.isTvDevice(mainActivity) ? "app/tv.html" : "app/"));
                }
                return;
            }
            case 1: {
                MainActivity mainActivity = ((FileChromeClient) owner).activity;
                int permission = mainActivity.checkSelfPermission(Manifest.permission.CAMERA);
                PermissionRequest permissionRequest = (PermissionRequest) argument;
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    // The grant covers every resource the page asked for, not only the camera.
                    permissionRequest.grant(permissionRequest.getResources());
                } else {
                    // Answered once the user decides on the camera permission
                    mainActivity.pendingPermissionRequest = permissionRequest;
                    mainActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 12);
                }
                return;
            }
            case 2: {
                Activity activity = (Activity) owner;
                SharedPreferences.Editor editor = MainActivity.getPrefs(activity).edit();
                String mensaje = (String) argument;
                // The message is saved before the screen opens, so it is kept even if starting
                // Perdido fails, which is ignored.
                editor.putString("mv_mensaje", mensaje).apply();
                Intent intent = new Intent(activity, Perdido.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("mensaje", mensaje);
                try {
                    activity.startActivity(intent);
                }
                catch (Exception exception) {
                }
                return;
            }
            case 3: {
                String imageUrl = (String) argument;
                Context context = (Context) owner;
                // Any download, decode or wallpaper error is silently dropped, and a null bitmap
                // from data that is not an image leaves the wallpaper unchanged.
                try (InputStream inputStream = new URL(imageUrl).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if (bitmap != null) {
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                        wallpaperManager.setBitmap(bitmap);
                        // From API 24 WallpaperHelper also applies the bitmap; its failures are
                        // ignored, so the wallpaper already set stays.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                WallpaperHelper.applyWallpaper(wallpaperManager, bitmap);
                            }
                            catch (Exception exception) {
                            }
                        }
                    }
                }
                catch (Exception exception) {
                }
                return;
            }
            default: {
                Segundoplano service = (Segundoplano) owner;
                // Each step has its own try, so a failing checkFicha does not stop the update
                // check.
                try {
                    Segundoplano.checkFicha(service);
                }
                catch (Exception exception) {
                }
                try {
                    KioskPolicy.checkUpdateInBackground(service);
                }
                catch (Exception exception) {
                }
                // Reached on every path; false tells the system not to reschedule this job.
                service.jobFinished((JobParameters) argument, false);
                return;
            }
        }
    }
}
