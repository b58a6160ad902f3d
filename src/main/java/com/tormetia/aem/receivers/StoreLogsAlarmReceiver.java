/*
 * A daily inexact alarm fires this receiver, which starts LoggingService with the store-logs
 * origin; stored logs are then uploaded to the server and deleted if the upload succeeds.
 */
package com.tormetia.aem.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.utils.LoggingService;

public class StoreLogsAlarmReceiver extends BroadcastReceiver {
	private static final String TAG= "StoreLogsAlarmReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent loggingServiceIntent = new Intent(context, LoggingService.class);
		loggingServiceIntent.putExtra("intent_origin", LoggingService.STORE_LOGS_ALARM_RECEIVER);
		context.startService(loggingServiceIntent);
	}

	public static void schedule(Context context){
		final long timeOfLogsPerDay = Schedule.ONE_DAY_MILLIS;
		Schedule schedule = Schedule.getInstance(context);
		// Uses the same last-push anchor as DailyRedundancyAlarmReceiver; the two intents target
		// different classes, so they are separate PendingIntents and separate alarms.
		long nextStoreLogsRunTime = schedule.getNextAlarmTime(schedule.getLastlogsPushTime(), timeOfLogsPerDay);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, StoreLogsAlarmReceiver.class);
		PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextStoreLogsRunTime, timeOfLogsPerDay, pintent);
	}
}
