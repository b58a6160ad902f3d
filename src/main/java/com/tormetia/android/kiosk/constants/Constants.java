/*
 * Holds shared string keys and numeric codes. These cover field names for stored device data and
 * messages, action names for remote commands, intent extra names, activity request codes, and a
 * prefix used to build some settings keys. Every member is a static final compile-time constant,
 * so it is inlined wherever it is used.
 */
package com.tormetia.android.kiosk.constants;

public class Constants {
    public static final boolean LOGGING = true;
    
    /**
     * Names of the keys used to tag payloads and stored files.
     */
    public static final String NOTIFICATION = "notification";
    public static final String PAYLOAD = "payload";
    public static final String FILE_PATH = "devicedata";
    public static final String FILE_NAME = "fileName";
    
    // General Device Information
    public static final String DEVICE_FILE 			= "device";
    public static final String DEVICE_UDID 			= "UDID";
    public static final String MESSAGE_TYPE 		= "messageType";
    public static final String IS_CREATED 			= "isCreated";
    public static final String POST_STATUS 			= "postStatus";
    public static final String TOKEN 				= "token";
    public static final String UUID		 			= "uuid";
    public static final String ID 					= "ID";
    public static final String CUUID 				= "CommandUUID";
    public static final String ACK 					= "acknowledged";
    public static final String OSVERSION 			= "osversion";
    public static final String MODEL 				= "model";
    public static final String PLATFORM 			= "platform";
    public static final String SERIALNUMBER 		= "serialnumber";
    public static final String TENANT_ID 			= "tenantID";
    public static final String INVITATION_CODE		= "invitation_code";
    public static final String PHONENUMBER 			= "phonenumber";
    public static final String MDM_FILE 			= "mdm";
    public static final String TOKEN_UPDATE			= "TokenUpdate";
    public static final String ADD_DEVICE_ID 		= "addDevice";
    
    // API Parameters
    public static final String ID_FILE 				= "id";
    public static final String AUTH_ID 				= "auth";
    public static final String TENANT 				= "tenant";
    public static final String ACTION 				= "action";
    public static final String STATUS_IDLE  		= "idle";
    public static final String ACTION_UPDATE 		= "update";
    public static final String ACTION_REFRESH 		= "refresh";
    public static final String ACTION_REMOVE_APP 	= "remove_app";
    public static final String ACTION_RESTART 		= "restart";
    public static final String ACTION_CALL_IDLE 	= "callidle";
    public static final String ACTION_QUERY_INFO 	= "query";
    public static final String ACTION_QUERY_INFO_EXT = "query_ext";
    public static final String ACTION_QUERY_MANAGED_APP_LIST  = "query_managed_app_list";
    public static final String ACTION_QUERY_APP_LIST  = "query_app_list";
    public static final String ACTION_WIPE 			= "wipe";
    public static final String ACTION_LOCK 			= "lock";
    public static final String ACTION_WAKE 			= "wake";
    public static final String ACTION_SIDELOAD 		= "installapp";
    public static final String ACTION_PUSH 			= "push_notification";
    public static final String LINK 				= "link";
    public static final String ACTION_RESET_PASSWORD= "resetpass";
    public static final String TITLE 				= "title";
    public static final String STATUS 				= "Status";
    public static final String DETAILS_ID 			= "details";

    public static final String KIOSK_MODE       = "Kiosk Mode";
    /**
     * The four request codes 0 to 3 are all distinct, so a returned result can be matched to the
     * request that started it.
     */
    public static final int SELECTION_REQUEST_CODE = 1;
    public static final int PASSWORD_REQUEST_CODE = 0;
    
    public static final int    ADMIN_REQUEST_CODE = 3;
    
    public static final int REBOOT_REQUEST_CODE = 2;
    
    /**
     * 30 minutes × 60 seconds × 1000 ms = 1,800,000.
     */
    public static final long THIRTY_MINUTES_MILLIS = 1800000;
    
    public static final String   VALUE_NONE = "None";
    public static final String DESKTOP_APP = "desktopapp";
    public static final String SINGLE_APP = "singleapp";
    /**
     * Includes a trailing newline, so it differs from the plain word "exit".
     */
    public static final String EXIT = "exit\n";
    public static final String PACKAGE_NAME = "packagename";
    /**
     * Extra names for intents; EXTRA_MODE is "kiosk_mode", not the same as KIOSK_MODE's "Kiosk
     * Mode".
     */
    public static final String EXTRA_SELECTION = "selection";
    public static final String EXTRA_ROW = "row";
    public static final String EXTRA_SECTION = "section";
    public static final String EXTRA_MODE = "kiosk_mode";
    public static final String EXTRA_PASSWORD = "password";
    public static final String DEFAULT_PASSWORD = "";
    public static final String MOKI_MANAGE_ACTION = "com.tormetia.manage.MokiManangeAction";
    /**
     * Prepended to build settings keys: "mmasm_" + "single_app" gives "mmasm_single_app", the key
     * SettingsModifier matches when it fills in app options.
     */
    public static final String MASM_PREFIX = "mmasm_";

	public static final String APP_EXT = ".apk";
	
	/**
	 * Begins and ends with a slash.
	 */
	public static final String STORAGE_PATH="/MokiMDM/";
	
}
