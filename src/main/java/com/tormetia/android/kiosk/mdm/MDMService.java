/*
 * Talks to a device-management server over HTTP, with every endpoint appended to a base URL kept
 * in a private preferences file. Enrollment runs authDevice, which on a SUCCESS status calls
 * addDevice; addDevice stores the returned token on the Device and in the default preferences.
 * sendCommand and getManagedApps send that token, and getManagedApps turns each server entry into
 * a ManagedApp, downloading its icon. sendIdle and sendActionAcknowledged PUT a status payload and
 * pass any next action in the reply to the MDMAction given to setAction, so setAction must be
 * called before either one.
 */
package com.tormetia.android.kiosk.mdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tormetia.android.kiosk.ApplicationContext;
import com.tormetia.android.kiosk.R;
import com.tormetia.android.kiosk.models.ManagedApp;
import com.tormetia.android.kiosk.system.ApplicationManager;
import com.tormetia.android.kiosk.utils.MyLog;
import com.tormetia.appregistration.http.HttpRequest;
import com.tormetia.appregistration.model.Device;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * communicates with MDM server: enrollment, status reports and managed app lists
 *
 */
public class MDMService {
    /**
     * Public action names that getExtras matches to choose which app list goes into an
     * acknowledged status report.
     */
    public static final String ACTION_QUERY_APPS = "query_app_list";
    public static final String ACTION_QUERY_MANAGED_APPS = "query_managed_app_list";
    private final String VALUE_IS_SYSTEM_APP = "isSystemApp";
    private final String VALUE_ACTION = "action";
    private final String VALUE_ARTWORK = "artworkUrl60";
    /**
     * Sent as the id query parameter by getManagedApps to ask the device API for the app list.
     */
    private final String ACTION_GET_APPS =".WhiteListApk";

    /**
     * Message types for authDevice: Authenticate for check-in, CheckOut for check-out.
     */
    private final String VALUE_AUTHENTICATION = "Authenticate";
    private final String VALUE_BLOB_INFO = "blobInfo";
    private final String VALUE_BLOB_KEY = "blobKey";
    private final String VALUE_BUNDLE= "bundle-version";
    private final String VALUE_BUNDLE_SIZE = "BundleSize";
    private final String VALUE_CHECKOUT = "CheckOut";
    /**
     * Version given to every parsed app before extendedInfo can replace it, so apps with only
     * blobInfo keep this value.
     */
    private final String VALUE_DEFAULT_VERSION = "N/A";
    private final String VALUE_DICT = "dict";
    private final String VALUE_DYNAMIC_SIZE = "dynamicSize";
    private final String VALUE_ENT_ICON = "enterpriseIconURL";
    private final String VALUE_ENT_TITLE = "enterpriseTitle";
    private final String VALUE_EXT_INFO = "extendedInfo";
    private final String VALUE_FILE_NAME = "fileName";
    private final String VALUE_ID = "id";
    private final String VALUE_INSTALLED_APPS = "InstalledApplicationList";
    private final String VALUE_INVITATION_CODE = "invitationcode";
    private final String VALUE_KEY = "key";
    private final String VALUE_MANAGED_APK = "ManagedAPK";
    private final String VALUE_MANAGED_APPS = "ManagedApplicationList";
    private final String VALUE_MANAGEMENT_FLAGS = "ManagementFlags";
    private final String VALUE_MESSAGE_TYPE = "messageType";
    private final String VALUE_NAME = "Name";
    private final String VALUE_IDENTIFIER = "Identifier";
    private final String VALUE_NOTIFY = "notify";
    private final String VALUE_PLIST = "plist";
    private final String VALUE_QUERY_RESPONSE = "QueryResponses";
    private final String VALUE_RESULTS = "results";
    private final String VALUE_SHORT_CODE = "shortCode";
    private final String VALUE_SHORT_VERSION = "ShortVersion";
    private final String VALUE_STATUS_CAP_S = "Status";
    private final String VALUE_VERSION1 = "Version";
    private final String VALUE_STATUS = "status";
    private final String VALUE_STRING = "string";
    private final String VALUE_TENANT_ID = "tenantID";
    private final String VALUE_TITLE = "title";
    private final String VALUE_TOKEN_ID = "tokenid";
    private final String VALUE_TRACK_NAME = "trackName";
    private final String VALUE_UDID = "UDID";
    private final String VALUE_VERSION = "version";


