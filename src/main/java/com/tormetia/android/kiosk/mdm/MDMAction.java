/*
 * Carries out one MDM server command per call. After a duplicate check, callidle is answered with
 * an idle message. Device commands go to DevicePolicyManager, the enterprise policy service or
 * PowerManager, and app commands go to ApplicationManager. Every other command that reaches the
 * end is acknowledged through the service, and that reply chains on to the server's next command.
 * setService has to run before handleActionMessage, because both the idle and the acknowledgement
 * paths use it. Install and remove results arrive later on observer callbacks, and those callbacks
 * only log them.
 */
package com.tormetia.android.kiosk.mdm;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.os.PowerManager;

import com.tormetia.android.kiosk.constants.Constants;
import com.tormetia.android.kiosk.data.Preferences;
import com.tormetia.android.kiosk.models.ManagedApp;
import com.tormetia.android.kiosk.system.ApplicationManager;
import com.tormetia.android.kiosk.utils.MDMUtils;
import com.tormetia.android.kiosk.utils.MyLog;
import com.tormetia.appregistration.receiver.AdminReceiver;

import org.json.JSONObject;

/**
 * carries out the commands the MDM server sends (push or the idle/acknowledge chain)
 *
 */
public class MDMAction {
    private final String TAG = "MDMAction";
    private final String WAKE_TAG = "moki_kiosk_mdm_wake";
    /**
     * Set by setService. A null service throws NullPointerException on callidle and at the
     * acknowledgement.
     */
    private MDMService service;

    public void setService(MDMService service) {
        this.service = service;
    }

    /**
     * handles one command from the MDM server, then acknowledges it (except callidle), which
     * picks up the next command
     *
     * @param context
     * @param action - command name (Constants.ACTION_*)
     * @param commandUUID - id of the command; a command seen before is dropped
     * @param payload - package name for remove_app, a ManagedAPK entry for installapp
     */
    public void handleActionMessage(final Context context, final String action
            , final String commandUUID, final String payload) {
        MyLog.i(TAG, "handleActionMessage " + action + " " + commandUUID);
        // A repeated id returns here, so the server gets no second acknowledgement for it.
        if (Preferences.commandIdExists(commandUUID, context)) {
            MyLog.i(TAG, "command already handled " + commandUUID);
            return;
        }
        // This is answered by an idle message in place of an acknowledgement.
        if (action.equals(Constants.ACTION_CALL_IDLE)) {
            service.sendIdle(context);
            return;
        }

        android.app.admin.DevicePolicyManager dpm = (android.app.admin.DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (action.equals(Constants.ACTION_LOCK)) {
            dpm.lockNow();
        } else if (action.equals(Constants.ACTION_WIPE)) {
            // Flag 0 asks for a factory reset with no extra wipe options, such as external
            // storage.
            dpm.wipeData(0);
        } else if (action.equals(Constants.ACTION_RESET_PASSWORD)) {
            // Resetting the password needs this app to be an active device admin; otherwise
            // nothing is done, but the command is still acknowledged.
            if (dpm.isAdminActive(new ComponentName(context, AdminReceiver.class))) {
                // An empty password with flags 0 clears the lock screen password.
                dpm.resetPassword("", 0);
            }
        } else if (action.equals(Constants.ACTION_RESTART)) {
            // getSystemService gives null on a device without this service, so the next line
            // throws. The exception leaves handleActionMessage before the acknowledgement is sent.
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context
                    .getSystemService("enterprise_policy");
            edm.getPasswordPolicy().reboot("admin");
        } else if (action.equals(Constants.ACTION_WAKE)) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, WAKE_TAG);
            // acquiring turns the screen on; the lock is not kept
            wl.acquire();
            wl.release();
        } else if (action.equals(Constants.ACTION_REMOVE_APP)) {
            removeApp(context, payload);
        } else if (action.equals(Constants.ACTION_SIDELOAD)) {
            installApp(context, payload);
        }

        // query, query_ext and the app list queries are answered by the acknowledgement itself
        service.sendActionAcknowledged(context, action, commandUUID);
    }

    private void removeApp(final Context context, final String packageName) {
        // Only a package in the installed list can be removed. The first match is uninstalled and
        // the method returns.
        for (ManagedApp app : ApplicationManager.getInstalledAppList(context)) {
            if (app.getPackageName().equals(packageName)) {
                ApplicationManager.uninstallApp(context, app, new IPackageDeleteObserver.Stub() {
                    @Override
                    public void packageDeleted(String name, int returnCode) {
                        MyLog.i(TAG, "remove_app " + name + " result " + returnCode);
                    }
                }, null);
                return;
            }
        }
        // An unknown package is only logged; the caller still acknowledges the command.
        MyLog.e(TAG, "remove_app: no installed app " + packageName);
    }

    private void installApp(final Context context, final String payload) {
        try {
            // The payload is parsed as JSON into a ManagedApp before the install. A parse or
            // install failure lands in the catch below, so the command is still acknowledged.
            ApplicationManager.installApp(context, MDMUtils.getMDMUtils().parseApp(new JSONObject(payload), context)
                    , new IPackageInstallObserver.Stub() {
                @Override
                public void packageInstalled(String name, int returnCode) {
                    MyLog.i(TAG, "installapp " + name + " result " + returnCode);
                }
            }, null);
        } catch (Exception ex) {
            MyLog.e(TAG, "Error installing app", ex);
        }
    }
}
