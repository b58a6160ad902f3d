/*
 * Robolectric tests of AEManager startup, both called directly and through the boot broadcast,
 * judged by the requests Host.SERVER records and by the alarms Monitor reports. Each test starts
 * from Monitor.registeredDevice, and tearDown unenrolls so later tests do not inherit it. Request
 * counts are read before acting, so only requests made afterwards are checked, by index or by
 * difference.
 */
package com.tormetia.aem;

import android.app.Application;
import android.content.Intent;

import com.tormetia.aem.receivers.DailyRedundancyAlarmReceiver;
import com.tormetia.aem.receivers.HeartBeatAlarmReceiver;
import com.tormetia.aem.receivers.LogAlarmReceiver;
import com.tormetia.aem.receivers.StoreLogsAlarmReceiver;
import com.tormetia.appregistration.model.Device;
import com.tormetia.stubs.server.ManagementServer.Request;
import com.tormetia.test.Host;
import com.tormetia.test.Monitor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AEManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Monitor.unenroll();
    }

    /**
     * Only PUT requests to the path are counted, which is how the heartbeat and status calls are
     * sent here.
     */
    private static List<Request> requests(String path) {
        return Host.SERVER.requests("PUT", path);
    }

    @Test
    public void runRecordsStartSendsStartupHeartbeatWithStatusAndSchedulesTheAlarms() throws Exception {
        Device device = Monitor.registeredDevice();
        long start = System.currentTimeMillis();
        int before = requests("/apps/heartbeat").size();

        AEManager.run(app, Monitor.HANDLE, "device-8", false);

        assertTrue(device.lastStartTime() >= start);
        // Right after run only the daily redundancy alarm is set; the log, store-logs and
        // heartbeat alarms come later, hence the wait for four.
        assertEquals(Set.of(DailyRedundancyAlarmReceiver.class.getName()), Monitor.alarms().keySet());
        Host.await(() -> Monitor.alarms().size() == 4);
        assertTrue(Monitor.alarms().keySet().containsAll(Set.of(LogAlarmReceiver.class.getName(),
                StoreLogsAlarmReceiver.class.getName(), HeartBeatAlarmReceiver.class.getName())));
        // Index before is the first heartbeat sent after run.
        Request beat = requests("/apps/heartbeat").get(before);
        assertEquals("startup", beat.query.get("status"));
        assertEquals("device-8", beat.query.get("UDID"));
        assertEquals(0.8, new JSONObject(beat.body).getJSONObject("DeviceStatus").getDouble("BatteryLevel"), 0.001);

        int status = requests("/apps/status").size();
        AEManager.updateStatus(app, Monitor.HANDLE, "device-8");
        Host.await(() -> requests("/apps/status").size() == status + 1);
    }

    @Test
    public void bootRunsAem() {
        Monitor.registeredDevice();
        int before = requests("/apps/heartbeat").size();

        // Boot alone must lead to the full set of four alarms and exactly one more heartbeat.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.await(() -> Monitor.alarms().size() == 4);

        assertEquals(before + 1, requests("/apps/heartbeat").size());
    }
}
