/*
 * Drives the library's broadcast receivers from end to end on a registered device. setUp sends
 * AsyncTask work to a paused executor and registers with an invite on the host's server. settle
 * then takes turns idling the main looper and running queued background tasks until neither has
 * work left, so each broadcast's whole chain finishes before the assertions. The tests cover push
 * messages, which reach notification listeners only with the app's own token, and disabling device
 * admin, which unregisters the device. They also cover unregistering after a simulated restart,
 * which must take the tenant id from the stored device record.
 */
package com.tormetia.appregistration.receiver;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.android.c2dm.C2DMessaging;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.listener.NotificationListener;
import com.tormetia.appregistration.model.Device;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.stubs.server.ManagementServer;
import com.tormetia.test.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushAndAdminReceiversTest {

    private final PausedExecutorService background = new PausedExecutorService();
    private Application app;
    private Device device;

    @Before
    public void registeredDevice() {
        // Background tasks wait in this executor until settle runs them, so the test, not a thread
        // pool, decides when they happen.
        ShadowPausedAsyncTask.overrideExecutor(background);
        app = RuntimeEnvironment.getApplication();
        Host.device();
        device = Device.sharedInstance(app);
        // Starts unregistered whatever earlier tests left, so registerDevice below really
        // registers.
        device.removeRegistrationDetails();
        Host.SERVER.addInvite("PUSH1", "tpush", "pushco", "Push Co", "Ann", "Lee", "Bob");
        MokiManage.sharedInstance().registerDevice("PUSH1");
        settle();
        assertTrue(device.isRegistered());
    }

    @Test
    public void pushWithTheAppTokenReachesListenersAndSettingsArePulled() {
        // The app token of this instance is what a push must carry for listeners to be told.
        AppRegistration registration = AppRegistration.sharedInstance("", app);
        List<String> received = new ArrayList<>();
        registration.addNotificationListener(new NotificationListener() {
            public void receivedNotification(JSONObject payload) {
                received.add(payload.optString("masm_update"));
            }

            public boolean shouldRemoveListener() {
                return true;
            }
        });
        // Counted before the pushes so that only the pulls they cause are compared.
        int pulls = Host.SERVER.requests("GET", "/v2/apps/settings").size();

        // A foreign token: nothing should reach the listener and no pull should follow.
        push("someone-else", "{\"payload\":{\"masm_update\":\"push\"}}");
        push(registration.getAppToken(), "{\"payload\":{\"masm_update\":\"pull\"}}");
        // The same pull request, but with the payload sent as a JSON string instead of an object.
        push(registration.getAppToken(), "{\"payload\":\"{\\\"masm_update\\\":\\\"pull\\\"}\"}");

        // Only one "pull" reaches the list although two app-token pushes carry it, yet the next
        // line expects a settings GET from each.
        assertEquals(List.of("pull"), received);
        assertEquals(pulls + 2, Host.SERVER.requests("GET", "/v2/apps/settings").size());
    }

    @Test
    public void disablingDeviceAdminUnregistersTheDevice() {
        // A registration id must exist first, so the test can later see it cleared.
        C2DMessaging.register(app, "sender");
        Host.grantAdmin();
        settle();
        assertFalse(device.getRegId().isEmpty());

        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // The admin is made inactive before the broadcast, so AdminReceiver runs with the admin
        // already gone.
        app.getSystemService(DevicePolicyManager.class).removeActiveAdmin(admin);
        // setComponent delivers the disable broadcast explicitly to AdminReceiver.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        settle();

        assertFalse(device.isRegistered());
        assertEquals("", device.getRegId());
        // Reloading from file shows the unregistration was saved, not just applied in memory.
        device.refresh();
        assertFalse(device.isRegistered());
    }

    @Test
    public void unregisteringAfterARestartSendsTheStoredTenantId() throws Exception {
        AppRegistration registration = AppRegistration.sharedInstance("", app);
        // a new process holds no tenant id in memory and reads the device record from its file
        Field tenantId = AppRegistration.class.getDeclaredField("tenantId");
        tenantId.setAccessible(true);
        tenantId.set(registration, null);
        // Reloads the device record, so any tenant id available comes from the file.
        device.refresh();

        registration.beginUnregistering();
        settle();

        List<ManagementServer.Request> deletes = Host.SERVER.requests("DELETE", "/appregistration");
        // The newest DELETE is the one this unregistering sent, and its tenantid query must be the
        // invite's "tpush".
        assertEquals("tpush", deletes.get(deletes.size() - 1).query.get("tenantid"));
        assertFalse(device.isRegistered());
    }

    /**
     * Sends a push broadcast in the form the receiver reads (action, token and notification
     * extras), then settles so its effects are complete.
     */
    private void push(String token, String notification) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("action", "push_notification").putExtra("token", token).putExtra("notification", notification));
        settle();
    }

    private void settle() {
        // Idling the looper can queue background tasks, and running those can post back to the
        // looper, so the loop stops only when a pass runs no task.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }
}
