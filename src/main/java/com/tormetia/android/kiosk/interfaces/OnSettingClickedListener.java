package com.tormetia.android.kiosk.interfaces;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Told when a settings cell that opens more settings (a Pane) is clicked.
 */
public interface OnSettingClickedListener {

	void settingClicked(String type, String title, JSONArray settings,
			JSONObject values, Activity context);
}
