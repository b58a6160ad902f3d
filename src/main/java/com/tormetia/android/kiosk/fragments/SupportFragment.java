/*
 * Fills a CellListFragment list with device id and version rows, a "Recent Log" header and a log
 * text view, then wraps it in a ScrollView. onCreateView lays out the rows and starts loadLog.
 * loadLog's task later writes the last RECENT_LOG_LINES lines into that view on the main thread.
 */
package com.tormetia.android.kiosk.fragments;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tormetia.android.kiosk.utils.LogCatRetriever;
import com.tormetia.appregistration.model.Device;

import java.util.ArrayList;

/**
 * Support screen: what a help desk asks for (device id, app version) and the app's recent log
 * lines.
 */
public class SupportFragment extends CellListFragment {

	/**
	 * Only the last lines of the log dump are shown.
	 */
	private static final int RECENT_LOG_LINES = 100;

	/**
	 * Kept as a field so the task's onPostExecute can fill it after onCreateView has returned.
	 */
	TextView logText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must come before createList, which builds the list from context.
		context = getActivity();

		createList();

		RelativeLayout idcell = getNewCell();
		idcell.addView(getNewLeftAlignedTextView("Device ID"));
		idcell.addView(getNewRightAlignedTextView(Device.getDeviceId(context)));

		// If the package info is not found, the version stays empty and the row shows a blank
		// value.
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
		// The log uses 0.6 of the row text size: 15 becomes 9, and 20 becomes 12.
		logText.setTextSize(textSize * 0.6f);
		logText.setTypeface(Typeface.MONOSPACE);
		logText.setTextColor(Color.BLACK);
		logText.setBackgroundColor(Color.WHITE);
		logText.setPadding(viewSpacing, viewSpacing, viewSpacing, viewSpacing);
		logText.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Rows appear in the order they are added, with a divider after each.
		list.addView(idcell);
		list.addView(getDivider());
		list.addView(versioncell);
		list.addView(getDivider());
		list.addView(logcell);
		list.addView(getDivider());
		list.addView(logText);

		// Called only after logText exists and is in the list, since the task writes into it.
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
				// The start index keeps at most the last 100 lines. With 250 lines, i starts at
				// 150. With 40 lines, max gives 0, so all 40 are kept.
				for (int i = Math.max(0, lines.size() - RECENT_LOG_LINES); i < lines.size(); i++) {
					text.append(lines.get(i)).append('\n');
				}
				return text.toString();
			}

			@Override
			protected void onPostExecute(final String text) {
				// This runs on the main thread, so the view can be changed here.
				logText.setText(text);
			}

		}.execute();
	}
}
