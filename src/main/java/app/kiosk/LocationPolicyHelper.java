/*
 * Turns device location on through the device policy manager for the given admin component (API 30
 * and up, device owner only).
 */
package app.kiosk;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

public abstract class LocationPolicyHelper {

    public static void enableLocation(DevicePolicyManager manager, ComponentName admin) {
        manager.setLocationEnabled(admin, true);
    }
}
