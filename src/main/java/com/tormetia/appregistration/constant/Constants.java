/*
 * Shared constants: intent actions and command names, file and storage names, request codes, and
 * keys for JSON, request parameters and stored properties used across the library. AppRegistration
 * takes TOKEN, DEVICE_UDID, TENANT and TENANT_ID from here as request parameter names.
 */
package com.tormetia.appregistration.constant;

public class Constants {
	/**
	 * Intent action string; a receiver must match it exactly, spelling included.
	 */
	public static final String MOKI_MANAGE_ACTION = "com.tormetia.manage.MokiManangeAction";
	
	/**
	 * Command names, compared as exact, case-sensitive strings.
	 */
	public static final String ACTION_PUSH = "push_notification";
	public static final String ACTION_TAKE_SCREENSHOT = "push_screenshot";
	public static final String ACTION_REFRESH = "refresh";
	public static final String ACTION_QUERY_INFO = "query";
    public static final String ACTION_QUERY_INFO_EXT = "query_ext";
	public static final String ACTION_QUERY_APP_LIST = "query_app_list";
    public static final String ACTION_QUERY_MANAGED_APP_LIST = "query_managed_app_list";
    public static final String ACTION_WIPE = "wipe";
    public static final String ACTION_RESTART = "restart";
    public static final String ACTION_LOCK = "lock";
    public static final String ACTION_RESET_PASSWORD = "resetpass";
    public static final String ACTION_SIDELOAD = "installapp";
    public static final String ACTION_REMOVE_APP = "remove_app";
    public static final String ACTION_REMOVE_PROFILE = "removeprofile";
    public static final String ACTION_CALL_IDLE = "callidle";
    public static final String ACTION_WAKE = "wake";
    public static final String ACTION_UPDATE = "update";

	/**
	 * File suffix of Android application packages.
	 */
	public static final String APP_EXT = ".apk";

	/**
	 * 30 minutes × 60 s × 1000 ms = 1,800,000 ms.
	 */
	public static final long THIRTY_MINUTES_MILLIS = 1800000L;
	public static final String FILE_PATH = "devicedata";
	/**
	 * Ends with a newline character, unlike the other strings here.
	 */
	public static final String EXIT = "exit\n";

	public static final String KIOSK_MODE = "Kiosk Mode";
	/**
	 * The leading and trailing slashes let it sit between a root directory and a file name without
	 * extra separators.
	 */
	public static final String STORAGE_PATH = "/MokiMDM/";
	
	public static final String STATUS_IDLE = "idle";

	public static final String DEVICE_FILE = "mdmDevice";
	public final static String UUID = "uuid";
	public final static String TOKEN = "token";
	public static final String ID_FILE = "id";
	public static final String DETAILS_ID = "details";
	public static final String TOKEN_UPDATE = "TokenUpdate";
	
	public static final String CUUID = "CommandUUID";
    /**
     * "Status" is capitalized and so is a different key from the lowercase "status" that
     * AppRegistration reads from registration responses, since JSON keys are case-sensitive.
     */
    public static final String STATUS = "Status";
	
	public final static String MDM_FILE = "mdm";
	public final static String AUTH_ID = "auth";
	/**
	 * Same text as AppRegistration's tenant id key, so parameters, preferences and payload fields
	 * share it.
	 */
	public static final String TENANT_ID = "tenantid";
	

	/**
	 * "tenant" is the parameter name under which the tenant handle is sent, while the handle is
	 * stored under "tenantHandle".
	 */
	public static final String TENANT = "tenant";
	public static final String INVITATION_CODE = "invitation_code";
	public static final String ID = "ID";
	public static final String GCMREG_ID = "YOUR_GCM_SENDER_ID";  // AppRegId

	public static final String GCMREGID = "gcmregid";
	public static final String ADD_DEVICE_ID = "addDevice";
	public static final String DEVICE_DATA = "devicedata";
	public static final String FILE_NAME = "fileName";

	public final static String ACTION = "action";
	
	public final static boolean LOGGING = true;
	public final static String DEFAULT_PASSWORD = "";
    /**
     * Distinct values 0 to 3, so the results of each request can be told apart.
     */
    public final static int PASSWORD_REQUEST_CODE = 0;
    public final static int SELECTION_REQUEST_CODE = 1;
    public final static int REBOOT_REQUEST_CODE = 2;
    public final static int ADMIN_REQUEST_CODE = 3;

    public static final String ACK = "acknowledged";

	public static final String NOTIFICATION = "notification";

	public static final String MESSAGE_TYPE = "messageType";
	public static final String LINK = "link";
	public static final String TITLE = "title";
    public static final String MASM_PREFIX = "mmasm_";
    public static final String EXTRA_SECTION = "section";
    public static final String EXTRA_ROW = "row";
    public static final String EXTRA_SELECTION = "selection";
    public static final String EXTRA_PASSWORD = "password";
    /**
     * The uppercase "UDID" is the parameter name under which AppRegistration sends the device id.
     */
    public static final String DEVICE_UDID = "UDID";
    public static final String PAYLOAD = "payload";
    public static final String VALUE_NONE = "None";

    public static final String PLATFORM = "platform";
    public static final String MODEL = "model";
    public static final String SERIALNUMBER = "serialnumber";
    public static final String PHONENUMBER = "phonenumber";
    public static final String IS_AEM = "isAEM";
    public static final String OSVERSION = "osversion";
    public static final String IS_CREATED = "isCreated";
    public static final String POST_STATUS = "postStatus";
    public static final String PACKAGE_NAME = "packagename";

}
