/*
 * Exercises the setup screen, page loading, the link policy, the offline retry and the menu
 * outside kiosk mode. setupScreen() reaches the setup views through fixed child indexes: 2 is the
 * address field, 3 the button and 4 the error text. connect() types an address and presses the
 * button, so a change to that layout breaks these helpers first. Tests that need the setup screen
 * build MainActivity with Robolectric directly; the others call open(). Loaded URLs are read back
 * from the web view's shadow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import app.kiosk.JsBridge;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import mx.com.sellero.cati.MainActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1 to 5: server setup, the web client, its link policy, the offline page, the app menu. */
public class WebClientTest extends AppCase {

    ViewGroup setupScreen() {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    void connect(String typed) {
        ((EditText) setupScreen().getChildAt(2)).setText(typed);
        ((Button) setupScreen().getChildAt(3)).performClick();
    }

    @Test
    public void setupSavesTheTypedServerAndLoadsIt() {
        for (String typed : new String[]{"localhost:8443/app/tv.html", "localhost:8443/app/", "https://localhost:8443/app", "localhost:8443", "inventario.miempresa.app"}) {
            String server = typed.startsWith("inventario") ? "https://inventario.miempresa.app/" : "https://localhost:8443/";
            // Clearing prefs and rebuilding the activity brings back a fresh setup screen for each
            // case.
            prefs.edit().clear().commit();
            a = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals("Conectar", ((Button) setupScreen().getChildAt(3)).getText().toString());
            connect(typed);
            // typed is the assertion message, so a failure names the input that broke.
            assertEquals(typed, server, prefs.getString("server", ""));
            assertEquals(server + "app/", shadowOf(a.webView).getLastLoadedUrl());
        }
    }

    @Test
    public void setupRefusesHttp() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An http address is refused: the error shows in child 4, nothing is saved, and no web
        // view is created.
        connect("http://localhost:8443/");
        assertEquals("La dirección debe empezar con https://", ((TextView) setupScreen().getChildAt(4)).getText().toString());
        assertFalse(prefs.contains("server"));
        assertNull(a.webView);
    }

    @Test
    public void webClientLoadsTheServersPageWithBridge() throws Exception {
        open();
        WebView w = a.webView;
        assertEquals(S + "app/", shadowOf(w).getLastLoadedUrl());
        // The user agent gains an app suffix, and the bridge is registered under its JavaScript
        // name.
        assertTrue(w.getSettings().getUserAgentString().endsWith(" CATI-Android/1.2.0"));
        assertTrue(shadowOf(w).getJavascriptInterface("CatiAndroid") instanceof JsBridge);
        // A later intent's url is loaded only when it lies on the server. The other host is
        // ignored, and the last page stays.
        app.newIntent(new Intent().putExtra("url", S + "app/#ficha"));
        assertEquals(S + "app/#ficha", shadowOf(w).getLastLoadedUrl());
        app.newIntent(new Intent().putExtra("url", "https://otro.example/app/"));
        assertEquals(S + "app/#ficha", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void tvLoadsTheTvPageAndAnIntentsUrl() throws Exception {
        tv();
        open(new Intent().putExtra("url", S + "app/tv.html#sala"));
        assertEquals(S + "app/tv.html#sala", shadowOf(a.webView).getLastLoadedUrl());
        // On a TV the user agent gains a second suffix, and a foreign url falls back to the
        // tv.html page.
        assertTrue(a.webView.getSettings().getUserAgentString().endsWith(" CATI-Android/1.2.0 CATI-TV"));
        open(new Intent().putExtra("url", "https://otro.example/"));
        assertEquals(S + "app/tv.html", shadowOf(a.webView).getLastLoadedUrl());
    }

    @Test
    public void linkPolicyKeepsTheServerAndTrustsOnlyItsHttpsPages() throws Exception {
        open();
        WebViewClient c = client();
        // Links on the server stay in the web view (false). Any other link is opened with
        // ACTION_VIEW and the call returns true.
        assertFalse(c.shouldOverrideUrlLoading(a.webView, request(S + "app/otra.html", true)));
        assertTrue(c.shouldOverrideUrlLoading(a.webView, request("https://otro.example/x", true)));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://otro.example/x", out.getDataString());
        // onServerPage follows onPageStarted: true for the server's https page, false for the same
        // host over http, and false for another host.
        c.onPageStarted(a.webView, S + "app/", null);
        assertTrue(a.onServerPage);
        c.onPageStarted(a.webView, S.replace("https", "http") + "app/", null);
        assertFalse(a.onServerPage);
        c.onPageStarted(a.webView, "https://otro.example/app/", null);
        assertFalse(a.onServerPage);
    }

    @Test
    public void offlinePageRetriesOnceAfterThirtySeconds() throws Exception {
        open(new Intent().putExtra("url", S + "app/otra.html"));
        WebViewClient c = client();
        // An error for the request built with false, here an image, leaves the page alone. The
        // same error for the page request shows the offline page.
        c.onReceivedError(a.webView, request(S + "app/logo.png", false), null);
        assertNull(shadowOf(a.webView).getLastLoadData());
        c.onReceivedError(a.webView, request(S + "app/otra.html", true), null);
        assertTrue(shadowOf(a.webView).getLastLoadData().data.contains("Sin conexión"));
        // Trace: the first error is at 0 s and the second at 20 s. By 30 s the failed page has
        // been loaded again; by 50 s, thirty seconds after the second error, the load is app/
        // instead, so the failed page is retried only once.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        c.onReceivedError(a.webView, request(S + "app/otra.html", true), null);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(S + "app/otra.html", shadowOf(a.webView).getLastLoadedUrl());
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(S + "app/", shadowOf(a.webView).getLastLoadedUrl());
    }

    @Test
    public void menuOutsideTheKiosk() throws Exception {
        open();
        shadowOf(a.webView).setCanGoBack(true);
        // When the web view has history, Back goes back and is consumed, and no menu opens.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertNull(dialog());
        shadowOf(a.webView).setCanGoBack(false);
        // The full KeyEvent constructor is needed to set FLAG_LONG_PRESS. A long-press Back with
        // no history opens the menu.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        assertEquals("CATI 1.2.0", shadowOf(dialog()).getTitle().toString());
        // Outside the kiosk the menu has three items. Item 2 reloads, and item 1 drops the web
        // view and shows setup pre-filled with S.
        assertEquals("[Buscar actualización, Cambiar la dirección del CATI, Recargar]", Arrays.toString(shadowOf(dialog()).getItems()));
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(dialog()).clickOnItem(1);
        assertNull(a.webView);
        assertEquals(S, ((EditText) setupScreen().getChildAt(2)).getText().toString());
    }
}
