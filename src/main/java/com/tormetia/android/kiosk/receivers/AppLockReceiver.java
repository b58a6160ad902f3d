/*
 * Keeps the locked single app in the foreground. A repeating alarm sends a broadcast to this
 * receiver every 30 seconds. Each broadcast checks the running processes on a background task and
 * relaunches the app if it is not found. schedule starts the alarm from the current time, and
 * Cancel stops it by rebuilding the same PendingIntent. A partial wake lock is held from onReceive
 * until onPostExecute so the device stays awake while the check runs.
 */
package com.tormetia.android.kiosk.receivers;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.tormetia.android.kiosk.data.KioskSettings;
import com.tormetia.android.kiosk.system.ApplicationManager;

import java.util.List;

public class AppLockReceiver extends BroadcastReceiver {
	private static final String TAG = "AppLockReceiver";
	/**
	 * 30 * 1000L = 30000 ms, the alarm repeat interval.
	 */
	private static final long APP_LOCK_CHECK_INTERVAL = 30* 1000L;

	@Override
	public void onReceive(final Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The check finishes on another thread after onReceive returns, so this lock keeps the CPU
		// running until onPostExecute releases it.
		final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		wakeLock.acquire();
		
		new AsyncTask<Void,Void,Object[]>(){

			@Override
			protected Object[] doInBackground(Void... args) {
				KioskSettings settings = KioskSettings.getSharedSettings(context);
				String app = settings.getSingleApp();
				
				Boolean appRunning = false;
				// "None" means no app is locked, so the process scan is skipped.
				if (!app.equals("None"))
				{
					ActivityManager manager = (ActivityManager)
							context.getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
					for (int i = 0; i < procInfos.size(); i++) {
						ActivityManager.RunningAppProcessInfo procInfo = procInfos.get(i);
						// The stored app string is the settings key, whose dots are underscores, so the
						// process name is compared in that form; a substring match counts as running.
						if (app.contains(procInfo.processName.replace(".", "_")) )
						{
							appRunning = true;
							break;
						}
					}
				}
				
				return new Object[]{appRunning, app};
			}
			
			@Override
			protected void onPostExecute(Object[] results)
			{
				// results[0] is appRunning and results[1] is the app key, in the order
				// doInBackground builds them.
				if (!(Boolean)results[0]) {
					ApplicationManager.runApp(context, (String)results[1]);
				}
				
				wakeLock.release();
			}
		}.execute();
	}
	
	public static void schedule(Context context)
	{
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AppLockReceiver.class);
		// Request code 0 and the same explicit intent must match those in Cancel, or that alarm
		// could not be found and stopped.
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// RTC_WAKEUP fires even while the device sleeps, and the first check runs immediately.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP,
					   System.currentTimeMillis(),
					   APP_LOCK_CHECK_INTERVAL,
					   pendingIntent);	
	}

	public static void Cancel(Context context)
	{
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AppLockReceiver.class);
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarm.cancel(pendingIntent);
	}
}
