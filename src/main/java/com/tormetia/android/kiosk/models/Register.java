package com.tormetia.android.kiosk.models;

import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.tormetia.android.kiosk.ApplicationContext;
import com.tormetia.android.kiosk.R;
import com.tormetia.android.kiosk.constants.Constants;
import com.tormetia.android.kiosk.mdm.MDMService;
import com.tormetia.android.kiosk.system.ApplicationManager;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.receiver.AdminReceiver;
import com.tormetia.manage.api.MokiManage;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/**
 *
 * @description: Provides interface to complete core registration functions
 *	
 */
public class Register {
	
	/**
	 * onReceive calls this directly, so setCallbackObject must run before GCM registration starts.
	 */
	private static GCMRegFinishedCallback callback;
	/**
	 * Keeps unregisterDevice from running again while an unregistration is already in progress.
	 */
	private static boolean unregistering = false;
	

    private static BroadcastReceiver GCMRegFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.i("Registration", "gcmRegFinished");
            callback.gcmRegFinished();
            // The receiver removes itself after the first notification, so each push
            // registration has to register it again.
            context.unregisterReceiver(this);
        }
    };

	/**
	 * Gets device registration details using {@link Device} {@link MDMService} for the Web Service API code specified by the user.
	 * Starts GCM Registration.
	 * 
	 * @param context current application context
	 * @param reg_code Web Service API code entered by the user
	 * @return String Error message or ""
	 */
	public static String getRegistrationDetailsAndStartGCMReg(Context context, String reg_code, Device device) {
		Log.i("Registration", "getRegistrationDetails");
		MDMService service = ApplicationContext.getService();
		// Invite codes are upper-cased before they are stored and sent to the server.
		device.setInviteCode(reg_code.toUpperCase(Locale.ROOT));
		String error = "";

		try {
            String registrationDetails = service.getDetails(device.getInviteCode(), context);
            JSONObject details = new JSONObject(registrationDetails);

            // Details are saved and GCM registration starts only when the server reply has no
            // error key. Otherwise the server's error text is returned.
            if (registrationDetails != null && registrationDetails != "" && !details.has("error")) {
                device.addRegistrationDetails(registrationDetails);
                device.save();
                IntentFilter regFinished = new IntentFilter("com.tormetia.gcmRegFinished");
                // The category limits matches to broadcasts tagged with this package name. The permission
                // argument limits senders to holders of the internal broadcast permission.
                regFinished.addCategory(context.getPackageName());
                context.registerReceiver(GCMRegFinishedReceiver, regFinished, "com.tormetia.android.kiosk.permission.INTERNAL_BROADCASTS",
                        null);
                C2DMessaging.register(context, "YOUR_GCM_SENDER_ID");
            }
            else {
                error = details.optString("error");
            }
		} catch (Exception e) {
			// Any exception, including a reply that is not valid JSON, returns the generic "error"
			// string and clears the stored details.
			error = "error";

			// Registration failed remove details from device.
			device.removeRegistrationDetails();
		}

		return error;
	}

	/**
	 * 
	 * @param device device to register
	 * @param context current application context
	 * @return response from the MDM server, or an error message if there is no GCM registration id
	 */
	public static String registerDevice(Device device, Context context) {
		Log.i("Registration", "registerDevice");
		String registrationResponse = "";
		
		// Without a GCM registration id the server is not contacted, and a message string is
		// returned instead of a server response.
		if (!device.getRegId().equals(""))
			registrationResponse = ApplicationContext.getService().authDevice(device, false, context);
		else
			registrationResponse = "No GCM Registration ID";
		
		return registrationResponse;
	}

	/**
	 * Check to see if Device Admin Component is enabled; if not and the device is registered,
	 * request activation and restart GCM registration.
	 * 
	 * @param fragment
	 *            current running fragment.
	 * @param device
	 */
	public static void checkRegistration(Fragment fragment, Device device) {
		Log.i("Registration", "checkRegistration");
		
		Context context = fragment.getActivity().getBaseContext();
		DevicePolicyManager DM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName mDeviceAdminSample = new ComponentName(context, AdminReceiver.class);

		// prompts user to register admin if not yet registered or app has been
		// uninstalled on the device
		if (!DM.isAdminActive(mDeviceAdminSample) && (device.getRegistered())) {
			activateAdmin(fragment);
			C2DMessaging.register(context, "YOUR_GCM_SENDER_ID");
		}
	}

	/**
	 * start activity to register device admin component.
	 * 
	 * @param fragment
	 *            current fragment.
	 */
	public static void activateAdmin(Fragment fragment) {
		Log.i("Registration", "activateAdmin");
		
		ComponentName mDeviceAdminSample = new ComponentName(fragment.getActivity(), AdminReceiver.class);

		// start 'Add Device Admin Component' Activity
		Intent enableIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		// The result comes back to the fragment's onActivityResult with request code 3.
		enableIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminSample);
		enableIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, fragment.getActivity().getString(R.string.admin_explanation));

		
		// show activity for result
		fragment.startActivityForResult(enableIntent, Constants.ADMIN_REQUEST_CODE);
	}

	/**
	 * Unregister the device from the server and GCM, remove the Device Admin Component
	 * and uninstall managed apps flagged for removal.
	 * 
	 * @param context
	 *            current application context
	 * @param device
	 */
	public static void unregisterDevice(Context context, Device device) {
		Log.i("Registration", "unregisterDevice");
		
		if (!unregistering)
		{
			unregistering = true;
	
			DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName componentName = new ComponentName(context, AdminReceiver.class);
	
			if (device.isRegistered()) {
				ApplicationContext.getService().authDevice(device, true, context); // remove device from the server
				MokiManage.sharedInstance().unregisterDevice();
			}
				
			if (!device.getRegId().equals("")) 
				C2DMessaging.unregister(context); // remove device from gcm
			
			// uninstall apps flagged for removal on unenroll, while device admin still allows it
			removeManagedApps(context);
			
			if (dpm.isAdminActive(componentName))
				dpm.removeActiveAdmin(componentName); // remove from device admin if it has been registered

			
			// Details are cleared only after the server and GCM steps, which still read the
			// registration state and id.
			device.removeRegistrationDetails();
			
			unregistering = false;
		}
	}

	/**
	 * Uninstalls each managed app flagged for removal on unenroll. All other apps stay installed.
	 */
	private static void removeManagedApps(Context context) {	
		Log.i("Registration", "removeManagedApps");
		
		List<ManagedApp> apps = ApplicationManager.getManagedAppList(context);
		for (ManagedApp app : apps) {
			if (app.shouldRemoveOnUnEnroll()) {
				ApplicationManager.uninstallApp(context, app, null, null);
			}
		}
	}
	
	/**
	 * Set callback object to be notified when GCM registration has finished
	 * @param cb callback to notify
	 */
	public static void setCallbackObject(GCMRegFinishedCallback cb){
		Log.i("Registration", "setCallBackObject");
		callback = cb;		
	}

	// interface to be implemented for callback
	public interface GCMRegFinishedCallback {
		void gcmRegFinished();
	}
}
