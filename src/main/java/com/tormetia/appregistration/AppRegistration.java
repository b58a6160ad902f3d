/*
 * Registers and unregisters this app's device with a remote server, keeping the registration flag
 * in a private preferences file and tenant and invite data on a shared Device object.
 * sharedInstance keeps a single instance in a static field, and its constructor first seeds the
 * private preferences from the default ones. beginRegistration, beginSilentEnrollWithTenantId and
 * beginUnregistering each run HTTP calls through sendMessage on an AsyncTask thread, then update
 * the cached tenant, short code and needs-registration flag. Each then broadcasts the raw
 * response, or "FAILED" on any exception, as an Intent whose action is the package-prefixed
 * constant. Listeners added here receive JSON passed to notifyListeners.
 */
package com.tormetia.appregistration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tormetia.appregistration.constant.Constants;
import com.tormetia.appregistration.http.HttpRequest;
import com.tormetia.appregistration.listener.NotificationListener;
import com.tormetia.appregistration.model.Device;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AppRegistration {
    
    private final String TAG = "AppRegistration";
    
    /**
     * These actions are not final because the constructor prepends the package name to them, so a
     * receiver that read the value before the first sharedInstance call would not match the
     * broadcast.
     */
    public static String NOTIFICATION_REG_FINISHED = "com.tormetia.appregistration.FINISHED_REGISTRATION";
    public static String NOTIFICATION_UN_REG_FINISHED = "com.tormetia.appregistration.FINISHED_UN_REGISTRATION";
    public static final String NOTIFICATION_MESSAGE = "message";

    private static final String ENDPOINT_REGISTRATION = "/appregistration";

    private static final String KEY_ENROLL = "EnrollDeviceInvite";
    private static final String KEY_PAYLOAD = "payload";
    private static final String KEY_STATUS = "status";
    private static final String KEY_REGISTERED = "registered";
    private static final String KEY_TENANT_HANDLE = "tenantHandle";
    private static final String KEY_TENANT_ID = "tenantid";
    
    /**
     * TENANT and TENANT_ID reuse the server's JSON field names, so the same strings key the
     * preferences, the Device properties and the payload fields read in setTenant.
     */
    private final String NEEDSREG = "moki_needs_reg";  //pref key for if app needs registration
    private final String TENANT = KEY_TENANT_HANDLE;
    private final String TENANT_ID = KEY_TENANT_ID;
    private final String SHORT_CODE = "moki_short_code";
    private final String INITIALIZE = "moki_init";

    private static AppRegistration sharedInstance;

    /**
     * Held by each beginRegistration task for its whole background run, so two registrations run
     * one after the other; the unregister and silent-enroll tasks do not take it.
     */
    private static final Object regLock = new Object();

    private Context context;
    private Device device = null;
    private SharedPreferences sharedPrefs;
    private boolean reachable;
    private String tenantHandle;
    private String tenantId;
    private String shortCode;
    private ArrayList<NotificationListener> listeners;
    private String appToken;

    /**
     * Only the first call builds the instance; later calls return it and ignore both arguments, so
     * a different token passed later is not applied.
     */
    public static AppRegistration sharedInstance(String apptoken, Context context) {
        if (sharedInstance == null) {
            sharedInstance = new AppRegistration(apptoken, context);
            sharedInstance.appToken = apptoken;
        }
        return sharedInstance;
    }

    private AppRegistration(String apptoken, Context context) {
        super();
        NOTIFICATION_REG_FINISHED = context.getPackageName()+NOTIFICATION_REG_FINISHED;
        NOTIFICATION_UN_REG_FINISHED = context.getPackageName()+NOTIFICATION_UN_REG_FINISHED;

        this.device = Device.sharedInstance(context);
        this.context = context;
        listeners = new ArrayList<NotificationListener>();

        // A MODE_PRIVATE file named after the package, separate from the default preferences that
        // transferValidPrefs reads.
        sharedPrefs = context.getSharedPreferences(context.getPackageName() + "mokimanage", Context.MODE_PRIVATE);

        // Must run after sharedPrefs is assigned, since it writes into that file.
        transferValidPrefs(context);

        initializeSettings();
    }

    /**
     * Check to see if the default applications shared preferences are established. If they are,
     * copy these values over into our shared preferences file where ours are not yet set,
     * such as tenant codes, etc.
     * @param context context used to read the default shared preferences
     */
    private void transferValidPrefs(Context context) {
        String[] keys = new String[] {
                TENANT,
                TENANT_ID,
                SHORT_CODE
        };

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        for(int i = 0; i < keys.length; i++) {
            String val = defaultPrefs.getString(keys[i], null);
            // Empty default values are skipped, and a key already present in ours, even as an
            // empty string, is never overwritten: a default of "acme" is copied when our key is
            // absent, but not when ours holds "".
            if(val != null && val.length() > 0) {
                // Only use default if ours isn't already found
                if(sharedPrefs.getString(keys[i], null) == null) {
                    editor.putString(keys[i], val);
                }
            }
        }
        editor.commit();
    }

    /*
     * Background Registration
     */
    public void beginRegistration(String shortcode) {
        beginRegistration(shortcode, null);
    }

    /*
     * Background Registration
     */
    public void beginRegistration(String shortcode, String deviceName) {
        // Stored before the task starts so that getTenant and registerApp, which read
        // getShortCode(), see this code.
        setShortCode(shortcode);
        new AsyncTask<Void, Void, String>() {

            protected String doInBackground(Void... param) {
                synchronized (regLock) {
                    String udid = Device.getDeviceId(context);
                    Log.i(TAG, "Registering With Code: " + shortcode + " UDID: " + udid);
                    String output = "";

                    try {
                        // getTenant returns "" when the server answered with an invite and the
                        // tenant was stored; any other response is treated as an existing
                        // registration.
                        output = getTenant(udid, device);

                        // Tenant fetched successful, let's go ahead and register
                        if (output.equals("")) {
                            if (deviceName != null) {
                                device.setNickName(deviceName);
                            }

                            output = registerApp(udid, appToken, getTenantHandle(), getShortCode(), device);
                            Log.i(TAG, "RegisterApp Response: " + output);
                            // A body that is not JSON throws here and falls into the catch, which
                            // clears the short code and tenant and reports "FAILED".
                            JSONObject registrationResult = new JSONObject(output);

                            String status = registrationResult.optString(KEY_STATUS);
                            JSONObject payload = registrationResult.optJSONObject(KEY_PAYLOAD);
                            // A status other than "registered" leaves the flag unchanged, but the
                            // server's text is still broadcast.
                            if (status != null && status.equals(KEY_REGISTERED)) {
                                setNeedsReg(false);
                            }
                        } else {
                            // Already registered
                            setNeedsReg(false);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "Error registering", e);
                        unregister();
                        output = "FAILED";
                    }

                    return output;
                }
            }

            // Runs on the main thread after doInBackground, so the broadcast carries the returned
            // string: either the server body or "FAILED".
            protected void onPostExecute(String response) {
                sendNotification(NOTIFICATION_REG_FINISHED, response);
            }
        }.execute();
    }

    public void beginUnregistering() {
        new AsyncTask<Void, Void, String>() {

            protected String doInBackground(Void... param) {
                String udid = device.deviceId(context);
                Log.i(TAG, "Un-Registering With Code: " + shortCode + " UDID: " + udid);
                String output = "";

                try {
                    // The server call runs first and marks the app as needing registration; only
                    // then are the local short code and tenant cleared. If the call throws, the
                    // local data is cleared anyway.
                    output = unregister(udid);
                    unregister();
                } catch (Exception e) {
                    Log.e(TAG, "Error un-registering", e);
                    unregister();
                    output = "FAILED";
                }

                return output;
            }

            protected void onPostExecute(String response) {
                sendNotification(NOTIFICATION_UN_REG_FINISHED, response);
            }
        }.execute();
    }

    public void beginSilentEnrollWithTenantId(final String tenantId) {
        new AsyncTask<Void, Void, String>() {

            protected String doInBackground(Void... param) {
                String udid = device.deviceId(context);
                Log.i(TAG, "Registering With Code: " + shortCode + " UDID: " + udid);
                String output = "";

                try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put(Constants.TOKEN, appToken);
                    params.put(Constants.DEVICE_UDID, udid);
                    params.put(KEY_TENANT_ID, tenantId);
                    // The device JSON goes as the request body, while the params carry the token,
                    // the UDID and the given tenant id.
                    output = sendMessage(ENDPOINT_REGISTRATION, "PUT", params, device.getDevice().toString());

                    JSONObject enrollResult = new JSONObject(output);
                    String status = enrollResult.optString(KEY_STATUS);
                    JSONObject payload = enrollResult.optJSONObject(KEY_PAYLOAD);
                    // Example:
                    // {"status":"registered","payload":{"tenantHandle":"h","tenantid":"7"}} stores
                    // handle "h" and id "7"; a missing payload makes setTenant clear both.
                    if (status != null && status.equals(KEY_REGISTERED)) {
                        setTenant(payload);
                        setNeedsReg(false);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Error registering", e);
                    unregister();
                    output = "FAILED";
                }

                return output;
            }

            protected void onPostExecute(String response) {
                sendNotification(NOTIFICATION_REG_FINISHED, response);
            }
        }.execute();
    }

    private String getTenant(String udid, Device device) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("shortCode", getShortCode());
        params.put(Constants.DEVICE_UDID, udid);

        String response = sendMessage(ENDPOINT_REGISTRATION, "GET", params, null);
        // The raw response is recorded on the device before parsing, so it is kept even if it is
        // not valid JSON.
        device.addRegistrationDetails(response);

        JSONObject enrollObj = new JSONObject(response);
        if (enrollObj.has(KEY_ENROLL)) {
            JSONObject payload = enrollObj.optJSONObject(KEY_ENROLL);
            setTenant(payload);
            response = "";
        }
        return response;
    }

    private String registerApp(String udid, String appToken, String tenant, String invite,
                               Device dev) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(Constants.TOKEN, appToken);
        params.put(Constants.DEVICE_UDID, udid);
        // The tenant handle is sent under the parameter "tenant" (Constants.TENANT), not under the
        // "tenantHandle" key used for storage.
        params.put(Constants.TENANT, tenant);
        params.put("shortCode", invite);

        return sendMessage(ENDPOINT_REGISTRATION, "PUT", params, dev.getDevice().toString());
    }

    private String unregister(String udid) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(Constants.TOKEN, appToken);
        params.put(Constants.DEVICE_UDID, udid);
        // getTenantId falls back to the device's stored tenant id when none is held.
        params.put(Constants.TENANT_ID, getTenantId());
        String response = sendMessage(ENDPOINT_REGISTRATION, "DELETE", params, device.getDevice()
                .toString());
        // Set only when the DELETE returned; an exception from sendMessage skips it.
        setNeedsReg(true);
        return response;
    }

    /**
     * Local-only reset: empties the short code and both tenant fields, in memory and on the saved
     * device, without contacting the server.
     */
    private void unregister() {
        setShortCode("");
        setTenant(null);
    }

    /**
     * Any receiver registered for the action gets the broadcast; the response text travels in the
     * "message" extra.
     */
    public void sendNotification(String notification, String message) {
        Intent intent = new Intent();
        intent.setAction(notification);
        intent.putExtra(NOTIFICATION_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    public String sendMessage(String directory, String method,
                              HashMap<String, String> params, String message) throws Exception {
        return sendMessage(directory, method, params, null, message);
    }

    /*
     * Send the message to the MokiManage server.
     */
    public String sendMessage(String directory, String method,
                              HashMap<String, String> params,
                              HashMap<String, String> properties,
                              String message) throws Exception {
        // properties come before params in HttpRequest.sendRequest's argument order. The URL is
        // the stored base URL with the directory appended.
        String response = HttpRequest.sendRequest(getUrl() + directory, method, properties, params,
                message);
        return response;
    }

    public boolean needsReg() {
        // Defaults to true, so a fresh install reports that registration is needed until a
        // registration succeeds.
        boolean ret = sharedPrefs.getBoolean(NEEDSREG, true);
        return ret;
    }

    private void setNeedsReg(boolean needsreg) {
        sharedPrefs.edit().putBoolean(NEEDSREG, needsreg).commit();
    }

    public String getTenantHandle() {
        // A null or empty handle falls back to the Device's value, and the result is cached; after
        // unregister() sets "", the next call re-reads the device, which setTenant has also
        // cleared.
        if (tenantHandle == null || (tenantHandle != null && tenantHandle.equals(""))) {
            tenantHandle = device.getTenantHandle();
        }
        
        return tenantHandle;
    }

    public String getTenantId() {
        if (tenantId == null || tenantId.equals("")) {
            // Null or empty falls back to the device's stored tenant id.
            tenantId = device.getTenantId();
        }
        
        return tenantId;
    }

    private void setTenant(JSONObject tenant) {

        if (tenant == null) {
            device.addProperty(TENANT, "");
            device.addProperty(TENANT_ID, "");
            tenantHandle = "";
            tenantId = "";
        } else {
            // optString yields "" for a missing key, so a payload without these fields clears them
            // rather than throwing.
            device.addProperty(TENANT, tenant.optString(TENANT));
            device.addProperty(TENANT_ID, tenant.optString(TENANT_ID));
            tenantHandle = tenant.optString(TENANT);
            tenantId = tenant.optString(TENANT_ID);
        }

        device.save();
    }

    public String getShortCode() {
        // Only null triggers the device lookup; the empty string set by unregister() is returned
        // as is rather than re-read.
        if (shortCode == null) {
            shortCode = device.getInviteCode();
        }
        return shortCode;
    }

    private void setShortCode(String sc) {
        device.addProperty("invitationcode", sc);
        device.save();
        shortCode = sc;
    }

    public String getAppToken() {
        return appToken;
    }

    private void initializeSettings() {
        // Writes the flag on the first construction only; later instances find it set and do
        // nothing.
        boolean isInit = sharedPrefs.getBoolean(INITIALIZE, false);
        if (!isInit) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(INITIALIZE, true);
            editor.commit();
        }
    }

    public boolean isRegistered() {
        return device.isRegistered();
    }

    public String getUrl() {
        // Reads "baseurl" from the private file; when it is absent, the directory alone becomes
        // the request URL.
        return sharedPrefs.getString("baseurl", "");
    }

    /**
     * Add a listener to receive notifications from MokiManage.
     * <p/>
     * To receive notices as they arrive, the app must setup and register as a listener. This is
     * done by creating a class that implements the NotificationListener interface, creating an
     * instance of that class and calling the addNotificationListener method.
     * The listener's receivedNotification method will be called any time relevant notifications are
     * received and the app is running.
     *
     * @param listener an object that listens and responds to notifications from MokiManage
     */
    public void addNotificationListener(NotificationListener listener) {
        synchronized (listeners) {
            // contains uses equals, so a listener added twice is kept once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * A listener can stop receiving notifications by calling this method with itself as the
     * parameter.
     *
     * @param listener an object that listens and responds to notifications from MokiManage
     */
    public void removeNotificationListener(NotificationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Sends notification JSON to all listeners and drops those that ask to be removed.
     *
     * @param notification JSON set of instructions
     */
    public void notifyListeners(JSONObject notification) {
        synchronized (listeners) {
            ArrayList<NotificationListener> listenersToRemove = new ArrayList<NotificationListener>();

            // Callbacks run while the lock is held, over a copy of the list, so a listener may add
            // or remove listeners from inside receivedNotification.
            for (NotificationListener listener : new ArrayList<NotificationListener>(listeners)) {
                listener.receivedNotification(notification);
                if (listener.shouldRemoveListener()) {
                    listenersToRemove.add(listener);
                }
            }
            // Removal happens after the loop, so iteration over the copy is not disturbed.
            if (listenersToRemove.size() > 0) {
                listeners.removeAll(listenersToRemove);
            }
        }
    }
}
