/*
 * Acts as the process-wide facade an app uses to enroll a device with the management service, and
 * to read and push its settings, meta-data, tags and alerts. sharedInstance builds one instance
 * under a lock, and the constructor then runs a fixed sequence: store the base URL and flags,
 * create the registration helper, start ASM, AEM and alerts if already registered, prefix the
 * action names, register the broadcast receivers and install the crash handler. Registration
 * results arrive as broadcasts. regReciever reacts to them by starting the services that need a
 * tenant, and by chaining unregister then register when the device moves to a new tenant.
 */
package com.tormetia.manage.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;

import com.google.android.c2dm.C2DMessaging;
import com.tormetia.aem.AEManager;
import com.tormetia.aem.data.model.PeripheralManager;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.aem.receivers.ASMReceiver;
import com.tormetia.aem.utils.LocationInfo;
import com.tormetia.aem.utils.ScreenShotUtil;
import com.tormetia.aem.utils.SignalStrengthInfo;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.model.Device;
import com.tormetia.asm.MokiASM;
import com.tormetia.manage.api.alerts.AlertManager;
import com.tormetia.manage.api.exceptionhandling.CrashReporter;
import com.tormetia.manage.api.security.SecurityScan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

public class MokiManage {

    public static final String INVITATION_CODE = "invitation_code";
    public static final String NOTIFICATION_COMPLETED_MESSAGE = "message";
    public static final String SCREEN_SHOT_INTENT = "com.tormetia.screenshot";

    /**
     * The production URL is written unconditionally when staging is off; the staging URL is only a
     * default for a value not yet stored.
     */
    private final String URL_PROD_BASE = "https://manage.example";
    private final String URL_STAGE_BASE = "https://staging.example";

    private Context context;
    private String apiKey;
    private AppRegistration appRegistration;
    private AlertManager alertManager;
    private LocationInfo locationInfo;
    private SignalStrengthInfo signalStrengthInfo;
    private MokiASM mokiASM;

    private static volatile MokiManage instance;
    private static final Object lock = new Object();

    /**
     * Kept so regReciever can re-run handleASM and handleAEM with the same choices once
     * registration completes later.
     */
    private boolean enableASM, enableAEM;

    /**
     * Callback that lets the host app rewrite the ASM schema and settings; runModification calls
     * both methods on a background thread.
     */
    public interface ISettingsSchemaModifier {
        JSONObject modifySchema(JSONObject originalSchema);
        JSONObject modifySettings(JSONObject originalSettings);
    }

    private ISettingsSchemaModifier settingsSchemaModifier;

    //ASM settings
    public static final String ASM_KEY_Version					= "Version";
    public static final String ASM_KEY_Groups					= "Groups";
    public static final String ASM_Group						= "Group";
    public static final String ASM_KEY_Title					= "Title";
    public static final String ASM_KEY_Settings					= "Settings";
    public static final String ASM_KEY_Key						= "Key";
    public static final String ASM_KEY_Type						= "Type";
    public static final String ASM_ComboBox						= "ComboBox";
    public static final String ASM_Pane							= "Pane";
    public static final String ASM_Header						= "Header";
    public static final String ASM_List							= "List";
    public static final String ASM_TextField					= "TextField";
    public static final String ASM_KEY_Class					= "Class";
    public static final String ASM_CLASS_Content				= "Content";
    public static final String ASM_CLASS_Password				= "Password";
    public static final String ASM_CLASS_Int					= "Int";
    public static final String ASM_CLASS_Float					= "Float";
    public static final String ASM_CLASS_Single					= "Single";
    public static final String ASM_CLASS_Multiple				= "Multiple";
    public static final String ASM_CLASS_Color					= "Color";
    public static final String ASM_CLASS_HideInWeb				= "HideInWeb";
    public static final String ASM_CLASS_HideInApp				= "HideInApp";
    public static final String ASM_CLASS_HideInBoth				= "HideInBoth";
    /**
     * Key of the object that getValues reads the current setting values from.
     */
    public static final String ASM_KEY_Values					= "Values";
    public static final String ASM_KEY_Value					= "Value";
    public static final String ASM_KEY_Options					= "Options";
    public static final String ASM_KEY_Items					= "Items";
    public static final String ASM_TabPane						= "TabPane";
    public static final String ASM_KEY_Tabs						= "Tabs";
    public static final String ASM_KEY_SelectedTab				= "SelectedTab";
    public static final String ASM_KEY_ItemTemplate				= "ItemTemplate";
    public static final String ASM_ToggleSwitch					= "ToggleSwitch";

