/*
 * Keeps the events list as a JSON array string under "mv_eventos" and appends one "quitar_admin"
 * entry with its time in milliseconds. The returned text is the warning that the system shows when
 * asking to confirm removal.
 */
package mx.com.sellero.cati;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

// Receptor de administración del dispositivo. Cuando alguien intenta quitar
// la administración, se registra el intento (con gravedad "grave") y se
// muestra un texto de aviso.
public class Kiosco$Admin extends DeviceAdminReceiver {
    @Override
    public final CharSequence onDisableRequested(Context ctx, Intent i) {
        // Registrar el intento de quitar la administración en la lista local
        try {
            android.content.SharedPreferences sp = MainActivity.getPrefs(ctx);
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
