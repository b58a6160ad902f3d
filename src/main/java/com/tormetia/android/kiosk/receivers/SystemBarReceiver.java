/*
 * Handles SYSTEM_BAR_SERVICE broadcasts. It hides or shows the system bar only when the nav bar
 * mode is NAV_BAR_HIDDEN_IN_KIOSK_MODE. When the "startmm" extra is set, it leaves kiosk mode and
 * brings MokiManageActivity to the front.
 */
package com.tormetia.android.kiosk.receivers;

import android.app.enterprise.kioskmode.KioskMode;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormetia.android.kiosk.MokiManageActivity;
import com.tormetia.android.kiosk.data.KioskSettings;

/**
 * BroadcastReceiver class to handle messages for the system bar
 * 
 */
public class SystemBarReceiver extends BroadcastReceiver {
	public static final String TAG = "SystemBarReceiver";
	private static final String ACTION = "com.tormetia.android.kiosk.SYSTEM_BAR_SERVICE";	

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION)) {
			// The extra defaults to false, so a message without "hide" shows the bar.
			boolean hideSystemBar = intent.getBooleanExtra("hide", false);
			// nav bar mode 2 suppresses the system bar
			boolean suppressSystemBar = KioskSettings.getSharedSettings(context).navBarMode() == KioskSettings.NAV_BAR_HIDDEN_IN_KIOSK_MODE;
			KioskMode km = KioskMode.getInstance(context);
			
			if (suppressSystemBar) {
				km.hideSystemBar(hideSystemBar);
			}

			boolean startMmOnBackCancle = intent.getBooleanExtra("startmm", false);
			if (startMmOnBackCancle) {
				km.disableKioskMode();

				Intent mMIntent = new Intent(context, MokiManageActivity.class);
				// NEW_TASK is needed because a receiver's context has no activity task.
				// REORDER_TO_FRONT reuses an existing instance.
				mMIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(mMIntent);
			}
		}
	}

}
