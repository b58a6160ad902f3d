package com.tormetia.appregistration.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tormetia.appregistration.model.Device;

/**
 * Receives the push service's answer to register / unregister. A new registration id is kept in
 * the Device and "com.tormetia.gcmRegFinished" is sent to the app (Register, MokiManage); an
 * unregister answer clears the id.
 */
public class C2DMRegistrationReceiver extends BroadcastReceiver {

    private final String TAG = "C2DMRegistrationReceiver";

    private final String REGISTRATION_ID = "registration_id";
    private final String UNREGISTERED = "unregistered";
    private final String ERROR = "error";
    private final String REG_FINISHED = "com.tormetia.gcmRegFinished";
    private final String INTERNAL_BROADCASTS = "com.tormetia.android.kiosk.permission.INTERNAL_BROADCASTS";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "on receive");
        try {
            Device device = Device.sharedInstance(context);
            String registrationId = intent.getStringExtra(REGISTRATION_ID);
            if (intent.getStringExtra(UNREGISTERED) != null) {
                Log.i(TAG, "unregistered");
                device.setRegId("");
                device.save();
            } else if (registrationId != null) {
                Log.i(TAG, "registered");
                device.setRegId(registrationId);
                device.save();

                // The receivers waiting for this filter on the package name as category and
                // take it only from holders of the internal broadcast permission.
                Intent finished = new Intent(REG_FINISHED);
                finished.addCategory(context.getPackageName());
                context.sendBroadcast(finished, INTERNAL_BROADCASTS);
            } else {
                Log.e(TAG, "push registration failed: " + intent.getStringExtra(ERROR));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error handling push registration", ex);
        }
    }
}
