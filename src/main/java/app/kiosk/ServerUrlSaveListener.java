/*
 * Normalizes a server address typed into a text field, then saves and loads it. The click handler
 * trims the input and forces an https scheme. It adds a trailing slash and strips a trailing /app/
 * or /app/tv.html path, never the end of the host. It then stores the result under "server" in the
 * "cati" preferences and asks the activity to load it in its web view.
 */
package app.kiosk;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import mx.com.sellero.cati.MainActivity;

public final class ServerUrlSaveListener implements View.OnClickListener {
    public final MainActivity activity;
    public final TextView statusView;
    public final EditText urlField;

    public ServerUrlSaveListener(MainActivity activity, EditText urlField, TextView statusView) {
        this.activity = activity;
        this.urlField = urlField;
        this.statusView = statusView;
    }

    @Override
    public final void onClick(View view) {
        String u = urlField.getText().toString().trim();
        if (!u.matches("(?i)^https?://.*")) u = "https://" + u;
        if (!u.toLowerCase(Locale.ROOT).startsWith("https://")) {
            statusView.setText("La dirección debe empezar con https://"); return;
        }
        if (!u.endsWith("/")) u += "/";
        u = u.replaceAll("(?i)(?<!/)/app/(tv\\.html/)?$", "/");
        activity.getSharedPreferences("cati", Context.MODE_PRIVATE).edit().putString("server", u).apply();
        activity.loadWebView(u);
    }
}
