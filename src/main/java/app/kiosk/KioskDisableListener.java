/*
 * Dialog button handler that turns kiosk mode off. When the app is device owner, it stops the
 * kiosk and gives up device ownership. In every case it then records "kiosco" as false and
 * disables the launcher entry through the activity.
 */
package app.kiosk;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;

import mx.com.sellero.cati.MainActivity;

public final class KioskDisableListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public KioskDisableListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        MainActivity a = this.activity;
        if (KioskPolicy.isDeviceOwner(a)) {
            KioskPolicy.stopKiosk(a, false);
            // Failures while clearing device ownership are swallowed, so the preference and
            // launcher steps below still run.
            try { ((DevicePolicyManager) a.getSystemService(Context.DEVICE_POLICY_SERVICE)).clearDeviceOwnerApp(a.getPackageName()); } catch (Exception ignored) {}
        }
        a.getSharedPreferences("cati", Context.MODE_PRIVATE).edit().putBoolean("kiosco", false).apply();
        a.setLauncherEnabled(false);
    }
}
