package com.tormetia.android.kiosk.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.tormetia.android.kiosk.interfaces.OnSettingClickedListener;
import com.tormetia.android.kiosk.views.SettingsTableViewCell;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the settings of a schema array, one SettingsTableViewCell per setting. The cells read and
 * write the values object handed in.
 */
public class AppSettingsAdapter extends BaseAdapter {

	private Activity activity;
	private JSONArray settingsArray;
	private JSONObject values;
	private OnSettingClickedListener settingClicked;

	public AppSettingsAdapter(Activity activity, JSONArray settingsArray, JSONObject values) {
		this.activity = activity;
		this.settingsArray = settingsArray;
		this.values = values;
	}

	/**
	 * Cells take the listener when they are built, so the list is asked to build its cells again.
	 */
	public void setSettingClicked(OnSettingClickedListener listener) {
		settingClicked = listener;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return settingsArray.length();
	}

	@Override
	public Object getItem(int position) {
		return settingsArray.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Cells differ in kind and height by setting, so each row gets a cell of its own rather
		// than a recycled one.
		SettingsTableViewCell cell = new SettingsTableViewCell(activity, values, settingClicked,
				new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.MATCH_PARENT));
		cell.setSetting(settingsArray.optJSONObject(position));
		return cell;
	}
}
