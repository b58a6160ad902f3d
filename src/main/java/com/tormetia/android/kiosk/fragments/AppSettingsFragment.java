/*
 * Shows one list of settings cells, built by AppSettingsAdapter from a JSON array of cell
 * descriptions and a JSON object of current values, under a header title. Callers may set the
 * title, values, array and click listener before or after the views exist. Each setter stores its
 * value and applies it only if the views are there, and onCreateView applies whatever was stored
 * earlier. A receiver registered in onCreateView rebuilds the adapter with fresh values after a
 * settings pull or an invalidate broadcast. openPane stacks a nested pane with a breadcrumb, and
 * popCrumbsWithPanes drops crumbs as Back pops panes.
 */
package com.tormetia.android.kiosk.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tormetia.android.kiosk.R;
import com.tormetia.android.kiosk.adapter.AppSettingsAdapter;
import com.tormetia.android.kiosk.data.KioskSettings;
import com.tormetia.android.kiosk.interfaces.OnSettingClickedListener;
import com.tormetia.manage.api.MokiManage;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSettingsFragment extends Fragment {
	ListView settingsList;
	TextView header;
	JSONArray settingsArray;
	JSONObject settings;
	OnSettingClickedListener settingClickedlistener;
	String title;
	/**
	 * Holds the identifier returned by the transaction commit in openPane.
	 */
	int transactionId;


	public int getTransactionId() {
		return transactionId;
	}



	public void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}

	BroadcastReceiver invalidateReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Saves the first visible row and its pixel offset from the list top (0 when no row is
			// laid out), so the setSelectionFromTop call below restores the scroll position after
			// setAdapter resets it.
			int index = settingsList.getFirstVisiblePosition();
			View v = settingsList.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();

			// A pull replaces the settings object, so the cells take the current values.
			settings = MokiManage.sharedInstance().getSettings().optJSONObject("Values");
			// Reuses the same cell array: only the values change, so the same cells reappear with
			// their current values.
			setUpAdapter(settingsArray);

			settingsList.setSelectionFromTop(index, top);
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("AppSettingsFragment", "onAttach " + this + ", " + activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.i("AppSettingsFragment", "onDettach " + this);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Layout and view ids are looked up by name in the activity's package rather than through
		// generated R constants.
		int settingsFrag = getResources().getIdentifier("app_settings_fragment", "layout", getActivity().getPackageName());
		int subTextView =  getResources().getIdentifier("sub_section_text_view", "id", getActivity().getPackageName());
		int listId =  getResources().getIdentifier("settings_list", "id", getActivity().getPackageName());
		Log.i(getClass().getSimpleName(), "onCreateView");
		View fragmentView = inflater.inflate(getResources().getLayout(settingsFrag), container, false);
		header = (TextView) fragmentView.findViewById(subTextView);
		settingsList = (ListView) fragmentView.findViewById(listId);
		settingsList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		// Setters called before the views existed only stored their values; they are applied here.
		if(settingsArray != null) {
			 setUpAdapter(settingsArray);
		}
		if(title != null) {
			header.setText(title);
		}

		// Each settings pull, and each tab chosen in a TabPane, rebuilds the adapter from the
		// current array. Unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(MokiManage.SETTINGS_PULL_COMPLETED_NOTIFICATION);
		filter.addAction("com.tormetia.asm.view.InvalidateTable");
		getActivity().registerReceiver(invalidateReciever, filter);
		return fragmentView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the pane keeps the edits: they are saved and pushed to the server.
		KioskSettings.getSharedSettings(getActivity()).saveSettings();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws if the receiver is not registered, for example when
			// onCreateView never ran; that exception is ignored.
			getActivity().unregisterReceiver(invalidateReciever);
		} catch (Exception e) {

		}
	}


	public void setHeaderText(String text) {
		title = text;
		if(header != null) header.setText(title);

	}
	/**
	 * Before onCreateView the array is only stored, and onCreateView builds the adapter from it.
	 */
	public void setSettingsArray(JSONArray array) {
		settingsArray = array;
		 if(settingsList != null) {
			 setUpAdapter(array);
		 }
	}
	/**
	 * Needs settingsList to exist. Each call builds a new adapter from the given array, the
	 * current settings object and the current listener.
	 */
	public void setUpAdapter(JSONArray array) {
		Log.i(getClass().getSimpleName(), "setUpAdapter");
		AppSettingsAdapter adapter = new AppSettingsAdapter(getActivity(), array, settings);
		adapter.setSettingClicked(settingClickedlistener);
		settingsList.setAdapter(adapter);
		settingsList.invalidate();
	}

	/**
	 * Does not rebuild the adapter, so it must be called before setSettingsArray for the cells to
	 * see these values; openPane keeps that order.
	 */
	public void setSettings(JSONObject settings) {
		this.settings = settings;
		
		
	}
	
	public void setOnSettingClickedListener(OnSettingClickedListener listener) {
		settingClickedlistener = listener;
		// Also hands the listener to an adapter that already exists, so no rebuild is needed.
		if(settingsList!= null && settingsList.getAdapter() != null) ((AppSettingsAdapter)settingsList.getAdapter()).setSettingClicked(settingClickedlistener);
	}

	/**
	 * Opens a Pane's settings in the details area over the current ones, with the pane's title on
	 * the breadcrumbs; Back brings the current ones back. Other cell types open nothing.
	 */
	public static void openPane(FragmentManager fragmentManager, BreadCrumbFragment crumbFragment,
			OnSettingClickedListener listener, String type, String title, JSONArray settingsArray,
			JSONObject settings) {
		// Only the Pane cell type opens a nested list.
		if (!MokiManage.ASM_Pane.equals(type)) return;
		AppSettingsFragment pane = new AppSettingsFragment();
		pane.setHeaderText(title);
		pane.setSettings(settings);
		pane.setSettingsArray(settingsArray);
		pane.setOnSettingClickedListener(listener);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.details, pane);
		// The back stack entry is named after the title, so Back undoes this replace and shows the
		// previous list again.
		ft.addToBackStack(title);
		pane.setTransactionId(ft.commit());
		crumbFragment.pushCrumb(title);
	}

	/**
	 * Back pops an opened Pane off the back stack; its crumb goes with it.
	 */
	public static void popCrumbsWithPanes(final FragmentManager fragmentManager,
			final BreadCrumbFragment crumbFragment) {
		fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// The crumb count should be one more than the back stack entries, because the base
				// crumb has no entry. With the base crumb and two open panes there are 3 crumbs
				// and 2 entries; Back leaves 1 entry, so one crumb is popped and 2 remain.
				while (crumbFragment.count() > fragmentManager.getBackStackEntryCount() + 1) {
					crumbFragment.popCrumb();
				}
			}
		});
	}
}
