package com.tormetia.manage.api.alerts;

import android.content.Context;
import android.util.Log;

import com.tormetia.aem.http.AEMHttpService;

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
		try {
			AEMHttpService.send(ENDPOINT_ALERTS, "POST",
					AEMHttpService.deviceParams(tenantHandle, deviceId), alerts.toString(), context);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "alerts not posted: " + e.getMessage(), e);
			return false;
		}
	}
}
