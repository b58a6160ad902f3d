/*
 * Drives MokiManageActivity's enrollment pane against the shared stub management server, from
 * entering an invite code, through the device admin request, to unenrolling. Setup clears any
 * stored registration and adds invite ENR1. It also records how many requests the server already
 * holds, so sent() sees only the requests made by the current test. AsyncTasks go to a paused
 * executor, and submit() and settle() alternate between idling the main looper and running that
 * executor until no task is left, which lets the tests read each progress text the pane shows
 * along the way. enroll() then answers the device admin screen with either a grant or a refusal.
 */
package com.tormetia.android.kiosk.fragments;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tormetia.android.kiosk.ApplicationContext;
import com.tormetia.android.kiosk.MokiManageActivity;
import com.tormetia.android.kiosk.R;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.receiver.AdminReceiver;
import com.tormetia.stubs.server.ManagementServer;
import com.tormetia.test.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentFragmentTest {

    /**
     * Static and shared by every test, so its request list keeps growing across tests; mark is
     * what keeps one test's requests apart from another's.
     */
    private static final ManagementServer SERVER = Host.SERVER;
    /**
     * AsyncTasks queued here run only when the test calls runAll(), so each step of the enrollment
     * chain can be observed.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private Application app;
    private Device device;
    private EnterpriseDeviceManager edm;
    private MokiManageActivity activity;
    /**
     * Size of the server's request list before the activity starts; sent() looks only at requests
     * from this index on.
     */
    private int mark;

    @Before
    public void openEnrollmentPane() {
        // A wide landscape configuration, under which the tests read the pane through R.id.details
        // of MokiManageActivity itself.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        // Must run before the activity is built, so that tasks started while it opens also land on
        // the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        app = RuntimeEnvironment.getApplication();
        edm = Host.device();
        device = Device.sharedInstance(app);
        // Device is a shared instance, so registration left by an earlier test is removed first.
        device.removeRegistrationDetails();
        SERVER.addInvite("ENR1", "tenant1", "acme", "Acme Corp", "Ann", "Lee", "Bob");
        // Taken before the activity is built, so requests made while it opens count as this
        // test's.
        mark = SERVER.requests().size();
        activity = Robolectric.buildActivity(MokiManageActivity.class).setup().get();
        // Drains the work the activity starts when it opens, so each test begins from an idle
        // pane.
        settle();
    }

    @Test
    public void inviteCodeEnrollsTheDeviceThroughPushAndAppRegistration() {
        assertTrue(pane().contains("Not Enrolled"));
        // The code is typed in lower case, while the invite was added as ENR1; the pane later
        // shows ENR1.
        assertEquals(List.of("Enrolling", "Checking invite", "Registering MDM", "Registering ASM"), enroll("enr1"));

        assertTrue(device.getRegistered());
        assertEquals("acme", device.getTenantHandle());
        // The stored API token has to be the one the server issued for this device's UDID.
        assertEquals(SERVER.tokenOf(device.getData().optString("UDID")), device.getApiToken());
        assertFalse(device.getRegId().isEmpty());
        assertEquals(1, sent("PUT", "/appregistration").size());
        assertFalse(sent("GET", "/v2/apps/settings").isEmpty());
        assertFalse(sent("PUT", "/androidmanage").isEmpty());
        assertTrue(pane().containsAll(List.of("Enrolled", "ENR1", "1.0", "Acme Corp", "Unenroll this Device")));
        assertNull(activity.findViewById(R.id.message));
        assertEquals("a check-out the server accepts", "", ApplicationContext.getService().authDevice(device, true, app));
    }

    @Test
    public void unenrollAfterTheDialogResetsDeviceAndRemovesFlaggedApps() throws Exception {
        enroll("ENR1");
        installManagedApp("com.example.kept", false);
        installManagedApp("com.example.dropped", true);

        click("Unenroll this Device");
        assertTrue(Host.texts(activity.findViewById(R.id.mainview)).contains("Unenroll Device?"));
        click("Cancel");
        assertNull(activity.findViewById(R.id.message));
        assertTrue(device.getRegistered());

        click("Unenroll this Device");
        click("Unenroll");
        // The message is read before settle(), while the paused check-out task has not yet run.
        assertEquals("Deleting device info", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        settle();

        String udid = device.getData().optString("UDID");
        // Index 2 is the third PUT to /androidenroll since mark; the two before it were sent while
        // enroll() ran, so this one comes from unenrolling.
        assertEquals("CheckOut", new JSONObject(sent("PUT", "/androidenroll").get(2).body).optString("messageType"));
        assertEquals(1, sent("DELETE", "/appregistration").size());
        assertNull(SERVER.tokenOf(udid));
        assertFalse(device.getRegistered());
        assertEquals("", device.getRegId());
        assertEquals("", device.getApiToken());
        assertFalse(dpm().isAdminActive(new ComponentName(app, AdminReceiver.class)));
        // Of the two managed apps, only the one recorded with removeOnUnenroll true is
        // uninstalled.
        assertEquals(List.of("com.example.dropped"), edm.getApplicationPolicy().uninstalledPackages);
        assertTrue(pane().contains("Not Enrolled"));
        assertNull(activity.findViewById(R.id.message));
    }

    @Test
    public void emptyCodeIsIgnoredAndUnknownCodeIsReportedBeforeARightOneEnrolls() {
        // The code field is still empty here; submitting it shows no progress and sends nothing,
        // and sent(null, null) returns every request since mark.
        click("Submit");
        assertNull(activity.findViewById(R.id.message));
        assertTrue(sent(null, null).isEmpty());

        // An unknown code stops the chain after the invite check, before any registration step.
        assertEquals(List.of("Enrolling", "Checking invite"), submit("nope"));
        assertEquals("Error enrolling: Invalid invitation code", ShadowToast.getTextOfLatestToast());
        assertFalse(device.getRegistered());
        assertEquals("", device.getTenantId());
        assertTrue(pane().contains("Not Enrolled"));
        assertNull(activity.findViewById(R.id.message));

        enroll("ENR1");
        assertTrue(device.getRegistered());
    }

    @Test
    public void refusingDeviceAdminUnenrollsAgain() {
        // Refusing the device admin screen must undo the enrollment already made on the server, as
        // the single DELETE of /appregistration shows.
        enroll("ENR1", Activity.RESULT_CANCELED);
        assertFalse(device.getRegistered());
        assertEquals(1, sent("DELETE", "/appregistration").size());
        assertFalse(dpm().isAdminActive(new ComponentName(app, AdminReceiver.class)));
        assertTrue(pane().contains("Not Enrolled"));
    }

    /** Enrolls through the pane, with the host granting device admin; returns the progress texts. */
    private List<String> enroll(String code) {
        return enroll(code, Activity.RESULT_OK);
    }

    /** Enrolls through the pane up to the system's device admin screen, which answers result. */
    private List<String> enroll(String code, int result) {
        // submit() runs the chain until it stops at the device admin request, which is then taken
        // from the activity's started activities.
        List<String> progress = submit(code);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        // Admin is granted only for RESULT_OK, so isAdminActive stays false when the test refuses.
        if (result == Activity.RESULT_OK) Host.grantAdmin();
        shadowOf(activity).receiveResult(request, result, null);
        // Drains whatever the result starts: either the rest of the enrollment, or unenrolling
        // after a refusal.
        settle();
        return progress;
    }

    /** An app installed through the store, as ApplicationManager.installApp records it. */
    private void installManagedApp(String packageName, boolean removeOnUnenroll) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + ".apk";
        shadowOf(app.getPackageManager()).installPackage(info);
        // Records the app in the preferences file named after the app's package, mapping the
        // package name to its file name and adding a packageName_removeOnUnenroll flag; commit()
        // writes it before unenrolling reads it.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString(packageName, packageName + ".apk")
                .putBoolean(packageName + "_removeOnUnenroll", removeOnUnenroll).commit();
    }

    /** Requests the server got in this test, all or those of one method and path. */
    private List<ManagementServer.Request> sent(String method, String path) {
        List<ManagementServer.Request> found = new ArrayList<>();
        for (ManagementServer.Request r : SERVER.requests().subList(mark, SERVER.requests().size())) {
            // && binds tighter than ||, so a null method matches every request and ignores path;
            // otherwise both method and path must match.
            if (method == null || r.method.equals(method) && r.path.equals(path)) found.add(r);
        }
        return found;
    }

    private DevicePolicyManager dpm() {
        return (DevicePolicyManager) app.getSystemService(Application.DEVICE_POLICY_SERVICE);
    }

    private void click(String label) {
        find(activity.findViewById(R.id.mainview), Button.class, label).performClick();
    }

    /** Types the code, presses Submit and runs the chain; returns the progress texts shown on the way. */
    private List<String> submit(String code) {
        ((EditText) find(activity.findViewById(R.id.details), EditText.class, null)).setText(code);
        click("Submit");
        List<String> progress = new ArrayList<>();
        noteProgress(progress);
        // Each round idles the main looper, notes the texts now shown and runs the queued
        // background tasks. The loop ends on the first round where runAll() finds nothing queued,
        // so texts shown by the last task's result are still noted.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            noteProgress(progress);
            if (background.runAll() == 0) break;
        }
        return progress;
    }

    private void noteProgress(List<String> progress) {
        for (int id : new int[] {R.id.title, R.id.message}) {
            TextView view = activity.findViewById(id);
            // The message view exists only while progress is shown, hence the null check; a text
            // already noted is not added again, so the list keeps first appearances in order.
            if (view != null && !progress.contains(view.getText().toString())) progress.add(view.getText().toString());
        }
    }

    private void settle() {
        // Idles at least once even when no task is queued, then repeats while a background run did
        // any work, since tasks can post to the main looper and the looper can queue new tasks.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    private List<String> pane() {
        return Host.texts(activity.findViewById(R.id.details));
    }

    private static View find(View view, Class<?> type, String text) {
        // Searches depth-first and returns the first match in child order. A null text matches any
        // view of the type, and the cast holds because every caller passes Button or EditText.
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
