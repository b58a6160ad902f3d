/*
 * After boot completes, reads the stored API key, gets the shared registration and device objects,
 * and runs AEManager.run on a background task with the tenant handle, device id and registration
 * state.
 */
package com.tormetia.aem.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.tormetia.aem.AEManager;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.model.Device;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.i("BootReceiver","on receive");
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			SharedPreferences prefs = context.getSharedPreferences(context.getPackageName()+"mokimanage", Context.MODE_PRIVATE);
			// An empty key is passed when none has been saved.
			String apiKey = prefs.getString("apiKey", "");	
			final AppRegistration appReg = AppRegistration.sharedInstance(apiKey, context);
		    final Device device = Device.sharedInstance(context);
		    
			// onReceive is called on the main thread, so the run is moved into an AsyncTask;
			// nothing waits for it to finish.
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void,Void,Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					AEManager.run(context, appReg.getTenantHandle(), 
							device.deviceId(context), appReg.isRegistered());
					return null;
				}
			};
			task.execute();
			
		}
	}

}
