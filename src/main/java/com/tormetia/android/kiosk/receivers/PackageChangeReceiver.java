/*
 * Reacts to package changes by reporting the app lists to the MDM service and refreshing kiosk
 * settings on a background task. It then rebroadcasts PACKAGE_CHANGE for listeners inside the app.
 */
package com.tormetia.android.kiosk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.c2dm.C2DMessaging;
import com.tormetia.android.kiosk.ApplicationContext;
import com.tormetia.android.kiosk.data.KioskSettings;
import com.tormetia.android.kiosk.data.SettingsModifier;
import com.tormetia.android.kiosk.mdm.MDMService;
import com.tormetia.android.kiosk.system.ApplicationManager;
import com.tormetia.android.kiosk.utils.MyLog;
import com.tormetia.appregistration.model.Device;
import com.tormetia.manage.api.MokiManage;

public class PackageChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "PackageChangeReceiver";

    public static final String PACKAGE_CHANGE = "com.tormetia.android.kiosk.PACKAGE_CHANGE";

    @Override
	public void onReceive(final Context context, Intent receivedIntent) {
		MyLog.i(TAG, "Packaged Change");
		
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... args) {
				MDMService service = ApplicationContext.getService();
				Device device = Device.sharedInstance(context);
                boolean success = service.sendCommand(device, "query_app_list", context);
                // The call comes before "&& success" so the managed-app query is always sent, even
                // when the first command failed. success ends true only if both commands succeed.
                success = service.sendCommand(device, "query_managed_app_list", context) && success;

                // A failed report from a registered device restarts push registration.
                if (!success && device.isRegistered()) {
                    C2DMessaging.register(context, "YOUR_GCM_SENDER_ID");
				}
				
				if (ApplicationContext.getMokiManage().isRegistered())
				{
					MokiManage mm = ApplicationContext.getMokiManage();
					// The schema modifier is set before updateASM and refreshSettings, so the
					// refresh uses it.
					mm.setSettingsSchemaModifier(new SettingsModifier(context));
					KioskSettings settings = KioskSettings.getSharedSettings(context);
					ApplicationManager.updateASM(context);
					settings.refreshSettings();
				}

				
				return null;
			}
		}.execute();

        // This runs right after the task is queued, not after it finishes, so listeners cannot
        // assume the lists were already reported.
        Intent intent = new Intent(PACKAGE_CHANGE);
        context.sendBroadcast(intent);
	}
}
