/*
 * Shows the fixed messages of the update flow on the UI thread. Type 0 says the app is current,
 * and 1 asks for install permission and opens this package's unknown-sources setting. Any other
 * value says a download has begun.
 */
package app.kiosk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class UpdateToast implements Runnable {
    public final int type;
    public final Activity activity;

    public UpdateToast(Activity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                Toast.makeText(this.activity, "Tienes la versi\u00f3n m\u00e1s reciente (1.2.0).", Toast.LENGTH_LONG).show();
                return;
            }
            case 1: {
                Toast.makeText(activity, "Permite que CATI instale su actualizaci\u00f3n y vuelve a intentarlo.", Toast.LENGTH_LONG).show();
                // The package: URI points the settings screen at this app rather than the general
                // list.
                activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
                return;
            }
        }
        Toast.makeText(this.activity, "Descargando la actualizaci\u00f3n\u2026", Toast.LENGTH_SHORT).show();
    }
}
