/*
 * Stand-in for the device vendor's enterprise API (system service "enterprise_policy"), which the
 * device provides and no package serves. Only the members the app calls; it keeps the state those
 * calls set and answers from it. Under Robolectric the test or the start registers it.
 */
package android.app.enterprise;

import android.app.enterprise.kioskmode.KioskMode;
import android.content.Context;

public class EnterpriseDeviceManager {

    private final ApplicationPolicy applicationPolicy;
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final PasswordPolicy passwordPolicy;
    private final KioskMode kioskMode = new KioskMode();

    public EnterpriseDeviceManager(Context context) {
        applicationPolicy = new ApplicationPolicy(context);
        passwordPolicy = new PasswordPolicy(context);
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    public KioskMode getKioskMode() {
        return kioskMode;
    }
}
