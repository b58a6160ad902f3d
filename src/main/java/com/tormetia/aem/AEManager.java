/*
 * Starts AEM monitoring when the app starts or enrolls. run records the start time on the shared
 * Device and schedules the daily redundancy alarm. Unless a bundled "disable_aem" asset is
 * present, it then sends a heartbeat off the main thread and, once that finishes, schedules the
 * log, log-storage and heartbeat alarms. updateStatus separately pushes a status report in the
 * background. Both paths build a fresh Log model for the context and pass it to AEMHttpService.
 */
package com.tormetia.aem;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.aem.receivers.DailyRedundancyAlarmReceiver;
import com.tormetia.aem.receivers.HeartBeatAlarmReceiver;
import com.tormetia.aem.receivers.LogAlarmReceiver;
import com.tormetia.aem.receivers.StoreLogsAlarmReceiver;
import com.tormetia.appregistration.model.Device;

import java.io.InputStream;

public class AEManager {

    public static void run(final Context context, final String tenantHandle, final String deviceId, final boolean isEnrollment) {
        Device device = Device.sharedInstance(context);
        // The start time is saved and the redundancy alarm scheduled before the disabled check, so
        // both happen even when AEM is switched off.
        device.setlastStartTime(System.currentTimeMillis());
        device.save();

        DailyRedundancyAlarmReceiver.schedule(context);

        if (isAEMDisabled(context)) {
            Log.e("AEMManager", "AEM is disabled");
            return;
        }
        Log.e("AEMManager", "running AEM with tenantHandle " + tenantHandle + " and deviceId " + deviceId);

        final com.tormetia.aem.data.model.Log log = new com.tormetia.aem.data.model.Log(context);

        // The HTTP work goes in doInBackground because Android rejects network calls on the main
        // thread.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Schedule schedule = Schedule.getInstance(context);
                    // The heartbeat time is saved before the request is sent, so it is recorded
                    // even if runHeartBeatWithStatus throws.
                    schedule.setLastHeartBeatTime(System.currentTimeMillis());
                    schedule.save();

                    String status = isEnrollment ? "enrollment" : "startup";
                    AEMHttpService.runHeartBeatWithStatus(status, tenantHandle, deviceId, context, log);
                } catch (Exception ex) {
                    // Failures are only logged, so onPostExecute still runs and the alarms are
                    // scheduled even when the first heartbeat fails.
                    Log.e("AEMManager", ex.getMessage(), ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // onPostExecute runs on the main thread after doInBackground returns, so the
                // periodic alarms start only after the first heartbeat attempt.
                LogAlarmReceiver.schedule(context);
                StoreLogsAlarmReceiver.schedule(context);

                HeartBeatAlarmReceiver.schedule(context);
            }


        };

        task.execute();
    }

    // AEM is switched off when a "disable_aem" asset is bundled with the app
    private static boolean isAEMDisabled(Context context) {
        // open throws when the asset is missing, and any other exception takes the same path,
        // leaving AEM enabled.
        try {
            InputStream is = context.getAssets().open("disable_aem");
            is.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void updateStatus(final Context context, final String tenantHandle, final String deviceId) {
        final com.tormetia.aem.data.model.Log log = new com.tormetia.aem.data.model.Log(context);
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A failed status push is logged and dropped, with no retry here.
                    AEMHttpService.putStatus(log, tenantHandle, deviceId, context);
                } catch (Exception ex) {
                    Log.e("AEMManager", ex.getMessage(), ex);
                }
                return null;
            }


        };

        task.execute();
    }

}
