/*
 * Checks the kiosk mode that the page switches through the JavaScript bridge: lock task, the
 * persistent home launcher, the saved flag, key handling, the timed unlock, and the receiver that
 * brings the kiosk back. kioskTv() is the usual starting point; it calls tv(), owner() and open()
 * before kiosco(true, 0). locked() reads the lock-task state from the activity's shadow, and key()
 * sends a key-down straight to onKeyDown, so no real window is involved. The preferences kiosco
 * and kiosco_hasta carry the state between the activity, KioskPolicy and Kiosco.Arranque.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import app.kiosk.JsBridge;
import app.kiosk.KioskPolicy;
import java.time.Duration;
import java.util.ArrayList;
import mx.com.sellero.cati.Kiosco;
import mx.com.sellero.cati.MainActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Jobs 14 to 18: the TV kiosk, the temporary unlock, relock and boot, removing the lock, dimming. */
public class KioskTest extends AppCase {
    /**
     * The launcher component that the kiosk enables and makes the persistent home activity. Tests
     * compare it by class name.
     */
    final ComponentName lanzador = new ComponentName(ctx, "mx.com.sellero.cati.Lanzador");
    /**
     * Taken from page() after open(), so it is bound to the open activity.
     */
    JsBridge page;

    void kioskTv() throws Exception {
        tv();
        owner();
        open();
        page = page();
        page.kiosco(true, 0);
    }

    boolean locked() {
        return shadowOf(a).isLockTask();
    }