    /**
     * Paths appended to getBaseUrl; the download path ends in a query key, so parseBlobInfo
     * appends the blob key straight after it.
     */
    private final String ENDPOINT_DEVICE_API = "/deviceapi/managedevice",
        ENDPOINT_DOWNLOAD = "/download?blobkey=",
        ENDPOINT_ENROLL = "/androidenroll",
        ENDPOINT_MANAGE = "/androidmanage";
    /**
     * Managed is the Status written for each entry of the managed app list; SUCCESS is the only
     * enrollment status authDevice accepts.
     */
    private final String STATUS_MANAGED = "Managed" ,
            STATUS_SUCCESS = "SUCCESS";
    /**
     * Receives the next action named in idle or acknowledged replies; it stays null until
     * setAction is called.
     */
    private MDMAction action;
    final private String TAG = "MDMService";
    
    public MDMService()
    {
    	
    }

    // every call takes its own context, so nothing is kept from this one
    public MDMService(final Context context)
    {
    }

    /**
     * adds device to MDM server (considered enrollment)
     *
     * @param device - Device to be added
     * @param checkout - checkout device (unenroll)
     * @param context - context for files, etc.
     * @return - returns an error message, if present, otherwise returns empty string
     * @throws Exception
     */
    public String addDevice(final Device device
    		, final boolean checkout, final Context context
            ) throws Exception {

        // Builds a TokenUpdate message and merges in every key of the device data, so a data key
        // named messageType or tenantID replaces the value put before the loop.
        Log.i(TAG ,"addDevice checkout: " + checkout);
        JSONObject json = new JSONObject();
        json.put(VALUE_MESSAGE_TYPE, "TokenUpdate");
        json.put(VALUE_TENANT_ID, device.getTenantId());
        String error = "";
        JSONObject deviceProps = device.getData();
        Iterator<?> keys = deviceProps.keys();
        String key;
        while( keys.hasNext() ) {
            key = (String)keys.next();
            json.put(key, deviceProps.get(key));
        }

        String url = getBaseUrl(context) + ENDPOINT_ENROLL;
        String response = HttpRequest.sendRequest(url, "PUT", null, null, json.toString());
        // the response carries the device token, so its content is not logged
        MyLog.i(TAG, (checkout?"Check-out":"Check-in") + " Response received");
        // A reply that is not a JSON object throws here and leaves addDevice; authDevice catches
        // that and returns its generic message.
        JSONObject resp = new JSONObject(response);
        // An error key takes precedence; with no error, an empty or missing token gives the retry
        // message and nothing is saved.
        if (!resp.has("error")) {
            if(resp.optString("token").length() > 0) {
                device.setApiToken(resp.optString("token"));
                device.save();
                // The same token is kept in both the Device and the default preferences under
                // "token"; commit writes synchronously before the method returns.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("token", resp.optString("token")).commit();
            } else {
                error = "No Managed device token was returned.  Please wait 15 seconds and try again.";
            }
        } else {
            error = resp.getString("error");
        }
        return error;
    }
    
