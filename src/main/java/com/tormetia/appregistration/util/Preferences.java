/*
 * Thin wrappers over the app's default SharedPreferences for strings, a paused flag and a record
 * of command ids already seen. Every write uses commit, so it is stored synchronously before the
 * method returns.
 */
package com.tormetia.appregistration.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {

    public static final String TAG = "Preferences";
    private static final String IS_PAUSED = "pref_is_paused";

    private static SharedPreferences getPrefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static String getString(String key, Context ctx) {
        // A missing key reads as "", never null.
        return getPrefs(ctx).getString(key, "");
    }

    public static void saveString(String key, String value, Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * Checks and marks in one call: an id returns false the first time and is stored, then returns
     * true on every later call. For example, "42" gives false, then true. Command ids share the
     * key space with the other preferences.
     */
    public static boolean commandIdExists(String commandid, Context ctx) {
        boolean exists = getPrefs(ctx).getBoolean(commandid, false);
        if (!exists) {
            SharedPreferences sp = getPrefs(ctx);
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean(commandid, true);
            e.commit();
        }
        return exists;
    }

    public static boolean isPaused(Context ctx) {
        // The flag defaults to false until setPaused stores a value.
        return getPrefs(ctx).getBoolean(IS_PAUSED, false);
    }

    public static void setPaused(Context ctx, boolean isPaused) {
        getPrefs(ctx).edit().putBoolean(IS_PAUSED, isPaused).commit();
    }
}
