package com.tormetia.asm.settings.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides utility methods for version migration of user settings
 */
public class VersionMigrator {

    /**
     * Find setting for key
     * @param _key
     * @param settings
     */
    private static Object findKeyInSettings(String _key, JSONArray settings) {
        // Depth-first search returning the first control whose Key matches. It descends into Pane
        // settings, each List item in Items, and each tab's Settings.
        Object object = null;
        for(int i=0; i<settings.length(); i++){
            JSONObject control = settings.optJSONObject(i);
            String key = control.optString("Key");
            if(key != null) {
                String type = control.optString("Type");
                if (key.equals(_key)) {
                    object = control;
                } else if (type.equals("Pane")) {
                    JSONArray paneSettings = control.optJSONArray("Settings");
                    object = findKeyInSettings(_key, paneSettings);
                } else if (type.equals("List")) {
                    JSONArray items = control.optJSONArray("Items");
                    for(int j=0; j<items.length(); j++) {
                        JSONArray item = items.optJSONArray(j);
                        object = findKeyInSettings(_key, item);
                        if(object != null)
                            break;
                    }
                } else if (type.equals("TabPane")) {
                    JSONArray tabs = control.optJSONArray("Tabs");
                    for(int j=0; j<tabs.length(); j++) {
                        JSONArray tabSettings = tabs.optJSONObject(j).optJSONArray("Settings");
                        object = findKeyInSettings(_key, tabSettings);
                        if(object != null)
                            break;
                    }
                }
                // Return at the first match, because the next sibling reassigns object and would
                // otherwise overwrite a hit with null.
                if(object != null)
                    return object;
            }
        }
        return object;
    }

    /**
     * Recursively searches for key in a schema
     *
     * @param key key to be searched.
     * @return setting object for the key
     */
    private static Object findSettingSchemaForKey(String key, JSONObject schema) {
        JSONArray groups = schema.optJSONArray("Groups");
        Object object = null;
        // Groups are searched in order and the first match wins; with keys unique per
        // SchemaValidator, that is the only match.
        for(int i=0; i<groups.length(); i++){
            JSONArray settings = groups.optJSONObject(i).optJSONArray("Settings");
            object = findKeyInSettings(key, settings);
            if(object != null)
                break;
        }
        return object;
    }

    /**
     * Fetch all keys from list of settings
     *
     * @param settings Array of settings.
     * @return Returns list of string of keys
     */
    private static ArrayList<String> getKeysFromSettings(JSONArray settings) {
        ArrayList<String> keys = new ArrayList<String>();
        for(int i=0; i<settings.length(); i++){
            JSONObject setting = settings.optJSONObject(i);
            keys.addAll(getKeysFromSetting(setting));
        }
        return keys;
    }

    /**
     * Fetch all keys for a setting/control
     *
     * @param setting Setting object
     * @return list of keys from the setting
     */
    private static ArrayList<String> getKeysFromSetting(JSONObject setting) {
        ArrayList<String> keys = new ArrayList<String>();
        // The setting's own key is listed before its children's, so Pane, List and TabPane keys
        // appear in the result as well. List children come from ItemTemplate, not from Items.
        String key = setting.optString("Key");
        if(key != null) {
            keys.add(key);
            String type = setting.optString("Type");
            if (type.equals("Pane")) {
                JSONArray paneSettings = setting.optJSONArray("Settings");
                keys.addAll(getKeysFromSettings(paneSettings));
            } else if (type.equals("List")) {
                JSONArray listSettings = setting.optJSONArray("ItemTemplate");
                keys.addAll(getKeysFromSettings(listSettings));
            } else if (type.equals("TabPane")) {
                JSONArray tabs = setting.optJSONArray("Tabs");
                for (int i = 0; i < tabs.length(); i++) {
                    JSONArray tabSettings = tabs.optJSONObject(i).optJSONArray("Settings");
                    keys.addAll(getKeysFromSettings(tabSettings));
                }
            }
        }
        return keys;
    }

