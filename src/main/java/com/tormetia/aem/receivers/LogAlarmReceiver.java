/*
 * An inexact alarm repeating every five minutes fires this receiver, which starts LoggingService
 * with the log-alarm origin so that one log record is stored locally.
 */
package com.tormetia.aem.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.utils.LoggingService;

public class LogAlarmReceiver extends BroadcastReceiver {

	private static final String TAG= "LogAlarmReceiver"; 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("LogAlarmReceiver", " got intent " + context.getPackageName());
		Intent loggingServiceIntent = new Intent(context, LoggingService.class);
		loggingServiceIntent.putExtra("intent_origin", LoggingService.LOG_ALARM_RECEIVER);
		context.startService(loggingServiceIntent);
	}

	public static void schedule(Context context){
		final long logsCheckInterval = Schedule.FIVE_MINS_MILLIS;
		Schedule schedule = Schedule.getInstance(context);
		// The first firing is computed from the last log time, which LoggingService.log sets to
		// the current time on each run.
		long nextLoggingTime = schedule.getNextAlarmTime(schedule.getLastLogTime(), logsCheckInterval);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, LogAlarmReceiver.class);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
		// calling schedule again replaces the existing alarm instead of adding a second one.
		PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,nextLoggingTime, logsCheckInterval, pintent);
	}
}
