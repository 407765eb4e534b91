/*
 * Deferred retry of a file chooser request. The chrome client stores it while the camera
 * permission is being asked. When run, it reopens the chooser with the saved view and parameters,
 * but only while the activity still holds a pending file callback.
 */
package app.kiosk;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class FileChooserRunnable implements Runnable {
    public final FileChromeClient chromeClient;
    public final WebView webView;
    public final WebChromeClient.FileChooserParams params;

    public FileChooserRunnable(FileChromeClient chromeClient, WebView webView, WebChromeClient.FileChooserParams params) {
        this.chromeClient = chromeClient;
        this.webView = webView;
        this.params = params;
    }

    @Override
    public final void run() {
        ValueCallback<Uri[]> cb = chromeClient.activity.filePathCallback;
        // A null callback means the request was already answered or cancelled, so nothing is
        // reopened.
        if (cb != null) chromeClient.onShowFileChooser(this.webView, cb, this.params);
    }
}
