/*
 * Sends system and app broadcasts to the kiosk receivers, then checks the activities they start,
 * the alarms they schedule and the kiosk mode state reported by the device's KioskMode. Settings
 * are written with Kiosk.settings as key/value pairs before each broadcast. broadcast() idles the
 * main looper afterwards, so the receivers have run by the time the test asserts. setUp grants
 * device admin for every test.
 */
package com.tormetia.android.kiosk.receivers;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.tormetia.android.kiosk.LockActivity;
import com.tormetia.android.kiosk.MokiManageActivity;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.test.Host;
import com.tormetia.test.Kiosk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KioskReceiversTest {

    private Application app;
    private KioskMode km;
    /**
     * Shadow of the alarm service, used to find and fire the app lock alarm.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        km = Host.device().getKioskMode();
        Host.grantAdmin();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Class name of the next activity started through the application, or null when none was
     * started.
     */
    private String started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void bootOpensTheMainScreenWhichHidesTheNavBarAndOpensTheLockScreen() {
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)); // the device's part, read at boot
        PausedExecutorService background = new PausedExecutorService(); // boot work ends within the test
        ShadowPausedAsyncTask.overrideExecutor(background);
        // With no settings, both apps are None, so boot starts nothing.
        Kiosk.settings();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull("both apps None", started());

        String single = Kiosk.install("com.example.single");
        // Adds a single app and nav bar mode 2; boot now opens the main screen, marked fromboot.
        Kiosk.settings("mmasm_single_app", single, "nav_bar_mode", "2");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent boot = shadowOf(app).getNextStartedActivity();
        assertEquals(MokiManageActivity.class.getName(), boot.getComponent().getClassName());
        assertTrue(boot.getBooleanExtra("fromboot", false));

        // Setting up the main screen from the boot intent hides the bar and starts the lock screen
        // with the single app and no desktop app.
        ActivityController<MokiManageActivity> main = Robolectric.buildActivity(MokiManageActivity.class, boot).setup();
        assertTrue(km.isSystemBarHidden());
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(single, lock.getStringExtra("singleapp"));
        assertFalse(lock.hasExtra("desktopapp"));
        // Pausing and resuming outside kiosk mode shows the bar again in mode 2.
        main.pause().resume();
        assertFalse("mode 2 shows the bar outside kiosk mode", km.isSystemBarHidden());
        // Runs the boot work still queued on the paused executor.
        background.runAll();
    }

    @Test
    public void appLockAlarmRelaunchesTheSingleAppOnlyWhenItIsNotRunning() throws Exception {
        String single = Kiosk.install("com.example.single");
        Kiosk.settings("mmasm_single_app", single, "app_lock", true);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.example.single";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // Registers the alarm that fireAppLock() fires; the first check finds the single app among
        // the running processes and starts nothing.
        AppLockReceiver.schedule(app);
        fireAppLock();
        assertNull("running", started());

        // The list holds this same object, so renaming the process makes the single app appear
        // stopped, and the next check starts it.
        process.processName = "com.example.other";
        fireAppLock();
        assertEquals("com.example.single.Main", started());
    }

    private void fireAppLock() throws Exception {
        // Peeking leaves the alarm scheduled, so it can be fired again. The check holds a wake
        // lock, so the wait ends once the newest one is released.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock check = ShadowPowerManager.getLatestWakeLock();
        Host.await(() -> !check.isHeld());
    }

    @Test
    public void pulledSettingsSwitchTheDesktopAppOrEndKioskModeAndStartTheSingleApp() {
        String desk = Kiosk.install("com.example.desk");
        String single = Kiosk.install("com.example.single");
        Kiosk.settings("desktop_app", desk, "mmasm_single_app", single);
        // With a desktop app set, the pull makes it the kiosk home package.
        pulled();
        assertEquals("com.example.desk", km.getKioskHomePackage());
        Kiosk.settings("desktop_app", desk, "app_lock", true);
        // The same desktop app with app_lock set keeps it as home and schedules the app lock
        // alarm.
        pulled();
        assertNotNull("the same desktop app goes on to app lock", alarms.peekNextScheduledAlarm());
        Kiosk.settings("desktop_app", Kiosk.install("com.example.desk2"));
        // A different desktop app replaces the kiosk home package.
        pulled();
        assertEquals("com.example.desk2", km.getKioskHomePackage());

        Kiosk.settings("mmasm_single_app", single, "app_lock", true);
        // Without a desktop app, kiosk mode ends and the single app is started, and app_lock
        // leaves an alarm scheduled.
        pulled();
        assertFalse(km.isKioskModeEnabled());
        assertEquals("com.example.single.Main", started());
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void pullWithoutDesktopAppOrKioskModeStillStartsTheSingleAppAndFollowsAppLock() {
        String single = Kiosk.install("com.example.single");
        Kiosk.settings("mmasm_single_app", single, "app_lock", true);
        pulled();
        assertEquals("com.example.single.Main", started());
        assertNotNull(alarms.peekNextScheduledAlarm());

        Kiosk.settings("app_lock", false);
        // Turning app_lock off cancels the alarm.
        pulled();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    private void pulled() {
        // The settings pull notification, with "success" as its message.
        broadcast(new Intent(MokiManage.SETTINGS_PULL_COMPLETED_NOTIFICATION).putExtra("message", "success"));
    }

    @Test
    public void systemBarMessagesHideTheBarInModeTwoAndStartmmReturnsToTheMainScreen() {
        // The app is granted this permission before it sends the system bar messages.
        shadowOf(app).grantPermissions("com.tormetia.android.kiosk.permission.HIDE_SYSTEM_BAR");
        Intent hide = new Intent("com.tormetia.android.kiosk.SYSTEM_BAR_SERVICE").putExtra("hide", true);
        Kiosk.settings("nav_bar_mode", "1");
        // In nav bar mode 1 a hide request leaves the bar shown; in mode 2 it hides the bar, and
        // hide false shows it again.
        broadcast(hide);
        assertFalse(km.isSystemBarHidden());
        Kiosk.settings("nav_bar_mode", "2");
        broadcast(hide);
        assertTrue(km.isSystemBarHidden());
        broadcast(new Intent(hide).putExtra("hide", false));
        assertFalse(km.isSystemBarHidden());

        km.enableKioskMode("com.example.desk");
        // startmm ends kiosk mode and brings the main screen forward with
        // FLAG_ACTIVITY_REORDER_TO_FRONT.
        broadcast(new Intent("com.tormetia.android.kiosk.SYSTEM_BAR_SERVICE").putExtra("startmm", true));
        assertFalse(km.isKioskModeEnabled());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MokiManageActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }
}
