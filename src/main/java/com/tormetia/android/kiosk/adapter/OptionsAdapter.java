/*
 * Shows a list of option titles, each with an icon picked by position from
 * Options.OPTION_ICON_LIST. The row at the selected index is highlighted in dark blue with white
 * text and an arrow. Callers move the highlight with setSelected, and the new colors appear when
 * rows are next drawn. The row layout depends on whether the screen counts as small, which is
 * decided once in the constructor. The row at index 5 is hidden unless it is selected, and the
 * last row is never enabled.
 */
package com.tormetia.android.kiosk.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormetia.android.kiosk.R;
import com.tormetia.android.kiosk.models.Options;
import com.tormetia.android.kiosk.utils.ScreenSizeUtils;
import com.tormetia.android.kiosk.views.CheckableLinearLayout;

import java.util.ArrayList;

public class OptionsAdapter extends ArrayAdapter<String> {
	
	/**
	 * Index of the highlighted row; it starts at 0, so the first row is highlighted until
	 * setSelected is called.
	 */
	private int selected;

	private final String TAG = "SettingsAdapter";
	private ArrayList<String> options;
	private LayoutInflater inflater;
	private int darkBlue;
	private int lightBlue;
	boolean small = false;
	
	public OptionsAdapter(Context context, int textViewResourceId, ArrayList<String> options) {
		super(context, textViewResourceId, options);
		this.options = options;
		inflater  = LayoutInflater.from(context);
		darkBlue = context.getResources().getColor(R.color.dark_blue);
		lightBlue = context.getResources().getColor(R.color.light_blue);
		// Fixed at construction, so every recycled row matches the layout chosen for this adapter.
		small = ScreenSizeUtils.isSmallScreen(context);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View view = v;
		if (view == null) {
			view = inflater.inflate(small ? R.layout.options_list_item_small : R.layout.options_list_item, null);			
		}
		
		if (options.size() > 0){
			CheckableLinearLayout root = (CheckableLinearLayout) view.findViewById(R.id.root);
			TextView header = (TextView) view.findViewById(R.id.header);
			ImageView indicator = (ImageView) view.findViewById(R.id.header_image);
			ImageView rightSideImage = (ImageView) view.findViewById(R.id.rightSideImage);
			
			// Only set an icon when one exists for this position.
			if (Options.OPTION_ICON_LIST.length > position) {
				indicator.setImageResource(Options.OPTION_ICON_LIST[position]);
			}
			
			header.setText(options.get(position));
			
			// In portrait the arrow image is hidden.
			if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				rightSideImage.setVisibility(View.GONE);
			}
			
			// Needed because rows are recycled: a view hidden for index 5 can come back for
			// another position.
			root.setVisibility(View.VISIBLE);
			
			if (position == selected) {
				header.setTextColor(Color.WHITE);
				root.setBackgroundColor(darkBlue);
				
				// Only a selected first row gets the white arrow; any other selected row gets
				// list_arrow.
				if(position == 0) {
					rightSideImage.setImageResource(R.drawable.white_arrow);
				}
				else {
					rightSideImage.setImageResource(R.drawable.list_arrow);
				}
			}
			else {
				
				// The item at position 5 is kept as blank space
				if(position == 5) {
					// Hidden rather than gone, so the row still takes up its space in the list.
					root.setVisibility(View.INVISIBLE);
				}
				else {
					header.setTextColor(Color.BLACK);
					root.setBackgroundColor(lightBlue);
					// Resource id 0 clears the arrow image on rows that are not selected.
					rightSideImage.setImageResource(0);
				}
			}
		}

		return view;
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// The last row can't be tapped; with 7 options getCount() is 7, so only position 6 returns
		// false.
		if (position == getCount()-1)
			return false;
		else 
			return true;
	}

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}
	
}
