/*
 * Web view client that keeps the page tied to the configured server. Each page start sets the
 * activity's onServerPage flag, which the JavaScript bridge checks before acting, and the flag is
 * true only for https pages on the server's host. Links to other hosts are sent to outside apps. A
 * main-frame load error shows an offline page and schedules the activity's reconnectTask to run
 * after 30 seconds.
 */
package app.kiosk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mx.com.sellero.cati.MainActivity;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final Uri serverUri;

    public AppWebViewClient(MainActivity activity, Uri serverUri) {
        this.activity = activity;
        this.serverUri = serverUri;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        Uri u = Uri.parse(url);
        boolean enServidor = "https".equalsIgnoreCase(u.getScheme())
                && serverUri.getHost() != null && serverUri.getHost().equalsIgnoreCase(u.getHost());
        activity.onServerPage = enServidor;
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
        // Errors from subresources such as images are ignored, so one failed asset doesn't replace
        // the whole page.
        if (!req.isForMainFrame()) return;
        // Removing the task before posting it keeps only one retry pending when errors repeat.
        view.removeCallbacks(activity.reconnectTask);
        view.loadData("<html><body style='background:#0B1F3A;color:#fff;font-family:sans-serif;" +
                "display:flex;align-items:center;justify-content:center;height:90vh;text-align:center'>" +
                "<div><h2>Sin conexión con NEXO</h2>" +
                "<p>Revisa el internet de este equipo.<br>Se vuelve a intentar en 30 segundos.</p>" +
                "</div></body></html>", "text/html; charset=utf-8", "utf-8");
        view.postDelayed(activity.reconnectTask, 30000);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Uri u = req.getUrl();
        // Returning false lets the web view load same-host URLs itself. Any scheme matches here,
        // unlike the https check at page start.
        if (serverUri.getHost() != null && serverUri.getHost().equalsIgnoreCase(u.getHost())) return false;
        // URLs on other hosts open in an outside app. If no app can handle the URL, the exception
        // is dropped and the load is still cancelled by returning true.
        try { this.activity.startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
        return true;
    }
}
