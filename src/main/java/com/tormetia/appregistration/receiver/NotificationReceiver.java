/*
 * Takes push broadcasts and finds the token either in the "token" extra or in the "token" field of
 * a JSON "devicedata" extra. It gets the shared AppRegistration for that token. The parsed payload
 * reaches the listeners only when the app token is set and equals the broadcast token, and the
 * action is "push_notification". Any exception along the way is logged and the broadcast is
 * dropped.
 */
package com.tormetia.appregistration.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tormetia.appregistration.AppRegistration;

import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

    private final String TAG = "NotificationReceiver";

    private final String PUSH_NOTIFICATION = "push_notification";
    private final String ACTION = "action";
    private final String TOKEN = "token";
    private final String NOTIFICATION = "notification";
    private final String PAYLOAD = "payload";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "on receive");
        try {
            String action = intent.getStringExtra(ACTION);
            String token = intent.getStringExtra(TOKEN);
            // In this fallback, getString throws if the JSON has no "token" field, and the catch
            // below ends processing.
            if (token == null) {
                JSONObject data = new JSONObject(intent.getStringExtra("devicedata"));
                token = data.getString("token");
            }
            AppRegistration communication = AppRegistration.sharedInstance(token, context);

            // A null or empty app token means nothing is delivered.
            if (communication.getAppToken() != null
                    && !communication.getAppToken().equals("")) {

                if (token != null && token.equals(communication.getAppToken())) {
                    if (action != null && action.equals(PUSH_NOTIFICATION)) {
                        Log.i(TAG, "Processing Push Notification");
                        if (intent.hasExtra(NOTIFICATION)) {
                            JSONObject notificationJSON = new JSONObject(intent.getStringExtra(NOTIFICATION));
                            // optString yields "" when the payload is missing, and parsing ""
                            // throws. A notification without a payload is therefore logged as an
                            // error and never reaches the listeners.
                            JSONObject payload = new JSONObject(notificationJSON.optString(PAYLOAD));
                            communication.notifyListeners(payload);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error recieving push notification", ex);
        }
    }
}
