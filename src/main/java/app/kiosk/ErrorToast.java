/*
 * Shows a long toast with an exception's message, posted to the UI thread by the version check and
 * the installer when they fail.
 */
package app.kiosk;

import android.app.Activity;
import android.widget.Toast;

public final class ErrorToast implements Runnable {
    public final int type;
    public final Activity activity;
    public final Exception exception;

    public ErrorToast(Activity activity, Exception exception, int type) {
        this.type = type;
        this.activity = activity;
        this.exception = exception;
    }

    @Override
    public final void run() {
        // Type 0 reports a failed download or install; every other value reports a failed version
        // check. A null message prints as the word null.
        switch (this.type) {
            case 0: {
                Toast.makeText(activity, "No se pudo actualizar: " + this.exception.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(activity, "No se pudo revisar: " + this.exception.getMessage(), Toast.LENGTH_LONG).show();
    }
}
