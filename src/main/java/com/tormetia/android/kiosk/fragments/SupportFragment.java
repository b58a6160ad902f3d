package com.tormetia.android.kiosk.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tormetia.android.kiosk.R;
import com.tormetia.android.kiosk.utils.LogCatRetriever;
import com.tormetia.android.kiosk.utils.ScreenSizeUtils;
import com.tormetia.appregistration.model.Device;

import java.util.ArrayList;

/**
 * Support screen: what a help desk asks for (device id, app version) and the app's recent log
 * lines.
 */
public class SupportFragment extends Fragment {

	/**
	 * Only the last lines of the log dump are shown.
	 */
	private static final int RECENT_LOG_LINES = 100;

	Context context;

	LinearLayout list;

	TextView logText;
	int viewSpacing;
	int textSize;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();

		list = new LinearLayout(context);
		FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		int marginSpacing;
		if (ScreenSizeUtils.isSmallScreen(getActivity())) {
			marginSpacing = (int) getResources().getDimension(
					R.dimen.margins_small_screen);
			viewSpacing = (int) getResources().getDimension(
					R.dimen.view_padding_small);
			textSize = 15;
		} else {
			marginSpacing = (int) getResources().getDimension(
					R.dimen.margins_normal);
			viewSpacing = (int) getResources().getDimension(
					R.dimen.view_padding_normal);
			textSize = 20;
		}

		listParams.leftMargin = marginSpacing;
		listParams.rightMargin = marginSpacing;
		list.setLayoutParams(listParams);
		list.setPadding(0, toDP(25), 0, 0);
		list.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout idcell = getNewCell();
		idcell.addView(getNewLeftAlignedTextView("Device ID"));
		idcell.addView(getNewRightAlignedTextView(Device.getDeviceId(context)));

		// Stays empty if the package lookup fails, so the version row shows nothing.
		String version = "";
		try {
			version = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		RelativeLayout versioncell = getNewCell();
		versioncell.addView(getNewLeftAlignedTextView("Version"));
		versioncell.addView(getNewRightAlignedTextView(version));

		RelativeLayout logcell = getNewCell();
		logcell.addView(getNewLeftAlignedTextView("Recent Log"));

		logText = new TextView(context);
		logText.setTextSize(textSize * 0.6f);
		logText.setTypeface(Typeface.MONOSPACE);
		logText.setTextColor(Color.BLACK);
		logText.setBackgroundColor(Color.WHITE);
		logText.setPadding(viewSpacing, viewSpacing, viewSpacing, viewSpacing);
		logText.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		list.addView(idcell);
		list.addView(getDivider());
		list.addView(versioncell);
		list.addView(getDivider());
		list.addView(logcell);
		list.addView(getDivider());
		list.addView(logText);

		loadLog();

		// The log can be longer than the screen, so the rows always scroll.
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(list);
		return scrollView;
	}

	/**
	 * Reads the log off the main thread, since logcat is a separate process.
	 */
	private void loadLog() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(final Void... params) {
				ArrayList<String> lines = LogCatRetriever.getLogsForLevelAndTag(
						LogCatRetriever.INFO, "*");
				StringBuilder text = new StringBuilder();
				for (int i = Math.max(0, lines.size() - RECENT_LOG_LINES); i < lines.size(); i++) {
					text.append(lines.get(i)).append('\n');
				}
				return text.toString();
			}

			@Override
			protected void onPostExecute(final String text) {
				logText.setText(text);
			}

		}.execute();
	}

	private TextView getNewLeftAlignedTextView(String text) {
		TextView textView = getNewTextView(text);

		LayoutParams labelLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		labelLayoutParams.setMargins(viewSpacing, 0, 0, 0);
		textView.setLayoutParams(labelLayoutParams);
		return textView;
	}

	private TextView getNewRightAlignedTextView(String text) {
		TextView textView = getNewTextView(text);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.setMargins(0, 0, viewSpacing, 0);
		textView.setLayoutParams(layoutParams);
		return textView;
	}

	private TextView getNewTextView(String text) {
		TextView textView = new TextView(context);
		textView.setTextSize(textSize);
		textView.setTypeface(null, Typeface.BOLD);
		textView.setTextColor(Color.BLACK);
		textView.setText(text);
		return textView;
	}

	/**
	 * Each row is 69 dp tall on a white background.
	 */
	private RelativeLayout getNewCell() {
		RelativeLayout cell = new RelativeLayout(context);
		cell.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, toDP(69)));
		cell.setBackgroundColor(Color.WHITE);
		return cell;
	}

	private View getDivider() {
		ImageView underline = new ImageView(context);
		LinearLayout.LayoutParams underlineLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, toDP(2));
		underline.setLayoutParams(underlineLayoutParams);
		int headerUnderLine = getResources().getIdentifier("header_under_line",
				"drawable", context.getPackageName());
		underline.setImageResource(headerUnderLine);
		return underline;
	}

	// Converts density-independent pixels to screen pixels, rounded.
	int toDP(final float dps) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dps * scale + 0.5f);
	}
}
