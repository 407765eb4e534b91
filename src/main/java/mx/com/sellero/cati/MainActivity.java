/*
 * Hosts the web client: on first start it asks for the server address, then loads that server's
 * pages into a WebView with a JavaScript bridge and the app's own web and chrome clients. On TV
 * devices in kiosk mode, the keys and onResume keep the user inside the page, sending menu and
 * back presses to page functions. File chooser and camera requests from the page are held in
 * fields until the permission or activity result comes back, then answered once and cleared. All
 * settings live in the "cati" shared preferences.
 */
package mx.com.sellero.cati;

import app.kiosk.AppWebViewClient;
import app.kiosk.BackgroundTask;
import app.kiosk.DialogClickListener;
import app.kiosk.FileChooserRunnable;
import app.kiosk.FileChromeClient;
import app.kiosk.JsBridge;
import app.kiosk.KioskPolicy;
import app.kiosk.ServerUrlSaveListener;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends Activity {
    public static final int MODE_DEFAULT = 0;

    /**
     * Counts as a TV when the UI mode is television or the device has the leanback feature, so
     * either alone is enough.
     */
    public static boolean isTvDevice(Context ctx) {
        UiModeManager uiModeManager = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Other code opens the same "cati" file by name, so this name must match theirs for both to
     * share state.
     */
    public static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("cati", Context.MODE_PRIVATE);
    }

    /**
     * A camera request from the page waits here until the permission result arrives; it is then
     * granted or denied and cleared.
     */
    public PermissionRequest pendingPermissionRequest;
    /**
     * Must always get exactly one onReceiveValue call, even with null, then be cleared; otherwise
     * the WebView won't open another file chooser.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * A file chooser action that waits for the camera permission; it runs if the permission is
     * granted, and otherwise the chooser gets null.
     */
    public FileChooserRunnable pendingCameraAction;
    /**
     * Where a camera photo is written; used as the result when the chooser returns no data, and
     * deleted if it ends up unused.
     */
    public Uri cameraUri;
    public BackgroundTask reconnectTask;
    public WebView webView;
    public volatile boolean onServerPage = false;
    /**
     * Set to the elapsed realtime when a kiosk unlock key is pressed.
     */
    public volatile long lastKeyPressTime = 0;

    @SuppressLint("SetJavaScriptEnabled")
    public final void loadWebView(String serverUrl) {
        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#0B1F3A"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // File URLs are blocked while content URIs stay allowed, so camera and picker results from
        // content providers can still be read.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The suffix lets the server tell this app and TV devices apart from an ordinary browser.
        settings.setUserAgentString(settings.getUserAgentString() + " CATI-Android/1.2.0" + (isTvDevice(this) ? " CATI-TV" : ""));
        CookieManager.getInstance().setAcceptCookie(true);

        // The page reaches JsBridge through the global object "CatiAndroid".
        webView.addJavascriptInterface(new JsBridge(this), "CatiAndroid");

        Uri serverUri = Uri.parse(serverUrl);
        String initialPath = isTvDevice(this) ? "app/tv.html" : "app/";
        reconnectTask = new BackgroundTask(this, serverUrl, 0);
        webView.setWebViewClient(new AppWebViewClient(this, serverUri));
        webView.setWebChromeClient(new FileChromeClient(this));

        // En TV, pantalla completa. Si el intent trae una URL del mismo
        // servidor, se abre esa; si no, la página inicial.
        if (isTvDevice(this)) {
            webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        setContentView(webView);
        String path = getIntent() != null ? getIntent().getStringExtra("url") : null;
        webView.loadUrl(path != null && path.startsWith(serverUrl) ? path : serverUrl + initialPath);
    }

    // Pantalla para escribir la dirección del servidor.
    public final void showServerSetup() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        // 28 dp converted to pixels: at density 2.0 this is 56 px, and the hint uses half of it,
        // 28 px, above and below.
        int pad = (int) (28 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        box.setBackgroundColor(Color.parseColor("#0B1F3A"));

        TextView title = new TextView(this);
        title.setText("CATI · Control de Activos de TI");
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);

        TextView hint = new TextView(this);
        hint.setText("Escribe la dirección del CATI de tu empresa.\n" + "La encuentras en CATI › Sistema › Dispositivos.");
        hint.setTextColor(Color.parseColor("#9FB0C4"));
        hint.setTextSize(15);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, pad / 2, 0, pad / 2);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Fills in the saved address, or a placeholder when none is saved yet.
        input.setText(getPrefs(this).getString("server", "https://servidor.example/"));
        input.setTextColor(Color.WHITE);
        input.setSingleLine(true);

        Button go = new Button(this);
        go.setText("Conectar");

        final TextView status = new TextView(this);
        status.setTextColor(Color.parseColor("#FCA5A5"));
        status.setGravity(Gravity.CENTER);

        TextView credit = new TextView(this);
        credit.setText("Desarrollado por Ejemplo · servidor.example\n" + "ventas@servidor.example · 55 0000 0000");
        credit.setTextColor(Color.parseColor("#6B7F99"));
        credit.setTextSize(12);
        credit.setGravity(Gravity.CENTER);
        credit.setPadding(0, pad, 0, 0);

        box.addView(title);
        box.addView(hint);
        // MATCH_PARENT makes the input span the full width.
        box.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        box.addView(go);
        box.addView(status);
        box.addView(credit);
        setContentView(box);
        input.requestFocus();

        // Saving and checking the address is left to ServerUrlSaveListener, which gets the input
        // and the status line for errors.
        go.setOnClickListener(new ServerUrlSaveListener(this, input, status));
    }

    /**
     * Enables or disables the "<package>.Lanzador" component; DONT_KILL_APP keeps the running app
     * alive during the change.
     */
    public final void setLauncherEnabled(boolean enabled) {
        try {
            PackageManager pm = getPackageManager();
            ComponentName comp = new ComponentName(this, getPackageName() + ".Lanzador");
            pm.setComponentEnabledSetting(comp, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED:PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception ignore) {
        }
    }

    // Menú de opciones; en TV con kiosco se agregan las de desbloqueo.
    public final void showMenu() {
        boolean tv = isTvDevice(this) && getPrefs(this).getBoolean("kiosco", false);
        // DialogClickListener gets this same list, so the order of the options must stay in step
        // with how it handles them.
        ArrayList<String> opciones = new ArrayList<>(Arrays.asList("Buscar actualización", "Cambiar la dirección del CATI", "Recargar"));
        if (tv) {
            opciones.add("Abrir los ajustes de Android");
            opciones.add("Ir al inicio de Android");
            opciones.add("Volver a bloquear ahora");
        }
        // The option to remove full lock only appears on a TV in kiosk mode where the app is also
        // device owner; a phone shows 3 options, a kiosk TV shows 6, or 7 as owner.
        boolean owner = tv && KioskPolicy.isDeviceOwner(this);
        if (owner) {
            opciones.add("Quitar el bloqueo total de esta TV");
        }
        String titulo = "CATI 1.2.0" + (tv ? " · desbloqueada" : "");
        new AlertDialog.Builder(this).setTitle(titulo).setItems(opciones.toArray(new String[0]), new DialogClickListener(this, opciones, 1)).show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 is the file chooser; other results and results with no waiting callback
        // are passed over.
        if (requestCode == 11 && filePathCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                // Several picked files come back as ClipData; one file comes back as the intent
                // data; if neither is there but a camera URI is set, the photo is used.
                if (data != null && data.getClipData() != null) {
                    results = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < results.length; i++)
                        results[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data != null && data.getData() != null) {
                    results = new Uri[]{data.getData()};
                } else if (cameraUri != null) {
                    results = new Uri[]{cameraUri}; // foto tomada con la cámara
                }
            }
            // Si fue foto de cámara y no se usó, borrar el archivo vacío
            if (cameraUri != null && (results == null || !cameraUri.equals(results[0]))) {
                try {
                    getContentResolver().delete(cameraUri, null, null);
                } catch (Exception ignore) {
                }
            }
            cameraUri = null;
            // Called even with null results on cancel, so the page's request always finishes.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTvDevice(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        String server = getPrefs(this).getString("server", "");
        // With no saved server, the setup screen is shown and no WebView is made, so webView stays
        // null until an address is saved.
        if (server.isEmpty()) {
            showServerSetup(); // primera vez: pedir la dirección del CATI
        } else {
            loadWebView(server);
        }
        // Scheduled on every create, whether or not a server is set.
        Segundoplano.scheduleJob(this);
        // API 33+: pedir el permiso de notificaciones (no en TV).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isTvDevice(this) && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Request code 12 is for notifications; the result is not checked by code, only the
            // pending camera fields are.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 12);
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // In kiosk mode every handled key returns true, so the system never acts on it and the
        // user cannot leave through back.
        if (isTvDevice(this) && KioskPolicy.isKioskActive(this)) {
            if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SETTINGS || (keyCode == KeyEvent.KEYCODE_BACK && event.isLongPress())) {
                lastKeyPressTime = SystemClock.elapsedRealtime();
                // Calls the page's kioscoPedir only if the page defines it, so a page without it
                // ignores the key.
                if (webView != null) webView.evaluateJavascript("window.kioscoPedir ? kioscoPedir() : null", null);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                // A short back press clicks the page's close element, if there is one, rather than
                // leaving the activity.
                if (webView != null) webView.evaluateJavascript("document.querySelector('.kio [data-x]')?.click()", null);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        // Fuera del kiosco: atrás navega dentro de la web; menú o atrás
        // largo abre el menú de la app. Only the first key-down goes back, so a held key reaches
        // the long press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU || (keyCode == KeyEvent.KEYCODE_BACK && event.isLongPress())) {
            showMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String path = intent.getStringExtra("url");
        String server = getPrefs(this).getString("server", "");
        // Loads only when the URL begins with the stored server and the WebView exists; otherwise
        // the new intent is ignored.
        if (webView != null && path != null && path.startsWith(server)) {
            webView.loadUrl(path);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Clears the pending action before running it, so a second permission result cannot run it
        // again.
        if (pendingCameraAction != null) {
            // The user has granted or denied the camera permission for the file chooser.
            FileChooserRunnable action = pendingCameraAction;
            pendingCameraAction = null;
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                action.run();
            } else if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
        if (pendingPermissionRequest != null) {
            // The user has granted or denied the camera permission requested by the web page.
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
            } else {
                pendingPermissionRequest.deny();
            }
            pendingPermissionRequest = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Checks for updates on every resume; the false value is passed on to KioskPolicy
        // unchanged.
        KioskPolicy.checkForUpdates(this, false);
        // Pedir a la página que revise su estado al volver a la app.
        if (webView != null) {
            // Calls the page's revisar only if the page defines it.
            webView.evaluateJavascript("window.revisar && revisar()", null);
        }
        // En TV con kiosco activo, volver a fijar el kiosco y ocultar las barras.
        if (isTvDevice(this) && KioskPolicy.isKioskActive(this)) {
            // The kiosk and the hidden bars are set again on every resume, since leaving the
            // activity can undo them.
            KioskPolicy.startKiosk(this);
            if (webView != null) webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
