/*
 * Robolectric tests of the AEM receivers, each driven the way the system would: a broadcast to the
 * receiver, then running any LoggingService it started, or a push intent. Results are read from
 * the stored log and schedule tables and from the requests and uploads Host.SERVER records. setUp
 * enrolls a device for every test and tearDown unenrolls it; server counts are taken before acting
 * so only later requests are checked.
 */
package com.tormetia.aem.receivers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.tormetia.aem.data.model.Log;
import com.tormetia.aem.data.model.LogDataAccess;
import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.data.model.ScheduleDataAccess;
import com.tormetia.aem.utils.LoggingService;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.model.Device;
import com.tormetia.asm.MokiASM;
import com.tormetia.stubs.server.ManagementServer.Request;
import com.tormetia.stubs.server.ManagementServer.Upload;
import com.tormetia.test.Host;
import com.tormetia.test.Monitor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AemReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;

    @Before
    public void setUp() {
        device = Monitor.registeredDevice();
    }

    @After
    public void tearDown() {
        Monitor.unenroll();
    }

    /**
     * Each helper opens the log table for a single read or save and closes it again.
     */
    private List<Log> storedLogs() {
        LogDataAccess data = new LogDataAccess(app);
        data.open();
        List<Log> logs = data.findAll();
        data.close();
        return logs;
    }

    private void storeLog() {
        LogDataAccess data = new LogDataAccess(app);
        data.open();
        data.save(new Log(app));
        data.close();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alarm goes off; the system runs the logging service it starts. */
    private void alarm(Class<?> receiver) {
        broadcast(new Intent(app, receiver));
        // The receiver's work is finished by the LoggingService it started, which Robolectric does
        // not run on its own.
        Monitor.runStartedService(LoggingService.class);
    }

    private void push(Intent extras) {
        // Push messages arrive as the C2DM RECEIVE action, addressed to this package by its name
        // as category.
        broadcast(extras.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
    }

    private static List<Request> requests(String method, String path) {
        return Host.SERVER.requests(method, path);
    }

    private static JSONObject last(String method, String path) throws Exception {
        List<Request> found = requests(method, path);
        return new JSONObject(found.get(found.size() - 1).body);
    }

    @Test
    public void logAlarmStoresAStatusLogWithMemoryStorageAndProcesses() {
        int before = storedLogs().size();

        alarm(LogAlarmReceiver.class);

        List<Log> logs = storedLogs();
        assertEquals(before + 1, logs.size());
        // The new log is the one at index before, after the rows stored earlier.
        Log.DeviceStatus status = logs.get(before).getDeviceStatus();
        assertTrue(status.getMemory().getTotal() > 0);
        assertTrue(status.getStorage() != null);
        assertEquals(0.8, status.getBatteryLevel(), 0.001);
        assertTrue(status.getKnownProcesses()[0].startsWith("User "));
    }

    @Test
    public void statusLogMatchesTheConnectedWifiAndStampsUtcTime() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setSSID("office");
        shadowOf(wifi).setConnectionInfo(connected);
        shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("office", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
        TimeZone zone = TimeZone.getDefault();
        // With the default zone moved away from UTC, a stamp written in local time would miss the
        // one-minute window checked below.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Log.DeviceStatus status;
        try {
            status = new Log(app).getDeviceStatus();
        } finally {
            // Restored in finally so later tests keep the original zone even if the status call
            // throws.
            TimeZone.setDefault(zone);
        }

        // The security level comes from the scan result for the connected SSID office.
        assertEquals("[WPA2-PSK-CCMP][ESS]", status.getWifiSecurityLevel());
        assertTrue(Math.abs(Instant.parse(status.getTimeStamp()).toEpochMilli() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void scheduleSavedAgainIsLoadedWithItsLatestTimes() {
        ScheduleDataAccess data = new ScheduleDataAccess(app);
        data.open();
        Schedule schedule = new Schedule();
        schedule.setLastLogTime(1000);
        data.save(schedule);
        schedule.setLastLogTime(2000);
        // Saving the same object again must update its row, not add one; row 0 then holds 2000.
        data.save(schedule);

        assertEquals(2000, data.findAll().get(0).getLastLogTime());
        data.close();
    }

    @Test
    public void storeLogsAlarmUploadsTheLogsDeletesThemWhenCompletedKeepsThemWhenFailed() throws Exception {
        storeLog();
        // Uploads are refused for this first run only, and finally turns them back on so later
        // runs and tests can upload.
        Host.SERVER.refuseUploads(true);
        try {
            alarm(StoreLogsAlarmReceiver.class);
        } finally {
            Host.SERVER.refuseUploads(false);
        }
        assertEquals("FAILED", last("POST", "/apps/reportAppLogsStatus").getString("status"));
        // A failed upload is reported as FAILED and the logs stay stored for the next try.
        assertTrue(storedLogs().size() > 0);
        int uploads = Host.SERVER.uploads().size();

        alarm(StoreLogsAlarmReceiver.class);

        Upload upload = Host.SERVER.uploads().get(uploads);
        assertEquals("log", upload.kind);
        // The upload is a JSON array of the stored logs, each with its DeviceStatus.
        assertTrue(new JSONArray(new String(upload.bytes)).getJSONObject(0).getJSONObject("DeviceStatus").has("KnownProcesses"));
        JSONObject report = last("POST", "/apps/reportAppLogsStatus");
        assertEquals("COMPLETED", report.getString("status"));
        assertEquals(upload.fileName, report.getString("fileName"));
        // Success reports COMPLETED under the uploaded file name and empties the log table.
        assertEquals(0, storedLogs().size());
    }

    @Test
    public void nothingIsUploadedWithoutTenant() {
        storeLog();
        // An empty tenant handle must stop the run before it asks for upload URLs, so the logs are
        // kept.
        device.addProperty("tenantHandle", "");
        int asked = requests("POST", "/apps/requestLogUploadURLS").size();

        alarm(StoreLogsAlarmReceiver.class);

        assertEquals(asked, requests("POST", "/apps/requestLogUploadURLS").size());
        assertTrue(storedLogs().size() > 0);
    }

    @Test
    public void heartbeatAlarmSendsIdleWhenTheIntervalHasPassedAndNothingWhenTooSoon() {
        // Last beat 61 minutes ago, one past a 60-minute interval; the first alarm sends an idle
        // beat and the second, right after, finds too little time passed and sends none.
        Schedule.getInstance(app).setLastHeartBeatTime(System.currentTimeMillis() - 61 * 60 * 1000L);
        int before = requests("PUT", "/apps/heartbeat").size();

        alarm(HeartBeatAlarmReceiver.class);
        alarm(HeartBeatAlarmReceiver.class);

        List<Request> beats = requests("PUT", "/apps/heartbeat");
        assertEquals(before + 1, beats.size());
        assertEquals("idle", beats.get(before).query.get("status"));
        assertEquals(Monitor.HANDLE, beats.get(before).query.get("tenant"));
    }

    @Test
    public void pulledSettingsRescheduleTheHeartbeatAtTheSetInterval() throws Exception {
        MokiASM asm = MokiASM.sharedInstance("", app);
        JSONObject settings = asm.getSettings();
        // Kept so finally can put the pulled value back; opt gives null when the key was absent,
        // and putting null removes the key again.
        Object saved = settings.getJSONObject("Values").opt("aemHeartbeatInterval");
        try {
            // Pairs of setting in minutes and expected heartbeat alarm interval in minutes: 0
            // gives 60, 5 is raised to 15, 30 stays 30 and -1 leaves no alarm. For 5 the alarm
            // must repeat every 15 * 60 * 1000 = 900000 ms.
            long[][] minutes = {{0, 60}, {5, 15}, {30, 30}, {-1, 0}};
            for (long[] interval : minutes) {
                settings.getJSONObject("Values").put("aemHeartbeatInterval", interval[0]);
                asm.saveManagedSettings(settings);
                new ASMReceiver().onReceive(app, new Intent(MokiASM.NOTIFICATION_PULL_FINISHED));
                ScheduledAlarm alarm = Monitor.alarms().get(HeartBeatAlarmReceiver.class.getName());
                assertEquals(interval[1] * 60 * 1000, alarm == null ? 0 : alarm.interval);
            }
        } finally {
            settings.getJSONObject("Values").put("aemHeartbeatInterval", saved);
            asm.saveManagedSettings(settings);
        }
    }

    @Test
    public void dailyRedundancyAlarmSendsTheStatusAndTheDeviceRecord() throws Exception {
        int status = requests("PUT", "/apps/status").size(), record = requests("PUT", "/androidenroll").size();

        // Sent straight to the receiver; the requests come in later, so the test waits for the
        // enroll record.
        broadcast(new Intent(app, DailyRedundancyAlarmReceiver.class));
        Host.await(() -> requests("PUT", "/androidenroll").size() > record);

        assertEquals(status + 1, requests("PUT", "/apps/status").size());
        JSONObject sent = last("PUT", "/androidenroll");
        assertEquals("TokenUpdate", sent.getString("messageType"));
        assertEquals(device.getData().getString("UDID"), sent.getString("UDID"));
        // The wake lock taken for the work is released once it ends.
        Host.await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aemCommandsAreCarriedOutOnlyWhileAemIsEnabled() throws Exception {
        int status = requests("PUT", "/apps/status").size();
        Intent pushStats = new Intent().putExtra("command", "{\"command\":\"push_stats\",\"commandUUID\":\"c1\"}");
        // The enableAEM flag lives in the preferences named after the package plus mokimanage;
        // false must drop the command without starting any service.
        app.getSharedPreferences(app.getPackageName() + "mokimanage", 0).edit().putBoolean("enableAEM", false).commit();
        push(pushStats);
        assertNull(shadowOf(app).peekNextStartedService());

        app.getSharedPreferences(app.getPackageName() + "mokimanage", 0).edit().putBoolean("enableAEM", true).commit();
        push(pushStats);
        Monitor.runStartedService(LoggingService.class);
        Host.await(() -> requests("PUT", "/apps/status").size() == status + 1);

        storeLog();
        int reports = requests("POST", "/apps/reportAppLogsStatus").size();
        push(new Intent().putExtra("command", "{\"command\":\"pull_stats\",\"commandUUID\":\"c2\"}"));
        Monitor.runStartedService(LoggingService.class);
        Host.await(() -> requests("POST", "/apps/reportAppLogsStatus").size() == reports + 1);
        // pull_stats posts a log status report, and the stored logs are still there afterwards.
        assertTrue(storedLogs().size() > 0);
    }

    @Test
    public void syncLogsNotificationUploadsTheLogsOncePerNotification() throws Exception {
        alarm(LogAlarmReceiver.class);
        alarm(LogAlarmReceiver.class);
        int reports = requests("POST", "/apps/reportAppLogsStatus").size();

        // A sync_logs update needs the app's own token and arrives as a push_notification whose
        // notification payload is JSON inside a string.
        push(new Intent().putExtra("token", AppRegistration.sharedInstance("", app).getAppToken())
                .putExtra("action", "push_notification")
                .putExtra("notification", new JSONObject().put("payload", "{\"update\":\"sync_logs\"}").toString()));

        // Checked at once with no wait: the upload is done while the broadcast is handled, and one
        // notification gives exactly one report.
        assertEquals(reports + 1, requests("POST", "/apps/reportAppLogsStatus").size());
        assertEquals("COMPLETED", last("POST", "/apps/reportAppLogsStatus").getString("status"));
    }
}
