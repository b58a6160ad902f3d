/*
 * Wraps the platform device policy service and reaches its setActiveAdmin method through
 * reflection instead of a compile-time call. One instance is cached in the public static field
 * after the first successful construction; if construction throws, the error is logged, null is
 * returned and the next call tries again.
 */
package com.tormetia.android.kiosk.system;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.tormetia.android.kiosk.utils.MyLog;

import java.lang.reflect.Method;

public class DevicePolicyManager
{
    public static final String TAG="DevicePolicyManager";
    public static DevicePolicyManager manager;
    private Object service;
    private Class<?> devicePolicyManager;

    DevicePolicyManager(Context context) throws ClassNotFoundException{
        service = context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        devicePolicyManager = Class.forName("android.app.admin.DevicePolicyManager");
    }

    public static DevicePolicyManager devicePolicyManager(Context context) {
        try {
            if (manager == null) {
                manager = new DevicePolicyManager(context);
            }
        } catch (Exception e) {
            MyLog.e("DevicePolicyManager", "Error getting status bar manager", e);
        }
        return manager;
    }


    /**
     * Looks the method up by name and (ComponentName, boolean) signature on each call and invokes
     * it on the cached service; failures are only logged.
     */
    public void setActiveAdmin(ComponentName policyReceiver, boolean refreshing) {
        try {
            Method setActiveAdmin = devicePolicyManager.getMethod("setActiveAdmin", ComponentName.class,
                    boolean.class);
            setActiveAdmin.invoke(service, policyReceiver, refreshing);
        } catch (Exception ex) {
            Log.e(TAG, "Could not set active admin", ex);
        }
    }
}
