package com.tormetia.test;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormetia.android.kiosk.data.KioskSettings;
import com.tormetia.manage.api.MokiManage;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/** Kiosk test setup: apps installed on the host, kiosk settings edited as the settings pane does. */
public final class Kiosk {

    /** Installs an app with a launcher activity (the host's part); returns its settings key. */
    public static String install(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + ".apk";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        return "mmasm_" + packageName.replace(".", "_") + "_apk";
    }

    /**
     * Puts the kiosk settings back to the schema's defaults, then sets the given key/value pairs
     * in the settings' "Values", as the settings pane's cells do.
     */
    public static JSONObject settings(Object... keyValues) {
        try {
            JSONObject values = MokiManage.sharedInstance().getSettings().getJSONObject("Values");
            Object[] defaults = {"nav_bar_mode", "0", "desktop_app", "None", "mmasm_single_app", "None",
                    "app_lock", false, "mmasm_keep_awake", false, "mmasm_password", "",
                    "disable_power_button", false, "disable_home_button", false,
                    "disable_back_button", false, "disable_menu_button", false};
            for (int i = 0; i < defaults.length; i += 2) values.put((String) defaults[i], defaults[i + 1]);
            for (int i = 0; i < keyValues.length; i += 2) values.put((String) keyValues[i], keyValues[i + 1]);
            KioskSettings.getSharedSettings(RuntimeEnvironment.getApplication()).refreshSettings();
            return values;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shown view whose text is the given text, or null. */
    public static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
