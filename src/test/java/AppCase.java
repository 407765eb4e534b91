/*
 * What the job tests share: the CATI server's stand-in (started once, its certificate trusted),
 * MainActivity started as Android starts it, and the page's bridge as the WebView hands it over.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import app.kiosk.JsBridge;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import mx.com.sellero.cati.Kiosco;
import mx.com.sellero.cati.MainActivity;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test gets fresh Robolectric app state, and these fields are read from that test's
 * application, while the server is shared by every test in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /**
     * Both are static and set together in stub(), so S is only valid after stub() has run at least
     * once.
     */
    static CatiServer stub;
    static String S;

    final Application ctx = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = MainActivity.getPrefs(ctx);
    final DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
    final ComponentName admin = new ComponentName(ctx, Kiosco.Admin.class);
    ActivityController<MainActivity> app;
    MainActivity a;

    static CatiServer stub() throws Exception {
        if (stub == null) {
            // The port given here is 0; the address actually in use comes back from address(),
            // which is why S is read from the server.
            stub = new CatiServer(Path.of("stubs"), 0);
            S = stub.address();
            // This sets the JVM-wide default, so every HttpsURLConnection, the app's included,
            // uses the stub's SSL context.
            HttpsURLConnection.setDefaultSSLSocketFactory(stub.ssl.getSocketFactory());
            // No test stops the server, so it is stopped when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        }
        // These settings are reset on every call, so a test that changes them does not affect the
        // tests that run after it.
        stub.settings.setProperty("version_code", "4");
        stub.settings.setProperty("min_sdk", "26");
        return stub;
    }

    /** Starts MainActivity with the stand-in saved as server; the resume's update check waits. */
    MainActivity open(Intent intent) throws Exception {
        stub();
        // commit() writes at once, so onCreate already sees the server; a current
        // "ultima_revision" is what holds back the update check, and BackgroundJobTest sets it to
        // 0 to let the check run.
        prefs.edit().putString("server", S).putLong("ultima_revision", System.currentTimeMillis()).commit();
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return a = app.get();
    }

    MainActivity open() throws Exception {
        return open(new Intent(Intent.ACTION_MAIN));
    }

    /** The bridge, with the server's page started in the WebView as the WebView starts it. */
    JsBridge page() {
        // Reporting a start on S + "app/" puts the page on the saved server; DeviceTest shows the
        // bridge answering "no" after a start on another host.
        shadowOf(a.webView).getWebViewClient().onPageStarted(a.webView, S + "app/", null);
        return (JsBridge) shadowOf(a.webView).getJavascriptInterface("CatiAndroid");
    }

    WebViewClient client() {
        return shadowOf(a.webView).getWebViewClient();
    }

    void tv() {
        // FEATURE_LEANBACK is the feature that marks a device as a TV.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    }

    void owner() {
        shadowOf(dpm).setDeviceOwner(admin);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // This polls every 20 ms for up to 15 s, idling the main looper on each pass so that work
        // posted from other threads runs.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
        }
    }

    /** Gives other threads a second, for checks that nothing comes. */
    static void settle() throws InterruptedException {
        // 20 passes of 50 ms each, about one second in all.
        for (int i = 0; i < 20; i++, Thread.sleep(50)) ShadowLooper.idleMainLooper();
    }

    /**
     * Only the URL and the main-frame flag vary; the request is never a redirect, always has a
     * gesture, uses GET and has no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
