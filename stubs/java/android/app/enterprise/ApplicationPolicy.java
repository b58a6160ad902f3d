/*
 * Stand-in for the device vendor's application policy (see EnterpriseDeviceManager). Installing
 * records the APK file, which must exist; starting an app launches its launcher activity.
 */
package android.app.enterprise;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApplicationPolicy {

    private final Context context;
    public final List<String> installedApks = new ArrayList<String>();
    public final List<String> uninstalledPackages = new ArrayList<String>();
    public final List<String> disabledPackages = new ArrayList<String>();

    ApplicationPolicy(Context context) {
        this.context = context;
    }

    public boolean installApplication(String apkPath, boolean installOnSdCard) {
        if (!new File(apkPath).isFile()) {
            return false;
        }
        // Only records the path and installs nothing, whereas the vendor's service installs the
        // APK on the device.
        installedApks.add(apkPath);
        return true;
    }

    public boolean updateApplication(String apkPath) {
        return installApplication(apkPath, false);
    }

    public boolean uninstallApplication(String packageName, boolean keepData) {
        return uninstalledPackages.add(packageName);
    }

    public boolean setDisableApplication(String packageName) {
        return disabledPackages.add(packageName);
    }

    public boolean startApp(String packageName, String className) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch == null) {
            return false;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
        return true;
    }
}
