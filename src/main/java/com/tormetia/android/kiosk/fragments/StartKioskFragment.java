package com.tormetia.android.kiosk.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.tormetia.android.kiosk.IDialogActivity;
import com.tormetia.android.kiosk.LockActivity;
import com.tormetia.android.kiosk.R;
import com.tormetia.android.kiosk.data.KioskSettings;
import com.tormetia.android.kiosk.utils.ScreenSizeUtils;
import com.tormetia.android.kiosk.utils.Utils;

/**
 * Kiosk Mode screen: one button that, once confirmed, locks the device into the kiosk with the
 * desktop and single app of the kiosk settings.
 */
public class StartKioskFragment extends Fragment {

	Context context;

	LinearLayout list;

	int textSize;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();

		list = new LinearLayout(context);
		FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		int marginSpacing;
		if (ScreenSizeUtils.isSmallScreen(getActivity())) {
			marginSpacing = (int) getResources().getDimension(
					R.dimen.margins_small_screen);
			textSize = 15;
		} else {
			marginSpacing = (int) getResources().getDimension(
					R.dimen.margins_normal);
			textSize = 20;
		}

		listParams.leftMargin = marginSpacing;
		listParams.rightMargin = marginSpacing;
		list.setLayoutParams(listParams);
		list.setPadding(0, toDP(25), 0, 0);
		list.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout buttoncell = new RelativeLayout(context);
		buttoncell.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, toDP(69)));
		buttoncell.setBackgroundColor(Color.WHITE);

		Button button = new Button(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		button.setLayoutParams(layoutParams);
		button.setText("Start Kiosk Mode");
		button.setTextSize(textSize);
		button.setTypeface(null, Typeface.BOLD);
		button.setTextColor(Color.WHITE);
		button.setBackgroundResource(R.drawable.enroll_button_background);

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
		Utils.hideNavBar(kioskSettings.navBarMode() != 0, getActivity());

		String singleApp = kioskSettings.getSingleApp();
		String desktopApp = kioskSettings.getDesktopApp();

		Intent lockActivity = new Intent(getActivity(), LockActivity.class);

		lockActivity.putExtra("desktopapp", desktopApp);
		lockActivity.putExtra("singleapp", singleApp);

		startActivity(lockActivity);
	}

	// Converts density-independent pixels to screen pixels, rounded.
	int toDP(final float dps) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dps * scale + 0.5f);
	}
}
