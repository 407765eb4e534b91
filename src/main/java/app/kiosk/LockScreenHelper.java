/*
 * Lets the Perdido activity show over the lock screen and turn the screen on when it starts.
 */
package app.kiosk;

import mx.com.sellero.cati.Perdido;

/* Muestra la actividad Perdido sobre la pantalla de bloqueo. */
public abstract class LockScreenHelper {
    public static void showWhenLocked(Perdido act) {
        act.setShowWhenLocked(true);
    }

    public static void turnScreenOn(Perdido act) {
        act.setTurnScreenOn(true);
    }
}
