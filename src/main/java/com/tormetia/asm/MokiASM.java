package com.tormetia.asm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tormetia.aem.http.Reachability;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.listener.NotificationListener;
import com.tormetia.appregistration.model.Device;
import com.tormetia.asm.settings.utils.SchemaValidator;
import com.tormetia.asm.settings.utils.SettingsBuilder;
import com.tormetia.asm.settings.utils.VersionMigrator;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App Settings Manager Object
 *
 */
public class MokiASM implements NotificationListener {
	
	private final String TAG = "MokiASM";
	
	private final String NEEDSPULL = "needs_pull"; 
	private final String NEEDSPUSH = "needs_push"; 
	
	public final static String MASM_PREFIX = "mmasm_";
	
	private final String NOTIFICATION_PUSH = "push"; 
	private final String NOTIFICATION_PULL = "pull"; 
	
	private final String NOTIFICATION_UPDATE = "masm_update";
	
	private static final String ENDPOINT_SETTINGS = "/v2/apps/settings";
	
	private static final Object LOCK = new Object();

	/**
	 * A missing Version reads as 0 through optInt. A document with no version is therefore older
	 * than any versioned one.
	 */
	private static final String VERSION = "Version";
	
	/**
	 * Preferences key for the schema Version last sent to the server. -1 means no schema has been
	 * sent yet.
	 */
	private static final String ASM_SCHEMA_VERSION = "ASMSchemaVersion";
	
	private static final Object SINGLETON_LOCK = new Object();
	private static volatile MokiASM sharedInstance;
	
	public static String NOTIFICATION_PUSH_FINISHED = "com.tormetia.asm.FINISHED_PUSH";
	public static String NOTIFICATION_PULL_FINISHED = "com.tormetia.asm.FINISHED_PULL";
	public static String NOTIFICATION_SETTINGS_SAVED = "com.tormetia.asm.FINISHED_SAVE";

	private static final String SETTINGS = "settings";
	private static final String SCHEMA = "schema";
	/**
	 * The pull response is expected as {"AppSettings": {"settings": "<settings JSON as a
	 * string>"}}, so the inner value is parsed a second time.
	 */
	private static final String KEY_APP_SETTINGS = "AppSettings";
	private static final String KEY_SETTINGS = "settings";
	public static final String INVITATION_CODE = "invitation_code";
	
	private boolean pulling;
	
	private boolean pushing;
	
	private JSONObject settings = null;
	
	private JSONObject schema = null;
	
	private JSONObject visibleSettings = null;
	
	private Context context;

	private SharedPreferences sharedPrefs;
	
	private AppRegistration appRegistration;

	protected boolean schemaModified;

	/**
	 * This is a singleton class so avoid use of default constructor.
	 * 
	 * @param context 
	 */
	private MokiASM(String appToken, Context context) throws RuntimeException{
		this.context = context;
		// These public statics are overwritten with the package name glued on, with no separator.
		// Apps using this library then broadcast under distinct names. Receivers must read the
		// fields after sharedInstance(appToken, context) has run.
		NOTIFICATION_PUSH_FINISHED = context.getPackageName() + "com.tormetia.asm.FINISHED_PUSH";
		NOTIFICATION_PULL_FINISHED = context.getPackageName() + "com.tormetia.asm.FINISHED_PULL";
		NOTIFICATION_SETTINGS_SAVED = context.getPackageName() + "com.tormetia.asm.FINISHED_SAVE";
		
		
		this.appRegistration = AppRegistration.sharedInstance(appToken, context);
		this.appRegistration.addNotificationListener(this);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		// The listener is registered and settings are loaded before validation runs. If validation
		// throws, the constructor fails and sharedInstance stays null.
		getSettings();
		SchemaValidator.validateSchema(this.getSchema());
	}
	
	
	/**
	 * Returns null until the two-argument overload has created the instance.
	 */
	public static MokiASM sharedInstance(){
		if (sharedInstance == null){
			return null;
		}
		return sharedInstance;
	}
	
