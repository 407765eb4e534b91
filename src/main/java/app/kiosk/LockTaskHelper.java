/*
 * Clears every lock-task feature for an admin; KioskPolicy calls it only from API 28.
 */
package app.kiosk;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

public abstract class LockTaskHelper {

    public static void clearLockTaskFeatures(DevicePolicyManager dpm, ComponentName admin) {
        dpm.setLockTaskFeatures(admin, 0);
    }
}
