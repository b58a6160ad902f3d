/*
 * Turns an uncaught exception into a saved crash record and a remote report made on a best-effort
 * basis, then lets normal crash handling continue. The log is saved at once through LogDataAccess,
 * while the heartbeat runs on an AsyncTask. The previous default handler is then called right
 * away, without waiting for that task. The constructor captures whichever handler is the default
 * at that moment, so it must be built before it is installed.
 */
package com.tormetia.manage.api.exceptionhandling;

import android.content.Context;
import android.os.AsyncTask;

import com.tormetia.aem.data.model.Log;
import com.tormetia.aem.data.model.LogDataAccess;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.appregistration.model.Device;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Records an uncaught exception's stack trace as the crash status of a device log, reports it in a
 * heartbeat, then hands the exception on to the handler it replaced.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter(Context context) {
        this.context=context;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void uncaughtException(Thread t, Throwable e) {
        try {
            final Log log = new Log(context);
            StringWriter errors = new StringWriter();
            // Captures the whole trace as printed, including any causes.
            e.printStackTrace(new PrintWriter(errors));
            String crash = errors.toString();

            log.getDeviceStatus().setCrash(crash);

            LogDataAccess logProvider=new LogDataAccess(context);
            // The store is opened and closed around this one save, which finishes before the
            // background report starts.
            logProvider.open();
            logProvider.save(log);
            logProvider.close();

            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Device d = Device.sharedInstance(context);
                        AEMHttpService.runHeartBeatWithStatus("crash", d.getTenantHandle(),
                                d.deviceId(context), context, log);
                    } catch (Exception e) {
                        android.util.Log.e("AEMManager", e.getMessage(), e);
                    }
                    return null;
                }
            };
            task.execute();
        } catch (Exception ex) {
            android.util.Log.e("CrashReporter", ex.getLocalizedMessage(), ex);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
