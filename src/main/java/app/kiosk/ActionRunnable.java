/*
 * Runs one of three actions chosen by kind, casting target to the type that action needs. Kind 0
 * shows a toast and starts a manual update check for a JsBridge's activity. Kind 1 wipes the
 * device through a Context's device policy service. Any other value stops and releases a
 * MediaPlayer.
 */
package app.kiosk;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

import mx.com.sellero.cati.MainActivity;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // A target of the wrong type for its kind throws ClassCastException, which nothing here
        // catches.
        switch (this.kind) {
            case 0: // js bridge: checkUpdate
                MainActivity a = ((JsBridge) this.target).activity;
                Toast.makeText(a, "Buscando actualización…", Toast.LENGTH_SHORT).show();
                KioskPolicy.checkForUpdates(a, true);
                break;
            case 1: // wipeData
                Context c = (Context) this.target;
                // wipeData needs device policy rights, and any failure is dropped silently.
                try { ((DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE)).wipeData(0); } catch (Exception ignored) {}
                break;
            default: // mediaPlayer stop
                MediaPlayer p = (MediaPlayer) this.target;
                // Stop and release share one try block, so a failing stop also skips the release.
                try { p.stop(); p.release(); } catch (Exception ignored) {}
                break;
        }
    }
}