    /**
     * Check if key is valid or not w.r.t schema key list
     *
     * @param key keys to be checked from validKeys
     * @param validKeys list of valid keys from schema
     *
     * @return true if key is valid
     */
    private static boolean isKeyValid(String key, ArrayList<String> validKeys) {
        boolean ret = false;
        for(String validKey : validKeys) {
            if(key.equals(validKey)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Copies only keys found in validKeys. An array value is rebuilt item by item with the same
     * filter, and items left empty are dropped. For example, with validKeys [A], item {A:1,B:2}
     * becomes {A:1} and item {B:2} is removed.
     */
    private static void copyValidValuesFromDictionaryIntoDictionaryWithValidKey(JSONObject oldSettings,
                                                                                JSONObject newSettings, ArrayList<String> validKeys) throws Exception {
        Iterator<String> iterator = oldSettings.keys();
        while (iterator.hasNext()) {
            String _key = iterator.next();
            if(isKeyValid(_key, validKeys)) {
                Object oldValue = oldSettings.opt(_key);
                if (oldValue instanceof JSONArray) {
                    JSONArray newArray = new JSONArray();
                    JSONArray oldArray = (JSONArray) oldValue;
                    for (int i = 0; i < oldArray.length(); i++) {
                        JSONObject newItem = new JSONObject();
                        JSONObject oldItem = oldArray.optJSONObject(i);
                        copyValidValuesFromDictionaryIntoDictionaryWithValidKey(oldItem, newItem, validKeys);
                        if (newItem.length() > 0) {
                            newArray.put(newItem);
                        }
                    }
                    newSettings.put(_key, newArray);
                } else {
                    newSettings.put(_key, oldValue);
                }
            }
        }
    }

    /**
     * Creates new setting instance from user setting values from old settings instance
     *
     *  	Copy current values if the new setting is still valid
     *  	For list values must also check if the keys are still valid within the schema
     *
     * @param oldSettings
     * @param newSettings
     * @param schema Current schema
     * @return newSettings instance built from old settings
     */
    private static JSONObject copyDictionaryIntoNewDictionary(JSONObject oldSettings, JSONObject newSettings, JSONObject schema) {
        try {
            Iterator<String> keys = oldSettings.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                Object oldObject = oldSettings.opt(key);
                Object newObject = newSettings.opt(key);

                // An old value is carried over only if newSettings already has that key with the
                // same JSON class. For example, an old String replaces a String default, but an
                // old Boolean over a String default is dropped. The new Version is kept.
                if(newObject != null && newObject.getClass().equals(oldObject.getClass()) && !key.equals("Version")) {
                    if (oldObject instanceof JSONArray) {
                        JSONObject settingSchema =  (JSONObject)findSettingSchemaForKey(key, schema);
                        JSONArray itemTemplate = settingSchema.optJSONArray("ItemTemplate");
                        // If the matching schema setting has no ItemTemplate, the new default
                        // array is kept.
                        if(itemTemplate != null) {
                            JSONArray newArray = new JSONArray();
                            JSONArray oldArray = (JSONArray) oldObject;
                            // Valid item keys come from the list's ItemTemplate as it stands in
                            // the current schema.
                            ArrayList<String> validKeys = getKeysFromSettings(itemTemplate);
                            for (int i = 0; i < oldArray.length(); i++) {
                                JSONObject newItem = new JSONObject();
                                JSONObject oldItem = oldArray.optJSONObject(i);
                                copyValidValuesFromDictionaryIntoDictionaryWithValidKey(oldItem, newItem, validKeys);
                                if (newItem.length() > 0) {
                                    newArray.put(newItem);
                                }
                            }
                            newSettings.put(key, newArray);
                        }
                    } else if (oldObject instanceof JSONObject) {
                        copyDictionaryIntoNewDictionary((JSONObject) oldObject, (JSONObject) newObject, schema);
                    } else {
                        newSettings.put(key, oldObject);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and newSettings is returned with whatever was copied so far,
            // so migration never throws.
            Log.e(VersionMigrator.class.getSimpleName(), e.getMessage() ,e);
        }
        return newSettings;
    }

    /**
     * Creates new setting instance from user setting values from old settings instance
     *
     *  	Copy current values if the new setting is still valid
     *  	For list values must also check if the keys are still valid within the schema
     *
     * @param oldSettings
     * @param newSettings
     * @param schema Current schema
     * @return newSettings instance built from old settings
     */
    public static JSONObject migrateOldSettingsIntoNewSettings(JSONObject oldSettings, JSONObject newSettings, JSONObject schema) {
        // newSettings is filled in place and returned.
        return copyDictionaryIntoNewDictionary(oldSettings, newSettings, schema);
    }
}
