/*
 * Derives a user settings document from a settings schema, and prunes a schema of controls that
 * should not appear in the app. buildSettingsFromSchema walks every group's controls through
 * putvaluesfromArray, which flattens Pane and TabPane children into one Values object and builds
 * List values as arrays of per-item objects. removeHiddenSettingsFromSchema drops hidden groups
 * and passes each remaining group's settings to removeHiddenSettings, which recursively filters
 * List templates and TabPane tabs and returns null for a hidden control. Pruning edits the schema
 * objects in place, and Debug-classed entries are kept only while the shared MokiASM instance
 * reports staging.
 */
package com.tormetia.asm.settings.utils;

import com.tormetia.asm.MokiASM;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Build settings for schema
 */
public class SettingsBuilder {
    private static final String TAG = SettingsBuilder.class.getSimpleName();

    /**
     * Puts the default values of the controls in array into values.
     *
     * @param values Current values from user.
     * @param array Ref for next array to be iterated.
     * @throws Exception Type or ArrayIndexOutOfBoundsException
     */
    private static void putvaluesfromArray(JSONObject values, JSONArray array) throws Exception {
        // Every branch writes into the one shared values object, so a later control overwrites an
        // earlier one with the same key.
        for (int i = 0; i < array.length(); i++) {
            JSONObject control = array.getJSONObject(i);
            String type = control.optString("Type");
            String key = control.optString("Key");
            if (type.equals("Pane")) {
                JSONArray paneSettings = control.optJSONArray("Settings");
                // A Pane has no value of its own; its children's values land at the same level as
                // the Pane's siblings.
                putvaluesfromArray(values, paneSettings);
            } else if (type.equals("List")) {
                // Each entry of Items is an array of controls and becomes one object of those
                // controls' values. Example: Items [[{Type:TextField,Key:a,Value:x}]] stores
                // [{a:x}] under the List's key. A missing Items yields an empty array.
                JSONArray items = control.optJSONArray("Items");
                JSONArray itemsHashes = new JSONArray();
                if (items != null) {
                    for (int j = 0; j < items.length(); j++) {
                        JSONArray item = items.getJSONArray(j);
                        JSONObject itemHash = new JSONObject();
                        putvaluesfromArray(itemHash, item);
                        itemsHashes.put(itemHash);
                    }
                }
                values.putOpt(key, itemsHashes);
            } else if (type.equals("TabPane")) {
                // The TabPane's value is its SelectedTab name, and its tabs' children are
                // flattened next to it rather than nested under it.
                values.putOpt(key, control.optString("SelectedTab"));
                JSONArray tabs = control.optJSONArray("Tabs");
                for (int j = 0; j < tabs.length(); j++) {
                    JSONArray tabSettings = tabs.getJSONObject(j).optJSONArray("Settings");
                    putvaluesfromArray(values, tabSettings);
                }
            } else if (type.equals("ToggleSwitch")) {
                // optBoolean gives false when Value is missing or not boolean-like. The final
                // branch stores Value as a string, which is empty when Value is missing.
                values.putOpt(key, control.optBoolean("Value"));
            } else {
                values.putOpt(key, control.optString("Value"));
            }
        }
    }

    /**
     * Create User setting with default values from schema settings
     *
     * @param schema Schema Json
     * @return User json with default values.
     * @throws Exception Type or ArrayIndexOutOfBoundsException
     */
    public static JSONObject buildSettingsFromSchema(JSONObject schema) throws Exception {
        JSONArray groups = schema.optJSONArray("Groups");

        JSONObject values = new JSONObject();
        for (int i = 0; i < groups.length(); i++) {
            JSONArray settings = groups.getJSONObject(i).optJSONArray("Settings");
            putvaluesfromArray(values, settings);
        }

        // Example: one group holding {Type:TextField,Key:name,Value:x} and
        // {Type:ToggleSwitch,Key:on,Value:true}, with Version 3, returns
        // {Values:{name:x,on:true},Version:"3"}. optString stores Version as a string.
        JSONObject appSettings = new JSONObject();
        appSettings.put("Values", values);
        appSettings.put("Version", schema.optString("Version"));
        return appSettings;
    }

    /**
     * Staging mode of the shared MokiASM instance is what counts as debug for Debug-classed
     * entries.
     */
    private static boolean isDebug() {
        MokiASM asm = MokiASM.sharedInstance();
        return asm.useStaging();
    }

