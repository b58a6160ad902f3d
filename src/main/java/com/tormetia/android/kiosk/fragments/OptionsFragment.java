/*
 * Lists the kiosk options and shows the chosen one. In landscape it replaces the details pane and
 * resets the breadcrumb; in portrait it starts DetailsActivity. mCurCheckPosition holds the
 * current choice, is saved under CHOICE and is restored on re-creation. While the device is
 * unregistered, every choice is redirected to index 2, which is the enrollment pane.
 * setBreadCrumbFragment has to be called before onActivityCreated, because that method and the
 * landscape path use crumbFragment.
 */
package com.tormetia.android.kiosk.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tormetia.android.kiosk.DetailsActivity;
import com.tormetia.android.kiosk.R;
import com.tormetia.android.kiosk.adapter.OptionsAdapter;
import com.tormetia.android.kiosk.data.KioskSettings;
import com.tormetia.android.kiosk.interfaces.OnSettingClickedListener;
import com.tormetia.android.kiosk.models.Options;
import com.tormetia.appregistration.model.Device;
import com.tormetia.asm.MokiASM;
import com.tormetia.manage.api.MokiManage;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the listener so that clicks in the settings pane open nested panes through openPane.
 */
public class OptionsFragment extends ListFragment implements
		OnSettingClickedListener {

	private static final String TAG = "OptionsFragment";

	/**
	 * -1 means no option has been chosen yet, which onActivityCreated uses to detect first
	 * creation.
	 */
	int mCurCheckPosition = -1;

	private final static String CHOICE = "curChoice";

	ArrayList<String> list;

	BreadCrumbFragment crumbFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Settings are reloaded on every resume, so the panes show current values.
		KioskSettings.getSharedSettings(getActivity()).refreshSettings();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		list = new ArrayList<String>();

		// Adapter positions follow Options.OPTION_LIST, and handleLandscape maps indices 0 to 4
		// onto panes in that same order.
		Collections.addAll(list, Options.OPTION_LIST);

		setListAdapter(new OptionsAdapter(getActivity(),
				R.layout.options_list_item, list));

		if (savedInstanceState != null) {
			// Restore last state for checked position.
			mCurCheckPosition = savedInstanceState.getInt(CHOICE, 0);
		}

		getListView().setCacheColorHint(getResources().getColor(R.color.gray));

		getListView().setBackgroundResource(R.color.transparent);
		getListView().setDividerHeight(0);

		getListView().setVerticalScrollBarEnabled(false);
		getListView().setFadingEdgeLength(0);

		// Needs crumbFragment already set through setBreadCrumbFragment.
		AppSettingsFragment.popCrumbsWithPanes(getFragmentManager(), crumbFragment);

		// On first creation this acts like a click on item 0, which still goes through the
		// enrollment check. A restored portrait list leaves the details screen to the user's tap.
		if (mCurCheckPosition != -1) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				showOption(mCurCheckPosition);
		} else {
			onListItemClick(null, null, 0, 0);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.options_list, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(CHOICE, mCurCheckPosition);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		Log.i("optionsFragment", "list item click position " + position);

		Device device = Device.sharedInstance(getActivity());

		// An unregistered device always gets the enrollment pane (index 2), whatever was tapped.
		// invalidateViews redraws the rows so the highlight moves to it.
		if (!device.getRegistered()) {
			showOption(2);
			((OptionsAdapter) getListAdapter()).setSelected(2);
			getListView().invalidateViews();
		} else {
			showOption(position);
		}

	}

	/**
	 * Marks the index as selected, then shows it according to orientation.
	 */
	void showOption(int index) {

		((OptionsAdapter) getListAdapter()).setSelected(index);
		((OptionsAdapter) getListAdapter()).notifyDataSetChanged();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// A repeated landscape choice is not reloaded, except index 0. For example, tapping 1
			// twice keeps the same ApplicationFragment, while tapping 0 again rebuilds the
			// settings pane from fresh data.
			if (index != mCurCheckPosition) {
				handleLandscape(index);
			} else {
				if (index == 0) {
					handleLandscape(index);
				}
			}

		} else {
			// In portrait, the details screen gets the position and the option name.
			Intent i = new Intent(getActivity(), DetailsActivity.class);
			i.putExtra("position", index);
			i.putExtra("name", list.get(index));
			getActivity().startActivity(i);
		}

		// Updated last, so the comparison above sees the previous choice.
		mCurCheckPosition = index;
	}

	private void handleLandscape(int index) {
		Fragment details = null;

		switch (index) {
		case 0:
			AppSettingsFragment settingsFragment = new AppSettingsFragment();
			// The pane gets the first group's "Settings" array from the visible schema and the
			// "Values" object of the current settings.
			JSONArray settingsArray = MokiASM.sharedInstance()
					.getVisibleSchemaSettings().optJSONArray("Groups")
					.optJSONObject(0).optJSONArray("Settings");
			settingsFragment.setSettings(MokiManage.sharedInstance()
					.getSettings().optJSONObject("Values"));
			settingsFragment.setSettingsArray(settingsArray);
			settingsFragment.setOnSettingClickedListener(this);
			details = settingsFragment;
			break;
		case 1:
			details = new ApplicationFragment();
			break;
		case 2:
			details = new EnrollmentFragment();
			break;
		case 3:
			details = new SupportFragment();
			break;
		case 4:
			details = new StartKioskFragment();
			break;
		}

		changeFragment(details);
		// The breadcrumb is reset to a single crumb that names the chosen option.
		crumbFragment.clear();
		crumbFragment.pushCrumb(list.get(index));

	}

	/**
	 * Replaces whatever fragment is in the R.id.details container.
	 */
	private void changeFragment(Fragment fragment) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.details, fragment);
		ft.commit();
	}

	public int getCurrentPosition() {
		return mCurCheckPosition;
	}

	@Override
	public void settingClicked(String type, String title,
			JSONArray schemaSettings, JSONObject settings, Activity context) {
		// Opens a nested settings pane and adds its crumb through the shared helper.
		AppSettingsFragment.openPane(getFragmentManager(), crumbFragment, this, type, title, schemaSettings, settings);
	}

	public void setBreadCrumbFragment(BreadCrumbFragment frag) {
		crumbFragment = frag;
	}

}