    /**
     * Not final: prependPackageNamesToConstants prefixes the package name onto this name and the
     * new-tenant name before any receiver is registered.
     */
    private static String COM_MOKI_MANAGE_API_UNREGISTER		= "com.tormetia.manage.api.unregister";
    public static String SETTINGS_PUSH_COMPLETED_NOTIFICATION	= MokiASM.NOTIFICATION_PUSH_FINISHED;
    public static String SETTINGS_PULL_COMPLETED_NOTIFICATION	= MokiASM.NOTIFICATION_PULL_FINISHED;
    public static String REGISTRATION_COMPLETED_NOTIFICATION	= AppRegistration.NOTIFICATION_REG_FINISHED;
    public static String UNREGISTRATION_COMPLETED_NOTIFICATION  = AppRegistration.NOTIFICATION_UN_REG_FINISHED;
    public static String REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION = "com.tormetia.mobility.MokiManage.REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION";

    /**
     * True from registerDeviceToANewTenant until the following registration completes, so that the
     * unregister broadcast triggers a re-registration instead of ending there.
     */
    private boolean registringToANewTenant = false;

    /**
     * Only sharedInstance calls this, inside its lock, so the static action names are prefixed
     * just once per process.
     */
    private MokiManage(String apiKey, Context context, boolean enableASM, boolean enableAEM, boolean useStaging) throws RuntimeException // private to ensure you can't create and initialize MokiManage without the apikey
    {
        this.enableAEM = enableAEM;
        this.enableASM = enableASM;
        this.apiKey = apiKey;
        this.context = context;

        locationInfo = LocationInfo.getInstance(context);
        signalStrengthInfo = SignalStrengthInfo.getInstance(context);

        handleBaseURL(apiKey, context, enableASM, enableAEM, useStaging);
        appRegistration = AppRegistration.sharedInstance(this.apiKey, context);

        handleASM(context, enableASM);

        handleAEM(context, enableAEM, false);

        handleAlertManager(context);

        // Must precede registerReceivers, because the intent filters are built from the prefixed
        // action names.
        prependPackageNamesToConstants(context);

        registerReceivers(context);

        // This replaces the process-wide default handler; CrashReporter hands each exception on to
        // the handler installed earlier.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(context));
    }

    private void handleAlertManager(Context context) {
        // Devices not yet registered get no AlertManager here; regReciever creates one when
        // registration finishes, and until then the alert methods do nothing.
        if(isRegistered())
            alertManager = AlertManager.instance(context,
                    appRegistration.getTenantHandle(), Device.getDeviceId(context));
    }

    private void handleBaseURL(String apiKey, Context context, boolean enableASM, boolean enableAEM,
            boolean useStaging) {
        // The preferences file is named after the package plus "mokimanage". MODE_PRIVATE keeps it
        // private to the app.
        String sharedPrefsStr = context.getPackageName() + "mokimanage";
        Log.i("MokiManage", "baseurl is " + context.getSharedPreferences(sharedPrefsStr,Context.MODE_PRIVATE).getString("baseurl", ""));
        SharedPreferences sharedPrefs = context
                .getSharedPreferences(sharedPrefsStr, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharePreEditor = sharedPrefs.edit();
        // In staging mode an already stored URL is kept. A device that ran once in production and
        // then in staging keeps the production URL, because the staging default applies only when
        // no value exists.
        if(!useStaging)
            sharePreEditor.putString("baseurl", URL_PROD_BASE );
        else {
            String url = sharedPrefs.getString("baseurl",URL_STAGE_BASE );
            sharePreEditor.putString("baseurl", url );
        }
        // commit() writes synchronously, so the values are on disk before the constructor goes on.
        sharePreEditor.putString("apiKey", apiKey )
                .putBoolean("enableAEM", enableAEM )
                .putBoolean("enableASM", enableASM )
                .commit();
        Log.i("MokiManage", "baseurl is " + context.getSharedPreferences(context.getPackageName() + "mokimanage",Context.MODE_PRIVATE).getString("baseurl", ""));
    }

    private void handleASM(Context context, boolean enableASM) {
        if (enableASM) {
            mokiASM =  MokiASM.sharedInstance(this.apiKey, context);
            // A fresh sync is only possible with a tenant; otherwise regReciever calls handleASM
            // again after registration.
            if(isRegistered())
                mokiASM.syncSettings();	//force fetch settings
        }
    }

    private void handleAEM(Context context, boolean enableAEM, boolean enrollment) {
        // At startup enrollment is false, while the registration and GCM receivers pass true for a
        // newly enrolled device.
        if (enableAEM && isRegistered())
            AEManager.run(context, appRegistration.getTenantHandle(), Device.getDeviceId(context), enrollment);
    }

    ASMReceiver asmReciever = new ASMReceiver();
    BroadcastReceiver regReciever = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registration finished: ASM is started, AEM is enrolled, any tenant switch is
            // completed, alerts are created, the schema modifier is applied and GCM registration
            // begins, in that order.
            if(intent.getAction().equals(REGISTRATION_COMPLETED_NOTIFICATION)) {
                String message = intent.getStringExtra("message");
                Log.i("RegReciever", message);
                handleASM(context, enableASM);
                handleAEM(context, enableAEM, true);
                handleRegisteringToANewTenant();
                alertManager = AlertManager.instance(context,
                        appRegistration.getTenantHandle(), Device.getDeviceId(context));
                runModification();
                registerGCM(context);
            } else if(intent.getAction().equals(UNREGISTRATION_COMPLETED_NOTIFICATION) && registringToANewTenant) {
                registerDevice(registringToANewTenantShortCode);
            }
        }