	/**
	 * appToken and context take effect only on the first successful call. Later calls return the
	 * existing instance and ignore them.
	 */
	public static MokiASM sharedInstance(String appToken, Context context) throws RuntimeException{
		if (sharedInstance == null){
			//adeed simple inner lock for clean thread safe singleton
			synchronized (SINGLETON_LOCK) {
				if (sharedInstance == null){
					sharedInstance = new MokiASM(appToken, context);
				}
			}
		}
		return sharedInstance;
	}
	
	/**
	 * Cached after the first success. Otherwise the saved file is used if present; if absent or
	 * empty, defaults are built from the schema. On any failure the settings are pulled from the
	 * server when online, or rebuilt from defaults when offline or when the pull fails. If both
	 * paths fail, this returns null.
	 */
	public JSONObject getSettings(){
		if (settings != null){
			Log.i(TAG, "getSettings settings has a value");
			return settings;
		}
		try {
			Log.i(TAG, "getSettings settings has no value");
			// Uses the bundled asset schema, not the schema saved by getSchema or modifySchema.
			final JSONObject schema = new JSONObject(readAsset("SettingsSchema.json"));
			// readFile returns "" for a missing file, so a first run takes the defaults branch.
			final String fileData = readFile("ASMSettings.json");
			Log.i(TAG, "getSettings file value is " + fileData);
			
			//See if we have a file, otherwise build the default settings
			if (fileData == null || fileData.length() == 0){
				//no schemaVersion saved in settings
				//build default settings
				this.settings = SettingsBuilder.buildSettingsFromSchema(schema);
			}else{
				//deserialize
				this.settings = new JSONObject(fileData);
				//If version in settings file is older than schema, we have may need to migrate new setting
				if (this.settings.optInt(VERSION) < schema.optInt(VERSION)){
					//The version in schema is newer
					final JSONObject defaultSettings = SettingsBuilder.buildSettingsFromSchema(schema);
					Log.i(TAG, "getSettings migrating values");
					// Only the settings in memory are migrated here. The file stays at its old
					// Version until settings are saved again.
					this.settings = VersionMigrator.migrateOldSettingsIntoNewSettings(this.settings, defaultSettings, schema);
				}
			}
		} catch (final Exception e) {
			// A forced pull replaces local values with the server copy without migrating them.
			Log.i(TAG, "getSettings settings were corrupted");
			//perhaps settings are corrupted or settings don't match
			
			//get from cloud, or build the defaults when offline or the pull fails
			if (!Reachability.isOnline(context, appRegistration.getUrl()) || !pullSettingsSyncronously(true)){
		    	try {
		    		 final JSONObject schema = new JSONObject(readAsset("SettingsSchema.json"));
		    		 this.settings = SettingsBuilder.buildSettingsFromSchema(schema);
				} catch (final Exception e1) {
					e1.printStackTrace();
				} 
			}
		}
		Log.i(TAG, "getSettings settings returned");
		return settings;
	}
	
	/**
	 * This method returns the schema to you
	 * 
	 * @return The settings schema based on local changes
	 */
	public JSONObject getSchema(){
		// The saved schema wins unless it is unparsable or has a lower Version than the bundled
		// asset. On equal versions the saved one is kept. If the asset itself is missing or
		// unparsable, this returns null.
		if (schema != null){
			return schema;
		}
		try{	
				//See if we have a file, otherwise use the bundled schema
			String fileData = readFile("SettingsSchema.json");
			final String asset = readAsset("SettingsSchema.json");
			if (fileData == null || fileData.length() == 0){
				fileData = asset;
				// The first run copies the bundled schema to internal storage so that later edits
				// have a file to replace.
				saveFile("SettingsSchema.json", asset);
			}
			final JSONObject assetSchema = new JSONObject(asset);
			try{
				this.schema = new JSONObject(fileData);
			}
			catch(Exception e){
				this.schema = assetSchema;
			}
			//If the bundled schema is newer than the saved one, replace it
			if (assetSchema.optInt(VERSION) > this.schema.optInt(VERSION)){
				this.schema = assetSchema;
				saveFile("SettingsSchema.json", asset);
			}
		}
		catch(final Exception e){
			Log.e(TAG, "No SettingsSchema.json file found", e);
		}
		return this.schema;
	}
	
