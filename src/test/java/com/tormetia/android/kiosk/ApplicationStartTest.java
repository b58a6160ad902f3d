/*
 * Robolectric tests of what the application does on start: the library and MDM objects it sets up,
 * the battery level it keeps on the Device record, and the registration check MokiManageActivity
 * runs. setUp swaps the AsyncTask executor for a paused one, so background tasks wait instead of
 * running on their own, then prepares the host device and takes the shared Device.
 */
package com.tormetia.android.kiosk;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.receiver.AdminReceiver;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.test.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    private final PausedExecutorService background = new PausedExecutorService();
    private ApplicationContext app;
    private Device device;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        Host.device();
        device = Device.sharedInstance(app);
    }

    @Test
    public void appStartSetsUpLibraryAndMdmAndKeepsBatteryLevelAsFraction() throws Exception {
        // Idling the main looper lets the startup work posted there finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(MokiManage.sharedInstance(), ApplicationContext.getMokiManage());
        assertNotNull(ApplicationContext.getService());
        assertNotNull(ApplicationContext.getAction());
        // The level is kept as a fraction string, not a percentage.
        assertEquals("0.8", device.getProperty("BatteryLevel"));

        // Level 57 on scale 100 gives 57 / 100, stored as 0.57.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.57", device.getProperty("BatteryLevel"));
    }

    @Test
    public void startUpCheckMarksRecordWithAdminAndTokenRegisteredAndResetsOneWithout() throws Exception {
        savedUnregisteredRecordWithToken();
        Host.grantAdmin();
        // With admin granted and a token saved, the start-up check must mark the record
        // registered; refresh rereads what the activity saved.
        Robolectric.buildActivity(MokiManageActivity.class).setup();
        device.refresh();
        assertTrue(device.getRegistered());

        savedUnregisteredRecordWithToken();
        // Without the admin the same record is reset: not registered, token and tenant handle
        // emptied.
        app.getSystemService(DevicePolicyManager.class).removeActiveAdmin(new ComponentName(app, AdminReceiver.class));
        Robolectric.buildActivity(MokiManageActivity.class).setup();
        device.refresh();
        assertFalse(device.getRegistered());
        assertEquals("", device.getApiToken());
        assertEquals("", device.getTenantHandle());
    }

    /** The record an enrollment leaves when it stopped after the device token was saved. */
    private void savedUnregisteredRecordWithToken() throws Exception {
        // Cleared first so each round starts from the same record whatever the last round left.
        device.removeRegistrationDetails();
        device.addRegistrationDetails("{\"EnrollDeviceInvite\":{\"id\":\"i1\",\"tenantid\":\"t1\",\"tenantHandle\":\"acme\"}}");
        device.setApiToken("token1");
    }
}
