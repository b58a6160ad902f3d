/*
 * Handles push messages from the MDM API. Only messages that carry both an action and a
 * CommandUUID are passed to the app's action handler, which runs on an AsyncTask so the receiver
 * returns quickly. Messages missing either extra are dropped. Errors thrown by the handler are
 * logged and not rethrown, and the outer catch logs failures while reading the intent.
 */
package com.tormetia.android.kiosk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.tormetia.android.kiosk.ApplicationContext;

/**
 * BroadcastReceiver to manage PUSH Notifications from the MDM API, it will deligate the event handing to a background thread.
 * 
 *
 */
public class MDMReceiver extends BroadcastReceiver {

	private final String TAG = "MDMReceiver";
	private final String ACTION = "action";
	private final String PAYLOAD = "payload";
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		try{
			
			final String action = intent.getStringExtra(ACTION);
			Log.i(TAG, "on receive");
			if (action != null)
			{
				
				Log.i(TAG, "Processing Push Notification " + action);
				
				final String uuid = intent.getStringExtra("CommandUUID");
				final String payload = intent.getStringExtra(PAYLOAD);
				
				
				// The payload may be null; only the command UUID is required.
				if (uuid != null) {
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							try
							{	
								ApplicationContext.getAction().handleActionMessage(context, action, uuid, payload);
							}
							catch(Exception ex)
							{
								Log.e(TAG, ex.getMessage(), ex);
							}
							return null;
						}
						
					}.execute();
				}
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "Error recieving push notification", ex);
		}
		

	}

}
