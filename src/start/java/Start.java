/*
 * The start command (README): runs the app in its host, Robolectric, as Android does. It starts
 * the CATI server's stand-in (stubs/) on the port of the address it is given (-Daddress, by
 * default localhost:8443; 8443 when it names no port), launches MainActivity as the launcher
 * would, prints the screen, types the address and presses Conectar, prints the page that the
 * WebView loaded, then leaves the app and comes back to it, and prints the dialog that the resume's
 * update check shows.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.nio.file.Path;
import javax.net.ssl.HttpsURLConnection;
import mx.com.sellero.cati.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {
    EditText field;
    Button connect;

    @Test
    public void start() throws Exception {
        String address = System.getProperty("address", "localhost:8443");
        CatiServer server = new CatiServer(Path.of("stubs"), Integer.parseInt((address + ":8443").replaceAll("^.*?:(\\d+).*$", "$1")));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.ssl.getSocketFactory());
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launcher).setup();
            MainActivity a = app.get();
            System.out.println("== Pantalla");
            print(a.getWindow().getDecorView());
            System.out.println("== Escribe " + address + " y pulsa " + connect.getText());
            field.setText(address);
            connect.performClick();
            System.out.println("Guardado \"server\": " + MainActivity.getPrefs(a).getString("server", ""));
            System.out.println("WebView cargó: " + shadowOf(a.webView).getLastLoadedUrl());
            System.out.println("== Sale de la app y vuelve");
            app.pause().stop().restart().start().resume();
            for (long end = System.currentTimeMillis() + 20000; ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
                ShadowLooper.idleMainLooper();
            }
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d == null) {
                System.out.println("Sin diálogo de actualización.");
            } else {
                System.out.println("Diálogo: " + shadowOf(d).getTitle() + "\n" + shadowOf(d).getMessage());
                System.out.println("[" + d.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
            }
        } finally {
            server.stop();
        }
    }

    void print(View v) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        } else if (v instanceof EditText) {
            field = (EditText) v;
            System.out.println("[campo: " + field.getText() + "]");
        } else if (v instanceof Button) {
            connect = (Button) v;
            System.out.println("[botón: " + connect.getText() + "]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
    }
}
