/*
 * Callback contract: receive a JSON notification and report, as a boolean, whether to be removed.
 */
package com.tormetia.appregistration.listener;

import org.json.JSONObject;

public interface NotificationListener {

	void receivedNotification(JSONObject info);
	boolean shouldRemoveListener();
	
}
