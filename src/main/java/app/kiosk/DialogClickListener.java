/*
 * Handles clicks in the app's dialogs, chosen by type. Type 0 is the update dialog's positive
 * button, and its value is the version JSON. Any other type serves a list dialog on a
 * MainActivity, and its value is the list of labels shown. Options act through KioskPolicy,
 * MainActivity or a further confirmation dialog.
 */
package app.kiosk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;

import mx.com.sellero.cati.MainActivity;

import org.json.JSONObject;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final Activity activity;
    public final Object value;

    public DialogClickListener(Activity activity, Object value, int type) {
        this.type = type;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.type) {
            case 0: {
                // The install downloads and writes files, so it runs on a new thread instead of
                // the UI thread that delivers the click.
                new Thread(new UpdateInstaller(activity, (JSONObject) value, 2)).start();
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) activity;
                // The clicked option is looked up by its label prefix
                String opcion = (String) ((ArrayList<?>) value).get(which);
                // which is the index of the clicked row, and prefix matching still works when a
                // label carries trailing text.
                if (opcion.startsWith("Buscar")) {
                    KioskPolicy.checkForUpdates(mainActivity, true);
                } else if (opcion.startsWith("Cambiar")) {
                    // The reference is dropped before the setup screen takes over, so later code
                    // that tests webView for null skips the old view.
                    mainActivity.webView = null;
                    mainActivity.showServerSetup();
                } else {
                    // Without a WebView the reload option does nothing, since no later branch
                    // matches its label.
                    if (opcion.startsWith("Recargar")) {
                        WebView webView = mainActivity.webView;
                        if (webView != null) {
                            webView.reload();
                            return;
                        }
                    }
                    if (opcion.startsWith("Abrir los ajustes")) {
                        try {
                            mainActivity.startActivity(new Intent("android.settings.SETTINGS"));
                        }
                        catch (Exception exception) {
                        }
                    } else if (opcion.startsWith("Ir al inicio")) {
                        // Calls setLauncherEnabled(false) before opening the home chooser;
                        // failures to start the chooser or the settings screen are ignored.
                        mainActivity.setLauncherEnabled(false);
                        try {
                            mainActivity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "Inicio"));
                        }
                        catch (Exception exception) {
                        }
                    } else if (opcion.startsWith("Volver a bloquear")) {
                        // Zeroing kiosco_hasta ends any escape window, so isKioskActive reports
                        // active again while the kiosco flag is set, and startKiosk reapplies the
                        // lock.
                        mainActivity.getSharedPreferences("cati", Context.MODE_PRIVATE).edit().putLong("kiosco_hasta", 0L).apply();
                        mainActivity.setLauncherEnabled(true);
                        KioskPolicy.startKiosk(mainActivity);
                    } else if (opcion.startsWith("Quitar el bloqueo")) {
                        // Only the confirmation is shown here; KioskDisableListener does the
                        // removal after Quitar.
                        new AlertDialog.Builder(mainActivity).setTitle("Quitar el bloqueo total")
                                .setMessage("La TV dejar\u00e1 de estar administrada por CATI (se puede volver a activar por ADB). \u00bfContinuar?")
                                .setPositiveButton("Quitar", new KioskDisableListener(mainActivity))
                                .setNegativeButton("Cancelar", null)
                                .show();
                    }
                }
                return;
            }
        }
    }
}
