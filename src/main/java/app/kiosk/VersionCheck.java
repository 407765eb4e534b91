/*
 * Runs one version check off the UI thread. It fetches the server's version JSON, stamps the time
 * of the check, then hands the outcome to UpdateInstaller or a toast on the UI thread. With manual
 * false, only a newer version that this Android can install reaches the user. With manual true,
 * the user also hears about an Android that is too old, being up to date, and errors.
 */
package app.kiosk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;

import mx.com.sellero.cati.MainActivity;
import mx.com.sellero.cati.Segundoplano;

import org.json.JSONObject;

public final class VersionCheck implements Runnable {
    public final Activity activity;
    public final SharedPreferences prefs;
    public final boolean manual;

    public VersionCheck(Activity activity, SharedPreferences prefs, boolean manual) {
        this.activity = activity;
        this.prefs = prefs;
        this.manual = manual;
    }

    @Override
    public final void run() {
        try {
            JSONObject version = new JSONObject(Segundoplano.httpGet(MainActivity.getPrefs(activity).getString("server", "") + "app/android.php?accion=version&app=android", null, null));
            // The stamp is written before the reply is judged, so even an up-to-date answer holds
            // off automatic checks for the interval kept in KioskPolicy.
            prefs.edit().putLong("ultima_revision", System.currentTimeMillis()).apply();
            int versionCode = version.optInt("version_code", 0);
            if (version.optInt("min_sdk", 0) > Build.VERSION.SDK_INT) {
                if (manual) {
                    activity.runOnUiThread(new UpdateInstaller(activity, version, 0));
                }
            } else if (versionCode <= 3) {
                if (manual) {
                    activity.runOnUiThread(new UpdateToast(activity, 0));
                }
            } else {
                activity.runOnUiThread(new UpdateInstaller(activity, version, 1));
            }
        }
        catch (Exception exception) {
            if (manual) {
                activity.runOnUiThread(new ErrorToast(activity, exception, 1));
            }
        }
    }
}
