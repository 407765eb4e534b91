/*
 * Lifts the kiosk for the requested number of minutes. It saves the wall-clock relock time under
 * "kiosco_hasta" and stops the kiosk. It then sets an alarm that sends the relock broadcast to
 * Kiosco.Arranque, shows a toast and opens the activity's menu.
 */
package app.kiosk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Toast;

import mx.com.sellero.cati.Kiosco;
import mx.com.sellero.cati.MainActivity;

public final class UnlockScreenRunnable implements Runnable {
    public final JsBridge bridge;
    public final int minutes;

    public UnlockScreenRunnable(JsBridge bridge, int minutes) {
        this.bridge = bridge;
        this.minutes = minutes;
    }

    @Override
    public final void run() {
        // Guarda la hora de rebloqueo y sale del kiosco.
        long hasta = System.currentTimeMillis() + 60000L * Math.max(1, minutes);
        MainActivity a = bridge.activity;
        MainActivity.getPrefs(a).edit().putLong("kiosco_hasta", hasta).apply();
        KioskPolicy.stopKiosk(a, true);
        // Alarma ELAPSED_REALTIME_WAKEUP: avisa a Kiosco.Arranque para volver a bloquear.
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // A fixed request code of 7 with FLAG_UPDATE_CURRENT makes repeat unlocks replace the same
        // pending alarm rather than add another.
        PendingIntent pi = PendingIntent.getBroadcast(a, 7, new Intent(a, Kiosco.Arranque.class).setAction("mx.com.sellero.cati.REBLOQUEAR"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Uses the same delay as the stored time but counts it on the boot clock, which wall-clock
        // changes don't move. The WAKEUP type fires the alarm even while the device sleeps.
        if (am != null) am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000L * Math.max(1, minutes), pi);
        // The toast shows the raw argument, so 0 reads "0 minutos" even though one minute is used.
        Toast.makeText(a, "Pantalla desbloqueada por " + minutes + " minutos", Toast.LENGTH_LONG).show();
        a.showMenu();
    }
}
