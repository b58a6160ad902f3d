package com.tormetia.android.kiosk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tormetia.android.kiosk.MokiManageActivity;
import com.tormetia.android.kiosk.data.KioskSettings;

/**
 * 
 * @description Broadcast receiver that gets called on boot up.
 * It figures out where the user should go on boot up.
 *
 */
public class BootUpReceiver extends BroadcastReceiver {
	public final static String TAG = "BootUpReceiver";
	public final static String FROM_BOOT = "fromboot";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i(TAG, "onReceive");
		
		KioskSettings kioskSettings = KioskSettings.getSharedSettings(context);
		// "None" means nothing is locked. The activity starts only when a single app or a desktop
		// app is set.
		boolean lockedApp = !kioskSettings.getSingleApp().equals("None");
		boolean lockedDesktop = !kioskSettings.getDesktopApp().equals("None");
		
		if (lockedApp || lockedDesktop) {
			Log.i(TAG, "booting into moki manage");
			startMokiManage(context);
		}
	}
		
	/**
	 * Starts MokiManageActivity, flagged as launched from boot
	 * @param context
	 */
	protected void startMokiManage(Context context)
	{
		Intent intent = new Intent(context, MokiManageActivity.class);
		// Needed to start an activity from a receiver context, which has no task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Lets MokiManageActivity tell a boot launch apart from a normal one.
		intent.putExtra(FROM_BOOT, true);
		context.startActivity(intent);		
	}
}
