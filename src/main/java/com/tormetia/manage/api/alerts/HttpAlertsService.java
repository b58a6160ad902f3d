package com.tormetia.manage.api.alerts;

import android.content.Context;
import android.util.Log;

import com.tormetia.appregistration.AppRegistration;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Posts the alerts AlertManager builds to the management server.
 */
public class HttpAlertsService {
	private static final String TAG = "HttpAlertsService";
	private static final String ENDPOINT_ALERTS = "/apps/alerts";

	/**
	 * @return true when the server took the alerts, false when the post failed
	 */
	public static boolean postAlerts(JSONObject alerts, Context context, String tenantHandle, String deviceId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tenant", tenantHandle);
		params.put("UDID", deviceId);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		// The key the app stored is passed in case this is the first use of AppRegistration
		String apiKey = context.getSharedPreferences(context.getPackageName() + "mokimanage",
				Context.MODE_PRIVATE).getString("apiKey", "");
		try {
			AppRegistration.sharedInstance(apiKey, context)
					.sendMessage(ENDPOINT_ALERTS, "POST", params, headers, alerts.toString());
			return true;
		} catch (Exception e) {
			Log.e(TAG, "alerts not posted: " + e.getMessage(), e);
			return false;
		}
	}
}