    void key(int code) {
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void kioskLocksTheTvToThePage() throws Exception {
        kioskTv();
        // Switching the kiosk on saves the flag, enables the launcher, and allows only this
        // package in lock task.
        assertTrue(prefs.getBoolean("kiosco", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, ctx.getPackageManager().getComponentEnabledSetting(lanzador));
        assertArrayEquals(new String[]{ctx.getPackageName()}, dpm.getLockTaskPackages(admin));
        ArrayList<ComponentName> home = new ArrayList<>();
        // The shadow fills home with this package's persistent preferred activities, and the first
        // one must be the launcher.
        shadowOf(ctx.getPackageManager()).getPersistentPreferredActivities(new ArrayList<>(), home, ctx.getPackageName());
        assertEquals(lanzador.getClassName(), home.get(0).getClassName());
        assertTrue(locked());
        // Navigation is hidden through the web view's system UI flags.
        assertTrue((a.webView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // Leaving lock task from outside and then going through pause and resume must bring the
        // lock back.
        a.stopLockTask();
        app.pause().resume();
        assertTrue(locked());
        // In the kiosk, Menu hands over to the page's kioscoPedir when the page defines it. Back
        // clicks the page element matching that selector.
        key(KeyEvent.KEYCODE_MENU);
        assertEquals("window.kioscoPedir ? kioscoPedir() : null", shadowOf(a.webView).getLastEvaluatedJavascript());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("document.querySelector('.kio [data-x]')?.click()", shadowOf(a.webView).getLastEvaluatedJavascript());
        // Switching off undoes each step: lock, flag and launcher.
        page.kiosco(false, 0);
        assertFalse(locked());
        assertFalse(prefs.getBoolean("kiosco", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, ctx.getPackageManager().getComponentEnabledSetting(lanzador));
    }

    @Test
    public void kioskIsOnlyForTvs() throws Exception {
        // Without tv() the bridge call changes nothing: no flag is saved and no lock is taken.
        open();
        page().kiosco(true, 0);
        assertFalse(prefs.contains("kiosco"));
        assertFalse(locked());
    }

    @Test
    public void unlockNeedsARecentKeyAndRelocksLater() throws Exception {
        kioskTv();
        // An unlock with no recent key 176 is refused. After a press, seven minutes of waiting
        // make it too old; a fresh press then lets the unlock through.
        page.desbloquear(5);
        assertTrue(locked());
        key(176);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(7));
        page.desbloquear(5);
        assertTrue(locked());
        key(176);
        page.desbloquear(5);
        assertFalse(locked());
        // During the unlock window isKioskActive is false.
        assertFalse(KioskPolicy.isKioskActive(ctx));
        // kiosco_hasta is the end of the window in wall-clock milliseconds. Five minutes is 300
        // 000 ms, and the lower bound leaves ten seconds for the test's own running time.
        long hasta = prefs.getLong("kiosco_hasta", 0) - System.currentTimeMillis();
        assertTrue(hasta > 290_000 && hasta <= 300_000);
        // The relock is an alarm whose pending intent carries the REBLOQUEAR action to
        // Kiosco.Arranque.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        Intent relock = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("mx.com.sellero.cati.REBLOQUEAR", relock.getAction());
        assertEquals(Kiosco.Arranque.class.getName(), relock.getComponent().getClassName());
        assertEquals("Pantalla desbloqueada por 5 minutos", toast());
        // The unlocked state shows a menu with seven items.
        assertEquals("CATI 1.2.0 · desbloqueada", shadowOf(dialog()).getTitle().toString());
        assertEquals(7, shadowOf(dialog()).getItems().length);
        // A second unlock while one is running leaves the end unchanged, even when it asks for 30
        // minutes.
        long before = prefs.getLong("kiosco_hasta", 0);
        page.desbloquear(30);
        assertEquals(before, prefs.getLong("kiosco_hasta", 0));
    }

    @Test
    public void escapeWindowPausesTheKioskForAtMostFourHours() {
        // Drives isKioskActive through the preferences alone, with no activity open.
        assertFalse(KioskPolicy.isKioskActive(ctx));
        prefs.edit().putBoolean("kiosco", true).commit();
        assertTrue(KioskPolicy.isKioskActive(ctx));
        // Each value of ahead is added to the current time. A window that ended a minute ago, or
        // that ends five hours from now, leaves the kiosk active; a two-hour window pauses it.
        for (long ahead : new long[]{-60_000, 2 * 3600_000, 5 * 3600_000}) {
            prefs.edit().putLong("kiosco_hasta", System.currentTimeMillis() + ahead).commit();
            assertEquals(ahead != 2 * 3600_000, KioskPolicy.isKioskActive(ctx));
        }
    }

    @Test
    public void relockAndBootReopenTheKiosk() {
        // A kiosco_hasta of 123 is long past. Each of the four broadcasts must start MainActivity.
        prefs.edit().putBoolean("kiosco", true).putLong("kiosco_hasta", 123).commit();
        for (String action : new String[]{"mx.com.sellero.cati.REBLOQUEAR", Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            new Kiosco.Arranque().onReceive(ctx, new Intent(action));
            assertEquals(MainActivity.class.getName(), shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());
        }
        // Reopening the kiosk resets kiosco_hasta to 0.
        assertEquals(0, prefs.getLong("kiosco_hasta", -1));
        // With the kiosk off, neither relock nor boot starts anything or touches kiosco_hasta.
        prefs.edit().putBoolean("kiosco", false).putLong("kiosco_hasta", 123).commit();
        new Kiosco.Arranque().onReceive(ctx, new Intent("mx.com.sellero.cati.REBLOQUEAR"));
        new Kiosco.Arranque().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(null, shadowOf(ctx).getNextStartedActivity());
        assertEquals(123, prefs.getLong("kiosco_hasta", -1));
    }

    @Test
    public void removingTheFullLockUndoesTheKiosk() throws Exception {
        kioskTv();
        a.showMenu();
        // Item 6 of the kiosk menu opens a confirmation. Idling the main looper runs whatever the
        // positive button queued before the checks below.
        shadowOf(dialog()).clickOnItem(6);
        assertEquals("Quitar el bloqueo total", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Removal clears the lock-task packages and the persistent home, unsets the flag and
        // disables the launcher.
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
        assertEquals(0, shadowOf(ctx.getPackageManager()).getPersistentPreferredActivities(new ArrayList<>(), new ArrayList<>(), ctx.getPackageName()));
        assertFalse(prefs.getBoolean("kiosco", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, ctx.getPackageManager().getComponentEnabledSetting(lanzador));
        assertFalse(locked());
    }

    @Test
    public void pageDimsAndRestoresTheScreen() throws Exception {
        open();
        page().pantallaReposo(true);
        // pantallaReposo(true) sets the window brightness to 0.01. false restores -1, which
        // Android reads as no override.
        assertEquals(0.01f, a.getWindow().getAttributes().screenBrightness, 0);
        page().pantallaReposo(false);
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0);
    }
}