    /**
     * Returns the same object, possibly modified, or null when the setting is hidden. Header
     * settings are returned unchanged without any Class check. For other types, children are
     * filtered before the setting's own Class is checked.
     */
    public static JSONObject removeHiddenSettings(JSONObject setting) throws JSONException {
        String type = setting.optString("Type");
        if (type == null || !type.equals("Header")) {
            JSONArray keyArray = null;
            boolean isListType = false;
            // List filters the entries of ItemTemplate and TabPane filters Tabs; Pane and the
            // other types have no children filtered here.
            if (type.equals("List")) {
                keyArray = setting.optJSONArray("ItemTemplate");
                isListType = true;
            } else if (type.equals("TabPane")) {
                keyArray = setting.optJSONArray("Tabs");
            }

            if (keyArray != null) {
                JSONArray newKeyArray = new JSONArray();
                //We use these to build any sub settings object (list, tabs, groups, etc)
                JSONObject arrayObject;
                JSONArray settingsArray;
                for (int i = 0; i < keyArray.length(); i++) {
                    arrayObject = keyArray.optJSONObject(i);
                    settingsArray = arrayObject.optJSONArray("Settings");
                    // An entry with no or empty Settings is checked as a setting itself instead of
                    // having children filtered, and left out when hidden.
                    if (settingsArray == null || settingsArray.length() == 0) {
                        JSONObject settingArrayItem = arrayObject;
                        settingArrayItem = removeHiddenSettings(settingArrayItem);
                        if (settingArrayItem != null) {
                            newKeyArray.put(settingArrayItem);
                        }

                    } else {
                        // An entry with children, such as a tab, is always kept once its children
                        // are filtered; its own Class is not checked.
                        JSONArray newSettingsArray = new JSONArray();
                        for (int j = 0; j < settingsArray.length(); j++) {
                            JSONObject aSetting = settingsArray.optJSONObject(j);
                            JSONObject settingArrayItem = removeHiddenSettings(aSetting);
                            if (settingArrayItem != null) {
                                newSettingsArray.put(settingArrayItem);
                            }
                        }
                        // The filtered array replaces Settings on the existing entry object, so
                        // the schema holding that entry sees the change.
                        arrayObject.putOpt("Settings", newSettingsArray);
                        newKeyArray.put(arrayObject);
                    }
                }
                // The filtered array is written back under the same attribute it was read from.
                if (isListType) {
                    setting.put("ItemTemplate", newKeyArray);
                } else {
                    setting.put("Tabs", newKeyArray);
                }
            }

            // A single HideInApp or HideInBoth class hides the setting, and Debug hides it unless
            // staging is on. Example: Class ["Debug"] with staging off returns null.
            JSONArray classes = setting.optJSONArray("Class");
            if (classes != null) {
                String hide;
                for (int i = 0; i < classes.length(); i++) {
                    hide = classes.optString(i);
                    if (hide.equals("HideInApp") || hide.equals("HideInBoth")) {
                        setting = null;
                        break;
                    } else if (hide.equals("Debug") && !isDebug()) {
                        setting = null;
                        break;
                    }
                }
            }
        }
        return setting;
    }

    public static JSONObject removeHiddenSettingsFromSchema(JSONObject schema) throws JSONException {
        // Mutates and returns the given schema; Groups is replaced by the groups that stay
        // visible.
        JSONArray groups = schema.optJSONArray("Groups");
        JSONArray shownGroups = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);

            // Groups follow the same Class rule as settings; a group with no Class, or an empty
            // one, is always shown.
            JSONArray classes = group.optJSONArray("Class");
            if (classes != null && classes.length() > 0) {
                String hide;
                boolean show = true;
                for (int j = 0; j < classes.length(); j++) {
                    hide = classes.optString(j);
                    if (hide.equals("HideInApp") || hide.equals("HideInBoth")) {
                        show = false;
                        break;
                    } else if (hide.equals("Debug") && !isDebug()) {
                        show = false;
                        break;
                    }
                }
                if (show) {
                    shownGroups = removeHiddenSettingsFromArray(shownGroups, group);
                }
            } else {
                shownGroups = removeHiddenSettingsFromArray(shownGroups, group);
            }
        }
        schema.putOpt("Groups", shownGroups);
        return schema;
    }

    /**
     * The group is appended before its Settings are filtered. Because the array holds the same
     * object, the later in-place update is still seen. Returns the same array it was given.
     */
    private static JSONArray removeHiddenSettingsFromArray(JSONArray shownGroups, JSONObject group) throws JSONException {
        shownGroups.put(group);
        JSONArray settingsArray = group.optJSONArray("Settings");
        JSONArray newSettingsArray = new JSONArray();
        for (int j = 0; j < settingsArray.length(); j++) {
            JSONObject arrayItem = settingsArray.optJSONObject(j);
            arrayItem = removeHiddenSettings(arrayItem);
            if (arrayItem != null) {
                newSettingsArray.put(arrayItem);
            }
        }
        group.putOpt("Settings", newSettingsArray);
        return shownGroups;
    }
}
