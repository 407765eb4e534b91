/*
 * Carries out one step of the update flow, chosen by type: 0 says the new version needs a newer
 * Android, 1 offers the update in a dialog, and any other value downloads, verifies and installs
 * the package. Types 0 and 1 touch views and run on the UI thread. The install step does network
 * and file work on the thread that DialogClickListener starts, and it keeps KioskPolicy.updating
 * set for its whole run.
 */
package app.kiosk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import mx.com.sellero.cati.Actualizador;

import org.json.JSONObject;

public final class UpdateInstaller implements Runnable {
    public final int type;
    public final Activity activity;
    public final JSONObject version;

    public UpdateInstaller(Activity activity, JSONObject version, int type) {
        this.type = type;
        this.activity = activity;
        this.version = version;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                Toast.makeText(activity, "La versi\u00f3n " + this.version.optString("version_name") + " necesita un Android m\u00e1s nuevo.", Toast.LENGTH_LONG).show();
                return;
            }
            case 1: {
                // The dialog needs a live window, so nothing is shown once the activity is
                // finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // Release notes, when present, come first with a blank line before the fixed
                    // text; Actualizar starts the install thread and Después only closes the
                    // dialog.
                    new AlertDialog.Builder(activity)
                            .setTitle("Nueva versi\u00f3n de CATI: " + version.optString("version_name"))
                            .setMessage((!version.optString("notas").isEmpty() ? version.optString("notas") + "\n\n" : "")
                                    + "Se descarga del CATI de tu empresa y Android te pedir\u00e1 confirmar la instalaci\u00f3n.")
                            .setPositiveButton("Actualizar", new DialogClickListener(activity, version, 0))
                            .setNegativeButton("Despu\u00e9s", null)
                            .show();
                }
                return;
            }
            default: {
                // Set before any early return; the finally block clears it on every path, the
                // missing-permission return included.
                KioskPolicy.updating = true;
                try {
                    // From API 26 the user must allow this app to install packages; without that,
                    // the settings screen is opened and ultima_revision in the cati preferences is
                    // set to zero.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                        activity.runOnUiThread(new UpdateToast(activity, 1));
                        activity.getSharedPreferences("cati", Context.MODE_PRIVATE).edit().putLong("ultima_revision", 0L).apply();
                        return;
                    }
                    activity.runOnUiThread(new UpdateToast(activity, 2));
                    String url = version.getString("url");
                    // Only packages served by the configured server are accepted
                    if (!url.startsWith(activity.getSharedPreferences("cati", Context.MODE_PRIVATE).getString("server", ""))) {
                        throw new Exception("La descarga no viene del CATI configurado.");
                    }
                    // The package is kept in the cache directory under the version name, e.g.
                    // cati-2.0.apk for version 2.0.
                    File file = new File(activity.getCacheDir(), "cati-" + version.optString("version_name") + ".apk");
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                    httpURLConnection.setConnectTimeout(20000);
                    httpURLConnection.setReadTimeout(60000);
                    // Bytes are hashed as they are written, so the digest covers exactly what
                    // reached the file without a second read; a read of 0 or -1 ends the loop.
                    try (InputStream inputStream = httpURLConnection.getInputStream();
                         OutputStream fileOutputStream = new FileOutputStream(file)) {
                        byte[] buffer = new byte[65536];
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, read);
                            messageDigest.update(buffer, 0, read);
                        }
                    }
                    finally {
                        httpURLConnection.disconnect();
                    }

                    StringBuilder hex = new StringBuilder();
                    // Each digest byte becomes two lowercase hex digits, e.g. byte -1 gives ff, so
                    // the 32-byte SHA-256 yields 64 characters; because the comparison ignores
                    // case, an uppercase sha256 field also matches.
                    for (byte b : messageDigest.digest()) {
                        hex.append(String.format("%02x", b));
                    }
                    if (!hex.toString().equalsIgnoreCase(version.optString("sha256"))) {
                        // A mismatched file is removed before throwing, so it never reaches the
                        // installer.
                        file.delete();
                        throw new Exception("El archivo descargado no coincide con su huella SHA-256.");
                    }

                    PackageInstaller packageInstaller = activity.getPackageManager().getPackageInstaller();
                    PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    sessionParams.setAppPackageName(activity.getPackageName());
                    int sessionId = packageInstaller.createSession(sessionParams);
                    try (PackageInstaller.Session session = packageInstaller.openSession(sessionId);
                         InputStream inputStream = new FileInputStream(file)) {
                        try (OutputStream outputStream = session.openWrite("cati.apk", 0L, file.length())) {
                            byte[] buffer = new byte[65536];
                            while (true) {
                                int read = inputStream.read(buffer);
                                if (read <= 0) {
                                    break;
                                }
                                outputStream.write(buffer, 0, read);
                            }
                            // fsync flushes the written bytes to storage, and the stream has to be
                            // closed before the session can be committed.
                            session.fsync(outputStream);
                            outputStream.close();
                            // FLAG_MUTABLE on Android 12+, always FLAG_UPDATE_CURRENT
                            session.commit(PendingIntent.getBroadcast(activity, sessionId,
                                    new Intent(activity, Actualizador.Resultado.class),
                                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
                        }
                    }
                    // Commit only queues the install; the session already holds the bytes, so the
                    // cached copy can go.
                    file.delete();
                }
                catch (Exception exception) {
                    // Any failure, from a foreign URL to a hash mismatch, ends in the
                    // update-failed toast.
                    activity.runOnUiThread(new ErrorToast(activity, exception, 0));
                }
                finally {
                    KioskPolicy.updating = false;
                }
                return;
            }
        }
    }
}
