/*
 * Robolectric tests of the Applications pane. They cover listing installed managed apps ahead of
 * store apps, confirm and cancel dialogs for install and remove, failure toasts, and the reload
 * that follows a package-added broadcast. Each test enrolls through the stub server with its own
 * invite and tenant, numbered by the static run counter, so store apps added in one test stay out
 * of the next. Each test unenrolls afterwards. openPane clicks option 1 and waits for the list.
 * row lays the list out so rows exist as views, and names and toggle read from those rows.
 * hostInstalls puts packages on the device and records file names in prefs, as an install would.
 */
package com.tormetia.android.kiosk.fragments;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.ApplicationPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tormetia.android.kiosk.ApplicationContext;
import com.tormetia.android.kiosk.MokiManageActivity;
import com.tormetia.android.kiosk.R;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.receiver.AdminReceiver;
import com.tormetia.stubs.server.ManagementServer;
import com.tormetia.test.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Applications pane, install and remove, package changes. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationFragmentTest {

    /**
     * Counts tests in the process and gives each one its own invite code, tenant id and handle.
     */
    private static int run;
    private Application app;
    private ApplicationPolicy knox;
    private String tenant;
    private MokiManageActivity activity;
    private ListView list;

    /** An enrolled device (invite code, Knox, admin, device token) on a tenant of its own. */
    @Before
    public void enroll() throws Exception {
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        app = RuntimeEnvironment.getApplication();
        knox = Host.device().getApplicationPolicy();
        Host.grantAdmin();
        // Incremented before use, so the first test uses tenant appstenant1 and invite APPS1.
        tenant = "appstenant" + (++run);
        Host.SERVER.addInvite("APPS" + run, tenant, "appshandle" + run, "Company", "First", "Last", "Admin");
        Device device = Device.sharedInstance(app);
        device.addRegistrationDetails(ApplicationContext.getService().getDetails("APPS" + run, app));
        // An empty result from authDevice is required before any test body runs.
        assertEquals("", ApplicationContext.getService().authDevice(device, false, app));
    }

    /** Leaves the shared device record unenrolled again for the tests that follow in this sandbox. */
    @After
    public void unenroll() {
        Device.sharedInstance(app).removeRegistrationDetails();
    }

    @Test
    public void paneListsManagedAppsThenStoreAppsNotManaged() throws Exception {
        hostInstalls("com.example.managed", "Managed App", "managed.apk");
        hostInstalls("com.example.plain", "Plain App", null);
        // The store also offers the installed managed app, yet it is listed only once.
        Host.SERVER.addStoreApp(tenant, "Managed", "com.example.managed", "managed.apk", new byte[1], 0);
        Host.SERVER.addStoreApp(tenant, "One", "com.example.one", "one.apk", new byte[1], 0).put("nickname", "One");
        Host.SERVER.addStoreApp(tenant, "Two", "com.example.two", "two.apk", new byte[1], 0);
        Host.SERVER.addStoreApp(tenant, "T", "com.example.t", "t.apk", new byte[1], 0)
                .put("extendedInfo", "{\"results\":[{\"trackName\":\"Track\"}]}");
        Host.SERVER.addStoreApp(tenant, "P", "com.example.p", "p.apk", new byte[1], 0).put("extendedInfo",
                "{\"plist\":{\"dict\":{\"key\":[\"bundle-version\",\"title\"],\"string\":[\"2\",\"Plist\"]}}}");

        openPane();

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_spinner).getVisibility());
        // The managed app comes first, then store apps in the order they were added. Plain App is
        // absent because no file name is recorded for it. Store names come from the nickname, the
        // file name, the extendedInfo trackName or the plist title.
        assertEquals(List.of("Managed App", "One", "two.apk", "Track", "Plist"), names());
        // The installed app's toggle is on and the store app's is off.
        assertTrue(toggle(0).isChecked());
        assertFalse(toggle(1).isChecked());
    }

    @Test
    public void confirmedInstallDownloadsInstallsThroughKnoxAndRecordsTheApp() throws Exception {
        // The blobInfo text is kept so the test can check which blob key the download asked for.
        String blobInfo = Host.SERVER.addStoreApp(tenant, "Store", "com.example.store", "store.apk",
                apk("com.example.store"), 1).get("blobInfo").toString();
        openPane();

        // Clicking the off toggle of a store app opens the install confirmation.
        toggle(0).performClick();
        assertEquals(app.getString(R.string.app_install_title), text(R.id.title));
        activity.findViewById(R.id.confirm).performClick();
        // Confirming switches the title to Please Wait until the install ends and the dialog goes
        // away.
        assertEquals("Please Wait", text(R.id.title));
        Host.await(() -> activity.findViewById(R.id.title) == null);

        List<ManagementServer.Request> downloads = Host.SERVER.requests("GET", "/download");
        // The last download's blobkey must appear, quoted, inside blobInfo.
        assertTrue(blobInfo.contains("\"" + downloads.get(downloads.size() - 1).query.get("blobkey") + "\""));
        String apk = knox.installedApks.get(knox.installedApks.size() - 1);
        // The APK path handed to the install call lies under MokiMDM.
        assertTrue(apk, apk.endsWith("/MokiMDM/store.apk"));
        // The records map the package to its file name and the file name to itself, and add a
        // removeOnUnenroll flag for the package.
        assertEquals("store.apk", prefs().getString("com.example.store", null));
        assertEquals("the app's name as the pane lists it", "store.apk", prefs().getString("store.apk", null));
        assertTrue(prefs().getBoolean("com.example.store_removeOnUnenroll", false));
    }

    @Test
    public void confirmedRemoveUninstallsThroughKnoxAndDropsRowNameAndSetting() throws Exception {
        hostInstalls("com.example.managed", "Managed App", "managed.apk");
        openPane();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // mmasm_managed_apk is set true so the test can see the removal clear it.
        settings.edit().putBoolean("mmasm_managed_apk", true).commit();

        toggle(0).performClick();
        assertEquals(app.getString(R.string.app_remove_title), text(R.id.title));
        activity.findViewById(R.id.confirm).performClick();
        Host.await(() -> activity.findViewById(R.id.title) == null);

        assertTrue(knox.uninstalledPackages.contains("com.example.managed"));
        // The removed app's row is gone, leaving the list empty.
        assertEquals(0, list.getAdapter().getCount());
        assertNull(prefs().getString("com.example.managed", null));
        // The read defaults to true, so false here means the value was written, not merely
        // missing.
        assertFalse(settings.getBoolean("mmasm_managed_apk", true));
    }

    @Test
    public void packageChangeReportsAppListsRefreshesSchemaAndReloadsPane() throws Exception {
        openPane();
        // Counts managedevice loads so exactly one reload can be checked after the broadcast.
        int loads = Host.SERVER.requests("GET", "/deviceapi/managedevice").size();

        hostInstalls("com.example.added", "Added App", "added.apk");
        // The system's broadcast (Robolectric files manifest receivers by action only: no package data).
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
        // The pane reloads and now lists only the newly installed, recorded app.
        Host.await(() -> names().equals(List.of("Added App")));

        assertEquals(loads + 1, Host.SERVER.requests("GET", "/deviceapi/managedevice").size());
        // The schema posted to the settings endpoint afterwards includes the new app's label.
        Host.await(() -> String.valueOf(Host.SERVER.requests("POST", "/v2/apps/settings")).contains("Added App"));
        List<String> actions = new ArrayList<>();
        for (ManagementServer.Request r : Host.SERVER.requests("PUT", "/deviceapi/managedevice")) {
            // The greedy leading .* makes the capture take the last action field in a body, and a
            // body without one is added unchanged.
            actions.add(r.body.replaceAll(".*\"action\":\"(\\w+)\".*", "$1"));
        }
        assertTrue(actions.toString(), actions.containsAll(List.of("query_app_list", "query_managed_app_list")));
    }

    @Test
    public void deviceWithoutTokenStillListsManagedApps() throws Exception {
        hostInstalls("com.example.managed", "Managed App", "managed.apk");
        Host.SERVER.addStoreApp(tenant, "One", "com.example.one", "one.apk", new byte[1], 0);
        Device device = Device.sharedInstance(app);
        // The device counts as registered but has an empty API token.
        device.setRegistered();
        device.setApiToken("");

        openPane();

        // The store app is absent, and only the installed managed app is listed.
        assertEquals(List.of("Managed App"), names());
    }

    @Test
    public void installWithoutAdminReportsFailureAndCancelChangesNothing() throws Exception {
        Host.SERVER.addStoreApp(tenant, "Store", "com.example.store", "store.apk", apk("com.example.store"), 0);
        hostInstalls("com.example.managed", "Managed App", "managed.apk");
        openPane();
        int installs = knox.installedApks.size();

        // Index 0 is the installed app and index 1 the store app, per the ordering checked in the
        // first test. Cancel must leave each toggle as it was.
        toggle(0).performClick();
        activity.findViewById(R.id.cancel).performClick();
        assertTrue(toggle(0).isChecked());
        toggle(1).performClick();
        activity.findViewById(R.id.cancel).performClick();
        assertFalse(toggle(1).isChecked());
        // Cancel closes the dialog in both cases.
        assertNull(activity.findViewById(R.id.title));

        ((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .removeActiveAdmin(new ComponentName(app, AdminReceiver.class));
        // With device admin removed, a confirmed install shows the failure toast and installs
        // nothing.
        toggle(1).performClick();
        activity.findViewById(R.id.confirm).performClick();
        Host.await(() -> activity.findViewById(R.id.title) == null);

        assertEquals("Failed to install application", ShadowToast.getTextOfLatestToast());
        assertEquals(installs, knox.installedApks.size());
        // No file name is recorded for the failed install.
        assertNull(prefs().getString("com.example.store", null));
    }

    @Test
    public void installWhoseFileTheServerLacksReportsFailure() throws Exception {
        // Null bytes give a store app whose file the server lacks, and the confirmed install must
        // fail with the toggle back off.
        Host.SERVER.addStoreApp(tenant, "Gone", "com.example.gone", "gone.apk", null, 0);
        openPane();

        toggle(0).performClick();
        activity.findViewById(R.id.confirm).performClick();
        Host.await(() -> activity.findViewById(R.id.title) == null);

        assertEquals("Failed to install application", ShadowToast.getTextOfLatestToast());
        assertFalse(toggle(0).isChecked());
    }

    private void openPane() {
        activity = Robolectric.buildActivity(MokiManageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = activity.findViewById(R.id.options);
        // Position 1 is Applications in the options list, and no row view is passed with the
        // click.
        options.performItemClick(null, 1, 1);
        // Waits until the list exists, has an adapter and is visible, and stores it in the list
        // field as it goes.
        Host.await(() -> {
            list = activity.findViewById(R.id.app_list);
            return list != null && list.getAdapter() != null && list.getVisibility() == View.VISIBLE;
        });
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.app_name)).getText().toString());
        }
        return names;
    }

    private View row(int i) {
        // Measures and lays out the list so the adapter's rows become child views. Row i is then
        // found relative to the first visible position.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private ToggleButton toggle(int i) {
        return row(i).findViewById(R.id.button);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /** The host's part: a package present on the device; fileName as an install records it, or null. */
    private void hostInstalls(String packageName, String label, String fileName) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.versionName = "1.0";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(pi);
        // Without a file name the package is on the device but not recorded by the app, so the
        // pane does not list it as managed.
        if (fileName != null) prefs().edit().putString(packageName, fileName).commit();
    }

    /** A real APK (binary manifest only) built by aapt, as the server would store it. */
    static byte[] apk(String packageName) throws Exception {
        // Writes a minimal manifest declaring only the package into a new temporary directory.
        File dir = Files.createTempDirectory("apk").toFile();
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(), "<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"" + packageName + "\"/>");
        // Runs aapt from the PATH and links against framework resources at a fixed path, so both
        // must exist on the host.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", "app.apk").directory(dir).start();
        // A non-zero exit code fails the test before the output file is read.
        assertEquals(0, aapt.waitFor());
        return Files.readAllBytes(new File(dir, "app.apk").toPath());
    }
}
