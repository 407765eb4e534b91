/*
 * Reopens MainActivity after boot, after the app is updated, or when the unlock time runs out. It
 * does this only while the "kiosco" preference is true.
 */
package mx.com.sellero.cati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Kiosco$Arranque extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intento) {
        android.content.SharedPreferences p = MainActivity.getPrefs(context);
        // With kiosk mode off, no action is handled at all, not even the re-lock reset.
        if (!p.getBoolean("kiosco", false)) return; // modo kiosco apagado: no hacer nada

        String accion = intento.getAction();
        if ("mx.com.sellero.cati.REBLOQUEAR".equals(accion)) {
            // Venció el tiempo desbloqueado: volver al kiosco
            context.getSharedPreferences("cati", Context.MODE_PRIVATE).edit().putLong("kiosco_hasta", 0L).apply();
        }
        // Tras arrancar, rebloquear o actualizar la app, volver a abrir el kiosco.
        if (Intent.ACTION_BOOT_COMPLETED.equals(accion)
                || "android.intent.action.LOCKED_BOOT_COMPLETED".equals(accion)
                || "mx.com.sellero.cati.REBLOQUEAR".equals(accion)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(accion)) {
            // A new task flag is needed to start from a receiver, and reorder-to-front brings a
            // running instance forward instead of stacking a second copy.
            Intent lanzar = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            try {
                context.startActivity(lanzar);
            } catch (Exception ignore) {
            }
        }
    }
}
