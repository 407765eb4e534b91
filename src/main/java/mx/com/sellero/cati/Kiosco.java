/*
 * The kiosk's receivers: Admin, the device admin receiver, and Arranque, which reopens the kiosk.
 */
package mx.com.sellero.cati;

import android.app.admin.DeviceAdminReceiver;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class Kiosco {
    /*
     * Keeps the events list as a JSON array string under "mv_eventos" and appends one "quitar_admin"
     * entry with its time in milliseconds. The returned text is the warning that the system shows when
     * asking to confirm removal.
     */
    // Receptor de administración del dispositivo. Cuando alguien intenta quitar
    // la administración, se registra el intento (con gravedad "grave") y se
    // muestra un texto de aviso.
    public static class Admin extends DeviceAdminReceiver {
        @Override
        public final CharSequence onDisableRequested(Context ctx, Intent i) {
            // Registrar el intento de quitar la administración en la lista local
            try {
                SharedPreferences sp = MainActivity.getPrefs(ctx);
                JSONArray arr = new JSONArray(sp.getString("mv_eventos", "[]"));
                // Appends only while the list has at most 50 entries: a list of 50 grows to 51, and
                // from then on no more events are stored.
                if (arr.length() <= 50) {
                    JSONObject o = new JSONObject()
                            .put("tipo", "quitar_admin").put("detalle", "")
                            .put("gravedad", "grave")
                            .put("t", System.currentTimeMillis());
                    arr.put(o);
                    ctx.getSharedPreferences("cati", Context.MODE_PRIVATE).edit()
                            .putString("mv_eventos", arr.toString()).apply();
                }
            } catch (Exception ignore) { }
            return "Este equipo es administrado por la empresa (CATI). Quitar la administración está prohibido y quedó registrado.";
        }
    }

    /*
     * Reopens MainActivity after boot, after the app is updated, or when the unlock time runs out. It
     * does this only while the "kiosco" preference is true.
     */
    public static class Arranque extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intento) {
            SharedPreferences p = MainActivity.getPrefs(context);
            // With kiosk mode off, no action is handled at all, not even the re-lock reset.
            if (!p.getBoolean("kiosco", false)) return; // modo kiosco apagado: no hacer nada

            String accion = intento.getAction();
            if ("mx.com.sellero.cati.REBLOQUEAR".equals(accion)) {
                // Venció el tiempo desbloqueado: volver al kiosco
                context.getSharedPreferences("cati", Context.MODE_PRIVATE).edit().putLong("kiosco_hasta", 0L).apply();
            }
            // Tras arrancar, rebloquear o actualizar la app, volver a abrir el kiosco.
            if (Intent.ACTION_BOOT_COMPLETED.equals(accion)
                    || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(accion)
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
}
