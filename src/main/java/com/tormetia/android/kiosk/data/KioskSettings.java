/*
 * Reads kiosk settings from the "Values" object of MokiManage's settings JSON and gives each one
 * as a typed getter with a default. refreshSettings reloads that object and then applies the four
 * hardware-key settings through KioskMode, but only when this app's admin receiver is active. In
 * staging builds it also copies the staging server URL into a private preferences file. The
 * getters read the cached JSONObject, so they reflect the last refresh. getSharedSettings keeps
 * one instance, built with the first caller's context.
 */
package com.tormetia.android.kiosk.data;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.KeyEvent;

import com.tormetia.android.kiosk.ApplicationContext;
import com.tormetia.android.kiosk.constants.Constants;
import com.tormetia.android.kiosk.system.ApplicationManager;
import com.tormetia.appregistration.receiver.AdminReceiver;
import com.tormetia.manage.api.MokiManage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class KioskSettings {

    private static final String TAG = "KioskSettings";

    public static final String DEFAULT_STAGING_URL  = "http://staging-server.example";
    /**
     * Values of the nav bar mode setting; navBarMode returns 0 (always shown) when the key is
     * absent or unreadable.
     */
    public static final int NAV_BAR_ALWAYS_SHOWN = 0;
    public static final int NAV_BAR_ALWAYS_HIDDEN = 1;
    public static final int NAV_BAR_HIDDEN_IN_KIOSK_MODE = 2;

    private static final String APP_LOCK = "app_lock";
    /**
     * The prefix is written out here; the key equals Constants.MASM_PREFIX + "staging_url".
     */
    public static final String STAGING_URL = "mmasm_staging_url";

    private final String INITIALIZE = "moki_kiosk_init";

    private final String SETTING_NAV_BAR_MODE = "nav_bar_mode";
    /**
     * This key has the prefix and desktop_app does not, giving "mmasm_single_app" and
     * "desktop_app", the two keys SettingsModifier looks for.
     */
    private final String SETTING_SINGLE_APP = Constants.MASM_PREFIX + "single_app";
    private final String SETTING_DESKTOP_APP = "desktop_app";

    private final String SETTING_PASSWORD = Constants.MASM_PREFIX + "password";
    private final String SETTING_KEEP_AWAKE = Constants.MASM_PREFIX + "keep_awake";

    private final String SETTING_DISABLE_POWER_BUTTON = "disable_power_button";
    private final String SETTING_DISABLE_HOME_BUTTON = "disable_home_button";
    private final String SETTING_DISABLE_BACK_BUTTON = "disable_back_button";
    private final String SETTING_DISABLE_MENU_BUTTON = "disable_menu_button";

    /**
     * Created on the first getSharedSettings call; later calls return it whatever context they
     * pass.
     */
    private static KioskSettings kioskSettings;

    private Context context;
    /**
     * Public, and replaced by each successful refresh, so a reference held elsewhere may point at
     * an older object.
     */
    public JSONObject settings = new JSONObject();

    public KioskSettings(Context context) {
        this.context = context;
        // The ASM update runs before settings are first read.
        ApplicationManager.updateASM(context);
        refreshSettings();
    }

    public static KioskSettings getSharedSettings(Context context) {
        if (kioskSettings == null) {
            kioskSettings = new KioskSettings(context);
        }
        return kioskSettings;
    }

    public void saveSettings() {
        ApplicationContext.getMokiManage().saveSettings();
    }

    public int navBarMode() {
        return getSettingInt(SETTING_NAV_BAR_MODE, NAV_BAR_ALWAYS_SHOWN);
    }

    public String password() {
        return getSettingString(SETTING_PASSWORD, "");
    }

    public boolean shouldDisablePowerButton() {
        return getSettingBoolean(SETTING_DISABLE_POWER_BUTTON, false);
    }

    public boolean shouldDisableHomeButton() {
        return getSettingBoolean(SETTING_DISABLE_HOME_BUTTON, false);
    }

    public boolean shouldDisableBackButton() {
        return getSettingBoolean(SETTING_DISABLE_BACK_BUTTON, false);
    }

    public boolean shouldDisableMenuButton() {
        return getSettingBoolean(SETTING_DISABLE_MENU_BUTTON, false);
    }

    public String getSingleApp() {
        return getSettingString(SETTING_SINGLE_APP, Constants.VALUE_NONE);
    }

    public String getDesktopApp() {
        return getSettingString(SETTING_DESKTOP_APP, Constants.VALUE_NONE);
    }

    public boolean shouldAppLock() {
        return getSettingBoolean(APP_LOCK, false);
    }

    public boolean shouldKeepAwake() {
        return getSettingBoolean(SETTING_KEEP_AWAKE, false);
    }

    public void refreshSettings() {
        try {
            // If "Values" cannot be read, settings keeps its previous object (at first an empty
            // one, so every getter gives its default).
            settings = MokiManage.sharedInstance().getSettings().getJSONObject("Values");
        } catch (JSONException e) {
            Log.e(TAG, "could not update settings");
        }
        
        // Runs on every refresh, even when reading "Values" failed; it then applies the old
        // values, or the defaults, which leave all four buttons enabled.
        handleHardwareButtons();
        
        if (ApplicationContext.getStaging()) {
        	// The file name is the package name followed by "mokimanage", and commit writes
        	// synchronously.
        	SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName()+"mokimanage", Context.MODE_PRIVATE).edit();
        	// Falls back to DEFAULT_STAGING_URL when the key is missing or its value is empty.
        	editor.putString("baseurl", getSettingString(STAGING_URL, DEFAULT_STAGING_URL)).commit();
        }
    }
    
    private void handleHardwareButtons() {
    	ComponentName deviceAdminComponent = new ComponentName(context, AdminReceiver.class);
    	DevicePolicyManager dpm =(DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    	
    	// Without an active device admin, no key is changed at all.
    	if (!dpm.isAdminActive(deviceAdminComponent)) return;
    	
        KioskMode km = KioskMode.getInstance(context);
        ArrayList<Integer> enabledButtons = new ArrayList<Integer>();
        ArrayList<Integer> disabledButtons = new ArrayList<Integer>();
        
        // Each key goes into exactly one list. With only the home setting true, enabledButtons
        // holds power, back and menu, and disabledButtons holds home.
        if (shouldDisablePowerButton())
            disabledButtons.add(KeyEvent.KEYCODE_POWER);
        else 
            enabledButtons.add(KeyEvent.KEYCODE_POWER);
        
        if (shouldDisableHomeButton()) 
            disabledButtons.add(KeyEvent.KEYCODE_HOME);
        else 
            enabledButtons.add(KeyEvent.KEYCODE_HOME);
        
        if (shouldDisableBackButton())
            disabledButtons.add(KeyEvent.KEYCODE_BACK);
        else 
            enabledButtons.add(KeyEvent.KEYCODE_BACK);
        
        if (shouldDisableMenuButton()) 
            disabledButtons.add(KeyEvent.KEYCODE_MENU);
        else 
            enabledButtons.add(KeyEvent.KEYCODE_MENU);

        // Allowed keys are applied first, then the disabled ones are blocked.
        km.allowHardwareKeys(enabledButtons, true);
        km.allowHardwareKeys(disabledButtons, false);
    }

    private String getSettingString(String key, String keyDefault) {
    	String value = "";
        try {
            // A missing key throws, which leaves value as "".
            value = settings.getString(key);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to retrieve " + key + " from settings: " + e.getLocalizedMessage());
        }
        
        // A missing key and a stored empty string both give keyDefault; for example, getSingleApp
        // returns "None" in either case.
        return value.isEmpty() ? keyDefault : value;
    }

    private boolean getSettingBoolean(String key, boolean keyDefault) {
    	boolean value = keyDefault;
    	
        try {
            // If the key is missing or can't be read as a boolean, the exception leaves keyDefault
            // in place.
            value = settings.getBoolean(key);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to retrieve " + key + " from settings: " + e.getLocalizedMessage());
        }
        
        return value;
    }

    private int getSettingInt(String key, int keyDefault) {
    	int value = keyDefault;
    	
        try {
            // Same rule as the boolean reader: any read failure keeps keyDefault.
            value = settings.getInt(key);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to retrieve " + key + " from settings: " + e.getLocalizedMessage());
        }
        
        return value;
    }

}
