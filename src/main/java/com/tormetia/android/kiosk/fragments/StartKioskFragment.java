package com.tormetia.android.kiosk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormetia.android.kiosk.IDialogActivity;
import com.tormetia.android.kiosk.LockActivity;
import com.tormetia.android.kiosk.R;
import com.tormetia.android.kiosk.data.KioskSettings;
import com.tormetia.android.kiosk.utils.Utils;

/**
 * Kiosk Mode screen: one button that, once confirmed, locks the device into the kiosk with the
 * desktop and single app of the kiosk settings.
 */
public class StartKioskFragment extends CellListFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();

		createList();

		RelativeLayout buttoncell = getNewCell();
		Button button = getNewButton("Start Kiosk Mode");

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmStartKiosk();
			}
		});

		buttoncell.addView(button);
		list.addView(buttoncell);

		return list;
	}

	private void confirmStartKiosk() {
		// The host activity must implement IDialogActivity, or this cast throws
		// ClassCastException.
		final IDialogActivity act = (IDialogActivity) getActivity();

		final View alert = act.getLayoutInflater().inflate(R.layout.dialog, null);

		((TextView) alert.findViewById(R.id.title)).setText(R.string.exit_kiosk_title);
		((TextView) alert.findViewById(R.id.message)).setText(R.string.confirm_to_kiosk);

		Button cancel = (Button) alert.findViewById(R.id.cancel);
		cancel.setBackgroundColor(act.getResources().getColor(R.color.light_blue));
		Button confirm = (Button) alert.findViewById(R.id.confirm);
		confirm.setText(R.string.exit_to_kiosk_confirmation_button);

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				act.removeDialog(alert);
			}
		});

		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				act.removeDialog(alert);
				startKiosk();
			}
		});

		act.showDialog(alert);
	}

	/**
	 * Starts LockActivity with the desktop and single app of the kiosk settings, hiding the nav bar
	 * for any non-zero mode. "None" is passed on too, so LockActivity ends a kiosk mode left on.
	 */
	private void startKiosk() {
		KioskSettings kioskSettings = KioskSettings.getSharedSettings(getActivity());
		kioskSettings.refreshSettings();
		Utils.hideNavBar(kioskSettings.navBarMode() != KioskSettings.NAV_BAR_ALWAYS_SHOWN, getActivity());

		String singleApp = kioskSettings.getSingleApp();
		String desktopApp = kioskSettings.getDesktopApp();

		Intent lockActivity = new Intent(getActivity(), LockActivity.class);

		lockActivity.putExtra("desktopapp", desktopApp);
		lockActivity.putExtra("singleapp", singleApp);

		startActivity(lockActivity);
	}
}
