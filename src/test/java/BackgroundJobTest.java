/*
 * These tests run the Segundoplano job against the stub server and check the notifications it
 * posts. runJob starts the job and waits until it reports finished, so each run's network work and
 * notifications are complete before the assertions. Between runs, notifications are cleared, which
 * shows that a second run posts nothing new.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import app.kiosk.JsBridge;
import mx.com.sellero.cati.MainActivity;
import mx.com.sellero.cati.Segundoplano;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 9 to 11: the background job, the ficha's notices, the page's notifications. */
public class BackgroundJobTest extends AppCase {
    final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    final JobScheduler jobs = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    void runJob() throws Exception {
        Segundoplano job = Robolectric.setupService(Segundoplano.class);
        // Returning true means the job is still working on its own thread; the finish arrives
        // later through jobFinished, which the shadow records.
        assertTrue(job.onStartJob(null));
        waitFor(() -> shadowOf(job).getIsJobFinished());
    }

    static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void jobIsScheduledAndNotifiesAnUpdateOncePerVersion() throws Exception {
        open();
        // open() by itself schedules the job, and get(0) relies on it being the only pending job.
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals(Segundoplano.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        // open() stored the current time here; setting it to 0 lets the job's update check run.
        prefs.edit().putLong("ultima_revision", 0).commit();
        runJob();
        assertEquals("Actualización de CATI disponible", title(shadowOf(nm).getNotification(999001)));
        nm.cancelAll();
        runJob();
        assertEquals(0, shadowOf(nm).size());
        // "avisada" holds the version already announced, 4 as stub() serves it, which is why the
        // second run posts nothing.
        assertEquals(4, prefs.getInt("avisada", 0));
    }

    @Test
    public void fichaNoticesArePostedOnce() throws Exception {
        open();
        JsBridge page = page();
        jobs.cancelAll();
        page.setFicha("F-7", S + "app/avisos.php");
        assertEquals("F-7", prefs.getString("ficha", ""));
        assertEquals(1, jobs.getAllPendingJobs().size());
        // With 101 as the last id shown, checkFicha skips every id up to 101: the stub's feed
        // leaves one notice, id 102, and "aviso_ultimo" moves to 102.
        prefs.edit().putInt("aviso_ultimo", 101).commit();
        runJob();
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Actividad asignada", title(shadowOf(nm).getNotification(102)));
        assertEquals(102, prefs.getInt("aviso_ultimo", 0));
        nm.cancelAll();
        runJob();
        assertEquals(0, shadowOf(nm).size());
        // A notices URL that is not on the saved server makes setFicha remove both keys instead of
        // storing them.
        page.setFicha("F-7", "https://otro.example/avisos.php");
        assertFalse(prefs.contains("ficha") || prefs.contains("ficha_url"));
    }

    @Test
    public void pageNotificationOpensItsUrl() throws Exception {
        open();
        page().notifyId("Aviso", "Hay una actividad", S + "app/#actividad", 55);
        Notification n = shadowOf(nm).getNotification(55);
        assertEquals("cati-avisos", n.getChannelId());
        assertEquals("Aviso", title(n));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Reopening with the tapped intent makes MainActivity load its "url" extra, because that
        // URL is on the saved server.
        open(tap);
        assertEquals(S + "app/#actividad", shadowOf(a.webView).getLastLoadedUrl());
        page().notify("Otro", "texto", "");
        // A notification sent without an id is still posted as a separate one, so two are now
        // shown.
        assertEquals(2, shadowOf(nm).size());
    }
}
