/*
 * Tests MokiASM's settings lifecycle: first start and app update from the bundled schema, and
 * schema validation with list migration. It also covers hidden template entries, push, pull and
 * sync with the host's server, the schema modifier, and MokiManage's typed readers and
 * saveSettings. setUp registers the device and installs a rich schema with its defaults through
 * helpers shared with SettingsScreenTest; tearDown settles background work and unenrolls. restart
 * swaps out the shared instance by reflection, so a fresh instance reads this app's files as a new
 * process would. It then restores the running instance, so later calls keep using it.
 */
package com.tormetia.asm;

import android.app.Application;
import android.content.Intent;

import com.tormetia.android.kiosk.data.SettingsModifier;
import com.tormetia.appregistration.model.Device;
import com.tormetia.asm.settings.utils.MokiASMSchemaValidationException;
import com.tormetia.asm.settings.utils.SchemaValidator;
import com.tormetia.asm.settings.utils.SettingsBuilder;
import com.tormetia.asm.settings.utils.VersionMigrator;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.test.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Scanner;

import static com.tormetia.android.kiosk.SettingsScreenTest.buildDefaults;
import static com.tormetia.android.kiosk.SettingsScreenTest.finished;
import static com.tormetia.android.kiosk.SettingsScreenTest.install;
import static com.tormetia.android.kiosk.SettingsScreenTest.pushed;
import static com.tormetia.android.kiosk.SettingsScreenTest.register;
import static com.tormetia.android.kiosk.SettingsScreenTest.richSchema;
import static com.tormetia.android.kiosk.SettingsScreenTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MokiASMTest {

    private Application app;
    private JSONObject schema;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        register();
        settle();
        schema = richSchema(app);
        // Defaults are built from the same schema, so every setting starts at the value the schema
        // gives it.
        pushed(() -> MokiASM.sharedInstance().modifySchema(schema, buildDefaults(schema)));
    }

    /** Lets background work end within the test and leaves the device unenrolled, as other tests expect. */
    @After
    public void tearDown() {
        settle();
        Device.sharedInstance(RuntimeEnvironment.getApplication()).removeRegistrationDetails();
    }

    /** The library as a new process starts it, on this application's files; the running one stays. */
    private MokiASM restart() throws Exception {
        Field shared = MokiASM.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        // Kept so the finally block can put it back even if starting the new instance throws.
        Object running = shared.get(null);
        // With the field empty, sharedInstance(key, app) constructs a new instance, which loads
        // schema and settings from files.
        shared.set(null, null);
        try {
            MokiASM started = MokiASM.sharedInstance("YOUR_MOKI_MANAGE_API_KEY", app);
            // Detaches the new instance from notifications, so push messages during the test reach
            // only the running one.
            started.getAppRegistration().removeNotificationListener(started);
            return started;
        } finally {
            shared.set(null, running);
        }
    }

    private String read(String file) throws Exception {
        // With "\\A" as delimiter, next() returns the whole file as one token.
        return new Scanner(app.openFileInput(file), "UTF-8").useDelimiter("\\A").next();
    }

    private void write(String file, String text) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier content of the file.
        try (FileOutputStream out = app.openFileOutput(file, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void firstStartTakesDefaultsAndAnUpdateKeepsTheSavedValues() throws Exception {
        // With no saved files, the start must fall back to the bundled schema and defaults built
        // from it, and save that schema.
        app.deleteFile("ASMSettings.json");
        app.deleteFile("SettingsSchema.json");
        String bundled = new Scanner(app.getAssets().open("SettingsSchema.json"), "UTF-8").useDelimiter("\\A").next();
        MokiASM first = restart();
        assertEquals(buildDefaults(new JSONObject(bundled)).toString(), first.getSettings().toString());
        assertEquals(bundled, read("SettingsSchema.json"));

        // the app is updated: the saved files are of Version 0, the bundled schema is Version 1
        JSONObject older = new JSONObject(bundled).put("Version", 0);
        // The old schema has an extra "gone" setting the bundled one lacks, so the update must
        // drop its saved value.
        older.getJSONArray("Groups").getJSONObject(0).getJSONArray("Settings")
                .put(new JSONObject("{\"Type\":\"TextField\",\"Key\":\"gone\",\"Value\":\"\"}"));
        write("SettingsSchema.json", older.toString());
        // Saved values use Version "0" as a string, and nav_bar_mode holds a boolean where the
        // bundled schema expects another type.
        write("ASMSettings.json", "{\"Version\":\"0\",\"Values\":{\"app_lock\":true,\"mmasm_password\":\"1234\","
                + "\"nav_bar_mode\":false,\"gone\":\"x\"}}");
        MokiASM updated = restart();
        assertEquals(1, updated.getSchema().getInt("Version"));
        // After the update, the saved schema file is replaced by the bundled text exactly.
        assertEquals(bundled, read("SettingsSchema.json"));
        assertEquals(1, updated.getSettings().getInt("Version"));
        JSONObject values = updated.getSettings().getJSONObject("Values");
        assertTrue(values.getBoolean("app_lock"));
        assertEquals("1234", values.getString("mmasm_password"));
        assertEquals("0", values.getString("nav_bar_mode"));       // a value of another type is not kept
        assertFalse(values.has("gone"));
        assertFalse(values.getBoolean("disable_power_button"));     // new settings take their defaults
    }

    @Test
    public void schemaRulesAndListMigration() throws Exception {
        // The rich schema itself must pass, otherwise the rejections below would prove nothing.
        SchemaValidator.validateSchema(schema);
        // Each breaks a rule: no Groups, no Version, key "a" used twice, then a Slider, a Pane and
        // a TabPane tab with only the fields shown.
        String[] bad = {
            "{\"Version\":1}",
            "{\"Groups\":[]}",
            "{\"Version\":1,\"Groups\":[{\"Settings\":[{\"Type\":\"TextField\",\"Key\":\"a\"},{\"Type\":\"ToggleSwitch\",\"Key\":\"a\"}]}]}",
            "{\"Version\":1,\"Groups\":[{\"Settings\":[{\"Type\":\"Slider\",\"Key\":\"a\"}]}]}",
            "{\"Version\":1,\"Groups\":[{\"Settings\":[{\"Type\":\"Pane\",\"Title\":\"p\"}]}]}",
            "{\"Version\":1,\"Groups\":[{\"Settings\":[{\"Type\":\"TabPane\",\"Key\":\"t\",\"Tabs\":[{\"Title\":\"x\"}]}]}]}",
        };
        for (String text : bad) {
            try {
                MokiASM.sharedInstance().modifySchema(new JSONObject(text), new JSONObject());
                fail("accepted " + text);
            } catch (MokiASMSchemaValidationException expected) {
                // A rejected schema must leave the installed one in place, compared as text.
                assertEquals(schema.toString(), MokiASM.sharedInstance().getSchema().toString());
            }
        }

        // Of the old contacts, the first has contact_name and phone, and the second has only
        // phone.
        JSONObject old = new JSONObject("{\"Version\":\"1\",\"Values\":{\"contacts\":"
                + "[{\"contact_name\":\"Bob\",\"phone\":\"1\"},{\"phone\":\"2\"}]}}");
        JSONObject migrated = VersionMigrator.migrateOldSettingsIntoNewSettings(old, buildDefaults(schema), schema);
        // The result keeps contact_name from the first item, drops phone, and drops the second
        // item entirely.
        assertEquals("[{\"contact_name\":\"Bob\"}]", migrated.getJSONObject("Values").getJSONArray("contacts").toString());
    }

    @Test
    public void hiddenListTemplateEntriesAreLeftOut() throws Exception {
        // Entry b carries the HideInApp class, so removeHiddenSettings leaves only a in
        // ItemTemplate.
        JSONObject list = new JSONObject("{\"Type\":\"List\",\"Key\":\"l\",\"ItemTemplate\":[{\"Type\":\"TextField\",\"Key\":\"a\"},"
                + "{\"Type\":\"TextField\",\"Key\":\"b\",\"Class\":[\"HideInApp\"]}]}");
        assertEquals("[{\"Type\":\"TextField\",\"Key\":\"a\"}]",
                SettingsBuilder.removeHiddenSettings(list).getJSONArray("ItemTemplate").toString());
    }

    @Test
    public void pushPullSyncAndTheSchemaModifierAgainstTheServer() throws Exception {
        MokiASM asm = MokiASM.sharedInstance();
        String pull = MokiManage.SETTINGS_PULL_COMPLETED_NOTIFICATION;
        // While unregistered, push and pull answer "Not Registered", and needsPush and needsPull
        // stay true.
        Device.sharedInstance(app).removeRegistrationDetails();
        assertEquals("Not Registered", pushed(() -> asm.pushSettings(null)));
        assertEquals("Not Registered", finished(pull, asm::pullSettings));
        assertTrue(asm.needsPush());
        assertTrue(asm.needsPull());
        register();

        String tenant = MokiManage.sharedInstance().getTenantHandle();
        // Two pushes back to back: the second call answers "Already Pushing" because the first has
        // not finished in the paused background.
        assertEquals("Already Pushing", pushed(() -> {
            asm.pushSettings(null);
            asm.pushSettings(null);
        }));
        // Lets the first push finish, so the server holds this tenant's settings before they are
        // edited there.
        settle();
        JSONObject server = new JSONObject(Host.SERVER.settingsOf(tenant));
        // The value is changed on the server only, so the local value can change only through the
        // pull.
        server.getJSONObject("Values").put("accent_color", "0000FF");
        Host.SERVER.putSettings(tenant, server.toString(), null);
        assertEquals("success", finished(pull, asm::pullSettings));
        assertEquals("0000FF", asm.getSettings().getJSONObject("Values").getString("accent_color"));
        // the server asks for a pull through a push message
        server.getJSONObject("Values").put("accent_color", "FFFF00");
        Host.SERVER.putSettings(tenant, server.toString(), null);
        JSONObject message = new JSONObject("{\"masm_update\":\"pull\"}");
        // A "masm_update":"pull" message given to the listeners must start the same pull, which
        // picks up the second color.
        assertEquals("success", finished(pull, () -> asm.getAppRegistration().notifyListeners(message)));
        assertEquals("FFFF00", asm.getSettings().getJSONObject("Values").getString("accent_color"));

        int posts = Host.SERVER.requests("POST", "/v2/apps/settings").size();
        // syncSettings(true) is expected to make exactly one settings POST and to leave the server
        // holding the local schema.
        assertEquals("", finished(pull, () -> asm.syncSettings(true)));
        assertEquals(posts + 1, Host.SERVER.requests("POST", "/v2/apps/settings").size());
        assertEquals(schema.toString(), Host.SERVER.schemaOf(tenant));

        // One home-category app and one launcher-category app, which the modifier turns into
        // options.
        install("com.example.launcher", "Launcher", Intent.CATEGORY_HOME);
        install("com.example.player", "Player", Intent.CATEGORY_LAUNCHER);
        assertEquals("", pushed(() -> MokiManage.sharedInstance().setSettingsSchemaModifier(new SettingsModifier(app))));
        JSONObject pushedSchema = new JSONObject(Host.SERVER.schemaOf(tenant));
        JSONArray settings = pushedSchema.getJSONArray("Groups").getJSONObject(0).getJSONArray("Settings");
        // The second setting's options are "None" followed by the home app, keyed by its mmasm_
        // name; the third setting's options include the player.
        assertEquals("[{\"Title\":\"None\",\"Value\":\"None\"},{\"Title\":\"Launcher\",\"Value\":\"mmasm_launcher_apk\"}]",
                settings.getJSONObject(1).getJSONArray("Options").toString());
        assertTrue(settings.getJSONObject(2).getJSONArray("Options").toString().contains("mmasm_player_apk"));
        // The schema sent to the server after modification is also the one MokiASM now holds.
        assertEquals(pushedSchema.toString(), asm.getSchema().toString());
    }

    @Test
    public void mokiManageReadsAndSavesSettings() throws Exception {
        MokiManage manage = MokiManage.sharedInstance();
        // These values come from the defaults of the rich schema installed in setUp.
        assertTrue(manage.boolForKey("day_sound"));
        assertEquals("00FF00", manage.stringForKey("accent_color"));
        assertEquals("Ann", manage.arrayForKey("contacts").getJSONObject(0).getString("contact_name"));
        // An in-memory edit that numberForKey reads back at once as a float.
        manage.getSettings().getJSONObject("Values").put("mode_tab", 1);
        assertEquals(1f, manage.numberForKey("mode_tab"), 0f);

        String tenant = manage.getTenantHandle();
        // saveSettings without arguments pushes the in-memory settings, including the edited
        // mode_tab.
        assertEquals("", pushed(manage::saveSettings));
        assertEquals(1, new JSONObject(Host.SERVER.settingsOf(tenant)).getJSONObject("Values").getInt("mode_tab"));
        JSONObject other = buildDefaults(schema);
        // saveSettings(other) replaces both the server's copy and the local settings with the
        // given object.
        assertEquals("", pushed(() -> manage.saveSettings(other)));
        assertEquals(other.toString(), Host.SERVER.settingsOf(tenant));
        assertEquals(other.toString(), manage.getSettings().toString());
    }
}
