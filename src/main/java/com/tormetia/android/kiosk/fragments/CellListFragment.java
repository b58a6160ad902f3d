/*
 * Gives subclasses the builders for such a pane. A subclass sets context, calls createList, then
 * adds the cells, labels, buttons and dividers made by the get methods to list in the order they
 * should appear. createList also sets viewSpacing and textSize, which every builder reads, so
 * building before it gives zero text size and no insets.
 */
package com.tormetia.android.kiosk.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.tormetia.android.kiosk.R;
import com.tormetia.android.kiosk.utils.ScreenSizeUtils;

/**
 * A pane built in code as a vertical list of white cells (label left, value or button right) with
 * dividers, sized for the screen.
 */
abstract class CellListFragment extends Fragment {

	/**
	 * Must be set before createList or any builder runs, since each one makes its views from it.
	 */
	Context context;

	LinearLayout list;

	/**
	 * Stays 0 until createList runs; it is the inset between a cell's edge and its label or value.
	 */
	int viewSpacing;
	int textSize;

	/**
	 * Makes the list with the screen's margins, padding and text size.
	 */
	void createList() {
		list = new LinearLayout(context);
		FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		int marginSpacing;
		// Small screens get 15, others 20. setTextSize(float) takes these as scaled pixels.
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
		// The 25 dp top gap becomes 50 px at a density of 2.
		list.setPadding(0, toDP(25), 0, 0);
		list.setOrientation(LinearLayout.VERTICAL);
	}

	Button getNewButton(String text) {
		Button button = new Button(context);
		// The button fills its cell both ways, so its size comes from the cell's fixed 69 dp
		// height and the list's width.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		button.setLayoutParams(layoutParams);
		button.setText(text);
		button.setTextSize(textSize);
		button.setTypeface(null, Typeface.BOLD);
		button.setTextColor(Color.WHITE);
		button.setBackgroundResource(R.drawable.enroll_button_background);
		return button;
	}

	TextView getNewLeftAlignedTextView(String text) {
		TextView textView = getNewTextView(text);

		// The label keeps its text width, sits at the cell's left edge inset by viewSpacing, and
		// is centred vertically. getAlignRightLayoutParams mirrors this on the right.
		LayoutParams labelLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		labelLayoutParams.setMargins(viewSpacing, 0, 0, 0);
		textView.setLayoutParams(labelLayoutParams);
		return textView;
	}

	TextView getNewRightAlignedTextView(String text) {
		TextView textView = getNewTextView(text);
		textView.setLayoutParams(getAlignRightLayoutParams(LayoutParams.WRAP_CONTENT));
		return textView;
	}

	TextView getNewTextView(String text) {
		TextView textView = new TextView(context);
		textView.setTextSize(textSize);
		textView.setTypeface(null, Typeface.BOLD);
		textView.setTextColor(Color.BLACK);
		textView.setText(text);
		return textView;
	}

	RelativeLayout getNewCell() {
		RelativeLayout cell = new RelativeLayout(context);
		// Uses LinearLayout params because cells are children of the vertical list.
		cell.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, toDP(69)));
		cell.setBackgroundColor(Color.WHITE);
		return cell;
	}

	View getDivider() {
		ImageView underline = new ImageView(context);
		LinearLayout.LayoutParams underlineLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, toDP(2));
		underline.setLayoutParams(underlineLayoutParams);
		// The drawable is looked up by name at run time. If none has that name, getIdentifier
		// returns 0, and the divider shows no image but still takes its 2 dp.
		int headerUnderLine = getResources().getIdentifier("header_under_line",
				"drawable", context.getPackageName());
		underline.setImageResource(headerUnderLine);
		return underline;
	}

	/**
	 * Callers choose the width; the text views pass WRAP_CONTENT.
	 */
	RelativeLayout.LayoutParams getAlignRightLayoutParams(int width) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				width, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.setMargins(0, 0, viewSpacing, 0);
		return layoutParams;
	}

	// Converts density-independent pixels to screen pixels, rounded.
	int toDP(final float dps) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds rather than truncates. For example, 69 dp at a density
		// of 1.5 gives 103.5 + 0.5 = 104 px.
		int pixels = (int) (dps * scale + 0.5f);
		return pixels;
	}
}
