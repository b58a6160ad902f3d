/*
 * Stand-in for the device vendor's kiosk mode (see EnterpriseDeviceManager, which holds the one
 * instance of a device): keeps the kiosk home package, the system bar and the blocked keys.
 */
package android.app.enterprise.kioskmode;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KioskMode {

    private String kioskHomePackage;
    private boolean taskManagerAllowed = true;
    private boolean systemBarHidden;
    private final Set<Integer> blockedKeys = new HashSet<Integer>();

    public static KioskMode getInstance(Context context) {
        return ((EnterpriseDeviceManager) context.getSystemService("enterprise_policy")).getKioskMode();
    }

    public void enableKioskMode(String packageName) {
        // Only stores the package, whereas the vendor's service also makes it the device's home
        // app.
        kioskHomePackage = packageName;
    }

    public void disableKioskMode() {
        kioskHomePackage = null;
    }

    public boolean isKioskModeEnabled() {
        return kioskHomePackage != null;
    }

    public String getKioskHomePackage() {
        return kioskHomePackage;
    }

    public boolean allowTaskManager(boolean allow) {
        taskManagerAllowed = allow;
        return true;
    }

    public boolean isTaskManagerAllowed() {
        return taskManagerAllowed;
    }

    public boolean hideSystemBar(boolean hide) {
        systemBarHidden = hide;
        return true;
    }

    public boolean isSystemBarHidden() {
        return systemBarHidden;
    }

    public void allowHardwareKeys(List<Integer> keys, boolean allow) {
        if (allow) {
            blockedKeys.removeAll(keys);
        } else {
            blockedKeys.addAll(keys);
        }
    }

    public Set<Integer> getBlockedHardwareKeys() {
        return blockedKeys;
    }
}