        private void handleRegisteringToANewTenant() {
            // Clears the flag before broadcasting, so a later ordinary registration does not
            // announce a tenant switch.
            if(!registringToANewTenant) return;
            registringToANewTenant = false;
            Intent intent = new Intent();
            intent.setAction(REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION);
            context.sendBroadcast(intent);	//TODO: permissions for sending

        }

        private void registerGCM(Context context) {
            try {
                C2DMessaging.register(context, "YOUR_GCM_SENDER_ID");
            } catch(RuntimeException e) {
                Log.e("reg receiver", e.getMessage(), e);
            }
        }
    };

    private BroadcastReceiver GCMRegFinishedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("MokiManage", "gcmRegFinished");
            // Runs AEM with enrollment true and then reports status, both under the tenant handle
            // registration just stored.
            AEManager.run(context, appRegistration.getTenantHandle(), Device.getDeviceId(context), true);
            AEManager.updateStatus(context, appRegistration.getTenantHandle(), Device.getDeviceId(context));
            // one-shot: stop listening once the registration has finished
            context.unregisterReceiver(GCMRegFinishedReceiver);
        }
    };

    BroadcastReceiver unregReciever = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(COM_MOKI_MANAGE_API_UNREGISTER)) {
                unregisterDevice();
            }
        }
    };


    @Override
    protected void finalize() throws Throwable {

        context.unregisterReceiver(regReciever);
        context.unregisterReceiver(unregReciever);
        context.unregisterReceiver(asmReciever);
        super.finalize();
    }

    private void registerReceivers(Context context) {
        // Every receiver demands the internal-broadcast permission from senders; regReciever is
        // registered twice to get both the registration and unregistration actions.
        context.registerReceiver(regReciever, new IntentFilter(MokiManage.REGISTRATION_COMPLETED_NOTIFICATION), "com.tormetia.android.kiosk.permission.INTERNAL_BROADCASTS", null);
        context.registerReceiver(regReciever, new IntentFilter((MokiManage.UNREGISTRATION_COMPLETED_NOTIFICATION)), "com.tormetia.android.kiosk.permission.INTERNAL_BROADCASTS", null);
        context.registerReceiver(unregReciever, new IntentFilter(MokiManage.COM_MOKI_MANAGE_API_UNREGISTER), "com.tormetia.android.kiosk.permission.INTERNAL_BROADCASTS", null);
        context.registerReceiver(asmReciever, new IntentFilter((MokiManage.SETTINGS_PULL_COMPLETED_NOTIFICATION)), "com.tormetia.android.kiosk.permission.INTERNAL_BROADCASTS", null);

        IntentFilter filter = new IntentFilter("com.tormetia.gcmRegFinished");
        // The category restricts this receiver to GCM completion broadcasts tagged with this app's
        // own package name.
        filter.addCategory(context.getPackageName());
        context.registerReceiver(GCMRegFinishedReceiver, filter, "com.tormetia.android.kiosk.permission.INTERNAL_BROADCASTS", null);
    }

    private void prependPackageNamesToConstants(Context context) {
        // Plain concatenation without a separator: package "com.example.app" yields
        // "com.example.appcom.tormetia.manage.api.unregister".
        COM_MOKI_MANAGE_API_UNREGISTER = context.getPackageName() + COM_MOKI_MANAGE_API_UNREGISTER;
        // These four are reassigned to the values they already got at class load, read again from
        // MokiASM and AppRegistration.
        SETTINGS_PUSH_COMPLETED_NOTIFICATION = MokiASM.NOTIFICATION_PUSH_FINISHED;
        SETTINGS_PULL_COMPLETED_NOTIFICATION = MokiASM.NOTIFICATION_PULL_FINISHED;
        REGISTRATION_COMPLETED_NOTIFICATION	= AppRegistration.NOTIFICATION_REG_FINISHED;
        UNREGISTRATION_COMPLETED_NOTIFICATION = AppRegistration.NOTIFICATION_UN_REG_FINISHED;
        REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION = context.getPackageName() + REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION;
    }

    /**
     * Double-checked locking on the volatile field: only the first call's arguments take effect,
     * and later calls return the existing instance whatever they pass.
     */
    public static MokiManage sharedInstance(String apiKey, Context context, boolean enableASM, boolean enableAEM) throws RuntimeException {
        if (instance == null)
            synchronized (lock) {
                if (instance == null) {
                    boolean staging;
                    try {
                        // Staging is chosen only by whether an asset named use_staging can be
                        // opened; any exception, such as a missing asset, selects production.
                        InputStream ins = context.getAssets().open("use_staging");
                        ins.close();
                        staging = true;
                    } catch (Exception e) {
                        staging = false;
                    }
                    instance = new MokiManage(apiKey, context, enableASM, enableAEM, staging);
                }
            }
        return instance;
    }

    /**
     * Returns null until the four-argument overload has run once.
     */
    public static MokiManage sharedInstance()
    {
        return instance;
    }

    public SecurityScan getSecurityScan(){
        com.tormetia.aem.data.model.Log log = new com.tormetia.aem.data.model.Log(context);
        com.tormetia.aem.data.model.Log.DeviceStatus status = log.getDeviceStatus();
        // The status reports jailbreak as a string; parseBoolean gives true only for "true" in any
        // case, and false for null or anything else.
        boolean jailBroken = Boolean.parseBoolean(status.isJailBroken());
        SecurityScan scan = new SecurityScan(jailBroken, status.isDiscEncryptionEnabled(),
                status.isPasswordEnabled(), status.isNonMarketAppsEnabled(),
                status.isUsbDebuggingEnabled(), status.isNFCEnabled(),
                PeripheralManager.getPeripherals(context), status.getWifiSecurityLevel());
        return scan;
    }

    /**
     * Each alert method is a no-op while alertManager is null, that is, before the device has a
     * tenant.
     */
    public void sendAlerts(String... alertIds) {
        if(alertManager != null)
            alertManager.sendAlerts(alertIds);
    }

    public void sendAlert(String alertId, String msg) {
        if(alertManager != null)
            alertManager.sendAlert(alertId, msg);
    }

    public void clearAlerts(String... alertIds) {
        if(alertManager != null)
            alertManager.clearAlerts(alertIds);
    }

    public void addTagsSync(JSONArray jsonTag) {
        Device device = Device.sharedInstance(context);
        if (isRegistered()) {
            try {
                // Runs on the calling thread. Nothing is sent for an unregistered device, and any
                // failure is printed and swallowed.
                AEMHttpService.addTags(jsonTag, device.getTenantHandle(), device.deviceId(context), context);	//TODO: this is executed on the calling thread, might need to use asynctask
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * asynchronously set meta-data
     * @param metaData
     */
    public void setMetaData(final JSONObject metaData) {
        // Wraps setMetaDataSync in an AsyncTask so the save and upload run off the caller's
        // thread.
        new AsyncTask<Void,Void,Void>(){
            protected Void doInBackground(Void... voids) {
                setMetaDataSync(metaData);
                return null;
            }
        }.execute();
    }

    public void setMetaDataSync(JSONObject metaData) {
        Device device = Device.sharedInstance(context);
        // The local copy is always saved, registered or not; the upload follows only when a tenant
        // exists.
        device.setMetaData(metaData.toString());
        device.save();
        if (isRegistered()) {
            try {
                AEMHttpService
                        .putMetaData(metaData.toString(), device.getTenantHandle(),
                                device.deviceId(context), context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public JSONObject getMetaData() {
        Device device = Device.sharedInstance(context);
        String metaDataStr = device.getMetaData();
        JSONObject metaDataJSON = null;
        // Null is returned for missing, empty or unparsable stored meta-data.
        if(metaDataStr!=null && metaDataStr.length()>0) {
            try {
                metaDataJSON = new JSONObject(metaDataStr);
            } catch (JSONException e) {
                // malformed meta-data is reported as null
            }
        }
        return metaDataJSON;
    }

    public void setSettingsSchemaModifier(ISettingsSchemaModifier settingsSchemaModifier) {
        this.settingsSchemaModifier = settingsSchemaModifier;
        runModification();
    }

    private void runModification() {
        // Without ASM, a modifier or a tenant nothing happens; the registration receiver calls
        // this again, so a modifier set early still applies once the device registers.
        if (settingsSchemaModifier == null || mokiASM == null || !isRegistered())
            return;
        new AsyncTask<Void, Void, JSONObject[]>() {
            @Override
            protected JSONObject[] doInBackground(Void... params) {
                JSONObject schema = settingsSchemaModifier.modifySchema(mokiASM.getSchema());
                JSONObject settings = settingsSchemaModifier.modifySettings(mokiASM.getSettings());
                return new JSONObject[] {schema, settings};
            }

            @Override
            protected void onPostExecute(JSONObject[] schemaAndSettings) {
                // Runs on the main thread after both callbacks have returned, passing the modified
                // schema and settings together.
                mokiASM.modifySchema(schemaAndSettings[0], schemaAndSettings[1]);
            }
        }.execute();

    }

    public void registerDevice(String shortCode) {
        registerDevice(shortCode, null);
    }

    public void registerDevice(String shortCode, String deviceName) {
        appRegistration.beginRegistration(shortCode, deviceName);
    }

    public void silentlyRegisterDevice(String tenantId) {
        appRegistration.beginSilentEnrollWithTenantId(tenantId);
    }

    public void unregisterDevice() {
        appRegistration.beginUnregistering();
    }

    private String registringToANewTenantShortCode = null;
    public void registerDeviceToANewTenant(String shortCode) {
        // A second call while a switch is pending is ignored, so the first short code is the one
        // used.
        if(registringToANewTenant) return;
        registringToANewTenantShortCode = shortCode;
        registringToANewTenant = true;
        // Only starts the chain; the unregister broadcast makes regReciever register with the
        // saved short code, and its completion broadcasts
        // REGISTER_TO_A_NEW_TENANT_COMPLETED_NOTIFICATION.
        unregisterDevice();
    }

    public boolean isRegistered() {
        return appRegistration.isRegistered();
    }

    /**
     * The settings methods require ASM to have been enabled, because mokiASM is only assigned in
     * handleASM when enableASM is true.
     */
    public void saveSettings() {
        mokiASM.pushSettings(null);
    }

    public void saveSettings(JSONObject settings) {
        mokiASM.pushSettings(settings);
    }

    public JSONObject getSettings(){
        return mokiASM.getSettings();
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getDeviceName() {
        return Device.sharedInstance(context).getDeviceName();
    }

    public String getTenantHandle(){
        return appRegistration.getTenantHandle();
    }

    public String getTenantId() {
        return appRegistration.getTenantId();
    }

    public String getInviteCode() {
        return Device.sharedInstance(context).getInviteCode();
    }
    /******************************** SCREEN SHOT TAKING **************************************/

    public static void takeScreenShot(Window window,Context context)
    {
        ScreenShotUtil.takeScreenShot(window, context);
    }

    /************************** SETTINGS VALUES ACCESSING *************************************/
    private JSONObject getValues()
    {
        // optJSONObject returns null when the settings lack a Values object, and valueForKey then
        // dereferences that null.
        return mokiASM.getSettings().optJSONObject(ASM_KEY_Values);
    }

    private Object valueForKey(String key)
    {
        JSONObject values = getValues();
        // opt returns null for a missing key, so callers get null or an exception instead of a
        // default.
        return values.opt(key);
    }

    public boolean boolForKey(String key) throws NullPointerException
    {
        // A missing key makes the unboxing throw NullPointerException; a value of another type
        // throws ClassCastException.
        return (Boolean)valueForKey(key);
    }

    public float numberForKey(String key) throws NullPointerException
    {
        // parsed JSON numbers are Integer/Long/Double, never Float
        return ((Number)valueForKey(key)).floatValue();
    }

    public String stringForKey(String key)
    {
        // Returns null for a missing key; a non-string value throws ClassCastException.
        return (String)valueForKey(key);
    }

    public JSONArray arrayForKey(String key)
    {
        // Returns null for a missing key; a non-array value throws ClassCastException.
        return (JSONArray)valueForKey(key);
    }

}
