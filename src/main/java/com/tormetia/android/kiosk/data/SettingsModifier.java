/*
 * Fills the settings schema with app choices. It builds two option lists, one from the home apps
 * and one from the installed apps, each starting with a "None" entry, and attaches them to the
 * settings whose keys are "desktop_app" and "mmasm_single_app". Settings values pass through
 * unchanged. The app lists are read and sorted once, in the constructor, so the schema offers the
 * apps that were present when this object was created.
 */
package com.tormetia.android.kiosk.data;

import android.content.Context;
import android.util.Log;

import com.tormetia.android.kiosk.constants.Constants;
import com.tormetia.android.kiosk.models.AlphabeticComparator;
import com.tormetia.android.kiosk.models.ManagedApp;
import com.tormetia.android.kiosk.system.ApplicationManager;
import com.tormetia.manage.api.MokiManage;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsModifier implements MokiManage.ISettingsSchemaModifier {

	Context context;
	ArrayList<ManagedApp> homeApps;
	ArrayList<ManagedApp> apps;

	public SettingsModifier(Context context) {
		this.context = context;
		homeApps = ApplicationManager.getHomeAppList(context);
		apps = ApplicationManager.getInstalledAppList(context);
		
		// Sorting here fixes the order of the options in both lists.
		Collections.sort(homeApps, new AlphabeticComparator());
		Collections.sort(apps, new AlphabeticComparator());
	}
	
	@Override
	public JSONObject modifySettings(JSONObject settings) {
		return settings;
	}
	
	@Override
	public JSONObject modifySchema(JSONObject settingsSchema) {
        try {
        	JSONArray homeAppOptions = new JSONArray();
        	JSONArray appOptions = new JSONArray();
			JSONArray groups = settingsSchema.optJSONArray("Groups");
			JSONObject disable = new JSONObject();
			disable.put("Title", Constants.VALUE_NONE);
        	disable.put("Value", Constants.VALUE_NONE);
			// The same "None" object goes into both arrays, so it is the first option in each.
			homeAppOptions.put(disable);
			appOptions.put(disable);
			
			for (ManagedApp app : homeApps) {
				// leave out this kiosk app itself
				if (app.getPackageName().contains("com.tormetia.android.kiosk")) continue;
				
				JSONObject option = new JSONObject();
	        	option.put("Title", app.getName());
	        	// Title is what is displayed; Value is the app's getPrefKey().
	        	option.put("Value", app.getPrefKey());
	        	homeAppOptions.put(option);
			}
			
			for (ManagedApp app : apps) {
				if (app.getPackageName().contains("com.tormetia.android.kiosk")) continue;
	        	JSONObject option = new JSONObject();
	        	option.put("Title", app.getName());
	        	option.put("Value", app.getPrefKey());
	        	appOptions.put(option);
			}
			
			for (int i=0; i<groups.length(); i++) {
				// The schema's own objects are changed in place, so the returned object is the one
				// that was passed in.
				JSONArray settings = groups.optJSONObject(i).optJSONArray("Settings");
				for (int j=0; j<settings.length(); j++) {
					JSONObject setting = settings.optJSONObject(j);
					String key = setting.optString("Key");
					// These match SETTING_DESKTOP_APP and the prefixed single-app key in
					// KioskSettings; settings with any other key are left as they are.
					if (key.equals("desktop_app"))
						setting.put("Options", homeAppOptions);
					else if (key.equals("mmasm_single_app")) {
						setting.put("Options", appOptions);
					}
				}
			}
		} catch (JSONException e) {
			// On a JSON error the schema is still returned, keeping any options attached before
			// the error.
			Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
		}
        return settingsSchema;
    }
}
