/*
 * Covers the update check on resume and from the menu, the install that UpdateInstaller runs, and
 * how Actualizador.Resultado handles the installer's status. Most outcomes arrive asynchronously,
 * so tests wait with waitFor for a dialog, a toast or a preference. Tests change the served
 * version through stub.settings between checks. ultima_revision holds the time of the last
 * automatic check, and resume() zeroes it before pause and resume so that a check is due.
 * KioskPolicy.updating is static, so it is shared by every test in the run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.KeyEvent;
import app.kiosk.KioskPolicy;
import app.kiosk.UpdateInstaller;
import java.io.File;
import mx.com.sellero.cati.Actualizador;
import mx.com.sellero.cati.Segundoplano;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 8: the update check, the install, its result; and the guards they rest on. */
public class UpdateTest extends AppCase {

    @After
    public void notUpdating() {
        // Resetting it after every test keeps a test that set it from holding back the checks of
        // later tests.
        KioskPolicy.updating = false;
    }

    void resume() throws Exception {
        prefs.edit().putLong("ultima_revision", 0).commit();
        app.pause().resume();
    }

    void manualCheck() throws Exception {
        // Clearing earlier toasts lets waitFor react only to the toast that this check produces.
        ShadowToast.reset();
        // Menu, then item 0, starts a manual check.
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(dialog()).clickOnItem(0);
        waitFor(() -> toast() != null);
    }

    @Test
    public void resumeOffersTheNewerVersion() throws Exception {
        open();
        resume();
        waitFor(() -> dialog() != null);
        // The newer version is offered, with its notes as the dialog message.
        assertEquals("Nueva versión de CATI: 1.3.0", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Mejoras en los avisos"));
        assertTrue(prefs.getLong("ultima_revision", 0) > 0);
    }

    @Test
    public void manualCheckTellsEveryOutcome() throws Exception {
        open();
        // With version_code 3 the check reports the installed version as the latest. With 4 and
        // min_sdk 99 the newer version is reported as needing a newer Android instead of being
        // offered.
        stub.settings.setProperty("version_code", "3");
        manualCheck();
        assertEquals("Tienes la versión más reciente (1.2.0).", toast());
        stub.settings.setProperty("version_code", "4");
        stub.settings.setProperty("min_sdk", "99");
        manualCheck();
        assertEquals("La versión 1.3.0 necesita un Android más nuevo.", toast());
        // Pointing server at a missing path makes the fetch fail with HTTP 404, and the toast says
        // so.
        prefs.edit().putString("server", S + "nada/").commit();
        manualCheck();
        assertEquals("No se pudo revisar: HTTP 404", toast());
    }

    @Test
    public void automaticCheckKeepsItsGuards() throws Exception {
        open();
        stub.settings.setProperty("version_code", "3");
        // An automatic check that finds nothing newer shows no toast, unlike the manual check.
        resume();
        waitFor(() -> prefs.getLong("ultima_revision", 0) > 0);
        settle();
        assertNull(toast());
        stub.settings.setProperty("version_code", "4");
        // Neither a resume five hours after the last check nor a direct checkForUpdates call while
        // updating is set shows a dialog or moves ultima_revision.
        long last = System.currentTimeMillis() - 5 * 3600_000L;
        prefs.edit().putLong("ultima_revision", last).commit();
        app.pause().resume();
        KioskPolicy.updating = true;
        KioskPolicy.checkForUpdates(a, true);
        settle();
        assertNull(dialog());
        assertEquals(last, prefs.getLong("ultima_revision", 0));
    }

    @Test
    public void actualizarInstallsTheVerifiedPackage() throws Exception {
        open();
        resume();
        waitFor(() -> dialog() != null);
        // Install permission is granted before the click.
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        // The install is done when a session exists and updating has been cleared again.
        waitFor(() -> !installer.getAllSessions().isEmpty() && !KioskPolicy.updating);
        assertTrue(ShadowToast.showedToast("Descargando la actualización…"));
        // No downloaded package is left in the cache afterwards.
        assertFalse(new File(ctx.getCacheDir(), "cati-1.3.0.apk").exists());
        // Robolectric's commit answers the status receiver at once, with no status: a failure to Resultado.
        waitFor(() -> toast().startsWith("La actualización no se instaló: "));
    }

    @Test
    public void installNeedsPermissionTheServersUrlAndTheHash() throws Exception {
        open();
        // Fetches the version JSON directly, so UpdateInstaller can be run without a dialog.
        JSONObject v = new JSONObject(Segundoplano.httpGet(S + "app/android.php?accion=version&app=android", null, null));
        // Without install permission, the installer sends the user to the unknown-sources setting
        // and resets ultima_revision to 0.
        new UpdateInstaller(a, v, 2).run();
        assertEquals("Permite que CATI instale su actualización y vuelve a intentarlo.", toast());
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(0, prefs.getLong("ultima_revision", -1));
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        // The copy gets another host's url and is refused as not coming from the configured
        // server. v itself is left unchanged.
        new UpdateInstaller(a, new JSONObject(v.toString()).put("url", "https://otro.example/app/cati-1.3.0.apk"), 2).run();
        assertEquals("No se pudo actualizar: La descarga no viene del CATI configurado.", toast());
        // put changes v itself, so this run keeps the server's url but gets a wrong hash. It fails
        // the SHA-256 check and leaves neither a file nor a session behind.
        new UpdateInstaller(a, v.put("sha256", "00"), 2).run();
        assertEquals("No se pudo actualizar: El archivo descargado no coincide con su huella SHA-256.", toast());
        assertFalse(new File(ctx.getCacheDir(), "cati-1.3.0.apk").exists());
        assertTrue(ctx.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void installResultConfirmsOrTells() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending user action carries the system's confirm intent. The receiver starts it with
        // NEW_TASK, which Android requires when starting an activity from a non-activity context.
        new Actualizador.Resultado().onReceive(ctx, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(ctx).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Success is silent: no toast and no activity.
        new Actualizador.Resultado().onReceive(ctx, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertNull(toast());
        assertNull(shadowOf(ctx).getNextStartedActivity());
        new Actualizador.Resultado().onReceive(ctx, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sin espacio"));
        assertEquals("La actualización no se instaló: sin espacio", toast());
    }
}
