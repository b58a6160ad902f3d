/*
 * Checks MokiManage against the management server that Host runs. While the device is enrolled,
 * tags and metadata go out as PUT requests; once enrollment is cleared, metadata stays readable on
 * the device. The security scan reflects the secure settings and bonded Bluetooth devices the test
 * sets. The server's request log lasts for the whole run, so counts are read as offsets from a
 * baseline.
 */
package com.tormetia.manage.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.provider.Settings;

import com.tormetia.manage.api.security.SecurityScan;
import com.tormetia.stubs.server.ManagementServer.Request;
import com.tormetia.test.Host;
import com.tormetia.test.Monitor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MokiManageTest {

    /**
     * The device record is a process-wide singleton, so clearing enrollment here keeps one test's
     * registration from reaching the next.
     */
    @After
    public void tearDown() {
        Monitor.unenroll();
    }

    /**
     * Every PUT the server has recorded to the path, in arrival order, across the whole run.
     */
    private static List<Request> requests(String path) {
        return Host.SERVER.requests("PUT", path);
    }

    @Test
    public void tagsAndMetaDataAreSentWhenRegisteredAndMetaDataAlwaysKept() throws Exception {
        MokiManage manage = MokiManage.sharedInstance();
        Monitor.registeredDevice();
        // Baselines, because the log outlives each test: this test's requests are found at these
        // indexes.
        int tags = requests("/apps/tags").size(), meta = requests("/apps/metadata").size();

        manage.addTagsSync(new JSONArray().put("lobby").put("floor 2"));
        manage.setMetaData(new JSONObject().put("room", "12"));
        // Waits for the metadata request to arrive before the logs are read.
        Host.await(() -> requests("/apps/metadata").size() == meta + 1);

        assertEquals("[\"lobby\",\"floor 2\"]", requests("/apps/tags").get(tags).body);
        // The tenant query parameter carries the handle, not TENANT_ID.
        assertEquals(Monitor.HANDLE, requests("/apps/tags").get(tags).query.get("tenant"));
        assertEquals("{\"room\":\"12\"}", requests("/apps/metadata").get(meta).body);
        assertEquals("12", manage.getMetaData().getString("room"));

        Monitor.unenroll();
        manage.addTagsSync(new JSONArray().put("lobby"));
        manage.setMetaDataSync(new JSONObject().put("room", "13"));
        // With enrollment cleared, neither call reaches the server: both counts stay one above the
        // baseline, yet the new metadata is still kept locally.
        assertEquals(tags + 1, requests("/apps/tags").size());
        assertEquals(meta + 1, requests("/apps/metadata").size());
        assertEquals("13", manage.getMetaData().getString("room"));
    }

    @Test
    public void securityScanReportsTheDeviceSettingsAndPeripherals() {
        Host.device();
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putString(settings, Settings.Secure.ADB_ENABLED, "1");
        Settings.Secure.putString(settings, Settings.Secure.INSTALL_NON_MARKET_APPS, "0");
        BluetoothDevice keyboard = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(keyboard).setName("Keyboard");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(keyboard));

        SecurityScan scan = MokiManage.sharedInstance().getSecurityScan();

        assertTrue(scan.isUsbDebuggingEnabled());
        assertFalse(scan.isNonMarketAppsEnabled());
        assertFalse(scan.isRooted());
        assertEquals("Keyboard", scan.getPeripherals().get(0).getName());
    }
}
