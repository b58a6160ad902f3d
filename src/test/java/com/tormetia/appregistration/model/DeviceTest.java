/*
 * Checks that registration details given to Device are written to the device record file and
 * reloaded by refresh. After tenantHandle is changed in memory, refresh brings back the stored
 * handle, and the file holds it too. The device id does not change across registration.
 * Monitor.unenroll in tearDown stops later tests from starting out registered.
 */
package com.tormetia.appregistration.model;

import android.app.Application;

import com.tormetia.appregistration.util.FileIO;
import com.tormetia.test.Monitor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @After
    public void tearDown() {
        Monitor.unenroll();
    }

    @Test
    public void registrationDetailsAreKeptInTheDeviceRecordFileAndReadBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device device = Device.sharedInstance(app);
        String id = Device.getDeviceId(app);
        JSONObject invite = new JSONObject().put("id", "invite8").put("tenantid", "tenant8")
                .put("tenantHandle", "handle8").put("tenantcompanyname", "Company 8");

        // The invite is nested under "EnrollDeviceInvite" in a JSON string, the form
        // addRegistrationDetails parses.
        device.addRegistrationDetails(new JSONObject().put("EnrollDeviceInvite", invite).toString());
        // Changed without saving, so refresh must replace it with the file's value "handle8".
        device.addProperty("tenantHandle", "changed in memory");
        device.refresh();

        assertTrue(device.isRegistered());
        assertEquals("handle8", device.getTenantHandle());
        assertEquals("Company 8", device.getCompanyName());
        // Reads the record file directly, named after the package with ".mdmDevice", to show the
        // handle was written and not only held in memory.
        assertEquals("handle8", new JSONObject(FileIO.readFromFile(app, app.getPackageName() + ".mdmDevice")).getString("tenantHandle"));
        assertEquals(id, Device.getDeviceId(app));
    }
}
