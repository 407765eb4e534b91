/*
 * Chrome client that answers web page permission requests and file inputs for the activity.
 * Permission requests are handed to a BackgroundTask of kind 1 on the UI thread. A file input
 * stores its callback in the activity and may first ask for camera permission, parking a
 * FileChooserRunnable in pendingCameraAction under request code 12. Otherwise it opens, under
 * request code 11, either the camera directly or a chooser that offers the camera as an extra
 * option.
 */
package app.kiosk;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import mx.com.sellero.cati.MainActivity;

public final class FileChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public FileChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest req) {
        activity.runOnUiThread(new BackgroundTask(this, req, 1));
    }

    @Override
    public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
        MainActivity a = this.activity;
        // A different callback still pending is answered with null so its page isn't left waiting,
        // since each callback is meant to be answered once.
        if (a.filePathCallback != null && a.filePathCallback != cb) a.filePathCallback.onReceiveValue(null);
        a.filePathCallback = cb;
        // Cleared so that a photo URI from an earlier request can't be returned for this one.
        a.cameraUri = null;
        boolean wantsImage = TextUtils.join(",", params.getAcceptTypes()).contains("image");
        // Permiso de cámara: si falta, pedirlo y reintentar cuando lo concedan.
        if (wantsImage && params.isCaptureEnabled() && a.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Returning true keeps the stored callback open until this runnable runs or the
            // callback is answered elsewhere.
            a.pendingCameraAction = new FileChooserRunnable(this, view, params);
            a.requestPermissions(new String[]{Manifest.permission.CAMERA}, 12);
            return true;
        }
        Intent camera = null;
        // The camera path needs API 29 (for RELATIVE_PATH in MediaStore), granted camera
        // permission and a camera feature; otherwise only the chooser is used.
        if (wantsImage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && a.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED && a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // Foto guardada en la galería.
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, "nexo-" + System.currentTimeMillis() + ".jpg");
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/NEXO");
            // The inserted row gives the camera app a gallery URI to write into. If the insert
            // fails, cameraUri stays null and no camera intent is built.
            try { a.cameraUri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv); } catch (Exception ignored) { a.cameraUri = null; }
            if (a.cameraUri != null) camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, a.cameraUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // Capture-enabled inputs go straight to the camera when one is ready. Other inputs get the
        // system chooser built from the input's accept types.
        Intent chooser = (camera != null && params.isCaptureEnabled()) ? camera : Intent.createChooser(params.createIntent(), "Elegir foto o archivo");
        if (chooser == camera && camera != null) { /* foto directa */ }
        else if (camera != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        try { a.startActivityForResult(chooser, 11); return true; }
        catch (Exception e) { a.filePathCallback = null; return false; }
    }
}
