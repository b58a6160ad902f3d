/*
 * Holds the device's registration record as a single JSONObject, reached through a lazily created
 * singleton. On construction, refresh loads the record from the package-named ".mdmDevice" file
 * or, if nothing is read, builds it from build, telephony, storage and Wi-Fi details through
 * initializeDevice. Getters and setters work on that object in memory; addRegistrationDetails and
 * setApiToken call save, which writes only when deviceFileExists finds the file. A random UUID
 * kept in a separate "id" file serves as the device identifier.
 */
package com.tormetia.appregistration.model;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tormetia.appregistration.util.FileIO;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a device
 */
public class Device
{
    public static final String APPS_TAG = "getappstokentag";

    private final static String TAG = "Device";

    private final static String META = "meta";
    private final static String LAST_START_TIME = "lastStartTime";
 
    /**
     * Cache for deviceId(Context); it stays null until that method first runs.
     */
    private String deviceId = null;

	private Context context;
	
	/**
	 * Volatile so the double-checked locking in sharedInstance never hands out a partly
	 * constructed Device.
	 */
	private static volatile Device sharedInstance;
	
	private static final Object lock = new Object();
	
// ================================================================================================
//  Private Constants - Invite Keys
//	Keys in the invite received after registration with gateway
// ================================================================================================
	
	private final String DEVICE_INVITE 		= "EnrollDeviceInvite";
	/**
	 * These keys are read from the invite object and reused unchanged as keys in data, so the
	 * getters find what addRegistrationDetails stored.
	 */
	private final String INVITE_ID 			= "id";
	private final String TENANT_ID 			= "tenantid";
    private final String TENANT_HANDLE      = "tenantHandle";
	private final String COMPANY_NAME 		= "tenantcompanyname";
	private final String FIRST_NAME 		= "firstname";
	private final String LAST_NAME 			= "lastname";
	private final String INVITE_CODE 		= "invitationcode"; 
	private final String INVITE_NAME 		= "invitedbyname";
	private final String DEVICE_NAME		= "title";
	private final String API_TOKEN 			= "token";
	private final String REGISTERED		= "registered";
	
	
// ================================================================================================
//  Private Class Properties
// ================================================================================================
	
	private JSONObject data;

// ================================================================================================
//  Public Class Methods
// ================================================================================================
	
	private Device(Context context) {
		// The context has to be set before refresh, because refresh and the FileIO calls it makes
		// need it.
		this.context = context;
		refresh();
	}
	
    /**
     * Double-checked locking: only the context from the first call is kept, and contexts passed
     * later are ignored.
     */
    public static Device sharedInstance(Context context) {

        if(sharedInstance == null) {
            synchronized(lock) {
                if(sharedInstance == null) {
                    sharedInstance = new Device(context);
                }
            }
        }

        return sharedInstance;
    }
	
