/*
 * Queues alert records as JSON strings in private SharedPreferences and posts them through
 * HttpAlertsService no sooner than fifteen minutes after the last successful post of the queue.
 * The public sendAlert, sendAlerts and clearAlerts methods change the queued or cleared set while
 * holding instanceLock, then start a background task that takes the same lock. That task posts the
 * queued set and then the cleared set, and empties each set once its post succeeds. If fifteen
 * minutes have not yet passed, the task sets an alarm for the end of that gap instead, and
 * onReceive retries through the shared singleton when the alarm fires.
 */
package com.tormetia.manage.api.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertManager extends BroadcastReceiver {
	/**
	 * Payload keys: a queued post carries only "alerts", and a cleared post also carries
	 * "action":"clear".
	 */
	private static final String KEY_ACTION = "action",
			KEY_ALERTS = "alerts",
			CLEAR = "clear",
			TAG = "AlertManager";
	
	private static final long FIFTEEN_MINS_MILLIS = 900000;

	private final long NO_SCHEDULED_SEND_TIME = -1;

	/**
	 * Preference key for the wall-clock millis of the last successful queued post; it reads as 0
	 * when never set, so the first send is allowed.
	 */
	private final String LAST_ALARM_TIME = "lastalarmtime";

	/**
	 * Each queued or cleared entry is the string form of a JSON object with "alertid" and an
	 * optional "message", and entries are matched by alertid, not by the whole string.
	 */
	private final String ALERT = "alertid", MESSAGE = "message", QUEUED_ALERT_IDS = "queuedids",
			CLEARED_ALERT_IDS = "clearedids";

	private final String PREFERENCES_NAME = "mokimanagealarmmanagerpeferences";

	private SharedPreferences prefs;

	private Context context;
	private String tenantHandle, deviceId;

	private static AlertManager instance;
	private static final Object instanceLock = new Object();

	private long nextAlertSendTime = NO_SCHEDULED_SEND_TIME;

	private AlertManager(Context context, String tenantHandle, String deviceId) {
		prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		this.context = context;
		this.tenantHandle = tenantHandle;
		this.deviceId = deviceId;
	}

	/** The system creates this receiver for the alarm; onReceive hands over to the instance. */
	public AlertManager() {}

	/**
	 * Double-checked lazy singleton: only the first call's context, tenant handle and device id
	 * are kept, and later arguments are ignored.
	 */
	public static AlertManager instance(Context context, String tenantHandle, String deviceId) {
		if(instance == null) {
			synchronized(instanceLock) {
				if(instance == null) {
					instance = new AlertManager(context, tenantHandle, deviceId);
				}
			}
		}
		return instance;
	}
	
	/**
	 * The lock is held while queueing, so the background task started by sendAlerts(context) waits
	 * until the queue is written before it reads it.
	 */
	public void sendAlerts(String... alertIds) {
		synchronized(instanceLock) {
			queueAlerts(buildAlerts(alertIds));
			sendAlerts(context);
		}
	}

	/**
	 * Moves each id from the queued set to the cleared set, then tries a send so that the clear is
	 * reported.
	 */
	public void clearAlerts(String... alertIds) {
		synchronized (instanceLock) {
			dequeueAlerts(buildAlerts(alertIds));
			sendAlerts(context);
		}
	}

	public void sendAlert(String alertId, String optionalMessage) {
		synchronized (instanceLock) {
			queueAlerts(buildAlert(alertId, optionalMessage));
			sendAlerts(context);
		}
	}

	private long lastAlarmTime() {
		return prefs.getLong(LAST_ALARM_TIME, 0);
	}
	
	private void setLastAlarmTime() {
		prefs.edit().putLong(LAST_ALARM_TIME, System.currentTimeMillis()).apply();
	}
	
	/**
	 * Example: last 1,000,000 and now 1,900,000 gives a gap of exactly 900,000, which is not
	 * enough; one millisecond later the send is allowed.
	 */
	private boolean canSendAlert() {
		long current = System.currentTimeMillis();
		long last = lastAlarmTime();
		return current - last > FIFTEEN_MINS_MILLIS;
	}
	
	/**
	 * Returns the remaining queued set. If parsing a stored entry throws, the loop stops, but the
	 * alerts already handled are still written.
	 */
	private Set<String> dequeueAlerts(JSONObject... alerts) {
		// Copies: a set that SharedPreferences handed out, changed in place, would not be written.
		Set<String> alertIds = new HashSet<String>(prefs.getStringSet(QUEUED_ALERT_IDS, new HashSet<String>()));
		Set<String> clearedAlerts = new HashSet<String>(prefs.getStringSet(CLEARED_ALERT_IDS, new HashSet<String>()));
		try {
			for(int i = 0; i < alerts.length; i++) {
				alertIds = removeQueuedAlerts(alertIds, i, alerts);
				clearedAlerts = addClearAlert(clearedAlerts, i, alerts);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		prefs.edit().putStringSet(QUEUED_ALERT_IDS, alertIds).putStringSet(CLEARED_ALERT_IDS, clearedAlerts).apply();
		return alertIds;
	}
	
	/**
	 * Adds the alert at index i unless an entry with the same alertid is already in the cleared
	 * set, in which case the stored copy is kept.
	 */
	protected Set<String> addClearAlert(Set<String> clearedAlerts, int i, JSONObject... alerts) throws JSONException {
		boolean add = true;
		for (String alertString : clearedAlerts) {
			JSONObject alert = new JSONObject(alertString);
			if(alerts[i].optString(ALERT).equals(alert.optString(ALERT))) {
				add = false;
				break;
			}
		}
		if (add) {
			clearedAlerts.add(alerts[i].toString());
		}
		return clearedAlerts;
	}
	
	/**
	 * Removes at most one queued entry whose alertid matches the alert at index i; breaking out
	 * before the removal keeps the set unchanged while it is being iterated.
	 */
	protected Set<String> removeQueuedAlerts(Set<String> alertIds, int i, JSONObject... alerts) throws JSONException {
		String removeString = null;
		for (String alertString : alertIds) {
			JSONObject alert = new JSONObject(alertString);
			if(alerts[i].optString(ALERT).equals(alert.optString(ALERT))) {
				removeString = alertString;
				break;
			}
		}
		if (removeString != null) {
			alertIds.remove(removeString);
		}
		return alertIds;
	}

	/**
	 * Adds each alert unless its alertid is already queued, so queued
	 * {"alertid":"a","message":"x"} stays as it is after sendAlert("a", "y").
	 */
	private Set<String> queueAlerts(JSONObject... alerts) {
		Set<String> alertIds = new HashSet<String>(prefs.getStringSet(QUEUED_ALERT_IDS, new HashSet<String>()));
		try {
			for(int i = 0; i < alerts.length; i++) {
				boolean add = true;
				for (String alertString : alertIds) {
					JSONObject alert = new JSONObject(alertString);
					if(alerts[i].optString(ALERT).equals(alert.optString(ALERT))) {
						add = false;
						break;
					}
				}
				if(add) {
					alertIds.add(alerts[i].toString());
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		prefs.edit().putStringSet(QUEUED_ALERT_IDS, alertIds).apply();
		return alertIds;
	}

	/**
	 * putOpt skips null values, so the null message that buildAlerts passes leaves that key out; a
	 * null id leaves alertid out, and optString then reads it as an empty string.
	 */
	private JSONObject buildAlert(String id, String message) {
		JSONObject alert = new JSONObject();
		try {
			alert.putOpt(ALERT, id);
			alert.putOpt(MESSAGE, message);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		return alert;
	}
	
	private JSONObject[] buildAlerts(String... alertIds) {
		JSONObject[] alerts = new JSONObject[alertIds.length];
		for (int i = 0; i < alertIds.length; i++) {
			alerts[i] = buildAlert(alertIds[i], null);
		}
		return alerts;
	}
	
	/**
	 * Passing null to putStringSet removes the key, so the next read returns the empty default.
	 */
	private void deleteQueuedAlerts() {
		prefs.edit().putStringSet(QUEUED_ALERT_IDS, null).apply();
	}

	private void scheduleNextSendTime() {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The request code and target are the same on every call, so the flag reuses one
		// PendingIntent, and setting it again replaces the earlier alarm instead of adding
		// another.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, AlertManager.class), PendingIntent.FLAG_UPDATE_CURRENT);
		// Example: a last post at 1,000,000 gives an alarm at 1,900,000 wall-clock time, and
		// RTC_WAKEUP wakes the device for it.
		long next = lastAlarmTime() + FIFTEEN_MINS_MILLIS;
		am.set(AlarmManager.RTC_WAKEUP, next, pi);
	}

	private void cleanupAlertsAndSetTimes() {
		// The time is stamped only after a successful queued post, so a failed post keeps the old
		// time and the next call may retry at once.
		setLastAlarmTime();
		deleteQueuedAlerts();
		Log.i(TAG, "cleaning up");
	}

	/**
	 * Builds {"alerts":[...]} from the queued set or {"action":"clear","alerts":[...]} from the
	 * cleared set; an empty set gives an empty array, and a stored entry that fails to parse
	 * leaves "alerts" out of the result.
	 */
	private JSONObject getAlertsSpecifyShouldClear(boolean shouldClear) {
		JSONObject alerts = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			Set<String> alertIds;
			if(shouldClear) {
				alertIds = prefs.getStringSet(CLEARED_ALERT_IDS, new HashSet<String>());
				alerts.put(KEY_ACTION, CLEAR);
			}else {
				alertIds = prefs.getStringSet(QUEUED_ALERT_IDS, new HashSet<String>());
			}
			for (String alertString : alertIds) {
				array.put(new JSONObject(alertString));
			}
			alerts.put(KEY_ALERTS, array);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return alerts;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Received alarm to send alerts
		instance.nextAlertSendTime = NO_SCHEDULED_SEND_TIME;
		instance.sendAlerts(context);

	}

	private void sendAlerts(Context context) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				synchronized(instanceLock) {
					// The gap is checked once, so both posts below happen in the same pass.
					if (canSendAlert()) {
						JSONObject alerts = getAlertsSpecifyShouldClear(false);
						// The queued set is posted even when it is empty.
						if (HttpAlertsService.postAlerts(alerts, context, tenantHandle, deviceId)) {
							cleanupAlertsAndSetTimes();
						}
						// Now send cleared; the cleared set is emptied once this post succeeds.
						alerts = getAlertsSpecifyShouldClear(true);
						if (HttpAlertsService.postAlerts(alerts, context, tenantHandle, deviceId)) {
							prefs.edit().putStringSet(CLEARED_ALERT_IDS, null).apply();
						}
					} else {
						// Inside the fifteen-minute gap only an alarm is set, and the queued and
						// cleared sets stay stored for the next attempt.
						if (nextAlertSendTime == NO_SCHEDULED_SEND_TIME) {
							try {
								scheduleNextSendTime();
							} catch (Exception e) {
							}
						}
					}
				}
				return null;
			}
		}.execute();
	}
}
