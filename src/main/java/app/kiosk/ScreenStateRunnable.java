/*
 * UI-thread work for two bridge calls, chosen by mode. Mode 0 dims or restores the window
 * brightness. Any other value turns kiosk mode on or off, updating the launcher, the "kiosco"
 * preference and the kiosk state.
 */
package app.kiosk;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import mx.com.sellero.cati.MainActivity;

public final class ScreenStateRunnable implements Runnable {
    public final int mode;
    public final JsBridge bridge;
    public final boolean enable;

    public ScreenStateRunnable(JsBridge bridge, boolean enable, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.enable = enable;
    }

    @Override
    public final void run() {
        boolean on = enable;
        switch (mode) {
            case 0: // pantallaReposo
                MainActivity a = bridge.activity;
                // 0.01 is near-minimum brightness, while BRIGHTNESS_OVERRIDE_NONE hands the window back
                // to the system brightness setting.
                try { WindowManager.LayoutParams lp = a.getWindow().getAttributes(); lp.screenBrightness = on ? 0.01f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; a.getWindow().setAttributes(lp); } catch (Exception ignored) {}
                break;
            default: // kiosco(on, timeout)
                MainActivity a2 = bridge.activity;
                a2.setLauncherEnabled(on);
                // Read before the write below, so stopKiosk runs only when the kiosk was saved as
                // on. Turning off a kiosk that is already off skips it.
                boolean kioscoGuardado = MainActivity.getPrefs(a2).getBoolean("kiosco", false); // estado anterior del kiosco
                a2.getSharedPreferences("cati", Context.MODE_PRIVATE).edit().putBoolean("kiosco", on).apply();
                if (on) KioskPolicy.startKiosk(a2);
                else if (kioscoGuardado) KioskPolicy.stopKiosk(a2, false);
                // The navigation and status bars are hidden only when isKioskActive confirms the
                // start took effect.
                if (on && KioskPolicy.isKioskActive(a2) && a2.webView != null) a2.webView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                break;
        }
    }
}