	/**
	 * Deletes the stored record and rebuilds data from the hardware alone, so every registration
	 * field is lost; a JSONException is only printed.
	 */
	private void unregister() {
		FileIO.deleteFile(context, context.getPackageName() + ".mdmDevice");

		try {
			initializeDevice();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Caches the id on this instance. Exceptions are swallowed, so if reading the "id" file
     * throws, the cache stays null and null is returned.
     */
    public String deviceId(Context context)
    {
    	try
    	{
	    	if (deviceId == null)
	    	{
	    		deviceId = FileIO.readFromFile(context, "id");
	
	    		if (deviceId == null || deviceId.length() == 0)
	    		{
	    			deviceId = UUID.randomUUID().toString();
	                
	                FileIO.saveToDisc(deviceId.getBytes(), "id", context);
	    		}
	    	}
    	}catch(Exception e){}
    	
        return deviceId;
    }
    
    /**
     * Static and uncached: each call reads the "id" file again and writes a new random UUID when
     * the file is missing or empty.
     */
    public static String getDeviceId(Context context)
    {
    	String deviceId = null;
    	try{
    		byte[] deviceIdBytes = FileIO.retrieveFromDisc("id", context);
    		if(deviceIdBytes!=null && deviceIdBytes.length>0)
            {
    			deviceId = new String(deviceIdBytes);
            }   		
    	}catch(Exception e){}
    	
    	if(deviceId==null || deviceId.length()==0)
    	{
    		deviceId = UUID.randomUUID().toString();
    		FileIO.saveToDisc(deviceId.getBytes(), "id", context);
    	}
    	
    	return deviceId;
    }
	
	/**
	 * Replaces data completely, so any invite, token or metadata fields held before are discarded.
	 */
	private void initializeDevice() throws JSONException  {
		data = new JSONObject();
		
	    String AndroidVersion = android.os.Build.VERSION.RELEASE; 
	    String Model = android.os.Build.MODEL; 
	    TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = tMgr.getLine1Number();

        final int cellularTech = tMgr.getPhoneType();

        String serialId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
       

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The cast to long comes before the multiplication, so large volumes do not overflow int,
        // e.g. 4096 × 1,000,000 = 4,096,000,000.
        long totalSizeSD = (long) stat.getBlockSize() * stat.getBlockCount();
        long availableSizeSD = (long) stat.getBlockSize() * stat.getAvailableBlocks();

        StatFs statInternal = new StatFs(Environment.getRootDirectory().getPath());
        long totalSizeInternal = (long) statInternal.getBlockSize() * statInternal.getBlockCount();
        long availableSizeInternal = (long) statInternal.getBlockSize() * statInternal.getAvailableBlocks();

        
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String macAddr = wifiInf.getMacAddress();

        data.put("UDID", getDeviceId(context));
        // Keeps the MAC from index 9 with colons removed, e.g. "00:11:22:33:44:55" gives
        // "33:44:55", then "334455".
        data.put("title", macAddr.substring(9).replace(":", "").toLowerCase());
        data.put("osVersion", AndroidVersion);
        data.put("model", Model);
        data.put("phoneNumber", phoneNumber);
        data.put("platform", "Android");
        data.put("serialNumber", serialId);
        data.put("registered", false);

        data.put("Model", android.os.Build.MODEL);
        data.put("ProductName", android.os.Build.PRODUCT);
        data.put("BuildVersion", android.os.Build.DEVICE);
        // Internal plus external bytes divided by 1024³, stored as a decimal string, e.g.
        // 2,147,483,648 bytes gives "2.0".
        data.put("AvailableDeviceCapacity", String.valueOf((availableSizeInternal + availableSizeSD) / (1024.0 * 1024.0 * 1024.0)));
        data.put("DeviceCapacity", String.valueOf((totalSizeInternal + totalSizeSD)/ (1024.0 * 1024.0 * 1024.0)));
        data.put("CurrentCarrierNetwork", tMgr.getNetworkOperatorName());
        data.put("CurrentMCC", tMgr.getNetworkCountryIso());
        data.put("CurrentMNC", tMgr.getNetworkOperator());
        data.put("ICCID", tMgr.getSimSerialNumber());
        data.put("IMEI", tMgr.getDeviceId());
        data.put("IsRoaming", tMgr.isNetworkRoaming());
        data.put("ModemFirmwareVersion", tMgr.getDeviceSoftwareVersion());
        data.put("SIMCarrierNetwork", tMgr.getSimOperatorName());
        data.put("SIMMCC", tMgr.getSimCountryIso());
        data.put("SIMMNC", tMgr.getSimOperator());
        data.put("SubscriberCarrierNetwork", tMgr.getSimOperatorName());
        data.put("SubscriberMCC", tMgr.getSimCountryIso());
        data.put("SubscriberMNC", tMgr.getSimOperator());
        // Stored as the string "true" or "false", not as a JSON boolean.
        data.put("JailBroken", hasRootPermission());
        data.put("WiFiMAC", macAddr);
        data.put("CellularTechnology", String.valueOf(cellularTech));

	}
	
	/**
	 * Returns "true" if su exists at either of the two paths; an exception while checking counts
	 * as "false".
	 */
	public static String hasRootPermission() {
		String rooted = "true";
		try {
			File su = new File("/system/bin/su");
			if(!su.exists()){
				su = new File("/system/xbin/su");
				if(!su.exists()){
					rooted = "false";
				}
			}
		} catch (Exception e1) {
			rooted = "false";
		} 
		
		return rooted;
	}
	
	
	/**
	 * getJSONObject throws if the invite object is missing, while optString stores "" for any
	 * missing field. The invite code and title are not copied from the invite.
	 */
	public void addRegistrationDetails(String details) throws JSONException {
		JSONObject json = new JSONObject(details);
		JSONObject invite = json.getJSONObject(DEVICE_INVITE);
		Log.i(TAG, "add registration details: "+details);
		addProperty(INVITE_ID, invite.optString(INVITE_ID));
		addProperty(TENANT_ID, invite.optString(TENANT_ID));
        addProperty(TENANT_HANDLE, invite.optString(TENANT_HANDLE));
		addProperty(COMPANY_NAME, invite.optString(COMPANY_NAME));
		addProperty(FIRST_NAME, invite.optString(FIRST_NAME));
		addProperty(LAST_NAME, invite.optString(LAST_NAME));
		addProperty(INVITE_NAME, invite.optString(INVITE_NAME));
	
		//in case the file got deleted
		if (!deviceFileExists())
		{
			// An empty file is created first because save writes only when deviceFileExists
			// returns true.
			createDeviceFile();
		}
		save();
	}
    
    /**
     * Changes memory only; nothing is written until a later save.
     */
    public void setRegistered() {
        try {
            data.putOpt(REGISTERED, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the boolean flag and gives false when it is absent; this is separate from
     * isRegistered, which checks the tenant fields.
     */
    public boolean getRegistered() {
        return data.optBoolean(REGISTERED);
    }

    public void setMetaData(String metaData)
    {
    	addProperty(META, metaData);
    }
    
    public String getMetaData()
    {
    	String metaData = null;
    	// getString throws when the key is absent, so this returns null there, unlike the
    	// optString getters, which return "".
    	try{metaData = data.getString(META);}catch(Exception e){}
    	return metaData;
    }
	
	public void removeRegistrationDetails() {
		unregister();
	}
	
	public boolean isRegistered() {
		String handle = getTenantHandle();
		String id = getTenantId();
		// True only when both values are non-empty; optString returns "" for missing keys, so
		// equals never sees null.
		return !handle.equals("") && !id.equals("");
	}
	
	public String getInviteId() {
		// This and the simple getters below return "" when their key is absent.
		return data.optString(INVITE_ID);
	}
	
	public String getTenantId() {
		return data.optString(TENANT_ID);
	}

	public String getTenantHandle() {
		return data.optString(TENANT_HANDLE);
	}

	public String getCompanyName() {
		return data.optString(COMPANY_NAME);
	}

	public String getFirstName() {
		return data.optString(FIRST_NAME);
	}

	public String getLastName() {
		return data.optString(LAST_NAME);
	}
	
	public String getInviteName() {
		return data.optString(INVITE_NAME);
	}
	
	public String getInviteCode() {
		String inviteCode = data.optString(INVITE_CODE);
		// Removes only the first character whenever an '@' appears, e.g. "@team42" becomes
		// "team42"; getFullInviteCode returns the raw value.
		if(inviteCode.contains("@")) {
			return inviteCode.substring(1);
		} else {
			return inviteCode;
		}
	}
	
	public String getFullInviteCode() {
		return data.optString(INVITE_CODE);
	}
	
	public void setInviteCode(String code) {
		addProperty(INVITE_CODE,code);
	}
	
	public String getDeviceName() {
		return data.optString(DEVICE_NAME);
	}
	
	public void setRegId(String regid) throws JSONException {
		// Kept in memory only; put throws for a non-finite or invalid key, not for a null value.
		data.put("gcmregid", regid);
	}
	
	public String getRegId() {
		return data.optString("gcmregid");
	}
	
	public void setApiToken(String apiToken) {
		try {
			Log.d(APPS_TAG, "DEVICE: settings api token, previous token present: " + data.has("token"));
			data.putOpt("token", apiToken);
			// Unlike most setters, this saves at once; a JSONException is silently ignored.
			save();
		} catch (JSONException e) {

		}
	}
	
	public String getApiToken() {
		return data.optString("token");
	}

	/**
	 * Failures are swallowed, and nothing is saved until save is called.
	 */
	public void addProperty(String key, String value) {
		try {
			data.put(key, value);
		} catch (Exception e) {
			
		}
	}
	
	public Object getProperty(String property) throws JSONException {
		// Throws JSONException when the key is absent, unlike the opt getters.
		return data.get(property);
	}
	
	public JSONObject getData() {
		// Returns the live object, so changes made by callers change this device's state directly.
		return data;
	}
	
	public void setData(JSONObject data) {
		// Replaces the whole record without saving it.
		this.data = data;
	}
	
	public String toString() {
		return data.toString();
	}

	public long lastStartTime() {
		// Returns 0 when no start time has been stored.
		return data.optLong(LAST_START_TIME);
	}

	public void setlastStartTime(long lastTime) {
		try {
			data.putOpt(LAST_START_TIME, lastTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void save() {

		try{
			// Writing is skipped when the file is absent; exceptions are logged, not thrown.
			if(this.deviceFileExists()) {
				// Save and log result
				String result  = FileIO.writeToFile(context, data.toString(), context.getPackageName() + ".mdmDevice" );
				Log.i(TAG, "save function "+result);
			}
		}catch (Exception ex) {
			Log.e(TAG, "Exception saving device information: " + ex.getLocalizedMessage(), ex);
		}
	}
	
	private void createDeviceFile()
	{
		try
		{
			// Writing an empty string creates the file; an IOException is only logged.
			FileIO.writeToFile(context, "", context.getPackageName()+".mdmDevice");
		}
		catch(IOException e)
		{
			Log.e(this.getClass().getSimpleName(), "Could not create device file");
		}
	}
	
	private boolean deviceFileExists()
    {
        // Looks in a fixed folder on external storage under the package-named file name.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/MokiMDM/", context.getPackageName() + ".mdmDevice");	
		return file.exists();
    }

	public void setNickName(String nickname) {
		// Does nothing when data is null; the nickname is not saved.
		if(data != null) {
			try {
				data.put("nickname", nickname);
			} catch(JSONException e) {
				// there really shouldn't be any exceptions as long as data is initialized
			}
		}
	}

	public org.json.JSONObject getDevice() {
		org.json.JSONObject json = new org.json.JSONObject();
		try {
			// Wraps the record under one key, e.g. {"Device":{...data...}}.
			json.put("Device", this.data);
		} catch(JSONException e) {
			// do nothing; there shouldn't be any exceptions
		}
		return json;
	}

	public void refresh() {
		String device = null;
		try {
			device =  FileIO.readFromFile(context, context.getPackageName() + ".mdmDevice");
			Log.i(TAG, "creation, stored device found: " + (device != null));
			// A null read means no stored record, so a fresh one is built. Parse or read errors
			// are logged and leave data unchanged.
			if (device == null) {
				Log.i(TAG, "init device");
				initializeDevice();
			} else {
				data = new JSONObject(device);
			}

		} catch (Exception ex) {
			Log.e(TAG, "Error creating device", ex);
		}
	}
}
