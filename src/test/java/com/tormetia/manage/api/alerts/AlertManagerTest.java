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

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        Field field = AlertManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(alerts);
    }

    /** Lets the given time pass since the last send, as the fifteen-minute rule reads it. */
    private static void lastSentAgo(AlertManager alerts, long millis) throws Exception {
        ((SharedPreferences) state(alerts, "prefs")).edit().putLong("lastalarmtime", System.currentTimeMillis() - millis).commit();
    }

    private static void awaitSends() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
    }

    @Test
    public void alertsGoOutAtMostOnceInFifteenMinutesHeldBackOnesWhenTheAlarmFiresAndClearedOnesOnce() throws Exception {
        Monitor.registeredDevice();
        AlertManager alerts = AlertManager.instance(RuntimeEnvironment.getApplication(), Monitor.HANDLE, "device-8");
        lastSentAgo(alerts, 16 * 60 * 1000);
        int before = posts().size();

        alerts.sendAlert("battery", "low");
        awaitSends();
        assertEquals(before + 2, posts().size());
        assertEquals("[{\"alertid\":\"battery\",\"message\":\"low\"}]",
                new JSONObject(posts().get(before).body).getJSONArray("alerts").toString());

        alerts.sendAlerts("door");
        alerts.clearAlerts("battery");
        awaitSends();
        assertEquals(before + 2, posts().size());
        AlarmManager alarms = (AlarmManager) ((Context) state(alerts, "context")).getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            if (AlertManager.class.getName().equals(shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName())) alarm = scheduled;
        }
        assertNotNull(alarm);

        lastSentAgo(alerts, 15 * 60 * 1000 + 1);
        RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        Host.await(() -> posts().size() == before + 4);
        assertEquals("[{\"alertid\":\"door\"}]", new JSONObject(posts().get(before + 2).body).getJSONArray("alerts").toString());
        JSONObject cleared = new JSONObject(posts().get(before + 3).body);
        assertEquals("clear", cleared.getString("action"));
        assertEquals("[{\"alertid\":\"battery\"}]", cleared.getJSONArray("alerts").toString());

        lastSentAgo(alerts, 15 * 60 * 1000 + 1);
        alerts.sendAlert("battery", "low");
        awaitSends();
        assertEquals("[]", new JSONObject(posts().get(before + 5).body).getJSONArray("alerts").toString());
    }
}
