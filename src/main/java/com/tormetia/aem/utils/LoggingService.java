/*
 * Carries out the AEM work the receivers request, one intent at a time on the IntentService worker
 * thread. Each intent's "intent_origin" extra selects the job: record a local log, upload stored
 * logs, send an idle heartbeat, or run a server command. A static lock and a partial wake lock
 * wrap each job. The first instance also registers with AppRegistration, so a "sync_logs"
 * notification triggers an upload. Heartbeats, uploads and commands are sent only with a non-empty
 * tenant handle and device id from Preferences.
 */
package com.tormetia.aem.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.gson.Gson;
import com.tormetia.aem.data.model.Command;
import com.tormetia.aem.data.model.LogDataAccess;
import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.data.model.ServiceResponse;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.listener.NotificationListener;
import com.tormetia.asm.MokiASM;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class LoggingService extends IntentService implements NotificationListener{
    public static final String ENROLLMENT = "enrollment";
    public static final String START_UP = "startup";
    public static final String IDLE = "idle";
    public static final String SHUT_DOWN = "shutdown";
    public static final String CRASH = "crash";
    private static final String TAG = "LoggingService";
    /**
     * Values of the "intent_origin" extra set by the receivers; 0, the default when the extra is
     * missing, matches no case, so the intent does nothing.
     */
    public static final int LOG_ALARM_RECEIVER = 1;
    public static final int STORE_LOGS_ALARM_RECEIVER = 2;
    public static final int HEART_BEAT_ALARM_RECEIVER = 4;
    public static final int COMMAND_RECEIVER = 5;
    public static final String NOTIFICATION_UPDATE = "update";
    public  static final String NOTIFICATION_SYNC_LOGS = "sync_logs";
    /**
     * Static, so jobs are serialized across every instance of the service in the process.
     */
    private static Object lock = new Object();
    /**
     * Records the instance registered with AppRegistration; it stays set after that instance is
     * destroyed, so later instances never register again.
     */
    private static LoggingService listener;
    private Context context;
    LocationInfo locationInfo;

    /**
     * The system builds services with the no-argument constructor; the name labels the worker
     * thread.
     */
    public LoggingService() {
        super("Logging Service");
    }
    
    public LoggingService(String name) {
        super(name);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        android.util.Log.d(TAG, "On Create");
        // The application context is what the jobs and the notification callback use, since it
        // outlives this service.
        context = getApplicationContext();
        locationInfo = LocationInfo.getInstance(context);
        // one instance listens for sync_logs notifications for the whole process
        if (listener == null)
            AppRegistration.sharedInstance("", context).addNotificationListener(listener = this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        synchronized (lock) {
            int intentOrigin = intent.getIntExtra("intent_origin", 0);	
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakelock = powerManager
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "com.tormetia.aem.util.LoggingService");
            // Keeps the CPU running while the selected job runs, even if the screen is off.
            wakelock.acquire();
            switch (intentOrigin) {
                case LOG_ALARM_RECEIVER:
                    log();
                    break;
                case STORE_LOGS_ALARM_RECEIVER:
                    storeLog(context);
                    break;
                case HEART_BEAT_ALARM_RECEIVER:
                    heartBeat(IDLE, context);
                    break;
                case COMMAND_RECEIVER:
                    command(context, intent);
                    break;
            }
            wakelock.release();
        }

    }
    /**
     * Parses the "command" extra from JSON into a Command and hands it, with a Log built from the
     * context, to AEMHttpService.handleCommand on an AsyncTask. Nothing is sent when the tenant
     * handle or device id is null or empty. Because the task is asynchronous, onHandleIntent can
     * release its wake lock before the command finishes.
     */
    public static void command(final Context context, Intent intent) {
        final com.tormetia.aem.data.model.Log receiverLog = new com.tormetia.aem.data.model.Log(context);
        Bundle extras = intent.getExtras();
        if(extras != null){
        	String commandString = extras.getString("command");
        	android.util.Log.i("AEMCommandReceiver", "commandstring is " + commandString);
        	final Command command = new Gson().fromJson(commandString, Command.class);

            String[] tenantHandleAndDeviceId = Preferences.getTenantHandleAndDeviceId(context);
            final String tenantHandle = tenantHandleAndDeviceId[Preferences.TENANT_HANDLE_INDEX];
            final String deviceId = tenantHandleAndDeviceId[Preferences.DEVICE_ID_INDEX];
        	
            if(tenantHandle != null && tenantHandle.length() > 0 && 
                    deviceId != null && deviceId.length() > 0){
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void,Void,Void>(){
                    @Override
                    protected Void doInBackground(Void... params) {
                        try{
                            android.util.Log.i("AEMCommandReceiver", "handling aem command");
                            AEMHttpService.handleCommand(command, tenantHandle, deviceId, context, receiverLog);
                        } catch(Exception e){
                            android.util.Log.e("AEMCommandReceiver", e.getMessage(), e);
                        }
                        return null;
                    }
                };
                task.execute();
            }
        } else {
        	android.util.Log.i("AEMCommandReceiver", "intent has null extras");
        }
    }

    /**
     * Returns the heartbeat interval in milliseconds under the same rules as
     * HeartBeatAlarmReceiver.schedule: 0 becomes 60 minutes and values below 15 become 15. -1 is
     * kept, giving -60000. For example, a setting of 20 yields 20*1000*60 = 1200000.
     */
    protected static int getHeartbeatInterval(Context context){
        MokiASM asm = MokiASM.sharedInstance("", context);
        int checkIn = asm.getSettings().optJSONObject("Values").optInt("aemHeartbeatInterval");
        if(checkIn == 0){
            checkIn = 60;
        } else if(checkIn != -1){
        	if(checkIn < 15){
        		checkIn = 15;
        	}
        }
        return checkIn * 1000  * 60;
    }

    public static void heartBeat(final String status, final Context context){
        android.util.Log.i(TAG, "<HEARTBEAT> trying with status " + status);
        try{
            Schedule schedule = Schedule.getInstance(context);
            // Skips the call when less than one interval has passed; with the last heartbeat at t
            // and an interval of 3600000, it runs only once the current time reaches t + 3600000.
            if(schedule.getLastHeartBeatTime() + getHeartbeatInterval(context) <= System.currentTimeMillis()){
                android.util.Log.i(TAG, "<HEARTBEAT> running with status " + status);
                // The time is saved before the identifiers are checked and before the server call,
                // so a skipped or failed call still counts for throttling.
                schedule.setLastHeartBeatTime(System.currentTimeMillis());
                schedule.save();
                String[] tenantHandleAndDeviceId = Preferences.getTenantHandleAndDeviceId(context);
                String tenantHandle = tenantHandleAndDeviceId[Preferences.TENANT_HANDLE_INDEX];
                String deviceId = tenantHandleAndDeviceId[Preferences.DEVICE_ID_INDEX];
                if(tenantHandle != null && tenantHandle.length() > 0 && 
                		deviceId != null && deviceId.length() > 0){
                	AEMHttpService.runHeartBeatWithStatus(status, tenantHandle, deviceId, context, new com.tormetia.aem.data.model.Log(context));
                }
            } else {
                android.util.Log.i(TAG, "<HEARTBEAT> too soon with status " + status);
            }
        }catch(Exception e){
            android.util.Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Stamps the last log time, then saves one Log built from the context to the local store
     * through LogDataAccess.
     */
    private void log(){
        android.util.Log.i(TAG, "storing log to data provider.");
        try{
            Schedule schedule = Schedule.getInstance(context);
            schedule.setLastLogTime(System.currentTimeMillis());
            schedule.save();
            LogDataAccess logProvider = new LogDataAccess(context);
            logProvider.open();
            com.tormetia.aem.data.model.Log log = new com.tormetia.aem.data.model.Log(context);
            logProvider.save(log);
            logProvider.close();

        } catch(Exception e){
            android.util.Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    public static void storeLog(Context context){
        storeLogAndDelete(context, true);
    }

    /**
     * Asks the server for an upload URL for one file named by today's date in yyyy-MM-dd form plus
     * ".txt", and uploads every stored log there. The logs are deleted only when the upload
     * succeeded and delete is true. It then reports COMPLETED or FAILED for that file name. Any
     * exception, such as an empty list of upload URLs, is logged and ends the method without a
     * report.
     */
    public static void storeLogAndDelete(Context context, boolean delete){
        android.util.Log.i(TAG, "uploading logs to server");
        try{
            String[] tenantHandleAndDeviceId = Preferences.getTenantHandleAndDeviceId(context);
            String tenantHandle = tenantHandleAndDeviceId[Preferences.TENANT_HANDLE_INDEX];
            String deviceId = tenantHandleAndDeviceId[Preferences.DEVICE_ID_INDEX];
            // Empty values end the upload before any server request is made.
            if(deviceId.length() == 0 || tenantHandle.length() == 0){
                android.util.Log.e(TAG, "FUBAR MISSING TENANTHANDLE OR DEVICE ID, tenanthandle " + tenantHandle + ", saving deviceId " + deviceId);
                return;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String logFileName = sdf.format(new Date()) + ".txt";
            android.util.Log.i(TAG, "device id "+ deviceId+ ", tenantId " + tenantHandle);
            ServiceResponse gcsUrlsResponse = AEMHttpService.requestGoogleCloudStorageUrls(tenantHandle, deviceId,
                    new String[]{logFileName}, "/apps/requestLogUploadURLS", context);
            ServiceResponse.UploadData uploadData = gcsUrlsResponse.getUploadData().get(0);
            LogDataAccess logProvider = new LogDataAccess(context);
            boolean uploadWasSuccessfull;
            String status;
            logProvider.open();
            List<com.tormetia.aem.data.model.Log> logs = logProvider.findAll();
            uploadWasSuccessfull = AEMHttpService.uploadLogToGoogleCloudStorage(logs,
                    uploadData.getUrl(), uploadData.getAuth());
            status = "FAILED";
            if(uploadWasSuccessfull){
                status = "COMPLETED";
                if(delete){
                    logProvider.deleteAll();
                }
            }
            logProvider.close();
            AEMHttpService.reportUploadStatusFor(tenantHandle, deviceId, status, logFileName, "/apps/reportAppLogsStatus", context);
        }catch(Exception e){
            android.util.Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    @Override
    public boolean shouldRemoveListener() {
        return false;
    }

    @Override
    public void receivedNotification(JSONObject payload) {
        String update = payload.optString(NOTIFICATION_UPDATE);
        if(update.equals(NOTIFICATION_SYNC_LOGS)){
            storeLog(context);
        }
    }
}
