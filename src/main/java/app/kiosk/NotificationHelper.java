/*
 * Keeps the notification channel identity in one place: the builder, the channel constructor and
 * the lookup all use the id cati-avisos, so a change must reach all three or posts go to a channel
 * that was never created.
 */
package app.kiosk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public abstract class NotificationHelper {

    public static Notification.Builder newNotificationBuilder(Context context) {
        return new Notification.Builder(context, "cati-avisos");
    }

    /**
     * Only builds a high-importance channel object; registering it with the NotificationManager is
     * left to the caller.
     */
    public static NotificationChannel createChannel() {
        return new NotificationChannel("cati-avisos", "Avisos de CATI", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("cati-avisos");
    }

    public static void describeChannel(NotificationChannel channel) {
        channel.setDescription("Avisos de la empresa, actividades asignadas y cambios en llegadas de compras");
    }
}
