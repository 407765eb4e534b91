/*
 * Carries out server orders on a device where this app is device owner, using one
 * DevicePolicyManager and the Kiosco.Admin component for every call. applyPolicy turns a JSON
 * policy into user restrictions, PIN and encryption demands, a wallpaper job, hidden apps and lock
 * screen text. handleCommand maps a command name to an action and returns a short status string
 * for the caller. Lock and lost state are kept as booleans in the "cati" shared preferences, and
 * every policy call first checks isDeviceOwner. Nearly every system call swallows its own
 * exception, so one refused setting never stops the ones after it.
 */
package app.kiosk;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mx.com.sellero.cati.Kiosco;
import mx.com.sellero.cati.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/* Ejecuta las órdenes del servidor sobre el dispositivo con Device Owner:
 * restricciones, PIN, cifrado, fondo, apps ocultas, info de la pantalla de
 * bloqueo, modo perdido y borrado remoto.
 */
public abstract class DevicePolicyHelper {
    /**
     * Packages that hideApps always skips, so the phone, contacts, settings, system UI, Play
     * services, store and messaging stay visible under any policy; the list from Arrays.asList has
     * a fixed size.
     */
    public static final List<String> protectedPackages;
    static {
        protectedPackages = Arrays.asList(new String[]{"com.android.dialer", "com.google.android.dialer", "com.android.contacts", "com.google.android.contacts", "com.android.settings", "com.android.systemui", "com.google.android.gms", "com.android.vending", "com.google.android.apps.messaging", "com.android.mms"});
    }

