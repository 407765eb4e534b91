/*
 * Decides whether the kiosk lock applies, sets it up or tears it down, and gates update checks.
 * isKioskActive combines the kiosco flag with a temporary escape time. startKiosk and stopKiosk
 * add or remove device-owner policies around lock task mode. Both check methods share the six-hour
 * interval stored as ultima_revision, and the updating flag keeps checks from starting while an
 * install runs.
 */
package app.kiosk;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import mx.com.sellero.cati.Kiosco;
import mx.com.sellero.cati.MainActivity;
import mx.com.sellero.cati.Segundoplano;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class KioskPolicy {

    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private static final long REVISION_MS = 6L * 60L * 60L * 1000L;

    /**
     * Volatile because the install thread writes it while the UI thread reads it.
     */
    public static volatile boolean updating = false;

    public static ComponentName getAdminComponent(Activity activity) {
        return new ComponentName(activity, Kiosco.Admin.class);
    }

    public static void startKiosk(Activity activity) {
        if (!isKioskActive(activity)) {
            return;
        }
        // Only a device owner can whitelist the app for lock task and make its .Lanzador component
        // the persistent home screen. All policy calls share one try, so a failure skips the rest,
        // but lock task is still started below.
        if (isDeviceOwner(activity)) {
            try {
                DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
                dpm.setLockTaskPackages(getAdminComponent(activity), new String[]{activity.getPackageName()});
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_HOME);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                activity.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(activity.getPackageName(), activity.getPackageName() + ".Lanzador"),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                dpm.addPersistentPreferredActivity(getAdminComponent(activity), filter,
                        new ComponentName(activity.getPackageName(), activity.getPackageName() + ".Lanzador"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Passing no features leaves none of the optional system UI enabled in lock
                    // task mode.
                    LockTaskHelper.clearLockTaskFeatures(dpm, getAdminComponent(activity));
                }
                dpm.setKeyguardDisabled(getAdminComponent(activity), true);
                dpm.setStatusBarDisabled(getAdminComponent(activity), true);
            }
            catch (Exception e) {
            }
        }
        try {
            activity.startLockTask();
        }
        catch (Exception e) {
        }
    }

    public static boolean isKioskActive(Context context) {
        SharedPreferences p = MainActivity.getPrefs(context);
        if (!p.getBoolean("kiosco", false)) {
            return false;
        }
        // A pending escape of at most four hours pauses the kiosk
        long escape = context.getSharedPreferences("cati", Context.MODE_PRIVATE).getLong("kiosco_hasta", 0);
        if (escape > 0) {
            // For example, kiosco_hasta two hours ahead leaves 7,200,000 ms, within the 14,400,000
            // ms limit, so the kiosk is paused; five hours ahead or already past keeps it active.
            long restante = escape - System.currentTimeMillis();
            if (restante > 0 && restante <= 4L * 60L * 60L * 1000L) {
                return false;
            }
        }
        return true;
    }

    public static void stopKiosk(Activity activity, boolean conservarPaquetes) {
        try {
            activity.stopLockTask();
        }
        catch (Exception e) {
        }
        // Lifts the persistent home preference, the keyguard and status bar blocks; the lock-task
        // whitelist is emptied only when conservarPaquetes is false.
        if (isDeviceOwner(activity)) {
            try {
                DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
                dpm.clearPackagePersistentPreferredActivities(getAdminComponent(activity), activity.getPackageName());
                dpm.setKeyguardDisabled(getAdminComponent(activity), false);
                dpm.setStatusBarDisabled(getAdminComponent(activity), false);
                if (!conservarPaquetes) dpm.setLockTaskPackages(getAdminComponent(activity), new String[0]);
            }
            catch (Exception e) {
            }
        }
    }

    public static boolean isDeviceOwner(Context context) {
        // Any failure in the lookup counts as not being device owner, so callers skip every policy
        // call.
        try {
            return ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                    .isDeviceOwnerApp(context.getPackageName());
        }
        catch (Exception e) {
            return false;
        }
    }

    public static void checkForUpdates(Activity activity, boolean visible) {
        SharedPreferences p = MainActivity.getPrefs(activity);
        if (p.getString("server", "").isEmpty()) {
            return;
        }
        // Guards run in order: no server, an install in progress, then the interval, which applies
        // only when visible is false. With the last check five hours ago, an automatic call stops
        // here while a visible one goes ahead.
        if (updating) {
            return;
        }
        if (!visible && System.currentTimeMillis() - p.getLong("ultima_revision", 0) < REVISION_MS) {
            return;
        }
        new Thread(new VersionCheck(activity, p, visible)).start();
    }

    public static void checkUpdateInBackground(Context context) throws JSONException {
        SharedPreferences p = MainActivity.getPrefs(context);
        if (p.getString("server", "").isEmpty()) {
            return;
        }
        if (System.currentTimeMillis() - p.getLong("ultima_revision", 0) < REVISION_MS) {
            return;
        }
        JSONObject v = new JSONObject(Segundoplano.httpGet(MainActivity.getPrefs(context).getString("server", "") + "app/android.php?accion=version&app=android", null, null));
        p.edit().putLong("ultima_revision", System.currentTimeMillis()).apply();
        int code = v.optInt("version_code", 0);
        if (code <= 3 || v.optInt("min_sdk", 0) > Build.VERSION.SDK_INT) {
            return;
        }
        // avisada holds the last code notified, so each version notifies once; zeroing
        // ultima_revision lets the next automatic checkForUpdates run at once instead of waiting
        // six hours.
        if (p.getInt("avisada", 0) == code) {
            return;
        }
        p.edit().putInt("avisada", code).putLong("ultima_revision", 0).apply();
        Segundoplano.showNotification(context, "Actualización de CATI disponible", "Versión " + v.optString("version_name") + ". Abre CATI para instalarla.", "", 999001);
    }

}
