/*
 * Drives AlertManager through its fifteen-minute send limit against the management server. An
 * alert sent after more than fifteen minutes goes straight out, while later alerts and clears are
 * held and stored. The scheduled alarm, delivered by hand, then sends them once the window has
 * passed. Instead of waiting, the test moves the last-send time in the manager's own preferences.
 * It reads private fields by reflection because the singleton may hold an earlier test's
 * application, and it checks the stored sets in the preferences XML file.
 */
package com.tormetia.manage.api.alerts;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.tormetia.stubs.server.ManagementServer;
import com.tormetia.test.Host;
import com.tormetia.test.Monitor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertManagerTest {

    @After
    public void tearDown() {
        Monitor.unenroll();
    }

    private static List<ManagementServer.Request> posts() {
        return Host.SERVER.requests("POST", "/apps/alerts");
    }

    /** The instance's own state (it may hold an earlier test's application): its context or preferences. */
    private static Object state(AlertManager alerts, String name) throws Exception {
        // Reads the named private field of AlertManager; a renamed field fails here with
        // NoSuchFieldException.
        Field field = AlertManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(alerts);
    }

    /** Lets the given time pass since the last send, as the fifteen-minute rule reads it. */
    private static void lastSentAgo(AlertManager alerts, long millis) throws Exception {
        ((SharedPreferences) state(alerts, "prefs")).edit().putLong("lastalarmtime", System.currentTimeMillis() - millis).commit();
    }

    /**
     * Queues a marker on AsyncTask's serial executor, which runs only after every task queued
     * before it, so the latch opens once those sends have run.
     */
    private static void awaitSends() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
    }

    @Test
    public void alertsGoOutAtMostOnceInFifteenMinutesHeldBackOnesWhenTheAlarmFiresAndClearedOnesOnce() throws Exception {
        Monitor.registeredDevice();
        AlertManager alerts = AlertManager.instance(RuntimeEnvironment.getApplication(), Monitor.HANDLE, "device-8");
        // Sixteen minutes puts the last send outside the window, so this alert goes out at once.
        lastSentAgo(alerts, 16 * 60 * 1000);
        int before = posts().size();

        alerts.sendAlert("battery", "low");
        awaitSends();
        // This send gives two posts; the first, at index before, carries the alert with its id and
        // message.
        assertEquals(before + 2, posts().size());
        assertEquals("[{\"alertid\":\"battery\",\"message\":\"low\"}]",
                new JSONObject(posts().get(before).body).getJSONArray("alerts").toString());

        alerts.sendAlerts("door");
        alerts.clearAlerts("battery");
        awaitSends();
        // Within the window nothing is posted: the door alert and the battery clear wait for the
        // alarm.
        assertEquals(before + 2, posts().size());
        // The alarm sits in the AlarmManager of the context the manager holds, which may not be
        // this test's application.
        AlarmManager alarms = (AlarmManager) ((Context) state(alerts, "context")).getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            // Picks the alarm whose PendingIntent targets AlertManager as its receiver class; if
            // several match, the last one wins.
            if (AlertManager.class.getName().equals(shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName())) alarm = scheduled;
        }
        assertNotNull(alarm);

        lastSentAgo(alerts, 15 * 60 * 1000 + 1);
        // Delivers the alarm's intent as the alarm going off would.
        RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        Host.await(() -> posts().size() == before + 4);
        // The held alert goes first, without a message, then the clear, with action "clear".
        assertEquals("[{\"alertid\":\"door\"}]", new JSONObject(posts().get(before + 2).body).getJSONArray("alerts").toString());
        JSONObject cleared = new JSONObject(posts().get(before + 3).body);
        assertEquals("clear", cleared.getString("action"));
        assertEquals("[{\"alertid\":\"battery\"}]", cleared.getJSONArray("alerts").toString());

        lastSentAgo(alerts, 15 * 60 * 1000 + 1);
        alerts.sendAlert("battery", "low");
        awaitSends();
        // The post at before + 5 has an empty alert list, so the battery clear that already went
        // out is not sent again.
        assertEquals("[]", new JSONObject(posts().get(before + 5).body).getJSONArray("alerts").toString());

        // held back again: each change to a stored set reaches the preferences file
        alerts.sendAlerts("door");
        alerts.sendAlerts("window");
        awaitSends();
        assertTrue(storedSet(alerts, "queuedids").contains("window"));
        alerts.clearAlerts("door");
        alerts.clearAlerts("window");
        awaitSends();
        assertFalse(storedSet(alerts, "queuedids").contains("window"));
        assertTrue(storedSet(alerts, "clearedids").contains("window"));
    }

    /** The set as the preferences file holds it, once pending writes are done. */
    private static String storedSet(AlertManager alerts, String name) throws Exception {
        ((SharedPreferences) state(alerts, "prefs")).edit().commit();
        File file = new File(((Context) state(alerts, "context")).getDataDir(), "shared_prefs/mokimanagealarmmanagerpeferences.xml");
        // The file is read from disk, not through SharedPreferences. DOTALL lets a set span lines,
        // and the lazy group stops at its own closing tag. A set that is absent reads as an empty
        // string.
        Matcher set = Pattern.compile("<set name=\"" + name + "\">(.*?)</set>", Pattern.DOTALL)
                .matcher(new String(Files.readAllBytes(file.toPath())));
        return set.find() ? set.group(1) : "";
    }
}
