package com.tormetia.android.kiosk.exception;

import android.content.Intent;
import android.util.Log;

import com.tormetia.android.kiosk.ApplicationContext;
import com.tormetia.android.kiosk.MokiManageActivity;

/**
 * Handles an uncaught exception by logging its stack trace, starting MokiManageActivity and then
 * handing it on to the handler it replaced.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultUEH;

    private static final String TAG = "CustomExceptionHandler";

    public CustomExceptionHandler() {
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // Each MokiManageActivity start installs a new handler: keep the one the first replaced.
        if (defaultUEH instanceof CustomExceptionHandler) {
            this.defaultUEH = ((CustomExceptionHandler) defaultUEH).defaultUEH;
        }
    }


    @Override
    public void uncaughtException(Thread t,  Throwable e) {

    	Log.i(TAG, "Uncaught Exception:" + Log.getStackTraceString(e));


        Intent intent = new Intent(ApplicationContext.getContext(), MokiManageActivity.class);
        // This flag is needed because the start comes from the application context rather than an
        // activity, so there is no task to join.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationContext.getContext().startActivity(intent);
        defaultUEH.uncaughtException(t, e);

    }
}
