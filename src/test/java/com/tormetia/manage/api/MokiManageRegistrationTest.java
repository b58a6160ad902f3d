/*
 * Tests MokiManage registration flows against two invites on the host's server. Each registration,
 * unregistration and new-tenant broadcast is recorded as the last segment of its action, a space,
 * then its message. setUp routes AsyncTask work to a paused executor, puts back the library
 * receivers that Robolectric drops between tests, and starts unregistered. settle drains
 * main-looper and background work in turn, and status pulls the status field out of a recorded
 * JSON message. The cases are invite registration with a nickname and then unregistration, moving
 * to a second tenant followed by silent registration by tenant id, and refused registrations.
 */
package com.tormetia.manage.api;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.tormetia.appregistration.model.Device;
import com.tormetia.stubs.server.ManagementServer;
import com.tormetia.test.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MokiManageRegistrationTest {

    private static final ManagementServer SERVER = Host.SERVER;
    private final PausedExecutorService background = new PausedExecutorService();
    private final List<String> notifications = new ArrayList<>();
    private Application app;
    private MokiManage manage;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        app = RuntimeEnvironment.getApplication();
        Host.device();
        manage = MokiManage.sharedInstance();
        // Restored before anything is sent, so the library's receivers hear every step that
        // follows.
        libraryReceiversRegistered();
        Device.sharedInstance(app).removeRegistrationDetails();
        SERVER.addInvite("LIB1", "tlib", "libco", "Lib Co", "Ann", "Lee", "Bob");
        SERVER.addInvite("LIB2", "tother", "otherco", "Other Co", "Ann", "Lee", "Bob");
        IntentFilter filter = new IntentFilter(MokiManage.REGISTRATION_COMPLETED_NOTIFICATION);
        filter.addAction(MokiManage.UNREGISTRATION_COMPLETED_NOTIFICATION);
        filter.addAction(MokiManage.REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps only the text after the last dot of the action, so a recorded entry reads
                // like "FINISHED_REGISTRATION {...}".
                notifications.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra("message"));
            }
        }, filter);
    }

    @Test
    public void registerAndUnregisterWithAnInviteCodeSendTheirNotifications() throws Exception {
        manage.registerDevice("LIB1", "Front desk");
        settle();
        assertEquals("FINISHED_REGISTRATION registered", status(0));
        assertTrue(manage.isRegistered());
        assertEquals(List.of("libco", "tlib", "LIB1"), List.of(manage.getTenantHandle(), manage.getTenantId(), manage.getInviteCode()));
        assertEquals(Device.sharedInstance(app).getDeviceName(), manage.getDeviceName());
        List<ManagementServer.Request> puts = SERVER.requests("PUT", "/appregistration");
        // The nickname given to registerDevice must arrive as Device.nickname in the body of the
        // last registration PUT.
        assertEquals("Front desk", new JSONObject(puts.get(puts.size() - 1).body).getJSONObject("Device").getString("nickname"));

        manage.unregisterDevice();
        settle();
        assertEquals("FINISHED_UN_REGISTRATION unregistered", status(1));
        assertFalse(manage.isRegistered());
    }

    @Test
    public void registerToANewTenantAndSilentRegistrationByTenantId() throws Exception {
        manage.registerDevice("LIB1");
        settle();
        // Cleared so the move to a new tenant numbers its notifications from 0.
        notifications.clear();

        // Moving sends an unregistration, then a registration, then the new-tenant notification,
        // at indexes 0, 1 and 2.
        manage.registerDeviceToANewTenant("LIB2");
        settle();
        assertEquals("FINISHED_UN_REGISTRATION unregistered", status(0));
        assertEquals("FINISHED_REGISTRATION registered", status(1));
        assertTrue(notifications.get(2).startsWith("REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION"));
        assertEquals(List.of("otherco", "tother", "LIB2"), List.of(manage.getTenantHandle(), manage.getTenantId(), manage.getInviteCode()));

        manage.unregisterDevice();
        // Both calls are queued before settle; their notifications follow at 3 and 4, and the
        // registration at 4 is checked.
        manage.silentlyRegisterDevice("tlib");
        settle();
        assertEquals("FINISHED_REGISTRATION registered", status(4));
        assertTrue(manage.isRegistered());
        assertEquals("libco", manage.getTenantHandle());
    }

    @Test
    public void refusedRegistrationsLeaveTheDeviceUnregistered() {
        manage.registerDevice("NOPE");
        settle();
        // A refused invite gives a plain "FAILED" message, not JSON, so it is compared whole
        // instead of through status.
        assertEquals("FINISHED_REGISTRATION FAILED", notifications.get(0));
        assertFalse(manage.isRegistered());
        assertEquals("", manage.getInviteCode());

        manage.silentlyRegisterDevice("unknown-tenant");
        settle();
        // An unknown tenant id gives a JSON error message, and the device stays unregistered.
        assertEquals("FINISHED_REGISTRATION {\"error\":\"Registration refused\"}", notifications.get(1));
        assertFalse(manage.isRegistered());
    }

    /** The notification at index, with the status of its JSON message in place of the message. */
    private String status(int index) throws Exception {
        // Splitting at most once keeps any spaces inside the JSON message.
        String[] parts = notifications.get(index).split(" ", 2);
        return parts[0] + " " + new JSONObject(parts[1]).getString("status");
    }

    private void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    /**
     * The library registers its receivers once, when the app first starts it. Robolectric forgets
     * receivers between tests while the library instance lives on, so they are put back as the
     * library's own start put them.
     */
    private void libraryReceiversRegistered() throws Exception {
        // The field name is spelled as the library declares it.
        Field receiver = MokiManage.class.getDeclaredField("regReciever");
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Already registered with the shadow application: registering again would make every
            // broadcast arrive twice.
            if (wrapper.getBroadcastReceiver() == receiver.get(manage)) return;
        }
        // registerReceivers is not public, so it is called by reflection on the live library
        // instance.
        Method register = MokiManage.class.getDeclaredMethod("registerReceivers", Context.class);
        register.setAccessible(true);
        register.invoke(manage, app);
    }
}
