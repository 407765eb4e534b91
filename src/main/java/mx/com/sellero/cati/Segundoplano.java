/*
 * The app's background job. scheduleJob sets it up as a periodic job that needs a network; each
 * run does the ficha's notices and the background update check on a thread of its own, through
 * BackgroundTask, which calls jobFinished. It also holds the plain GET that the version checks
 * use and posts the app's notifications on the cati-avisos channel.
 */
package mx.com.sellero.cati;

import app.kiosk.BackgroundTask;
import app.kiosk.NotificationHelper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Segundoplano extends JobService {

    public static void scheduleJob(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        js.schedule(new JobInfo.Builder(1, new ComponentName(ctx, Segundoplano.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(JobInfo.getMinPeriodMillis())
                .build());
    }

    /**
     * Returns the body as text; a failed connection or an error status throws with the reason as
     * its message. The header is sent only when it is not null.
     */
    public static String httpGet(String url, String header, String value) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(20000);
            if (header != null) c.setRequestProperty(header, value);
            try {
                if (c.getResponseCode() >= 400) throw new IOException("HTTP " + c.getResponseCode());
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toString(StandardCharsets.UTF_8);
                }
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }

    /**
     * Fetches the saved ficha's notices and posts each one whose id is above the last one shown,
     * then keeps the highest id; with no ficha saved nothing is fetched.
     */
    public static void checkFicha(Segundoplano service) throws JSONException {
        SharedPreferences p = MainActivity.getPrefs(service);
        String ficha = p.getString("ficha", ""), url = p.getString("ficha_url", "");
        if (ficha.isEmpty() || url.isEmpty()) return;
        JSONArray avisos = new JSONObject(httpGet(url, "X-Ficha", ficha)).optJSONArray("avisos");
        int ultimo = p.getInt("aviso_ultimo", 0), mayor = ultimo;
        for (int i = 0; avisos != null && i < avisos.length(); i++) {
            JSONObject a = avisos.getJSONObject(i);
            int id = a.optInt("id", 0);
            if (id <= ultimo) continue;
            showNotification(service, a.optString("titulo"), a.optString("texto"), a.optString("url"), id);
            mayor = Math.max(mayor, id);
        }
        p.edit().putInt("aviso_ultimo", mayor).apply();
    }

    public static void showNotification(Context ctx, String title, String body, String url, int id) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (NotificationHelper.getChannel(nm) == null) {
            NotificationChannel channel = NotificationHelper.createChannel();
            NotificationHelper.describeChannel(channel);
            nm.createNotificationChannel(channel);
        }
        // MainActivity loads the url when it is on the saved server, in onCreate or onNewIntent.
        Intent open = new Intent(ctx, MainActivity.class).putExtra("url", url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(id, NotificationHelper.newNotificationBuilder(ctx)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(new BackgroundTask(this, params, 4)).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
