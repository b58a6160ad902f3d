/*
 * Robolectric tests of the settings screen. They cover how a pushed schema reaches the details
 * pane, how edits in its cells reach KioskSettings and the stub server, and how tabs, list rows
 * and breadcrumbs behave. They also check how pulled settings reach the pane, the kiosk policy and
 * scheduled alarms. setUp registers the device, waits for background tasks to settle, then pushes
 * the bundled schema plus the extra settings from richSchema with defaults built from it, so each
 * test starts from that schema. tearDown settles again and removes the registration. The static
 * helpers wrap the waiting: pushed and finished block on a notification, settle blocks on the task
 * pool and main looper, and cell finds a settings cell by its label.
 */
package com.tormetia.android.kiosk;

import android.app.Application;
import android.app.AlarmManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tormetia.aem.receivers.ASMReceiver;
import com.tormetia.aem.receivers.HeartBeatAlarmReceiver;
import com.tormetia.android.kiosk.data.KioskSettings;
import com.tormetia.android.kiosk.data.SettingsModifier;
import com.tormetia.android.kiosk.fragments.BreadCrumbFragment;
import com.tormetia.android.kiosk.receivers.AppLockReceiver;
import com.tormetia.android.kiosk.views.SettingsTableViewCell;
import com.tormetia.appregistration.model.Device;
import com.tormetia.asm.MokiASM;
import com.tormetia.asm.settings.utils.SettingsBuilder;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.test.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /** The bundled schema with one setting of each further kind, two of them hidden, added to group 0. */
    public static JSONObject richSchema(Context context) throws Exception {
        // Reads the whole asset as one string: the \A delimiter matches only at the start of
        // input, so next() returns everything.
        JSONObject schema = new JSONObject(new Scanner(context.getAssets().open("SettingsSchema.json")).useDelimiter("\\A").next());
        JSONArray settings = schema.getJSONArray("Groups").getJSONObject(0).getJSONArray("Settings");
        // One entry of each kind the tests need: a header, a colour text field, a two-tab pane
        // with tab 0 selected, a list holding one item, and two entries classed HideInApp and
        // Debug that the pane must not show.
        JSONArray extra = new JSONArray("""
            [{"Type":"Header","Title":"Look"},
             {"Type":"TextField","Key":"accent_color","Title":"Accent","Class":["Color"],"Value":"00FF00"},
             {"Type":"TabPane","Key":"mode_tab","Title":"Mode","SelectedTab":"0","Tabs":[
               {"Title":"Day","Settings":[{"Type":"ToggleSwitch","Key":"day_sound","Title":"Day Sound","Value":true}]},
               {"Title":"Night","Settings":[{"Type":"ToggleSwitch","Key":"night_dim","Title":"Night Dim","Value":false}]}]},
             {"Type":"List","Key":"contacts","Title":"Contacts",
              "ItemTemplate":[{"Type":"TextField","Key":"contact_name","Title":"Name"}],
              "Items":[[{"Type":"TextField","Key":"contact_name","Title":"Name","Value":"Ann"}]]},
             {"Type":"TextField","Key":"web_only","Title":"Web Only","Class":["HideInApp"],"Value":""},
             {"Type":"ToggleSwitch","Key":"trace","Title":"Trace","Class":["Debug"],"Value":false}]""");
        // Appended after the bundled settings of the first group, so the bundled entries keep
        // their order ahead of the extras.
        for (int i = 0; i < extra.length(); i++) settings.put(extra.get(i));
        return schema;
    }

    /** Registers the device as enrollment leaves it: tenant from the invite, a token, device admin. */
    public static void register() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.device();
        Host.grantAdmin();
        Device device = Device.sharedInstance(app);
        // Registration details take the form of an invite object with id, tenant id and tenant
        // handle.
        device.addRegistrationDetails("{\"EnrollDeviceInvite\":{\"id\":\"i5\",\"tenantid\":\"t5\",\"tenantHandle\":\"h5\"}}");
        device.setApiToken("token5");
    }

    /** Runs the action and waits for the push it starts to finish; returns the finished message. */
    public static String pushed(Runnable action) {
        return finished(MokiManage.SETTINGS_PUSH_COMPLETED_NOTIFICATION, action);
    }

    /** Runs the action and waits for the notification it leads to; returns its message. */
    public static String finished(String notification, Runnable action) {
        // Collects the message of each matching broadcast, but only the first one is returned.
        List<String> done = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                done.add(i.getStringExtra("message"));
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        // Registered before the action runs, so a notification sent synchronously by the action is
        // still caught.
        app.registerReceiver(receiver, new IntentFilter(notification));
        action.run();
        Host.await(() -> !done.isEmpty());
        app.unregisterReceiver(receiver);
        return done.get(0);
    }

    /** Installs an app whose main activity has the category (launcher or home). */
    public static void install(String packageName, String label, String category) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // The source path comes from the lowercased label; for example, Player gives
        // /data/app/player.apk.
        info.applicationInfo.sourceDir = "/data/app/" + label.toLowerCase() + ".apk";
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        // The main activity gets a MAIN filter with the given category plus DEFAULT, so home or
        // launcher queries that require the default category find it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Waits until the app's background tasks (a start's schema modification, pushes) have finished. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};   // a task handed to a new pool thread is briefly neither queued nor active
        // Counts consecutive polls in which the pool has no active or queued task and the main
        // looper is idle. Any busy poll resets the count to 0, so the wait ends only on the sixth
        // quiet poll in a row.
        Host.await(() -> (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle() ? ++quiet[0] : (quiet[0] = 0)) > 5);
    }

    @Before
    public void setUp() throws Exception {
        register();
        // Settling before the push keeps background work started by registration out of the push
        // that follows.
        settle();
        JSONObject schema = richSchema(RuntimeEnvironment.getApplication());
        // Pushes the schema with defaults built from it, then waits for the push-completed
        // notification.
        pushed(() -> MokiASM.sharedInstance().modifySchema(schema, buildDefaults(schema)));
    }

    public static JSONObject buildDefaults(JSONObject schema) {
        try {
            // Checked exceptions are rethrown as AssertionError, so callers inside lambdas fail
            // the test directly.
            return SettingsBuilder.buildSettingsFromSchema(schema);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first list of root and all its descendants, with the root first.
     */
    static List<View> views(View root) {
        List<View> all = new ArrayList<>(List.of(root));
        // The instanceof check in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    /** Lets background work end within the test and leaves the device unenrolled, as other tests expect. */
    @After
    public void tearDown() {
        settle();
        // Clearing the registration here keeps the next test from starting enrolled.
        Device.sharedInstance(RuntimeEnvironment.getApplication()).removeRegistrationDetails();
    }

    /** The settings cell whose label reads title, searched under root. */
    static SettingsTableViewCell cell(View root, String title) {
        // A cell matches when its first child is a TextView whose text equals the title exactly.
        // The search is depth-first, returns the first match and gives null when none is found.
        if (root instanceof SettingsTableViewCell && ((ViewGroup) root).getChildAt(0) instanceof TextView
                && ((TextView) ((ViewGroup) root).getChildAt(0)).getText().toString().equals(title)) {
            return (SettingsTableViewCell) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                SettingsTableViewCell found = cell(((ViewGroup) root).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void settingsPaneShowsVisibleGroupAndKeepsEdits() throws Exception {
        // A very wide landscape configuration keeps the settings pane inside this activity.
        RuntimeEnvironment.setQualifiers("w2400dp-h1600dp-land");
        MokiManageActivity activity = Robolectric.buildActivity(MokiManageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View details = activity.findViewById(R.id.details);
        List<String> texts = Host.texts(details);
        for (String title : new String[] {"Navigation Bar", "Desktop App", "Single App", "App Lock", "Keep Awake",
                "Exit Password", "Hardware Buttons", "Heartbeat Interval (minutes)", "Look", "Accent", "Day", "Night",
                "Day Sound", "Contacts", "Name", "Ann"}) {
            assertTrue(title + " in " + texts, texts.contains(title));
        }
        // The HideInApp and Debug entries from richSchema stay out of the pane.
        assertFalse(texts.contains("Web Only"));
        assertFalse(texts.contains("Trace"));

        KioskSettings kiosk = KioskSettings.getSharedSettings(activity);
        ((ToggleButton) cell(details, "App Lock").getChildAt(1)).setChecked(true);
        ((EditText) cell(details, "Exit Password").getChildAt(1)).setText("4711");
        ((Spinner) cell(details, "Navigation Bar").getChildAt(1)).setSelection(2);
        // The toggle, text and spinner edits reach KioskSettings once main-looper work has run;
        // spinner position 2 reads back as nav bar mode 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(kiosk.shouldAppLock());
        assertEquals("4711", kiosk.password());
        assertEquals(2, kiosk.navBarMode());

        BreadCrumbFragment crumbs = (BreadCrumbFragment) activity.getFragmentManager().findFragmentById(R.id.breadcrumbs);
        // opening the Pane leaves the list, which saves too
        assertEquals("", pushed(() -> cell(details, "Hardware Buttons").performClick()));
        // Opening the Hardware Buttons pane pushes a second crumb over the root one.
        assertEquals("Hardware Buttons", crumbs.peekCrumb());
        assertEquals(2, crumbs.count());
        ((ToggleButton) cell(details, "Disable Power Button").getChildAt(1)).setChecked(true);
        assertTrue(kiosk.shouldDisablePowerButton());
        // The root list's cells are gone while the sub-pane is shown.
        assertNull(cell(details, "App Lock"));

        // Back, as the framework's Activity.onBackPressed does it (Robolectric's shadow only finishes)
        assertEquals("", pushed(() -> activity.getFragmentManager().popBackStackImmediate()));
        assertEquals(1, crumbs.count());
        assertNotNull(cell(details, "App Lock"));

        ListView options = activity.findViewById(R.id.options);
        // Clicking option 3 leaves the settings pane, which saves once more. Position and id are
        // both 3, and the view passed is the list's fourth child.
        assertEquals("", pushed(() -> options.performItemClick(options.getChildAt(3), 3, 3)));
        // The server copy stored under the tenant handle holds all four edits, including the one
        // made in the sub-pane.
        JSONObject saved = new JSONObject(Host.SERVER.settingsOf(MokiManage.sharedInstance().getTenantHandle()))
                .getJSONObject("Values");
        assertTrue(saved.getBoolean("app_lock"));
        assertTrue(saved.getBoolean("disable_power_button"));
        assertEquals("4711", saved.getString("mmasm_password"));
        // The spinner choice is stored as the string "2", not as a number.
        assertEquals("2", saved.getString("nav_bar_mode"));
    }

    @Test
    public void listRowMakesRoomForItsLabelAtAnyDensity() throws Exception {
        // xhdpi maps 1 dp to 2 pixels, so the 69 dp named in the assertion message is 138 pixels.
        RuntimeEnvironment.setQualifiers("w2400dp-h1600dp-land-xhdpi");
        MokiManageActivity activity = Robolectric.buildActivity(MokiManageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsTableViewCell contacts = cell(activity.findViewById(R.id.details), "Contacts");
        // The last child of the Contacts cell holds its items, and the cell must be exactly 138 px
        // taller than that child.
        View items = contacts.getChildAt(contacts.getChildCount() - 1);
        assertEquals("69 dp at xhdpi", items.getLayoutParams().height + 138, contacts.getLayoutParams().height);
    }

    @Test
    public void tabClickShowsTheChosenTab() throws Exception {
        RuntimeEnvironment.setQualifiers("w2400dp-h1600dp-land");
        MokiManageActivity activity = Robolectric.buildActivity(MokiManageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View details = activity.findViewById(R.id.details);
        assertNotNull(cell(details, "Day Sound"));
        for (View v : views(details)) {
            // Tab buttons are not settings cells, so they are found among all views by their text.
            if (v instanceof Button && ((Button) v).getText().toString().equals("Night")) v.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing Night stores tab index 1 under the tab pane's key mode_tab.
        assertEquals(1f, MokiManage.sharedInstance().numberForKey("mode_tab"), 0f);
        // Only the chosen tab's settings remain in the view tree.
        assertNotNull(cell(details, "Night Dim"));
        assertNull(cell(details, "Day Sound"));
    }

    @Test
    public void portraitDetailsOpensPaneAndSavesOnLeaving() throws Exception {
        // In portrait the main activity starts DetailsActivity instead of showing the details
        // itself.
        RuntimeEnvironment.setQualifiers("w800dp-h1600dp-port");
        MokiManageActivity main = Robolectric.buildActivity(MokiManageActivity.class).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), started.getComponent().getClassName());
        // DetailsActivity is built from the exact intent the main activity started, so it receives
        // that intent's extras.
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View details = activity.findViewById(R.id.details);
        BreadCrumbFragment crumbs = (BreadCrumbFragment) activity.getFragmentManager().findFragmentById(R.id.breadcrumbs);
        // The details screen starts with the Settings crumb on top.
        assertEquals("Settings", crumbs.peekCrumb());

        assertEquals("", pushed(() -> cell(details, "Hardware Buttons").performClick()));
        assertEquals("Hardware Buttons", crumbs.peekCrumb());
        ((ToggleButton) cell(details, "Disable Back Button").getChildAt(1)).setChecked(true);
        assertTrue(KioskSettings.getSharedSettings(activity).shouldDisableBackButton());
        // Going back from the sub-pane saves, and leaves one crumb with the root cells shown
        // again.
        assertEquals("", pushed(() -> activity.getFragmentManager().popBackStackImmediate()));
        assertEquals("Settings", crumbs.peekCrumb());
        assertEquals(1, crumbs.count());
        assertNotNull(cell(details, "App Lock"));
        JSONObject saved = new JSONObject(Host.SERVER.settingsOf(MokiManage.sharedInstance().getTenantHandle()));
        // The change made in the sub-pane reached the server copy.
        assertTrue(saved.getJSONObject("Values").getBoolean("disable_back_button"));
    }

    /**
     * Puts settings on the server and pulls them through the library. The library broadcasts
     * through the first application of the run, so receivers act on that one; the notification is
     * handed on from this application too, whose device and alarms the test looks at.
     */
    static void pull(JSONObject settings) {
        Host.SERVER.putSettings(MokiManage.sharedInstance().getTenantHandle(), settings.toString(), null);
        String pull = MokiManage.SETTINGS_PULL_COMPLETED_NOTIFICATION;
        assertEquals("success", finished(pull, () -> MokiASM.sharedInstance().pullSettings()));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(pull).putExtra("message", "success"));
        // Idling delivers the rebroadcast to this application's receivers before the caller checks
        // the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pulledSettingsReachThePaneAndTheKiosk() throws Exception {
        RuntimeEnvironment.setQualifiers("w2400dp-h1600dp-land");
        Application app = RuntimeEnvironment.getApplication();
        // The same instance is then installed as this context's enterprise_policy service, so the
        // kiosk home package the app sets can be read back from edm at the end.
        EnterpriseDeviceManager edm = new EnterpriseDeviceManager(app);
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("enterprise_policy", edm);
        // A home app and a launcher app give the desktop and single-app options something to
        // offer.
        install("com.example.launcher", "Launcher", Intent.CATEGORY_HOME);
        install("com.example.player", "Player", Intent.CATEGORY_LAUNCHER);
        // the app options as the app fills them on start (and on a package change)
        pushed(() -> MokiManage.sharedInstance().setSettingsSchemaModifier(new SettingsModifier(app)));
        MokiManageActivity activity = Robolectric.buildActivity(MokiManageActivity.class).setup().get();
        View details = activity.findViewById(R.id.details);
        // Defaults from the same rich schema, then app lock on and the single app set to the
        // option value for the Player package.
        JSONObject settings = buildDefaults(richSchema(app));
        settings.getJSONObject("Values").put("app_lock", true).put("mmasm_single_app", "mmasm_player_apk");
        pull(settings);
        assertTrue(((ToggleButton) cell(details, "App Lock").getChildAt(1)).isChecked());
        // App lock with a single app set starts that app's main activity.
        assertEquals("com.example.player", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // ASMReceiver is registered by MokiManage once, in the run's first test (the host drops
        // dynamic registrations after each test), so it is handed the notification here
        new ASMReceiver().onReceive(app, new Intent(MokiManage.SETTINGS_PULL_COMPLETED_NOTIFICATION));
        // Collects the receiver class each scheduled alarm's PendingIntent targets.
        List<String> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            alarms.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        // Both the app-lock and heartbeat alarms are scheduled once the notification has been
        // handed on.
        assertTrue(alarms.contains(AppLockReceiver.class.getName()));
        assertTrue(alarms.contains(HeartBeatAlarmReceiver.class.getName()));
        ((ToggleButton) cell(details, "Keep Awake").getChildAt(1)).setChecked(true);
        // The pane's toggle writes through to the KioskSettings read on the application context.
        assertTrue(KioskSettings.getSharedSettings(app).shouldKeepAwake());

        settings.getJSONObject("Values").put("desktop_app", "mmasm_launcher_apk");
        // A second pull, now with a desktop app, must make the launcher package the kiosk home
        // package on edm.
        pull(settings);
        assertEquals("com.example.launcher", edm.getKioskMode().getKioskHomePackage());
    }
}
