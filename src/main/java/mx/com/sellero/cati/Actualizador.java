/*
 * The self-update's receiver: Resultado handles the install session's status.
 */
package mx.com.sellero.cati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

public class Actualizador {
    /*
     * Handles the status broadcast of a PackageInstaller session. When the system needs the user to
     * confirm, it starts the confirmation screen carried in the broadcast. Any other status except
     * success shows a long toast with the installer's message, and success does nothing.
     */
    public static class Resultado extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A broadcast with no status counts as a failure, so it ends in the error toast.
            int estado = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (estado == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent pedir = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (pedir != null) {
                    // A new task flag is needed because the activity is started from a receiver
                    // context.
                    pedir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(pedir);
                }
            } else if (estado != PackageInstaller.STATUS_SUCCESS) {
                Toast.makeText(context, "La actualización no se instaló: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), Toast.LENGTH_LONG).show();
            }
        }
    }
}
