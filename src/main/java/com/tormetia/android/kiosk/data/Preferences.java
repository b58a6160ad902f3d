package com.tormetia.android.kiosk.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static helpers over the default SharedPreferences. Writes use commit, so they are stored by the
 * time the call returns.
 */
public class Preferences {

    public static final String TAG = "Preferences";
    
    private static final String MMASM_BOOT = "mmasm_boot";
    private static final String IS_PAUSED = "pref_is_paused";

    private static SharedPreferences getPrefs (Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString (String key, Context context) {
        return getPrefs(context).getString(key, "");
    }

    public static void saveString (String key, String value, Context context) {
        SharedPreferences sp = getPrefs(context);
        SharedPreferences.Editor e = sp.edit();
        e.putString(key, value);
        e.commit();
    }
    
    public static boolean commandIdExists (String commandid, Context context) {
        // returns whether or not the command ID exists
        // if ID exists (returns true), ignore command
        // if command ID doesn't exist (returns false), save ID; let command through
        boolean idExists = getPrefs(context).getBoolean(commandid, false);
        
        if (!idExists) { // if command ID doesn't exist, save ID for later reference
            SharedPreferences sp = getPrefs(context);
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean(commandid, true);
            e.commit();
        }

        return idExists; // true if ID exists already, false if not
    }

    public static boolean isPaused(Context context) {
        return getPrefs(context).getBoolean(IS_PAUSED, false);
    }

    public static void setPaused(Context context, boolean isPaused) {
        getPrefs(context).edit().putBoolean(IS_PAUSED, isPaused).commit();
    }

    public static boolean shouldBootIntoMokimanage(Context context) {
        return getPrefs(context).getBoolean(MMASM_BOOT, false);
    }

    public static void setBootIntoMokimanage(Context context, boolean bootIntoMokimanage) {
        getPrefs(context).edit().putBoolean(MMASM_BOOT, bootIntoMokimanage).commit();
    }
}
