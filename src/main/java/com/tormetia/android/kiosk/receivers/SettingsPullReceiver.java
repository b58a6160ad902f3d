/*
 * Applies freshly pulled kiosk settings in a fixed order. It updates the app settings, refreshes
 * them, and then matches the kiosk home to the desktop setting. After that it launches the single
 * locked app and turns the app-lock alarm on or off.
 */
package com.tormetia.android.kiosk.receivers;

import android.app.enterprise.kioskmode.KioskMode;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tormetia.android.kiosk.ApplicationContext;
import com.tormetia.android.kiosk.data.KioskSettings;
import com.tormetia.android.kiosk.models.ManagedApp;
import com.tormetia.android.kiosk.system.ApplicationManager;

public class SettingsPullReceiver extends BroadcastReceiver {
	public static final String TAG = "SettingsPullReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "got settings");	
		
		KioskSettings kioskSettings = KioskSettings.getSharedSettings(context);
		// updateASM runs before refreshSettings so the refreshed values reflect the current app
		// set.
		ApplicationManager.updateASM(context);
		kioskSettings.refreshSettings();
		String desktopApp = kioskSettings.getDesktopApp();
		String singleApp = kioskSettings.getSingleApp();	
		String currentDesktopApp = KioskMode.getInstance(context).getKioskHomePackage();
		// desktopApp is a settings key; the kiosk home is a package name. The first installed app
		// with that key is the one runDesktopApp starts.
		String desktopPackage = null;
		for (ManagedApp app : ApplicationManager.getInstalledAppList(ApplicationContext.getContext())) {
			if (desktopApp.equals(app.getPrefKey())) {
				desktopPackage = app.getPackageName();
				break;
			}
		}
		
		KioskMode km;
		if (desktopApp.equals("None") && (km = KioskMode.getInstance(context)).isKioskModeEnabled()) {
			km.disableKioskMode();
		}
		else if ((currentDesktopApp == null || !currentDesktopApp.equals(desktopPackage)) && !desktopApp.equals("None")) {
			ApplicationManager.runDesktopApp(context, desktopApp, false);
			return;
		}
		
		// A locked single app is launched again each time settings arrive.
		if (!singleApp.equals("None")) {
			ApplicationManager.runApp(context, singleApp);
		}
		
		// Scheduling or cancelling the alarm keeps AppLockReceiver in line with the current
		// setting.
		boolean enableAppLock = kioskSettings.shouldAppLock();
		if (enableAppLock) {
			AppLockReceiver.schedule(context);
		} else {
			AppLockReceiver.Cancel(context);
		}
	}
	
}
