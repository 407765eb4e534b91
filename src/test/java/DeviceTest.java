/*
 * These tests drive the bridge methods that report device facts, apply policy and run remote
 * commands, and also the Perdido screen and Kiosco.Admin, using Robolectric's shadow package,
 * location, user and device policy managers. Most tests open MainActivity, take the bridge with
 * page(), and call owner() partway through, so that the same call can be seen behaving differently
 * before and after the app becomes device owner. install registers packages whose system flag
 * decides which ones may be hidden, and fix builds a last known location.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.UserManager;
import android.view.ViewGroup;
import android.widget.TextView;
import app.kiosk.DevicePolicyHelper;
import app.kiosk.JsBridge;
import java.util.concurrent.TimeUnit;
import mx.com.sellero.cati.Kiosco;
import mx.com.sellero.cati.Perdido;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 19 to 23: device facts, policy, remote commands, the lost-device screen, admin removal. */
public class DeviceTest extends AppCase {
    final UserManager users = (UserManager) ctx.getSystemService(Context.USER_SERVICE);

    /**
     * A true system argument sets FLAG_SYSTEM; false leaves the flags at 0.
     */
    void install(String pkg, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    static Location fix(String provider, long time, double lat) {
        Location l = new Location(provider);
        l.setTime(time);
        l.setLatitude(lat);
        // 12.8 is reported as precision 12, so the fraction is dropped.
        l.setAccuracy(12.8f);
        return l;
    }

    @Test
    public void pageReadsTheDevicesFacts() throws Exception {
        open();
        JsBridge page = page();
        assertEquals("1.2.0 (3)", page.appVersion());
        assertFalse(page.esTv());
        assertFalse(page.kioscoTotal());
        owner();
        assertTrue(page.kioscoTotal());
        JSONObject info = new JSONObject(page.deviceInfo());
        assertEquals("android", info.getString("platform"));
        assertEquals("1.2.0", info.getString("app_version"));
        assertTrue(info.getString("screen").matches("\\d+x\\d+"));
        // Without a location permission granted, the answer is the empty object.
        assertEquals("{}", page.movilUbicacion());
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The GPS fix has time 1000 and latitude 19.4, and the network fix has time 2000 and
        // latitude 20.6; the answer is 20.6, the network fix, the one with the later time.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1000, 19.4));
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2000, 20.6));
        JSONObject where = new JSONObject(page.movilUbicacion());
        assertEquals(20.6, where.getDouble("lat"), 0);
        assertEquals(12, where.getInt("precision"));
    }

    @Test
    public void policyIsAppliedAsDeviceOwner() throws Exception {
        open();
        JsBridge page = page();
        // Without device owner, nothing is applied and the answer is "sin-owner".
        assertEquals("sin-owner", page.movilAplicar("{}", null));
        owner();
        install("com.juegos", false);
        install("com.banco", false);
        String empresa = "{\"info_titulo\":\"Sellero\",\"tel\":\"5550001111\"}";
        // The second argument is saved as "mv_empresa" exactly as given, and Perdido later reads
        // its title and phone from it.
        assertEquals("ok", page.movilAplicar("{\"apps_bloqueadas\":[\"com.juegos\"],\"bloquear_cuentas\":false}", empresa));
        assertEquals(empresa, prefs.getString("mv_empresa", ""));
        // Even a policy holding only these two keys blocks factory reset, blocks uninstalling the
        // app, requires storage encryption and sets numeric password quality; bloquear_cuentas
        // false leaves account changes allowed.
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS));
        assertTrue(dpm.isUninstallBlocked(admin, ctx.getPackageName()));
        assertTrue(dpm.getStorageEncryption(admin));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin));
        assertTrue(dpm.isApplicationHidden(admin, "com.juegos"));
        assertFalse(dpm.isApplicationHidden(admin, "com.banco"));
    }

    @Test
    public void hiddenAppsFollowTheBlockAndAllowLists() throws Exception {
        owner();
        install("com.juegos", false);
        install("com.banco", false);
        install("com.android.chrome", true);
        install("com.android.camera", true);
        install("com.android.settings", true);
        // The results: com.juegos is hidden because it is not in the allowed list and is not a
        // system app, com.banco stays visible, chrome (system, in neither list) stays visible,
        // camera is in both lists and is hidden, settings stays visible though blocked, and the
        // app itself stays visible.
        DevicePolicyHelper.hideApps(ctx, dpm, admin, new JSONObject("{\"solo_apps_permitidas\":true,"
                + "\"apps_permitidas\":[\"com.banco\",\"com.android.camera\"],\"apps_bloqueadas\":[\"com.android.camera\",\"com.android.settings\"]}"));
        assertTrue(dpm.isApplicationHidden(admin, "com.juegos"));
        assertFalse(dpm.isApplicationHidden(admin, "com.banco"));
        assertFalse(dpm.isApplicationHidden(admin, "com.android.chrome"));
        assertTrue(dpm.isApplicationHidden(admin, "com.android.camera"));
        assertFalse(dpm.isApplicationHidden(admin, "com.android.settings"));
        assertFalse(dpm.isApplicationHidden(admin, ctx.getPackageName()));
        // An empty policy unhides what the previous call hid.
        DevicePolicyHelper.hideApps(ctx, dpm, admin, new JSONObject());
        assertFalse(dpm.isApplicationHidden(admin, "com.juegos"));
    }

    @Test
    public void remoteCommandsLockLoseAndRecover() throws Exception {
        open();
        JsBridge page = page();
        owner();
        assertTrue(page.movilAdministrado());
        // "bloquear" and "perdido" both set the locked state and "desbloquear" and "recuperado"
        // clear it; lost mode also forbids location settings until the device is recovered.
        assertEquals("bloqueado", page.movilComando("bloquear", ""));
        assertTrue(page.movilBloqueado());
        assertEquals("desbloqueado", page.movilComando("desbloquear", null));
        assertFalse(page.movilBloqueado());
        assertEquals("modo-perdido", page.movilComando("perdido", "{}"));
        assertTrue(page.movilBloqueado());
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_LOCATION));
        assertEquals("recuperado", page.movilComando("recuperado", "{}"));
        assertFalse(page.movilBloqueado());
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_LOCATION));
        assertEquals("sonando", page.movilComando("sonar", "{}"));
        // An unknown command answers "ignorado", and malformed JSON gives a reply that starts with
        // "error:".
        assertEquals("pendiente-estado", page.movilComando("politica", "{}"));
        assertEquals("ignorado", page.movilComando("formatear", "{}"));
        assertTrue(page.movilComando("borrar", "{no json").startsWith("error:"));
    }

    @Test
    public void wipeWaitsThreeOrSixtySecondsAndNeedsOwner() throws Exception {
        open();
        JsBridge page = page();
        assertEquals("sin-owner", page.movilComando("borrar", "{}"));
        owner();
        // With "respaldo" true the wipe waits 60 s, so there is none at 59 s and one at 60 s;
        // without it, the wipe comes after 3 s.
        assertEquals("borrando", page.movilComando("borrar", "{\"respaldo\":true}"));
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
        page.movilComando("borrar", "{}");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(2, shadowOf(dpm).getWipeCalledTimes());
        // Once a page from another host has started, the bridge answers "no" even when the app is
        // device owner.
        shadowOf(a.webView).getWebViewClient().onPageStarted(a.webView, "https://otro.example/", null);
        assertEquals("no", page.movilComando("borrar", "{}"));
    }

    @Test
    public void messageOpensTheLostDeviceScreen() throws Exception {
        open();
        JsBridge page = page();
        prefs.edit().putString("mv_empresa", "{\"info_titulo\":\"Sellero\",\"tel\":\"5550001111\"}").commit();
        assertEquals("mensaje-mostrado", page.movilComando("mensaje", "{\"texto\":\"Devuélveme, por favor\"}"));
        assertEquals("Devuélveme, por favor", prefs.getString("mv_mensaje", ""));
        // The intent that "mensaje" started is the one used to build Perdido, so the screen gets
        // its extras.
        Intent lost = shadowOf(a).getNextStartedActivity();
        Perdido p = Robolectric.buildActivity(Perdido.class, lost).setup().get();
        assertTrue(shadowOf(p).getShowWhenLocked());
        assertTrue(shadowOf(p).getTurnScreenOn());
        // The first child of the content frame is Perdido's box; Button extends TextView, so every
        // child can be read as text.
        ViewGroup box = (ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < box.getChildCount(); i++) texts.append(((TextView) box.getChildAt(i)).getText()).append('|');
        assertEquals("Sellero|Devuélveme, por favor|5550001111|Llamar|Enviar SMS|", texts.toString());
        box.getChildAt(3).performClick();
        Intent call = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5550001111", call.getDataString());
        box.getChildAt(4).performClick();
        Intent sms = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5550001111", sms.getDataString());
        // The SMS comes with this fixed body text already filled in.
        assertEquals("Encontré este equipo de la empresa.", sms.getStringExtra("sms_body"));
    }

    @Test
    public void adminRemovalAttemptIsLoggedUpToTheCap() throws Exception {
        open();
        JsBridge page = page();
        // Called directly, as the system calls it when removal of the admin is requested.
        CharSequence warning = new Kiosco.Admin().onDisableRequested(ctx, new Intent());
        assertTrue(warning.toString().contains("prohibido"));
        JSONArray events = new JSONArray(page.movilEventos());
        assertEquals("quitar_admin", events.getJSONObject(0).getString("tipo"));
        page.movilEventosLimpiar();
        assertEquals("[]", page.movilEventos());
        JSONArray full = new JSONArray();
        // With exactly 50 entries the length check of at most 50 still passes, so one more is
        // appended, making 51; the next attempt finds 51 and is not stored.
        for (int i = 0; i < 50; i++) full.put(new JSONObject().put("tipo", "otro"));
        prefs.edit().putString("mv_eventos", full.toString()).commit();
        new Kiosco.Admin().onDisableRequested(ctx, new Intent());
        assertEquals(51, new JSONArray(page.movilEventos()).length());
        new Kiosco.Admin().onDisableRequested(ctx, new Intent());
        assertEquals(51, new JSONArray(page.movilEventos()).length());
    }
}
