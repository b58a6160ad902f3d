/*
 * Stand-in for the device vendor's restriction policy (see EnterpriseDeviceManager): keeps what
 * was allowed.
 */
package android.app.enterprise;

public class RestrictionPolicy {

    public boolean screenCapture = true;
    public boolean settingsChanges = true;
    public boolean statusBarExpansion = true;

    public boolean setScreenCapture(boolean allow) {
        screenCapture = allow;
        return true;
    }

    public boolean allowSettingsChanges(boolean allow) {
        settingsChanges = allow;
        return true;
    }

    public boolean allowStatusBarExpansion(boolean allow) {
        statusBarExpansion = allow;
        return true;
    }
}
