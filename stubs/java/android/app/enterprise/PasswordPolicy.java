/*
 * Stand-in for the device vendor's password policy (see EnterpriseDeviceManager): reboot goes to
 * the platform's PowerManager.
 */
package android.app.enterprise;

import android.content.Context;
import android.os.PowerManager;

public class PasswordPolicy {

    private final Context context;

    PasswordPolicy(Context context) {
        this.context = context;
    }

    public void reboot(String reason) {
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(reason);
    }
}
