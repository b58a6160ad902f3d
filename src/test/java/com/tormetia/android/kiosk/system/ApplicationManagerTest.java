/*
 * Checks ApplicationManager's queries against packages installed into Robolectric's package
 * manager. The first test installs two apps and makes one answer the home intent and the other the
 * MULTIWINDOW_LAUNCHER category. It stores a file name and a removal flag in the app's own
 * preferences and saves ASM values through MokiASM. It then calls updateASM before reading the
 * installed, managed, home and selected lists. The second test turns kiosk mode on with
 * runDesktopApp and checks on the host's KioskMode that endKioskMode turns it back off.
 */
package com.tormetia.android.kiosk.system;

import android.app.Application;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.tormetia.android.kiosk.models.ManagedApp;
import com.tormetia.asm.MokiASM;
import com.tormetia.test.Host;
import com.tormetia.test.Kiosk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ApplicationManager's public calls, against the host's packages. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerTest {

    @Test
    public void listsAnswerFromInstalledPackagesStoredNamesAndSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationPolicy knox = Host.device().getApplicationPolicy();
        ApplicationInfo home = hostInstalls(app, "com.example.home", "Home App");
        ApplicationInfo managed = hostInstalls(app, "com.example.managed", "Managed App");
        // Only the home package is registered under ACTION_MAIN with CATEGORY_HOME, which is why
        // getHomeAppList is expected to hold just "Home App".
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), resolve(home));
        // The managed package answers the multi-window launcher category, and the last assertion
        // expects removeMultiWindow to put it among ApplicationPolicy's disabled packages.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory("android.intent.category.MULTIWINDOW_LAUNCHER"), resolve(managed));
        // The key named by the package holds the stored file name "managed-1.apk", and the
        // "_removeOnUnenroll" key drives shouldRemoveOnUnEnroll. commit() writes synchronously, so
        // both values exist before updateASM reads them.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("com.example.managed", "managed-1.apk")
                .putBoolean("com.example.managed_removeOnUnenroll", true).commit();
        // The managed app's key is true and the home app's key is false, so getSelectedAppList is
        // expected to return only "Managed App".
        MokiASM.sharedInstance().saveManagedSettings(new JSONObject(
                "{\"Values\":{\"mmasm_managed-1_apk\":true,\"mmasm_com_example_home_apk\":false}}"));

        // Must run before the reads below; the later check of default shared preferences uses a
        // fallback of true, so reading false shows that updateASM copied the saved value.
        ApplicationManager.updateASM(app);

        // containsAll rather than equality, because the host may report packages other than the
        // two installed here.
        assertTrue(names(ApplicationManager.getInstalledAppList(app)).containsAll(List.of("Home App", "Managed App")));
        List<ManagedApp> managedApps = ApplicationManager.getManagedAppList(app);
        assertEquals(List.of("Managed App"), names(managedApps));
        assertTrue(managedApps.get(0).shouldRemoveOnUnEnroll());
        assertEquals(List.of("Home App"), names(ApplicationManager.getHomeAppList(app)));
        assertEquals(List.of("Managed App"), names(ApplicationManager.getSelectedAppList(app)));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("mmasm_com_example_home_apk", true));
        // appExists is looked up by display label, not package name, as both calls show.
        assertTrue(ApplicationManager.appExists(app, "Home App"));
        assertFalse(ApplicationManager.appExists(app, "Missing App"));
        ApplicationManager.removeMultiWindow(app);
        assertTrue(knox.disabledPackages.contains("com.example.managed"));
    }

    @Test
    public void endKioskModeUndoesRunDesktopApp() {
        Application app = RuntimeEnvironment.getApplication();
        KioskMode km = Host.device().getKioskMode();
        Host.grantAdmin();
        assertTrue(ApplicationManager.runDesktopApp(app, Kiosk.install("com.example.desk"), false));
        ApplicationManager.endKioskMode(app);
        assertFalse(km.isKioskModeEnabled());
        assertTrue(km.isTaskManagerAllowed());
    }

    /**
     * Installs a package whose nonLocalizedLabel gives the name the lists report. It returns the
     * ApplicationInfo so resolve can attach an activity to the same app.
     */
    private static ApplicationInfo hostInstalls(Application app, String packageName, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.sourceDir = "/data/app/" + packageName + ".apk";
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(pi);
        return pi.applicationInfo;
    }

    /**
     * Builds the answer to an intent query: a ".Main" activity in the given package whose
     * applicationInfo carries that app's label.
     */
    private static ResolveInfo resolve(ApplicationInfo ai) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = ai.packageName;
        ri.activityInfo.name = ai.packageName + ".Main";
        ri.activityInfo.applicationInfo = ai;
        return ri;
    }

    /**
     * Reduces a list to its display names, so order and content can be compared with List.of.
     */
    private static List<String> names(List<ManagedApp> apps) {
        List<String> names = new ArrayList<>();
        for (ManagedApp app : apps) names.add(app.getName());
        return names;
    }
}