    /**
     * Runs over every installed app and sets its hidden state both ways, so a package that is no
     * longer blocked is shown again on the next call.
     */
    public static void hideApps(Context ctx, DevicePolicyManager dpm, ComponentName admin, JSONObject p) {
        JSONArray j = p.optJSONArray("apps_bloqueadas");
        ArrayList<String> bloq = new ArrayList<>();
        // A missing "apps_bloqueadas" array leaves the block list empty, and then nothing is
        // hidden by name.
        if (j != null) for (int i = 0; i < j.length(); i++) bloq.add(j.optString(i));
        j = p.optJSONArray("apps_permitidas");
        ArrayList<String> perm = new ArrayList<>();
        if (j != null) for (int i = 0; i < j.length(); i++) perm.add(j.optString(i));
        boolean soloPerm = p.optBoolean("solo_apps_permitidas", false);
        PackageManager pm = ctx.getPackageManager();
        for (ApplicationInfo info : pm.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES)) {
            String pkg = info.packageName;
            // The app's own package is skipped too, so it can never hide itself.
            if (pkg.equals(ctx.getPackageName()) || protectedPackages.contains(pkg)) continue; // nunca ocultar estas
            boolean esSistema = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            // The block list wins: a package in both lists is hidden. With solo_apps_permitidas
            // true, a non-system app not in apps_permitidas is hidden, but a system app stays
            // visible unless it is blocked by name.
            boolean ocultar = bloq.contains(pkg) || (soloPerm && !esSistema && !perm.contains(pkg));
            try {
                // A package the system refuses to hide throws here and is skipped, so the loop
                // still reaches the remaining apps.
                dpm.setApplicationHidden(admin, pkg, ocultar);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Returns "sin-owner" without touching anything when the app is not device owner, "ok" when
     * the steps ran, or "error:" plus the message if a step outside the inner try blocks throws.
     */
    public static String applyPolicy(Context ctx, JSONObject p, JSONObject info) {
        if (!isDeviceOwner(ctx)) return "sin-owner";
        DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(ctx, Kiosco.Admin.class);
        StringBuilder log = new StringBuilder();
        try {
            // Every policy flag defaults to true, so a missing key turns that restriction on
            // rather than leaving it off.
            setUserRestriction(dpm, admin, "no_factory_reset", p.optBoolean("bloquear_reset", true));
            setUserRestriction(dpm, admin, "no_modify_accounts", p.optBoolean("bloquear_cuentas", true));
            setUserRestriction(dpm, admin, "no_install_apps", p.optBoolean("bloquear_instalar", true));
            setUserRestriction(dpm, admin, "no_uninstall_apps", p.optBoolean("bloquear_desinstalar", true));
            setUserRestriction(dpm, admin, "no_install_unknown_sources", p.optBoolean("bloquear_apps_desconocidas", true));
            // The wallpaper restriction is only set from Android N on; older releases skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                setUserRestriction(dpm, admin, "no_set_wallpaper", p.optBoolean("bloquear_fondo", true));
            // These three restrictions are always added, whatever the policy says.
            setUserRestriction(dpm, admin, "no_add_user", true);
            setUserRestriction(dpm, admin, "no_safe_boot", true);
            setUserRestriction(dpm, admin, "no_debugging_features", true);
            try {
                // Reuses bloquear_desinstalar so that blocking uninstalls also protects this app's
                // own package.
                dpm.setUninstallBlocked(admin, ctx.getPackageName(), p.optBoolean("bloquear_desinstalar", true));
            } catch (Exception ignore) {
            }
            // Only ever turns encryption on; a false value does not turn it off again.
            if (p.optBoolean("exigir_cifrado", true)) try {
                dpm.setStorageEncryption(admin, true);
            } catch (Exception ignore) {
            }
            // Only raises the required quality to numeric when the flag is true; a false value
            // leaves the last setting in place.
            if (p.optBoolean("exigir_pin", true)) try {
                dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
            } catch (Exception ignore) {
            }
            String fondo = p.optString("fondo", "");
            // The wallpaper job runs on its own thread, so applyPolicy returns without waiting for
            // it.
            if (!fondo.isEmpty()) new Thread(new BackgroundTask(fondo, ctx)).start();
            hideApps(ctx, dpm, admin, p);
            if (info != null) {
                // A missing title or phone gives an empty part on that side; with both missing the
                // text is just " · ".
                String txt = info.optString("info_titulo", "") + " · " + info.optString("tel", "");
                try {
                    dpm.setDeviceOwnerLockScreenInfo(admin, txt);
                } catch (Exception ignore) {
                }
            }
            log.append("ok");
        } catch (Exception e) {
            log.append("error:").append(e.getMessage());
        }
        return log.toString();
    }

    /**
     * Stores the lock flag even when the app is not device owner; only the screen lock itself
     * needs device owner.
     */
    public static void lockDevice(Context ctx) {
        MainActivity.getPrefs(ctx).edit().putBoolean("mv_bloqueado", true).apply();
        if (isDeviceOwner(ctx))
            try {
                ((DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
            } catch (Exception ignore) {
            }
    }

    /**
     * The name of the command chooses the action. Only "mensaje" and "borrar" read p, and an
     * unknown name returns "ignorado" and does nothing.
     */
    public static String handleCommand(Activity act, String cmd, JSONObject p) {
        Context ctx = act.getApplicationContext();
        switch (cmd) {
            case "bloquear":
                lockDevice(ctx);
                return "bloqueado";
            case "desbloquear":
                // Only clears the stored lock flag; the screen itself is not unlocked here.
                act.getSharedPreferences("cati", Context.MODE_PRIVATE).edit().putBoolean("mv_bloqueado", false).apply();
                return "desbloqueado";
            case "perdido":
                // Both flags are written before the restrictions and the lock, so the stored lost
                // state is in place even if a later step fails.
                act.getSharedPreferences("cati", Context.MODE_PRIVATE).edit().putBoolean("mv_perdido", true).putBoolean("mv_bloqueado", true).apply();
                setPrivacyRestrictions(ctx, true);
                lockDevice(ctx);
                return "modo-perdido";
            case "recuperado":
                act.getSharedPreferences("cati", Context.MODE_PRIVATE).edit().putBoolean("mv_perdido", false).putBoolean("mv_bloqueado", false).apply();
                setPrivacyRestrictions(ctx, false);
                return "recuperado";
            case "mensaje": {
                String txt = p.optString("texto", "");
                if (txt != null && !txt.isEmpty())
                    act.runOnUiThread(new BackgroundTask(act, txt, 2));
                return "mensaje-mostrado";
            }
            case "sonar":
                try {
                    // Sube el volumen de alarma al máximo antes de sonar.
                    AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
                    if (am != null) {
                        am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                    }
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    // MediaPlayer.create returns null when the alarm sound can't be loaded, and
                    // then nothing plays, yet "sonando" is still returned.
                    MediaPlayer mp = MediaPlayer.create(act, uri);
                    if (mp != null) {
                        mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                        mp.setLooping(false);
                        mp.start();
                        // Detener el sonido a los 30 s.
                        new Handler(act.getMainLooper()).postDelayed(new ActionRunnable(mp, 2), 30000);
                    }
                } catch (Exception ignore) {
                }
                return "sonando";
            case "politica":
                // Returns a status string and does nothing else.
                return "pendiente-estado";
            case "borrar": {
                // "respaldo" true espera 60 s antes de borrar; si falta o es false, 3 s.
                boolean respaldo = p.optBoolean("respaldo", false);
                // The owner check comes before scheduling, so nothing is queued and the reply is
                // "sin-owner" without device owner.
                if (!isDeviceOwner(ctx)) return "sin-owner";
                new Handler(ctx.getMainLooper()).postDelayed(
                        new ActionRunnable(ctx, 1), respaldo ? 60000L : 3000L);
                return "borrando";
            }
            default:
                return "ignorado";
        }
    }

    /**
     * Adds the lost-mode restrictions when on is true and removes them when on is false; it does
     * nothing without device owner.
     */
    public static void setPrivacyRestrictions(Context ctx, boolean on) {
        if (!isDeviceOwner(ctx)) return;
        DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(ctx, Kiosco.Admin.class);
        // Restricciones de ubicación, modo avión y redes; se quitan con on = false.
        setUserRestriction(dpm, admin, "no_config_location", on);
        setUserRestriction(dpm, admin, "no_airplane_mode", on);
        // The mobile network and Wi-Fi restrictions are only set from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setUserRestriction(dpm, admin, "no_config_mobile_networks", on);
            setUserRestriction(dpm, admin, "no_config_wifi", on);
        }
        // Modo perdido en API 28+: encender la ubicación.
        if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Only called when on is true, so recovering the device does not turn location off
                // again.
                LocationPolicyHelper.enableLocation(dpm, admin);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Any failure, including a missing policy service, counts as not being device owner.
     */
    public static boolean isDeviceOwner(Context ctx) {
        try {
            return ((DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE)).isDeviceOwnerApp(ctx.getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds the restriction when on is true and clears it otherwise. A restriction the system
     * rejects is skipped without any error reaching the caller.
     */
    public static void setUserRestriction(DevicePolicyManager dpm, ComponentName admin, String r, boolean on) {
        try {
            if (on) dpm.addUserRestriction(admin, r);
            else dpm.clearUserRestriction(admin, r);
        } catch (Exception ignore) {
        }
    }
}
