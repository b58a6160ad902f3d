/*
 * The alarm fires this receiver, which asks LoggingService for an idle heartbeat; schedule()
 * derives the alarm period from the "aemHeartbeatInterval" setting, given in minutes.
 */
package com.tormetia.aem.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.utils.LoggingService;
import com.tormetia.asm.MokiASM;

public class HeartBeatAlarmReceiver extends BroadcastReceiver {
	private static final String TAG= "StoreLogsAlarmReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent loggingServiceIntent = new Intent(context, LoggingService.class);
		loggingServiceIntent.putExtra("intent_origin", LoggingService.HEART_BEAT_ALARM_RECEIVER);
		context.startService(loggingServiceIntent);
	}

	public static void schedule(Context context){
		Schedule schedule = Schedule.getInstance(context);
		MokiASM asm = MokiASM.sharedInstance("", context);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, HeartBeatAlarmReceiver.class);
		PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancelling first means a disabled interval leaves no alarm behind and a changed interval
		// replaces the old period.
		mgr.cancel(pintent);
		long heartbeatInterval = asm.getSettings().optJSONObject("Values").optLong("aemHeartbeatInterval");
		long updateTimeInMilliseconds = Schedule.ONE_HOUR_MILLIS; 
		// -1 disables heartbeats, 0 means the one-hour default, and any other value is minutes
		// with a floor of 15; for example 5 becomes 15, giving 15*60*1000 = 900000 ms.
		if(heartbeatInterval == -1){
			return;
		} else if(heartbeatInterval == 0){
			updateTimeInMilliseconds = Schedule.ONE_HOUR_MILLIS;
		} else {
			if(heartbeatInterval < 15){
				heartbeatInterval = 15;
			}
			updateTimeInMilliseconds = heartbeatInterval * 60l * 1000l;
		}
		long lastUpdatedCallTime = schedule.getLastHeartBeatTime();
		long nextUpdateTime = schedule.getNextAlarmTime(lastUpdatedCallTime, updateTimeInMilliseconds);
		// An exact repeating alarm, unlike the inexact ones the log receivers use.
		mgr.setRepeating(AlarmManager.RTC_WAKEUP, nextUpdateTime,
				updateTimeInMilliseconds, pintent);
	}
}
