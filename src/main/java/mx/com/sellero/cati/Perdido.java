/*
 * Lost-device screen, opened by the server's "mensaje" command. It shows over the lock screen with
 * the company's name, the message and the company's phone, read from the "mv_empresa" JSON that
 * movilAplicar saves, and offers to call or text that phone. isLost tells the page whether the
 * device is held as lost or locked.
 */
package mx.com.sellero.cati;

import app.kiosk.DialerSmsClickListener;
import app.kiosk.LockScreenHelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class Perdido extends Activity {

    /**
     * Returns true when either the lost flag or the locked flag is stored; both default to false,
     * so a device with neither key saved counts as not lost.
     */
    public static boolean isLost(Context ctx) {
        SharedPreferences p = MainActivity.getPrefs(ctx);
        return p.getBoolean("mv_perdido", false) || p.getBoolean("mv_bloqueado", false);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lock-screen calls run only on API 27 (O_MR1) and up; on older versions the screen
        // opens without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LockScreenHelper.showWhenLocked(this);
            LockScreenHelper.turnScreenOn(this);
        }
        SharedPreferences p = MainActivity.getPrefs(this);
        String mensaje = getIntent().getStringExtra("mensaje");
        // The intent's extra takes priority; an intent without it falls back to the message last
        // saved under "mv_mensaje", or to an empty text if none was saved.
        if (mensaje == null) mensaje = p.getString("mv_mensaje", "");
        JSONObject empresa;
        // A missing or unparsable "mv_empresa" becomes an empty object, so the title and the phone
        // turn into empty strings instead of the screen failing to open.
        try { empresa = new JSONObject(p.getString("mv_empresa", "{}")); } catch (Exception e) { empresa = new JSONObject(); }
        String tel = empresa.optString("tel", "");

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        // 28dp converted to pixels: at density 2.0 this is 56 px around the box, and the message
        // gets half of it, 28 px, above and below.
        int pad = (int) (28 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        box.setBackgroundColor(Color.parseColor("#0B1F3A"));

        TextView title = new TextView(this);
        title.setText(empresa.optString("info_titulo", ""));
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);

        TextView text = new TextView(this);
        text.setText(mensaje);
        text.setTextColor(Color.WHITE);
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, pad / 2, 0, pad / 2);

        TextView phone = new TextView(this);
        phone.setText(tel);
        phone.setTextColor(Color.parseColor("#9FB0C4"));
        phone.setTextSize(15);
        phone.setGravity(Gravity.CENTER);

        Button call = new Button(this);
        call.setText("Llamar");
        // The last argument picks the action: DeviceTest shows 0 opening the dialer with a tel:
        // address and 1 opening an SMS composer with an smsto: address.
        call.setOnClickListener(new DialerSmsClickListener(this, tel, 0));
        Button sms = new Button(this);
        sms.setText("Enviar SMS");
        sms.setOnClickListener(new DialerSmsClickListener(this, tel, 1));

        // The order of the views is their on-screen order, and DeviceTest reads them back by
        // index: title, message, phone, call, SMS.
        box.addView(title);
        box.addView(text);
        box.addView(phone);
        box.addView(call);
        box.addView(sms);
        setContentView(box);
    }
}