    /**
     * authorization for enroll (check-in) and checkout
     * 
     * @param device - added device
     * @param checkout - whether the device is checked out (unenrolled)
     * @return - message indicating any possible errors
     */
    public String authDevice(final Device device, final boolean checkout
    		, final Context context) {
    	// Returned unchanged whenever the reply has no status or a status other than SUCCESS.
    	String error = "error authorizing device";
        Log.i(TAG ,"authDevice checkout: " + checkout);
        try {
            JSONObject json = new JSONObject();
            json.put(VALUE_MESSAGE_TYPE, checkout?VALUE_CHECKOUT:VALUE_AUTHENTICATION);
            // getString throws if the device data has no UDID, which ends in the catch block
            // below.
            json.put(VALUE_UDID, device.getData().getString(VALUE_UDID));
            json.put(VALUE_TENANT_ID, device.getTenantId());
            json.put(VALUE_INVITATION_CODE, device.getInviteId());
            
            String url = getBaseUrl(context) + ENDPOINT_ENROLL;
            String response = HttpRequest.sendRequest(url, "PUT", null, null, json.toString());
            
            MyLog.i(TAG, (checkout?"Check-out":"Check-in") + " Response: " + response);
            JSONObject resp = new JSONObject(response);
            // Only a successful non-checkout authentication goes on to addDevice; a successful
            // check-out returns no error. Any status other than SUCCESS returns the initial
            // "error authorizing device" message unchanged.
            if( resp.has(VALUE_STATUS) &&
            		resp.optString(VALUE_STATUS).equals(STATUS_SUCCESS)) {
                // On check-in the result is addDevice's message, so the empty string means the
                // token was stored; on check-out no token request is made.
                error = checkout ? "" : addDevice(device, checkout, context);
            }
        } catch (Exception e) {
            MyLog.e(TAG, "Error " + (checkout?"checking out":"authorizing") + " device", e);
            // Any failure, including one thrown inside addDevice, collapses to this one message;
            // details appear only in the log.
            error = "error authorizing device";
        }
        return error;
    }

    /**
     * builds device payload JSONObject
     *
     * @param device
     * @param status
     * @param commandUUID
     * @param extraData
     * @return
     * @throws Exception
     */
    private JSONObject buildPayload(final Device device, final String status
    		, final String commandUUID
    		, final Map<String, Object> extraData) throws Exception {
        // Extra entries are put after UDID and Status, so an extras key with either name replaces
        // them; CommandUUID goes in last and only when non-null.
        JSONObject json = new JSONObject();
        json.put(VALUE_UDID, device.getData().getString(VALUE_UDID));
        json.put(VALUE_STATUS_CAP_S, status);
        if(extraData != null) {
            for(String key : extraData.keySet()) {
                json.put(key, extraData.get(key));
            }
        }
        if(commandUUID != null) {
            json.put("CommandUUID", commandUUID);
        }
        return json;
    }

    /**
     * reports any installed apps on the device
     *
     * @return
     * @throws Exception
     */
    private JSONArray getAppList() throws Exception {
        // Reads installed apps through the application-wide context rather than a caller's, and
        // keeps the order the list comes back in.
        Context context = ApplicationContext.getContext();
        JSONArray apps = new JSONArray();
        for(ManagedApp mApp : ApplicationManager.getInstalledAppList(context) ) {
            JSONObject app = new JSONObject();
            app.put(VALUE_IDENTIFIER, mApp.getPackageName());
            app.put(VALUE_NAME, mApp.getName());
            app.put(VALUE_SHORT_VERSION, mApp.getVersionCode()); 
            app.put(VALUE_VERSION1, mApp.getVersion());
            apps.put(app);
        }
        return apps;
    }

