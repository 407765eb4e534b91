/*
 * Object exposed to the page's JavaScript. Its methods run on a background WebView thread, so
 * anything that touches views is posted to the UI thread through the runnables. Almost every
 * action first checks the activity's onServerPage flag, which AppWebViewClient sets only while an
 * https page of the configured server is showing; otherwise it returns silently or with an empty
 * result. The calls cover kiosk and screen control, a saved inventory record, notifications,
 * location, hardware details and device administration delegated to DevicePolicyHelper, with
 * results returned as strings or JSON text.
 */
package app.kiosk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;

import java.util.Locale;

import mx.com.sellero.cati.MainActivity;
import mx.com.sellero.cati.Perdido;
import mx.com.sellero.cati.Segundoplano;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String appVersion() {
        // A literal string, separate from the app_version value in deviceInfo, which carries only
        // "1.2.0".
        return "1.2.0 (3)";
    }

    @JavascriptInterface
    public void checkUpdate() {
        // The toast and update check run on the UI thread as kind 0 of ActionRunnable.
        if (!activity.onServerPage) return;
        // Revisión manual de actualización.
        activity.runOnUiThread(new ActionRunnable(this, 0));
    }

    // ── Kiosco ────────────────────────────────────────────────────
    @JavascriptInterface
    public boolean esTv() {
        return MainActivity.isTvDevice(activity);
    }

    @JavascriptInterface
    public void kiosco(boolean on, int timeout) {
        // Solo aplica a TVs.
        if (!activity.onServerPage || !MainActivity.isTvDevice(activity)) return;
        // Mode 1 selects the kiosk on/off branch of ScreenStateRunnable, run on the UI thread.
        activity.runOnUiThread(new ScreenStateRunnable(this, on, 1));
    }

    @JavascriptInterface
    public boolean kioscoTotal() {
        // Unlike the action methods, this query and esTv answer whatever page is loaded.
        return KioskPolicy.isDeviceOwner(activity);
    }

    @JavascriptInterface
    public void pantallaReposo(boolean tenue) {
        if (!activity.onServerPage) return;
        // Baja el brillo al mínimo o lo restaura.
        activity.runOnUiThread(new ScreenStateRunnable(this, tenue, 0));
    }

    @JavascriptInterface
    public void desbloquear(int minutos) {
        if (!activity.onServerPage || !MainActivity.isTvDevice(activity)) return;
        // Solo si hubo una pulsación de tecla en los últimos 6 min.
        if (activity.lastKeyPressTime == 0 || SystemClock.elapsedRealtime() - activity.lastKeyPressTime > 360000) return;
        activity.lastKeyPressTime = 0; // se consume: un desbloqueo por pulsación
        // The unlock itself runs on the UI thread through UnlockScreenRunnable.
        activity.runOnUiThread(new UnlockScreenRunnable(this, minutos));
    }

    // ── Ficha de inventario ─────
    @JavascriptInterface
    public void setFicha(String ficha, String fichaUrl) {
        if (!activity.onServerPage) return;
        SharedPreferences sp = MainActivity.getPrefs(activity);
        String server = sp.getString("server", "");
        // Solo guarda fichas de su propio servidor; si no, borra la guardada.
        if (ficha == null || ficha.isEmpty() || fichaUrl == null || !fichaUrl.startsWith(server)) {
            sp.edit().remove("ficha").remove("ficha_url").apply();
            return;
        }
        sp.edit().putString("ficha", ficha).putString("ficha_url", fichaUrl).apply();
        // The background job is scheduled only after a successful save.
        Segundoplano.scheduleJob(activity);
    }

    // ── Notificaciones ────
    @JavascriptInterface
    public void notify(String title, String body, String url) {
        if (!activity.onServerPage) return;
        // The id is the current milliseconds modulo 100000, giving 0 to 99999. Calls exactly a
        // multiple of 100 seconds apart get the same id.
        Segundoplano.showNotification(activity, title, body, url, (int) (System.currentTimeMillis() % 100000));
    }

    @JavascriptInterface
    public void notifyId(String title, String body, String url, int id) {
        if (!activity.onServerPage) return;
        Segundoplano.showNotification(activity, title, body, url, id);
    }

    // ── Ubicación simple ─────
    // Devuelve {lat,lng,precision} de la última ubicación conocida de cualquier proveedor activo; "{}" si no.
    @JavascriptInterface
    public String movilUbicacion() {
        if (!activity.onServerPage) return "{}";
        // Either fine or coarse permission is enough; with neither, the result is "{}".
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return "{}";
        try {
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            Location mejor = null;
            // Only enabled providers are asked, and the newest fix by timestamp wins. For example,
            // a fix with time 2000 beats one with time 1000 whatever their accuracy.
            for (String prov : lm.getProviders(true)) {
                @SuppressLint("MissingPermission") Location l = lm.getLastKnownLocation(prov);
                if (l != null && (mejor == null || l.getTime() > mejor.getTime())) mejor = l;
            }
            if (mejor == null) return "{}";
            JSONObject j = new JSONObject();
            // Accuracy in meters is truncated to an int, so 12.8 becomes 12.
            j.put("lat", mejor.getLatitude()).put("lng", mejor.getLongitude()).put("precision", (int) mejor.getAccuracy());
            return j.toString();
        } catch (Exception e) { return "{}"; }
    }

    // ── Detección de tipo de equipo ─────────
    @JavascriptInterface
    public String deviceInfo() {
        if (!activity.onServerPage) return "{}";
        try {
            JSONObject j = new JSONObject();
            String name = null;
            // The user-set device name is preferred. When that setting is missing or empty, the
            // manufacturer and model are used instead.
            try { name = Settings.Global.getString(activity.getContentResolver(), "device_name"); } catch (Exception ignored) {}
            if (name == null || name.isEmpty()) name = Build.MANUFACTURER + " " + Build.MODEL;

            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // The longer side comes first, so the screen string is the same in either orientation;
            // 1080 by 2400 reports "2400x1080".
            int px = Math.max(dm.widthPixels, dm.heightPixels), py = Math.min(dm.widthPixels, dm.heightPixels);

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);

            StatFs st = new StatFs(Environment.getDataDirectory().getPath());

            int tamano = Configuration.SCREENLAYOUT_SIZE_MASK & activity.getResources().getConfiguration().screenLayout;
            // Size classes LARGE and XLARGE count as tablet; SMALL, NORMAL and UNDEFINED count as
            // smartphone.
            String tipo = tamano >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "Tablet" : "Smartphone";

            // Capitalizes only the first letter, so "samsung" becomes "Samsung". An empty
            // manufacturer would throw here and make the method return "{}".
            String marca = Build.MANUFACTURER.substring(0,1).toUpperCase(Locale.ROOT) + Build.MANUFACTURER.substring(1);

            j.put("hostname",    name);
            j.put("manufacturer", marca);
            j.put("model",       Build.MODEL);
            j.put("platform",    "android");
            j.put("type",        tipo);
            j.put("os",          "Android");
            j.put("os_version",  Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            // Rounded to the nearest GiB, so 3.7 GiB of total memory reports 4.
            j.put("ram_gb",      Math.round(mi.totalMem / 1_073_741_824.0)); // GiB
            // Storage uses decimal gigabytes, unlike RAM, so 128000000000 bytes reports 128.
            j.put("disks",       new JSONArray().put(new JSONObject().put("size_gb", Math.round(st.getTotalBytes() / 1_000_000_000.0)).put("type", "Interno")));
            j.put("screen",      px + "x" + py);
            // SOC_MODEL exists only from API 31, hence the version check.
            j.put("cpu",         Build.HARDWARE + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? " · " + Build.SOC_MODEL : ""));
            j.put("app_version", "1.2.0");
            return j.toString();
        } catch (Exception e) { return "{}"; }
    }

    // ── Soporte remoto — ADMINISTRACIÓN DE DISPOSITIVOS ──────────────────────────────
    @JavascriptInterface
    public boolean movilAdministrado() {
        // Like the other read-only queries, this has no onServerPage check.
        return DevicePolicyHelper.isDeviceOwner(activity);
    }

    @JavascriptInterface
    public boolean movilBloqueado() {
        return Perdido.isLost(activity);
    }

    // Aplica la política recibida (solo si la app es device owner).
    @JavascriptInterface
    public String movilAplicar(String politicaJson, String info) {
        // Returns "sin-owner" both when the page is outside the server and when the app isn't
        // device owner.
        if (!activity.onServerPage || !DevicePolicyHelper.isDeviceOwner(activity)) return "sin-owner";
        try {
            // Guarda los datos de la empresa.
            if (info != null) MainActivity.getPrefs(activity).edit().putString("mv_empresa", info).apply();
            // A null or empty policy becomes an empty object, and empty info reaches applyPolicy
            // as null.
            JSONObject p = (politicaJson == null || politicaJson.isEmpty()) ? new JSONObject() : new JSONObject(politicaJson);
            JSONObject i = (info == null || info.isEmpty()) ? null : new JSONObject(info);
            return DevicePolicyHelper.applyPolicy(activity, p, i);
        } catch (Exception e) { return "error:" + e.getMessage(); }
    }

    // Devuelve el buffer de eventos guardado (JSON array) sin borrarlo.
    @JavascriptInterface
    public String movilEventos() {
        // Returns "[]" when nothing has been stored.
        return MainActivity.getPrefs(activity).getString("mv_eventos", "[]");
    }

    // Borra el buffer de eventos.
    @JavascriptInterface
    public void movilEventosLimpiar() {
        // Called separately from movilEventos, and also without the onServerPage check.
        MainActivity.getPrefs(activity).edit().remove("mv_eventos").apply();
    }

    @JavascriptInterface
    public String movilComando(String cmd, String args) {
        // Returns "no" outside the server page; malformed args give "error:" followed by the
        // message.
        if (!activity.onServerPage) return "no";
        try {
            JSONObject a = (args == null || args.isEmpty()) ? new JSONObject() : new JSONObject(args);
            // The command name and parsed arguments go to DevicePolicyHelper, and its string
            // result is returned unchanged.
            return DevicePolicyHelper.handleCommand(activity, cmd, a);
        } catch (Exception e) { return "error:" + e.getMessage(); }
    }
}
