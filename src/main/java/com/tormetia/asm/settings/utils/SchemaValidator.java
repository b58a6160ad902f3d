/*
 * Checks a settings schema JSON and throws MokiASMSchemaValidationException on the first problem
 * it finds. validateSchema requires a Groups array and a numeric Version. It then passes each
 * group's Settings array to validateSettingsWithKeys, which checks every control's Type and
 * recurses into Pane and TabPane children. One keys array is created per validateSchema call and
 * passed down the whole walk, so validateKey makes control keys unique across the entire schema,
 * not just within a group. A JSONException from a malformed entry is rethrown wrapped in
 * RuntimeException.
 */
package com.tormetia.asm.settings.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide utility methods required for schema validation
 */
public class SchemaValidator {

    /**
     * Check that a non-empty key is not already in keys, then record it
     *
     * @param key
     * @param keys
     * @throws RuntimeException
     */
    private static void validateKey(String key, JSONArray keys) throws RuntimeException {
        // Empty keys, which optString yields for controls without a Key, are neither checked nor
        // recorded, so any number of keyless controls pass. The scan is linear over every key
        // recorded so far.
        if (key != null && key.length() > 0) {
            for (int i = 0; i < keys.length(); i++) {
                try {
                    if (keys.getString(i).equals(key)) {
                        throw new MokiASMSchemaValidationException("MokiManage found duplicate key %s" , key);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            // The key is recorded only after the scan passes, so a duplicate throws before it is
            // added.
            keys.put(key);
        }
    }

    /**
     * Check if type is valid
     *
     * @param type
     * @throws RuntimeException
     */
    private static void validateType(String type) throws RuntimeException {
        if (type == null) {
            throw new MokiASMSchemaValidationException("MokiManage could not find required attribute Type");
        }
        if (!( type instanceof String)) {
            throw new MokiASMSchemaValidationException("MokiManage found Type attribute with a non string value");
        }
        // A missing Type reaches here as an empty string from the callers' optString, and this
        // list rejects it.
        if (!(type.equals("TextField") ||
                type.equals("ComboBox") ||
                type.equals("ToggleSwitch") ||
                type.equals("TabPane") ||
                type.equals("Pane") ||
                type.equals("List") ||
                type.equals("Header"))) {
            throw new MokiASMSchemaValidationException("MokiManage found invalid Type %s" , type);
        }
    }

    /**
     * Utility to validate group settings
     * @param settings
     * @param keys
     * @throws RuntimeException
     */
    private static void validateSettingsWithKeys(JSONArray settings, JSONArray keys) throws RuntimeException {
        // For a container, the children are checked and their keys recorded before the container's
        // own key. So when a TabPane's key repeats a child's key, the duplicate is reported at the
        // TabPane.
        for (int j = 0; j < settings.length(); j++) {
            JSONObject control = settings.optJSONObject(j);
            String type = control.optString("Type");
            String key = control.optString("Key");
            validateType(type);
            // Only Pane and TabPane are descended into. List and the other types have just their
            // own Key recorded below, so keys inside a List's items are not checked here.
            if (type.equals("Pane")) {
                JSONArray paneSettings = control.optJSONArray("Settings");
                validateSettingsIsAnArrayOnTypeWithKey(paneSettings, key, type);
                validateSettingsWithKeys(paneSettings, keys);
            } else if (type.equals("TabPane")) {
                JSONArray tabs = control.optJSONArray("Tabs");
                if (tabs == null) {
                    throw new MokiASMSchemaValidationException("MokiManage could not find required attribute Tabs on A %s with key %s", type, key);
                }
                for (int i = 0; i < tabs.length(); i++) {
                    Object tabSettings = null;
                    try {
                        // The cast throws ClassCastException when a tab is not a JSON object; a
                        // JSONException from get is wrapped below.
                        tabSettings = ((JSONObject) tabs.get(i)).opt("Settings");
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    // This check runs before the cast on the next line, so the cast only sees a
                    // non-null JSONArray.
                    validateSettingsIsAnArrayOnTypeWithKey(tabSettings, key, type);
                    validateSettingsWithKeys((JSONArray) tabSettings, keys);
                }
            }
            // Pane keys are not recorded
            if (!type.equals("Pane")) {
                validateKey(key, keys);
            }
        }
    }

    /**
     * Utility to validate settings array
     *
     * @param settings
     * @param key
     * @param type
     * @throws RuntimeException
     */
    private static void validateSettingsIsAnArrayOnTypeWithKey(Object settings, String key, String type) throws RuntimeException {
        // Shared by groups, Panes and tabs; key and type only fill the message, and groups pass
        // (N/A) and Group.
        if (settings == null) {
            throw new MokiASMSchemaValidationException("MokiManage could not find required attribute Settings on A %s with key %s", type, key);
        }
        if (!(settings instanceof JSONArray)) {
            throw new MokiASMSchemaValidationException("MokiManage required attribute Settings on A %s with key %s is not a json array", type, key);
        }
    }

    /**
     * Validate schema for empty groups, settings, type and key
     *
     * @param schema
     * @throws RuntimeException
     */
    public static void validateSchema(JSONObject schema) throws RuntimeException {
        // Validate Groups
        Object groups = schema.opt("Groups");
        // optInt falls back to -1 when Version is absent or not numeric, so a Version set to -1 is
        // rejected as if it were missing.
        int version = schema.optInt("Version", -1);
        if (groups == null) {
            throw new MokiASMSchemaValidationException("MokiManage is unable to find the required Schema attribute Groups");
        }
        if (!(groups instanceof JSONArray)) {
            throw new MokiASMSchemaValidationException("MokiManage required attribute Groups is not a json array");
        }
        if(version == -1){
            throw new MokiASMSchemaValidationException("MokiManage: Schema attribute Version is either missing or not a number");
        }
        // A single keys array for the whole call makes key uniqueness schema-wide.
        JSONArray keys = new JSONArray();
        for (int i = 0; i < ((JSONArray) groups).length(); i++) {
            Object settings = null;
            try {
                // getJSONObject throws when a group entry is not an object; that error is rethrown
                // wrapped in RuntimeException.
                settings = ((JSONArray) groups).getJSONObject(i).opt("Settings");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            validateSettingsIsAnArrayOnTypeWithKey(settings, "(N/A)", "Group");
            validateSettingsWithKeys((JSONArray) settings, keys);
        }
    }
}
