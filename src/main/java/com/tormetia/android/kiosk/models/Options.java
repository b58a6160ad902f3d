/*
 * Holds the labels and icons for the options layout, paired by index. The labels are read from
 * string resources once, when the class is first loaded, so ApplicationContext.getContext() must
 * already return a usable context at that point.
 */
package com.tormetia.android.kiosk.models;

import android.content.Context;

import com.tormetia.android.kiosk.ApplicationContext;
import com.tormetia.android.kiosk.R;

/**
 * 
 * @description: Holds values for options layouts
 * 
 */
public final class Options {
	
	
	private static final Context context = ApplicationContext.getContext();
	public static final String[] OPTION_LIST = { context.getString(R.string.settings), context.getString(R.string.applications),
		context.getString(R.string.enrollment), context.getString(R.string.support),
		context.getString(R.string.kiosk_mode), ""};
	
	
	public static final int[] OPTION_ICON_LIST = { R.drawable.cog_icon, R.drawable.apps_icon,
													R.drawable.enroll_icon, R.drawable.support_icon, R.drawable.exit_kiosk_icon };
}
