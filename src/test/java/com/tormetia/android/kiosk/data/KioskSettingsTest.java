/*
 * Robolectric tests of KioskSettings. One checks which hardware keys it blocks on the device's
 * KioskMode, depending on the settings and on device admin. The other checks which defaults it
 * returns when values are missing, empty or absent. Settings are set through Kiosk.settings and
 * read back after refreshSettings or a new instance. The second test calls Kiosk.settings() in a
 * finally block and puts the Values object back in an inner one, so a failed assertion still
 * reaches that cleanup.
 */
package com.tormetia.android.kiosk.data;

import android.app.Application;
import android.app.enterprise.kioskmode.KioskMode;
import android.view.KeyEvent;

import com.tormetia.manage.api.MokiManage;
import com.tormetia.test.Host;
import com.tormetia.test.Kiosk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KioskSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hardwareKeysAreAllowedOrBlockedPerSettingOnlyWithDeviceAdmin() {
        KioskMode km = Host.device().getKioskMode();
        Kiosk.settings("disable_power_button", true, "disable_back_button", true);
        KioskSettings settings = new KioskSettings(app);
        // Without device admin no key is blocked, even though two keys are set.
        assertTrue("no device admin", km.getBlockedHardwareKeys().isEmpty());

        Host.grantAdmin();
        settings.refreshSettings();
        // After grantAdmin, refreshSettings blocks exactly the two keys that are set.
        assertEquals(Set.of(KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_BACK), km.getBlockedHardwareKeys());
        Kiosk.settings("disable_home_button", true, "disable_menu_button", true);
        settings.refreshSettings();
        // The new set replaces the old one: power and back are no longer blocked, only home and
        // menu.
        assertEquals(Set.of(KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MENU), km.getBlockedHardwareKeys());
    }

    @Test
    public void comboBoxStringsAreReadAndMissingOrEmptySettingsFallBackToDefaults() throws Exception {
        Host.device();
        // Combo values arrive as strings, and the empty desktop_app string must fall back to None.
        JSONObject values = Kiosk.settings("nav_bar_mode", "2", "desktop_app", "");
        try {
            for (String key : new String[] {"mmasm_single_app", "mmasm_password", "mmasm_keep_awake", "app_lock"}) {
                values.remove(key);
            }
            KioskSettings settings = new KioskSettings(app);
            assertEquals(2, settings.navBarMode());
            assertEquals("None", settings.getDesktopApp());
            assertEquals("None", settings.getSingleApp());
            assertEquals("", settings.password());
            assertFalse(settings.shouldKeepAwake());
            assertFalse(settings.shouldAppLock());
            values.remove("nav_bar_mode");
            // Removing the key from the same JSON object changes what the existing instance
            // returns, to the default 0.
            assertEquals(0, settings.navBarMode());

            JSONObject all = MokiManage.sharedInstance().getSettings();
            all.remove("Values");
            try {
                // With no Values object at all, the default None still comes back.
                assertEquals("settings without Values", "None", new KioskSettings(app).getDesktopApp());
            } finally {
                // Values is put back before the outer finally runs.
                all.put("Values", values);
            }
        } finally {
            Kiosk.settings();
        }
    }
}