	/**
	 * This method creates a settings schema that has all hidden settings removed and returns it to you
	 * 
	 * @return The settings schema based on local changes removing hidden settings
	 */
	public JSONObject getVisibleSchemaSettings(){
		if (visibleSettings != null){
			return visibleSettings;
		}
		try{
			// Round-tripping through a string gives a separate copy, so removing hidden items
			// leaves the cached schema untouched.
			JSONObject schemaSettings = new JSONObject(this.getSchema().toString());
			visibleSettings = SettingsBuilder.removeHiddenSettingsFromSchema(schemaSettings);
		}
		catch(final JSONException e){
			Log.e(TAG, "Unable to get visible settings", e);
		}
		return visibleSettings;
	}
	
	/**
	 * This method saves settings and a schema to the dashboard
	 * 
	 * @param schema The NEW schema that needs to be pushed up
	 * @param settings The settings to save and push
	 */
	public void modifySchema(final JSONObject schema, final JSONObject settings){
		// Validation runs before anything is written, so if it throws, neither file nor memory
		// changes.
		SchemaValidator.validateSchema(schema);
		this.saveManagedSettings(settings);
		this.saveFile("SettingsSchema.json", schema.toString());
		
		this.schema = schema;
		this.settings = settings;
		// Set before pushSettings so the push includes the schema. If a push is already running,
		// the flag stays true and the next push sends the schema.
		this.schemaModified = true;
		this.pushSettings(settings);
		// Forces getVisibleSchemaSettings to rebuild from the new schema.
		this.visibleSettings = null;
	}
	
	/**
	 * This method saves settings locally on the device
	 * 
	 * @param settings The settings to be saved
	 */
	public void saveManagedSettings(JSONObject settings){
		Log.i(TAG, "saveManagesSettings settings = " + settings);
		// Null is ignored: nothing is saved and no broadcast is sent.
		if (settings != null){
			//json object
			this.saveFile("ASMSettings.json", settings.toString());
			this.settings = settings;
			Log.i(TAG, "saveManagesSettings saved file and sett settings");
			Intent settingsSaved = new Intent(NOTIFICATION_SETTINGS_SAVED);
			// A failed write in saveFile is only printed. Memory is still updated and the
			// broadcast still goes out.
			this.context.sendBroadcast(settingsSaved);
		}
	}
	
