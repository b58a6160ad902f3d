/*
 * Forwards incoming broadcasts to LoggingService as a command request, but only when the
 * "enableAEM" flag in the package-named preferences file is set and the intent carries extras.
 */
package com.tormetia.aem.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.tormetia.aem.utils.LoggingService;

public class AEMCommandReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i("CommandReciever", "intent");
		
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName()+"mokimanage",Context.MODE_PRIVATE);
		boolean aemIsEnabled = prefs.getBoolean("enableAEM", false);
		
		Log.i("CommandReciever", "aem is enabled = " + aemIsEnabled);
		
		// Both checks are needed: LoggingService.command reads the "command" extra, and the flag
		// defaults to false when it was never written.
		if(intent.getExtras() != null && aemIsEnabled){
			Intent loggingServiceIntent = new Intent(context, LoggingService.class);
			loggingServiceIntent.putExtras(intent.getExtras());
			loggingServiceIntent.putExtra("intent_origin", LoggingService.COMMAND_RECEIVER);
			context.startService(loggingServiceIntent);
		}
	}

}
