/*
 * Once a day, re-sends the device status and re-adds the device through MDMService, holding a
 * partial wake lock until the background task ends. schedule() sets an inexact repeating daily
 * RTC_WAKEUP alarm that fires this receiver, starting at a time Schedule computes from the last
 * logs push time.
 */
package com.tormetia.aem.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.tormetia.aem.data.model.Log;
import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.android.kiosk.mdm.MDMService;
import com.tormetia.appregistration.model.Device;

public class DailyRedundancyAlarmReceiver extends BroadcastReceiver {
	private static String WAKELOCK_KEY = DailyRedundancyAlarmReceiver.class.getSimpleName() + " key";
	private static final String TAG = "DailyRedundancyAlarmReceiver";
	/**
	 * Kept in a field so that onPostExecute, which runs after the background work, can release the
	 * lock acquired in onReceive.
	 */
	PowerManager.WakeLock lock;
	@Override
	public void onReceive(final Context context, Intent intent) {
		PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		this.lock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
		this.lock.acquire();
		final  Log log = new Log(context);
		final Device device = Device.sharedInstance(context);
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try{
					AEMHttpService.putStatus(log, device.getTenantHandle(), device.deviceId(context), context);
					new MDMService(context).addDevice(device, false, context);
				}catch(Exception e){
					android.util.Log.e("AEMManager", e.getMessage(), e);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				lock.release();
			}
		};
		task.execute();

	}

	
	
	public static void schedule(Context context){
		Schedule schedule = Schedule.getInstance(context);
		final long timeOfLogsPerDay = Schedule.ONE_DAY_MILLIS;
		// Anchored to the last logs push time, the same value StoreLogsAlarmReceiver uses, so both
		// daily alarms are computed from one timestamp.
		long nextDailyRedundancyRunTime = schedule.getNextAlarmTime(schedule.getLastlogsPushTime(), timeOfLogsPerDay);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, DailyRedundancyAlarmReceiver.class);
		PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextDailyRedundancyRunTime, timeOfLogsPerDay, pintent);
	}
}