	private void saveFile(final String fileName, final String data){
    	FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any previous contents of the file.
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(data.getBytes());
			fos.flush();
		} catch (final Exception e) {
			e.printStackTrace();
		}finally{
			if (fos != null){
				try {
					fos.close();
				} catch (final IOException e) {
				}	
			}
			
		}
    }
	
	public boolean useStaging()
	{
	    boolean staging = false;
	    try {
	    	// Only the presence of the asset matters; its contents are never read.
	    	context.getAssets().open("use_staging").close();
	    	staging = true;
	    } catch (Exception e) {
	    	// Do nothing
	    }
	    return staging;
	}
	
	private String readAsset(final String path){
		Scanner s = null;
		final AssetManager am = context.getAssets();
		try {
			final InputStream is = am.open(path);
			// The \A delimiter makes the whole stream a single token. An empty stream yields "".
			s = new Scanner(is, "UTF-8").useDelimiter("\\A");
			return s.hasNext() ? s.next() : "";
	    } catch (final IOException e) {
	        Log.d(getClass().getSimpleName(), e.getMessage(), e);
	    }finally{
	        if (s != null){
	            s.close();    
	        }
	    }
		return "";
	}
	
	private String readFile(final String path){
		Scanner s = null;
		try {
			final InputStream is = context.openFileInput(path);
			s = new Scanner(is, "UTF-8").useDelimiter("\\A");
			return s.hasNext() ? s.next() : "";
	    } catch (final IOException e) {
	        Log.d(getClass().getSimpleName(), e.getMessage(), e);
	    }finally{
	        if (s != null){
	            s.close();    
	        }
	    }
		return "";
	}
	
	/**
	 * Blocking network call; run it off the main thread. With force false and a local Version
	 * above the server's, local values are migrated onto the server copy. Returns false when the
	 * response has no AppSettings or when anything throws.
	 */
	private boolean pullSettingsSyncronously(boolean force){
    	final String udid = Device.getDeviceId(context);
		String responce = "";
		Log.i(TAG, "pulling synchronously started");
    	try {
    		responce = getSettings(udid, appRegistration.getTenantHandle(), appRegistration.getAppToken());
			Log.i(TAG, "pulling synchronously response is " + responce);
			final JSONObject data = new JSONObject(responce);
			//check if settings match, if not push settings
			if (data.has(KEY_APP_SETTINGS)){
				Log.i(TAG, "pulling synchronously data has app settings");
				//check version settings
				String settingStr = data.optJSONObject(KEY_APP_SETTINGS).optString(KEY_SETTINGS);
				JSONObject settings = new JSONObject(settingStr);
				if (!force){
					Log.i(TAG, "pulling synchronously is not sync");
					JSONObject currentSettings = getSettings();
					if (currentSettings != null && currentSettings.optInt(VERSION) > settings.optInt(VERSION)){
						//you created some settings while offline
						//You have newer settings to upgrade to
						settings = VersionMigrator.migrateOldSettingsIntoNewSettings(settings, currentSettings, getSchema());
						
					}
				}
				saveManagedSettings(settings);
				setNeedsPull(false);
				return true;
			}
		} catch (final Exception e) {
			Log.w(TAG, "Error pulling: " + responce);
		}
		return false;
	}
	
	/**
	 * This method will pull settings from the server
	 * when complete, a notification will be thrown: NOTIFICATION_PULL_FINISHED<br/>
	 * This method uses the devices cached version number to compare change.<b>
	 * If a device sets up a schema then goes offline. Settings may be updated in the dashboard before the
	 * device goes online. The setting versions will be migrated.
	 */
	public void pullSettings(){
		synchronized (LOCK) {
			// LOCK only guards the start. The pulling flag is cleared later in onPostExecute.
			if (!pulling && appRegistration.isRegistered()){
				pulling = true;
				new AsyncTask<Void, Void, String>() {
				    protected String doInBackground(Void... params) {
				    	boolean success = pullSettingsSyncronously(false);
				        return success ? "success" : "An Error Has Occurred";
				    }

				    protected void onPostExecute(String result) {
				    	pulling = false;
				    	Log.i(TAG, "pull settings completed " + result + " notification sent to " + NOTIFICATION_PULL_FINISHED);
				    	appRegistration.sendNotification(NOTIFICATION_PULL_FINISHED, result);
				    }
				}.execute();
			}else{
				String reason = "";
				if (!appRegistration.isRegistered()){
					reason = "Not Registered";
				}else{
					reason = "Already Pulling";
				}
				// A refused pull records needs_pull and still sends the finished notification,
				// with the reason as its result.
				setNeedsPull(true);
				appRegistration.sendNotification(NOTIFICATION_PULL_FINISHED, reason);
			}
		}
	}
	
	private String getSettings(String deviceId, String tenant, String appToken) throws Exception{
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("tenant", tenant);
		params.put("token", appToken);
		params.put("UDID", deviceId);
		// Asks the server for settings only.
		params.put("settingsOnly", "true");
		return appRegistration.sendMessage(ENDPOINT_SETTINGS, "GET", params, null);
	}
	
	
	/**
	 * Push Settings, Pull settings and update based on version number, then push general setting
	 */
	public void syncSettings(){
		this.syncSettings(false);
	}
	

	/**
	 * Push Settings, Pull settings and update based on version number, then push general setting
	 * @param updateAnyway push even if the schema version was already sent
	 */
	public void syncSettings(final boolean updateAnyway){
		synchronized (LOCK) {
			new AsyncTask<Void, Void, String>() {
			    protected String doInBackground(Void... params) {
			    	String result = "";
					try {
						final JSONObject schema = MokiASM.this.getSchema();
						final JSONObject appSettings = new JSONObject();
						JSONObject settings = MokiASM.this.getSettings();
						
						// The forced pull replaces local settings first. The getSettings call
						// below therefore returns the server copy, or the same object as before if
						// the pull failed.
						pullSettingsSyncronously(true);
						
						int version = sharedPrefs.getInt(ASM_SCHEMA_VERSION, -1);

						// Schema and settings are sent only if this schema Version was never
						// recorded, or if updateAnyway is set. Otherwise the task ends with "" and
						// nothing is posted.
						if (schema.optInt(VERSION) > version || version == -1 || updateAnyway){
							appSettings.putOpt(SCHEMA, schema.toString());
							// The version is recorded before posting. If the post fails, the
							// schema is not resent unless updateAnyway is passed.
							sharedPrefs.edit().putInt(ASM_SCHEMA_VERSION, schema.optInt(VERSION)).commit();
						}else{
							return "";
						}
						

						JSONObject oldSettings = MokiASM.this.getSettings();
						// The pulled settings go in as the old argument and the pre-pull local
						// settings as the new one.
						settings = VersionMigrator.migrateOldSettingsIntoNewSettings(oldSettings, settings, schema);
						
						appSettings.putOpt(SETTINGS, settings.toString());
						

				    	
				    	String udid = Device.getDeviceId(context);
						String settingStr = appSettings.toString();
						
						MokiASM.this.saveManagedSettings(settings);
						postSettings(udid, appRegistration.getTenantHandle(), appRegistration.getAppToken(), settingStr);
						
						result = "";
					} catch (final Exception e) {
						Log.e(TAG, "sync Error", e);
						result = "An Error Has Occurred";
					}
			        return result;
			    }

			    protected void onPostExecute(String result) {
			    	pushing = false;
			    	// Completion is reported under the pull action, with "" for success.
			    	appRegistration.sendNotification(NOTIFICATION_PULL_FINISHED, result);
			    }
			}.execute();
		}
	}
	
	/**
	 * This method will push the supplied settings to the server.<br/>
	 * It will also push schema if there is a newer schema on the device
	 * 
	 *  * When complete, a notification will be thrown: NOTIFICATION_PUSH_FINISHED<br/>
	 *  
	 * @param settingsObject the settings that you want to commit to the cloud
	 */
	public void pushSettings(final JSONObject settingsObject){
		synchronized (LOCK) {
			if (!pushing && appRegistration.isRegistered()){
				pushing = true;
				new AsyncTask<Void, Void, String>() {
				    protected String doInBackground(Void... params) {
				    	String result = "";
						try {
							JSONObject settings = settingsObject;
							// A null argument pushes the current local settings.
							// receivedNotification relies on this.
							if (settings == null){
								settings = MokiASM.this.getSettings();
							}
							final JSONObject schema = MokiASM.this.getSchema();
							final JSONObject appSettings = new JSONObject();
							appSettings.putOpt(SETTINGS, settings.toString());
							
							int version = sharedPrefs.getInt(ASM_SCHEMA_VERSION, -1);
							
							// The schema is attached when its Version was never recorded, or after
							// modifySchema. schemaModified is cleared before the post, so a failed
							// post does not resend it.
							if (schema.optInt(VERSION) > version || version == -1 || schemaModified){
								schemaModified = false;
								appSettings.putOpt(SCHEMA, schema.toString());
								sharedPrefs.edit().putInt(ASM_SCHEMA_VERSION, schema.optInt(VERSION)).commit();
							}
							
					    	String udid = Device.getDeviceId(context);
							String settingStr = appSettings.toString();
							
							// Settings are saved locally before the post, so they persist even if
							// the post throws.
							MokiASM.this.saveManagedSettings(settings);
							postSettings(udid, appRegistration.getTenantHandle(), appRegistration.getAppToken(), settingStr);
							setNeedsPush(false);
							
							// An empty result means success; any failure gives "An Error Has
							// Occurred".
							result = "";
						} catch (Exception e) {
							Log.e(TAG, "Push Error", e);
							result = "An Error Has Occurred";
						}
				        return result;
				    }

				    protected void onPostExecute(String result) {
				    	pushing = false;
				    	appRegistration.sendNotification(NOTIFICATION_PUSH_FINISHED, result);
				    }
				}.execute();
			}else{
				String reason = "";
				if (!appRegistration.isRegistered()){
					reason = "Not Registered";
				}else{
					reason = "Already Pushing";
				}
				setNeedsPush(true);
				appRegistration.sendNotification(NOTIFICATION_PUSH_FINISHED, reason);
			}
		}
	}
	
	private String postSettings(String udid, String tenant, String appToken, String settingStr) throws Exception{
		final HashMap<String, String> header = new HashMap<String, String>();
		// The body is the appSettings JSON text. Its "settings" field, and optional "schema"
		// field, each hold JSON as a string.
		header.put("Content-Type", "application/octet-stream");
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("tenant", tenant);
		params.put("token", appToken);
		params.put("UDID", udid);
		return appRegistration.sendMessage(ENDPOINT_SETTINGS, "POST", params, header, settingStr);
	}
	
	/**
	 * Check if settings need to be pushed to the cloud
	 * 
	 * @return true if settings neet to be pushed, otherwise false
	 */
	public boolean needsPush() {
		// Set when a push is refused, cleared when a push succeeds.
		return sharedPrefs.getBoolean(NEEDSPUSH, false);
	}
	
	private void setNeedsPush(boolean needsPush) {
		sharedPrefs.edit().putBoolean(NEEDSPUSH, needsPush).commit();
	}
	
	/**
	 * Check if settings need to be pulled from the cloud
	 * 
	 * @return true if settings neet to be pulled, otherwise false
	 */
	public boolean needsPull() {
		// Set when a pull is refused, cleared when a pull succeeds.
		return sharedPrefs.getBoolean(NEEDSPULL, false);
	}
	
	private void setNeedsPull(boolean needsPull) {
		sharedPrefs.edit().putBoolean(NEEDSPULL, needsPull).commit();
	}
	
	
	/**
	 * Singleton for AppRegistration that is necessary for MokiASM to work <br/>
	 * You can use this to register for apps if you do not keep a reference of
	 * App registration elsewhere
	 * 
	 * @return the shared instance of app registration
	 */
	public AppRegistration getAppRegistration() {
		return appRegistration;
	}


	@Override
	public void receivedNotification(JSONObject payload) {
		Log.i(TAG, "recievedNotification " + payload);
				
		// A missing masm_update reads as "" and matches neither case, so the payload is ignored.
		if (payload.optString(NOTIFICATION_UPDATE).equals(NOTIFICATION_PUSH)){
			this.pushSettings(null);
		}else if (payload.optString(NOTIFICATION_UPDATE).equals(NOTIFICATION_PULL)){
			this.pullSettings();
		}
	}


	@Override
	public boolean shouldRemoveListener() {
		return false;
	}
	
	

}
