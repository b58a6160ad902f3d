/*
 * Application subclass that holds process-wide objects. It records itself as the static context
 * when constructed. In onCreate it measures the screen, creates the MokiManage shared instance
 * with a settings-schema modifier, and links a new MDMAction and MDMService to each other. It also
 * listens for battery broadcasts and stores the level as a device property, while the static
 * accessors let other components reach these objects and share the foreground and pause flags.
 */
package com.tormetia.android.kiosk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.tormetia.android.kiosk.data.SettingsModifier;
import com.tormetia.android.kiosk.mdm.MDMAction;
import com.tormetia.android.kiosk.mdm.MDMService;
import com.tormetia.android.kiosk.utils.ScreenSizeUtils;
import com.tormetia.appregistration.model.Device;
import com.tormetia.manage.api.MokiManage;

public class ApplicationContext extends Application {
    private static final String TAG = "ApplicationContext";
    private static ApplicationContext instance;
    final private boolean DEVELOPER_MODE = BuildConfig.DEBUG && false;
    private static boolean staging;
    private static MDMService service;
    private static MDMAction action;
    private static boolean inForeground = false;
    private static boolean pauseApps = false;

    private static MokiManage mokiManage;


    public ApplicationContext() {
        super();
        // Set in the constructor so getContext returns this instance even before onCreate runs.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ScreenSizeUtils.determineScreenSize(getResources(), this);

        mokiManage = MokiManage.sharedInstance("YOUR_MOKI_MANAGE_API_KEY",
                getApplicationContext(), true, true);
        mokiManage.setSettingsSchemaModifier(new SettingsModifier(this));
        action = new MDMAction();
        service = new MDMService();
        // Both objects are built first, then each is given a reference to the other.
        action.setService(service);
        service.setAction(action);

        // ACTION_BATTERY_CHANGED is sticky, so the current level arrives right after registering,
        // not only on the next change.
        registerReceiver(batteryReciever, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        Log.i(TAG, "onCreate");
    }

    private BroadcastReceiver batteryReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    // Level divided by scale gives a fraction, e.g. 45/100 becomes "0.45"; missing
                    // extras fall back to 0 and 100, giving "0.0".
                    String batteryLevel = String.valueOf((float) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                            / (float) intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
                    Device.sharedInstance(context).addProperty("BatteryLevel", batteryLevel );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Pairs with the registration in onCreate.
        unregisterReceiver(batteryReciever);
    }

    public static Context getContext() {
        return instance;
    }

    public static boolean getStaging() {
        return staging;
    }

    public static MDMService getService() {
        return service;
    }

    public static MDMAction getAction() {
        return action;
    }

    static public boolean isInForeground() {
        return inForeground;
    }

    /**
     * Static flags shared across the process; other components set them and read them through
     * these accessors.
     */
    static public void setInForeground(boolean inForeground) {
        ApplicationContext.inForeground = inForeground;
    }

    public static boolean isPauseApps() {
        return pauseApps;
    }

    public static void setPauseApps(boolean pauseApps) {
        ApplicationContext.pauseApps = pauseApps;
    }

    public static MokiManage getMokiManage() {
        return mokiManage;
    }
}
