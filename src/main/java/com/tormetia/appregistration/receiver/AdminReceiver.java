/*
 * Handles device-admin lifecycle callbacks. Most of them only log. When admin rights are disabled,
 * a background task calls unregisterDevice. That method removes the admin component if it is still
 * active, unregisters from C2DM push if a registration id is stored, and then clears the device's
 * stored registration details.
 */
package com.tormetia.appregistration.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.tormetia.appregistration.model.Device;

public class AdminReceiver extends DeviceAdminReceiver {
    public static final String TAG = "AdminReceiver";

    @Override
    public void onEnabled(Context context, Intent intent) {
        Log.i(TAG, "Device Admin enabled");
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The system shows this text as the warning in the confirmation dialog before the admin is
        // removed.
        return "Are you sure you want to remove this profile?";
    }

    @Override
    public void onDisabled(final Context context, Intent intent) {
        // Unregistering runs off the main thread, so this method logs and returns before the task
        // finishes. If any step throws, the exception is logged and swallowed, and the later steps
        // of unregisterDevice do not run.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    unregisterDevice(context, Device.sharedInstance(context));
                } catch (Exception e) {
                    Log.e(TAG, "Error unregistering", e);
                }
                return "";
            }

        }.execute();
        Log.i(TAG, "MDM: disabled");
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        Log.i(TAG, "MDM: pw changed");
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        Log.i(TAG, "MDM: pw failed");
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        Log.i(TAG, "MDM: pw succeeded");
    }

    public static void unregisterDevice(Context context, Device device) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
        // Removal is attempted only while the admin is active.
        if (devicePolicyManager.isAdminActive(deviceAdmin)) {
            devicePolicyManager.removeActiveAdmin(deviceAdmin);
        }

        // getRegId must not return null here, because equals would throw. An empty id means no
        // push registration is stored, so the C2DM step is skipped.
        if (!device.getRegId().equals("")) {
            C2DMessaging.unregister(context);
        }

        // Registration details are cleared last, so they remain stored if an earlier step throws.
        device.removeRegistrationDetails();
    }
}
