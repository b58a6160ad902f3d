/*
 * Returns the tenant handle and device id as a two-element array indexed by the constants below.
 * The shared Device is refreshed once when its tenant handle is null or empty.
 */
package com.tormetia.aem.utils;

import android.content.Context;
import android.util.Log;

import com.tormetia.appregistration.model.Device;

public class Preferences {
	public static final int TENANT_HANDLE_INDEX = 0;
	public static final int DEVICE_ID_INDEX = 1;

	public static String[] getTenantHandleAndDeviceId(Context context){
		Device device = Device.sharedInstance(context);
		String tenantHandle = device.getTenantHandle();
		// Only the tenant handle is refreshed; callers check the device id for emptiness
		// themselves.
		String deviceID = Device.getDeviceId(context);
		if(tenantHandle == null || tenantHandle.length() == 0){
			device.refresh();
			tenantHandle = device.getTenantHandle();
		}
		Log.i("AEMPreferences", "getting tenanthandle "+ tenantHandle + ", saved deviceId " + deviceID);
		return new String[] { tenantHandle, deviceID };
	}
}
