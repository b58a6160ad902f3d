package com.tormetia.test;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.tormetia.appregistration.model.Device;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Test host helpers for the monitoring tests: an enrolled device, the system's service start, alarms. */
public final class Monitor {

    public static final String TENANT_ID = "tenant8", HANDLE = "handle8";

    /**
     * Host.device(), then a tenant on the server and in the device record, and the record marked
     * enrolled (as the main screen requires), set through Device's own setters.
     */
    public static Device registeredDevice() {
        Host.device();
        Host.SERVER.addTenant(TENANT_ID, HANDLE, "Company 8");
        Device device = Device.sharedInstance(RuntimeEnvironment.getApplication());
        device.addProperty("tenantHandle", HANDLE);
        device.addProperty("tenantid", TENANT_ID);
        device.setRegistered();
        return device;
    }

    /**
     * Clears the enrollment again (the device record is a process-wide singleton): an enrolled
     * record at the next test's app start would set off the start's settings work.
     */
    public static void unenroll() {
        Device.sharedInstance(RuntimeEnvironment.getApplication()).removeRegistrationDetails();
    }

    /** The system's part: runs the service the app started last until it has stopped itself. */
    public static void runStartedService(Class<? extends IntentService> type) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Service service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
        Host.await(() -> shadowOf(service).isStoppedBySelf());
    }

    /** The application's scheduled alarms by the receiver class they go to. */
    public static Map<String, ScheduledAlarm> alarms() {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, ScheduledAlarm> alarms = new HashMap<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm);
        }
        return alarms;
    }
}