    private String getBaseUrl(Context context) {
        // Preferences file named by the package name followed by "mokimanage"; with no stored
        // baseurl, each request URL is just the endpoint path.
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "mokimanage",
                Context.MODE_PRIVATE);
        String url = prefs.getString("baseurl", "");
        Log.i(TAG , "base url is " + url);
        return url;
    }

    /**
     * GETs the enroll endpoint with the shortCode query parameter and returns the raw body without
     * parsing or checking for an error key.
     */
    public String getDetails(String shortCode, Context context) throws Exception {
        Log.i(TAG,"getDetails");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(VALUE_SHORT_CODE, shortCode);
        String url = getBaseUrl(context) + ENDPOINT_ENROLL;
        String response = HttpRequest.sendRequest(url, "GET", null, params, null);
        return response;
    }

    /**
     * build the device extra payload - used for status only
     *
     * @param action
     * @param device
     * @return
     * @throws Exception
     */
    private Map<String, Object> getExtras(final String action
    		, final Device device) throws Exception {
        // "query" and "query_ext" both attach the full device data; any other action gives an
        // empty map, so the report carries only UDID, Status and any CommandUUID.
        Map<String, Object> extras = new HashMap<String, Object>();
        if(action.equals("query_ext") || action.equals("query") ) {
            extras.put(VALUE_QUERY_RESPONSE, device.getData());
        } else if(action.equals(ACTION_QUERY_APPS)) {
            extras.put(VALUE_INSTALLED_APPS, getAppList());
        } else if(action.equals(ACTION_QUERY_MANAGED_APPS)) {
            extras.put(VALUE_MANAGED_APPS, getManagedAppList());
        }
        return extras;
    }

    /**
     * Keyed by package name, so two managed apps with the same package leave one entry, the later
     * one; every entry gets flags 0 and Status Managed.
     */
    private JSONObject getManagedAppList() throws Exception {
        Context context = ApplicationContext.getContext();
        JSONObject apps = new JSONObject();
        for(ManagedApp mApp : ApplicationManager.getManagedAppList(context) ) {
            JSONObject app = new JSONObject();
            app.put(VALUE_MANAGEMENT_FLAGS, 0);
            app.put(VALUE_STATUS_CAP_S, STATUS_MANAGED);
            apps.put(mApp.getPackageName(), app);
        }
        return apps;
    }

    /**
     * acquire a list of apps from the MDM server
     * 
     * @param device
     * @param context
     * @throws Exception
     */
    public ArrayList<ManagedApp> getManagedApps(final Device device, final Context context)
            throws Exception {

        // A missing ManagedAPK array throws out of the method, but a failure on one entry is
        // logged and skipped, so the other apps are still returned.
        ArrayList<ManagedApp> apps = new ArrayList<ManagedApp>();
        
        HashMap<String, String> params = new HashMap<String, String>();
        // The token comes from addDevice; with no token stored the request still goes out with
        // whatever getApiToken returns.
        params.put(VALUE_TOKEN_ID, device.getApiToken());
        params.put(VALUE_ID, ACTION_GET_APPS);
        
        final String url = getBaseUrl(context) + ENDPOINT_DEVICE_API;
        final String response = HttpRequest.sendRequest(url, "GET", null, params, null);
        
        JSONObject resp = new JSONObject(response);
        JSONArray jsonApps = resp.getJSONArray(VALUE_MANAGED_APK);

        for (int i = 0; i < jsonApps.length(); i++) {
            try {
                JSONObject app = jsonApps.getJSONObject(i);
                ManagedApp mApp = parseApp(app, context);
                if (mApp != null) {
                    apps.add(mApp);
                }
            } catch (Exception e) {
                MyLog.e(TAG, "Error parsing managed app", e);
            }
        }
        return apps;
    }

    /**
     * loads image from server
     * 
     * @param url
     *            - url used to load the image
     * @return
     * @throws Exception
     */
    private Drawable loadImage(final String url) throws Exception {
        // An empty URL, which optString gives for a missing key, yields the bundled default icon
        // without network access.
        Drawable drawable;
        if (url.equals("")) {

            drawable = ApplicationContext.getContext().getResources()
                    .getDrawable(R.drawable.default_app_icon);

        } else {
            InputStream inputStream;
            // Opens a connection and downloads on the calling thread, so getManagedApps, which
            // reaches this through parseApp, must run off the Android main thread.
            inputStream = new URL(url).openConnection().getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            drawable = new BitmapDrawable(ApplicationContext.getContext()
                    .getResources(), bmp);
        }

        return drawable;
    }

    /**
     * Creates ManagedApp object for the JSONObject parameter.
     * @param json
     * @param context
     * @return
     * @throws Exception
     */
    private ManagedApp parseApp(JSONObject json, final Context context) throws Exception {
        // Top-level fields are read first, then extendedInfo wins over blobInfo and only one of
        // them is applied. For example, enterpriseTitle "A" with extendedInfo results trackName
        // "B" ends named "B", and its icon is downloaded twice.
        ManagedApp app = new ManagedApp();
        app.setImage(loadImage(json.optString(VALUE_ENT_ICON)));
        app.setVersion(VALUE_DEFAULT_VERSION);
        app.setName(json.optString(VALUE_ENT_TITLE));
        app.setFileName(json.optString(VALUE_FILE_NAME));
        app.setIsSystemApp(json.optBoolean(VALUE_IS_SYSTEM_APP, false));
        if( json.has(VALUE_EXT_INFO)) {
            parseExtInfo(app, json);
        } else if( json.has(VALUE_BLOB_INFO) ){
            parseBlobInfo(app, json, context);
        }
        return app;
    }

    /**
     * parse needed blobinfo of app
     * 
     * @param app
     * @param json
     * @param context
     * @throws Exception
     */
    private void parseBlobInfo(ManagedApp app, JSONObject json, final Context context ) throws Exception {
        // blobInfo holds JSON as a string, so it is parsed a second time; the app's name is then
        // replaced by the blob's file name.
        String blob = json.optString(VALUE_BLOB_INFO);
        JSONObject blobInfo = new JSONObject(blob);
        // For blobKey "k" the URL becomes the base URL plus "/download?blobkey=k".
        app.setBlobUrl(getBaseUrl(context) + ENDPOINT_DOWNLOAD + blobInfo.optString(VALUE_BLOB_KEY));
        app.setFileName(blobInfo.optString(VALUE_FILE_NAME));
        app.setName(app.getFileName());
    }

    /**
     * parse extended Info element of result.  This can be an iTunes description or a plist
     * @param app
     * @param json
     * @throws Exception
     */
    private void parseExtInfo(ManagedApp app, JSONObject json) throws Exception {
        String ext = json.optString(VALUE_EXT_INFO);

        // Newlines are removed before parsing the nested JSON string.
        JSONObject extInfo = new JSONObject(ext.replace("\n", ""));
        JSONArray results = extInfo.optJSONArray(VALUE_RESULTS);
        JSONObject plist;
        JSONObject dict;
        JSONArray keys;
        JSONArray values;
        JSONObject result;
        String key;
        // Only the first search result is used, and its version, track name and artwork replace
        // the values set by parseApp.
        if (results != null && results.length() > 0) {
            result = results.getJSONObject(0);
            app.setVersion(result.optString(VALUE_VERSION));
            app.setName(result.optString(VALUE_TRACK_NAME));
            app.setImage(loadImage(result.optString(VALUE_ARTWORK)));
        } else {
            plist = extInfo.optJSONObject(VALUE_PLIST);
            if (plist != null) {
                dict = plist.optJSONObject(VALUE_DICT);
                if (dict != null) {
                    // key and string are parallel arrays, so index i of one pairs with index i of
                    // the other. For example key ["bundle-version","title"] with string
                    // ["1.2","Kiosk"] gives version 1.2 and name Kiosk; other keys are ignored.
                    keys = dict.optJSONArray(VALUE_KEY);
                    values = dict.optJSONArray(VALUE_STRING);
                    for (int i = 0; i < keys.length(); i++) {
                        key = keys.getString(i);
                        if (key.equals(VALUE_BUNDLE)) {
                            app.setVersion(values.getString(i));
                        } else if (key.equals(VALUE_TITLE)) {
                            app.setName(values.getString(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends 'acknowledged' status for the given 'action' and handles the next action returned by the server
     *
     * @param action - action returned from server
     * @param commandUUID
     */
    public void sendActionAcknowledged(final Context context, final String action
    		, final String commandUUID) {
    	try
    	{
	        // Uses the shared Device for this context rather than a passed-in one; the payload
	        // extras depend on which query action is being acknowledged.
	        final Device device = Device.sharedInstance(context);
	        
	        //---build payload information
	        Map<String, Object> payload = getExtras(action, device);
	        
	        //---send status of the 'action' provided
	        final String response = sendStatusSync(device, "acknowledged"
	        		, commandUUID, payload, context);
	        
	        MyLog.i(TAG, "Ack Response: " + response);
	        
	        //--- get the next action/command from the server
	        final JSONObject jResponse = new JSONObject(response);
	        // optString gives an empty string for missing fields, so a reply with no next command
	        // dispatches nothing.
	        final String newAction = jResponse.optString(VALUE_ACTION);
	        final String newCommandUUID = jResponse.optString("CommandUUID");
	        final String newPayload = jResponse.optString("payload");
	        // Dispatch needs both an action and a CommandUUID; the payload may be empty and is
	        // passed as a string.
	        if (!newAction.equals("") && !newCommandUUID.equals(""))
	            this.action.handleActionMessage(context, newAction
	            		, newCommandUUID, newPayload);
    	}
    	catch (Exception ex) {
			// Network, JSON and handler failures all end here, so the caller is never told whether
			// the acknowledgement reached the server.
			ex.printStackTrace();
		}
    }

    /**
     * sends a command to the MDM server
     * 
     * @param device
     * @param action
     * @param context
     * @return - Returns true if command was sent, returns false otherwise
     */
    public boolean sendCommand(final Device device, final String action, Context context) {
    	// Stays false unless a request was sent and its reply parsed as JSON with no error key.
    	boolean result = false;
        //---must have apiToken to send command
        if(device != null && device.getApiToken() != null && !device.getApiToken().equals("")) {
        	
        	//---prepares information for the command to be sent to MDM Server
        	try
        	{
        	// The token travels as a tokenid query parameter, while the body carries the action
        	// with notify set to true.
        	HashMap<String, String> params = new HashMap<String, String>();
	            params.put(VALUE_TOKEN_ID, device.getApiToken());
	            
	        	JSONObject json = new JSONObject();
	            json.put(VALUE_ACTION, action);
	            json.put(VALUE_NOTIFY, true);
	            
	            
	        	final String url = getBaseUrl(context) + ENDPOINT_DEVICE_API;
	        	
	        	//---sends command to MDM Server
	        	final String response = HttpRequest.sendRequest(url
	        			, "PUT", null, params, json.toString());
	        	MyLog.i(TAG, "Command Response: " + response);
	        	final JSONObject jResp = new JSONObject(response);
	            if (!jResp.has("error"))
	            {
	            	result = true;
	            }
	        	}
	        	catch (Exception ex) {
	        		// A failed request or unparseable reply leaves result false.
	        		MyLog.e(TAG, "Error sending command", ex);
				}
        } else {
        	result = false;
        }
        
        return result;
    }

    /**
     * sends idle command to the server
     */
    public void sendIdle(final Context context){
    	
    	try
    	{
	        // Reports idle status for the shared Device, then handles the reply the same way as
	        // sendActionAcknowledged.
	        final String response = sendIdle(Device.sharedInstance(context)
	        		, context);
	
	        MyLog.i(TAG, "Idle Resp: " + response);
	        final JSONObject jResponse = new JSONObject(response);
            
	        final String newAction = jResponse.optString(VALUE_ACTION);
            final String newCommandUUID = jResponse.optString("CommandUUID");
            final String newPayload = jResponse.optString("payload");
            // As in sendActionAcknowledged, only a reply naming both an action and a CommandUUID
            // reaches the handler.
            if (!newAction.equals("") && !newCommandUUID.equals(""))
                action.handleActionMessage(context, newAction
                		, newCommandUUID, newPayload);
    	}
    	catch (Exception ex) {
			// Failures here, including one thrown by the handler, are printed and not rethrown.
			ex.printStackTrace();
		}

    }

    private String sendIdle(final Device device, final Context context)
            throws Exception {
        // No CommandUUID and an empty extras map, so the idle body holds just UDID and Status
        // "idle".
        return sendStatusSync(device, "idle", null, new HashMap<String, Object>(), context);
    }

    private String sendStatusSync(final Device device
    		, final String status, final String commandUUID
    		, final JSONObject postData, final Context context) throws Exception {
        // The tenant handle goes as the tenant query parameter; status and commandUUID are already
        // inside postData when called from the overload below.
        HashMap<String, String> params = new HashMap<String, String>();
        //---get tenant handle
        params.put("tenant", device.getTenantHandle());
        final String url = getBaseUrl(context) + ENDPOINT_MANAGE;
        return HttpRequest.sendRequest(url, "PUT"
        		, null, params, postData.toString());
    }

    private String sendStatusSync(final Device device, final String status
    		, final String commandUUID, final Map<String, Object> payload
    		, final Context context) throws Exception {
        // Turns status, command id and extras into the JSON body, then sends it through the
        // overload above.
        JSONObject data = buildPayload(device, status
        		, commandUUID, payload);
        return sendStatusSync(device, status, commandUUID
        		, data, context);
    }

    /**
     * Sets the handler that sendIdle and sendActionAcknowledged call with the next action from the
     * server.
     */
    public void setAction(MDMAction action) {
        this.action = action;
    }
}
