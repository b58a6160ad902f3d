/*
 * Sends MDM commands to a registered device as push broadcasts, then checks what the device does
 * and what it reports back through PUT requests to /androidmanage on the stub server. Each test
 * starts from Monitor.registeredDevice() and ends with Monitor.unenroll(). Commands are handled
 * off the test thread, so each test counts the PUTs made before it and waits with Host.await until
 * the expected ones arrive. Responses are then read by their position after that count.
 */
package com.tormetia.android.kiosk.mdm;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.ApplicationPolicy;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.PowerManager;

import com.tormetia.stubs.server.ManagementServer.Request;
import com.tormetia.test.Host;
import com.tormetia.test.Monitor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MDMCommandTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String udid;

    @Before
    public void setUp() throws Exception {
        // The UDID identifies the device in commands queued on the server and in its query
        // answers.
        udid = Monitor.registeredDevice().getData().getString("UDID");
    }

    @After
    public void tearDown() {
        Monitor.unenroll();
    }

    /** A push message from the server, as the push service delivers it. */
    private String push(String action, String uuid, String payload) {
        // The push intent's action, with the app's own package as category; action, CommandUUID
        // and payload travel as extras, and any of them may be null.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        app.sendBroadcast(push.putExtra("action", action).putExtra("CommandUUID", uuid).putExtra("payload", payload));
        return uuid;
    }

    private static List<Request> manage() {
        return Host.SERVER.requests("PUT", "/androidmanage");
    }

    private static JSONObject body(int index) throws Exception {
        return new JSONObject(manage().get(index).body);
    }

    @Test
    public void pushedLockIsCarriedOutAcknowledgedAndTheQueuedQueryAnsweredOnce() throws Exception {
        int before = manage().size();
        String query = Host.SERVER.queueCommand(udid, "query", null);

        // Repeating a UUID, leaving it out, or leaving out the action must produce no response;
        // only the first lock is acted on.
        String lock = push("lock", UUID.randomUUID().toString(), null);
        push("lock", lock, null);
        push("lock", null, null);
        push(null, UUID.randomUUID().toString(), null);
        String last = push("wake", UUID.randomUUID().toString(), null);
        // The wake push is sent last, so the wait ends once its UUID appears in a response.
        Host.await(() -> manage().toString().contains(last));

        assertTrue(((KeyguardManager) app.getSystemService(Application.KEYGUARD_SERVICE)).isKeyguardLocked());
        // Three PUTs are expected: the lock acknowledgement, the answer to the queued query, and
        // the wake acknowledgement. The other three pushes add none, and the query is answered
        // only once.
        assertEquals(before + 3, manage().size());
        assertEquals("acknowledged", body(before).getString("Status"));
        assertEquals(lock, body(before).getString("CommandUUID"));
        assertEquals(query, body(before + 1).getString("CommandUUID"));
        assertEquals(udid, body(before + 1).getJSONObject("QueryResponses").getString("UDID"));
    }

    @Test
    public void callIdleReportsIdleAndRunsTheCommandTheServerAnswers() throws Exception {
        int before = manage().size();
        String apps = Host.SERVER.queueCommand(udid, "query_app_list", null);

        push("callidle", UUID.randomUUID().toString(), null);
        Host.await(() -> manage().size() == before + 2);

        // The idle report carries no CommandUUID; the server's reply is the queued app-list query,
        // answered in the next PUT with this app's package among the installed apps.
        assertEquals("idle", body(before).getString("Status"));
        assertFalse(body(before).has("CommandUUID"));
        assertEquals(apps, body(before + 1).getString("CommandUUID"));
        assertTrue(body(before + 1).getJSONArray("InstalledApplicationList").toString().contains(app.getPackageName()));
    }

    @Test
    public void deviceCommandsAreCarriedOutAndAcknowledged() throws Exception {
        // Device admin is granted before the wipe, password and reboot commands.
        Host.grantAdmin();
        PackageInfo gone = new PackageInfo();
        gone.packageName = "com.example.gone";
        gone.applicationInfo = new ApplicationInfo();
        gone.applicationInfo.packageName = gone.packageName;
        gone.applicationInfo.sourceDir = "/data/app/gone.apk";
        shadowOf(app.getPackageManager()).installPackage(gone);
        // the app's own package file, served by the server as a store app's download
        String key = Host.SERVER.addBlob(Files.readAllBytes(Paths.get("target/resources.ap_")));
        // The installapp payload is JSON whose blobInfo is itself a JSON string naming the blob
        // key and file name.
        String entry = new JSONObject().put("fileName", "kept.apk")
                .put("blobInfo", new JSONObject().put("blobKey", key).put("fileName", "kept.apk").toString()).toString();
        int before = manage().size();

        String[][] commands = {{"wipe", null}, {"resetpass", null}, {"restart", null}, {"wake", null},
                {"remove_app", gone.packageName}, {"installapp", entry}, {"query_managed_app_list", null}};
        for (String[] command : commands) {
            push(command[0], UUID.randomUUID().toString(), command[1]);
        }
        // One PUT per command is awaited, seven in all.
        Host.await(() -> manage().size() == before + commands.length);

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Application.DEVICE_POLICY_SERVICE);
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
        assertEquals("", shadowOf(dpm).getLastSetPassword());
        assertEquals(List.of("admin"), shadowOf((PowerManager) app.getSystemService(Application.POWER_SERVICE)).getRebootReasons());
        // The wake command took the wake lock once and then released it.
        assertEquals(1, shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        ApplicationPolicy apps = Host.device().getApplicationPolicy();
        assertTrue(apps.uninstalledPackages.contains(gone.packageName));
        assertTrue(apps.installedApks.toString().contains("kept.apk"));
        // Index before + 6 is the seventh PUT, the answer to query_managed_app_list, which must
        // list this app.
        assertTrue(body(before + 6).getJSONObject("ManagedApplicationList").has(app.getPackageName()));
    }
}
