/*
 * On any broadcast, cancels and re-creates the heartbeat alarm, re-reading its interval from the
 * current settings.
 */
package com.tormetia.aem.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ASMReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		HeartBeatAlarmReceiver.schedule(context);
	}
}
