/*
 * Installs, removes, launches and lists apps on a device where AdminReceiver holds active
 * device-admin rights, using the enterprise policy service looked up by the "enterprise_policy"
 * name. A remote install downloads the APK, installs or updates it, then stores package name to
 * file name plus a remove-on-unenroll flag in the app-private preferences named after this
 * package. getManagedAppList reads those entries back, so only apps installed that way count as
 * managed. Per-app selection flags live separately in the default preferences under each app's
 * preference key. The run methods lock screen capture, settings and status bar before launching,
 * and endKioskMode lifts those locks.
 */
package com.tormetia.android.kiosk.system;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tormetia.android.kiosk.ApplicationContext;
import com.tormetia.android.kiosk.interfaces.MDMDelegate;
import com.tormetia.android.kiosk.models.ManagedApp;
import com.tormetia.android.kiosk.utils.MyLog;
import com.tormetia.appregistration.receiver.AdminReceiver;
import com.tormetia.appregistration.util.FileIO;
import com.tormetia.manage.api.MokiManage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ApplicationManager {

    public static final String TAG = "ApplicationManager";
    /**
     * Suffix added to a package name to form the key of its remove-on-unenroll flag, e.g.
     * "com.example.app" gives "com.example.app_removeOnUnenroll".
     */
    private static final String REMOVE_ON_UNENROLL = "_removeOnUnenroll";


    /**
     * Downloads the APK from the app's blob URL under its file name, then hands off to the private
     * installer. A download that throws, or returns a null or empty path, is reported to the
     * observer as status 0 for that file name.
     */
    public static void installApp(Context mContext, ManagedApp app, IPackageInstallObserver observerInstall, MDMDelegate delegate) {
        Log.i(TAG, "Installing App");
        String path = null;
        try {
            path = FileIO.loadRemoteData(app.getBlobUrl(), app.getFileName(), null);
        } catch (Exception ex) {
           Log.e(TAG, ex.getLocalizedMessage(), ex);

        }

        if (path != null && !path.equals("")) {
            installApp(mContext, app.getFileName(), observerInstall,app);
        } else {
            MyLog.e(TAG, "Error downloading APK");
            try {
                // Status 0 is the failure value this class reports to observers; success is
                // reported as 1.
                observerInstall.packageInstalled(app.getFileName(), 0);
            } catch (RemoteException ex) {
                MyLog.e(TAG, "Could not report the failed download", ex);
            }
        }
    }

    /**
     * Installs the file, trying a fresh install first and an update only if that returns false,
     * and reports 1 or 0 to the observer keyed by file name. Without active admin rights it
     * reports 0 at once. Any exception, including one from the observer, is logged and swallowed,
     * so the observer may then never be called.
     */
    private static void installApp(Context mContext, String name, IPackageInstallObserver observerInstall, ManagedApp app) {
        try {
            ComponentName deviceAdminComponent = new ComponentName(mContext, AdminReceiver.class);
            android.app.admin.DevicePolicyManager devicePolicyManager = (android.app.admin.DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

            if (devicePolicyManager.isAdminActive(deviceAdminComponent)) {
                Log.i(TAG, "invoking package manager installPackage");
                // Path is the external storage root, a fixed folder and the file name, e.g. name
                // "kiosk.apk" ends in "/kiosk.apk".
                String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "MokiMDM/" + name;

                {
                    EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext
                            .getSystemService("enterprise_policy");
                    ApplicationPolicy ap = edm.getApplicationPolicy();
                    boolean installed = ap.installApplication(dir,false) || ap.updateApplication(dir);
                    if(installed)
                    {
                        // The package name is read from the APK archive itself, since the file
                        // name does not give it.
                        PackageInfo pi = mContext.getPackageManager().getPackageArchiveInfo(dir,
                               0);
                        ApplicationInfo ai = pi.applicationInfo;
                               String packagename = ai.packageName;
                        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
                        // These two entries are what getManagedAppList uses to recognise the app
                        // as managed and restore its file name and flag; commit() writes
                        // synchronously, so they exist before the observer is told.
                        preferences.edit().putString(packagename, name)
                                .putBoolean(packagename + REMOVE_ON_UNENROLL,
                                        app.shouldRemoveOnUnEnroll()).commit();
                    }
                    observerInstall.packageInstalled(name, installed ? 1 : 0);

                }

            } else {
                Log.i(TAG, "install app failed no admin access");
                observerInstall.packageInstalled(name, 0);
            }
        } catch (Exception ex) {
           MyLog.e(TAG, "Could not install", ex);
        }
    }

    /**
     * Uninstalls by package name when admin rights are active and reports 1 or 0 to the observer
     * keyed by package name; on success it also clears the app's selection flag. Without admin
     * rights it reports 0; exceptions are logged and swallowed.
     */
    public static void uninstallApp(Context mContext, ManagedApp app, IPackageDeleteObserver observerDelete, MDMDelegate delegate) {
        try {
            ComponentName deviceAdminComponent = new ComponentName(mContext, AdminReceiver.class);
            android.app.admin.DevicePolicyManager devicePolicyManager = (android.app.admin.DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

            if (devicePolicyManager.isAdminActive(deviceAdminComponent)) {

                {
                    EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext
                            .getSystemService("enterprise_policy");
                    ApplicationPolicy ap = edm.getApplicationPolicy();
                    boolean removed = ap.uninstallApplication(app.getPackageName(),false);
                    // The observer hears the result before the selection flag is cleared.
                    observerDelete.packageDeleted(app.getPackageName(), removed ? 1 : 0);
                    if (removed)
                        updateASM(mContext, app);
                }

            } else {
                Log.i(TAG, "uninstall app failed no admin access");
                observerDelete.packageDeleted(app.getPackageName(), 0);
            }
        } catch (Exception ex) {
            MyLog.e(TAG, "Could not uninstall", ex);
        }
    }



    /**
     * Overwrites each installed app's selection flag in the default preferences with the boolean
     * under its preference key in the shared settings' "Values" object; a key missing there
     * becomes false.
     */
    public static void updateASM(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        JSONObject settings = MokiManage.sharedInstance().getSettings().optJSONObject("Values");
        // Settings without "Values" leave the apps' settings as they are.
        if (settings == null)
            return;

        SharedPreferences.Editor edit = preferences.edit();
        // Covers every installed app, not just managed ones; flags for keys of apps no longer
        // installed are left untouched.
        for (ManagedApp app : ApplicationManager.getInstalledAppList(context)) {
            String appPref = app.getPrefKey();
            edit.putBoolean(appPref, settings.optBoolean(app.getPrefKey()));
        }
        edit.commit();
    }

    /**
     * Clears a removed app's selection flag only if one was stored, so no new false entry is
     * created. The key comes from the file name with dots replaced, e.g. "kiosk.apk" gives
     * "mmasm_kiosk_apk".
     */
    private static void updateASM(Context context, ManagedApp app) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String appPref = "mmasm_" + app.getFileName().replace(".", "_");
        if (preferences.contains(appPref))
            preferences.edit().putBoolean(appPref, false).commit();
    }


    /**
     * Finds the installed app whose preference key equals prefKey and pins it as the kiosk app
     * after disabling screen capture, settings changes and status bar expansion. Returns true once
     * that is done; false when admin rights are missing or no app matches. The installed list is
     * read through the application-wide context, not mContext.
     */
    public static boolean runDesktopApp(Context mContext, String prefKey, boolean reboot) {
        boolean result = false;
        ComponentName deviceAdminComponent = new ComponentName(mContext, AdminReceiver.class);
        android.app.admin.DevicePolicyManager devicePolicyManager = (android.app.admin.DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (devicePolicyManager.isAdminActive(deviceAdminComponent)) {
            ArrayList<ManagedApp> apps = getInstalledAppList(ApplicationContext.getContext());
            for (ManagedApp app : apps) {
                if (prefKey.equals(app.getPrefKey())) {

                    Log.i(TAG, "running app " + app.getPrefKey());

                    {
                        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");
                        RestrictionPolicy rp = edm.getRestrictionPolicy();
                        rp.setScreenCapture(false);
                        rp.allowSettingsChanges(false);
                        rp.allowStatusBarExpansion(false);

                        KioskMode km = KioskMode.getInstance(mContext);
                        // Any current kiosk mode is disabled first, then re-enabled for the chosen
                        // package with the task manager blocked.
                        km.disableKioskMode();
                        km.allowTaskManager(false);
                        km.enableKioskMode(app.getPackageName());

                        if(reboot) {
                            // Reboot is requested only when the caller asks for it.
                            edm.getPasswordPolicy().reboot("admin");
                        }

                        result = true;
                        break;
                    }
                }
            }
        } else {
            Log.i(TAG, "run app failed no admin access");
        }

        return result;
    }

    /**
     * Same matching and lockdown as runDesktopApp but without kiosk mode: the app is started
     * through the application policy and that start result is returned. False when admin rights
     * are missing or no installed app has the key.
     */
    public static boolean runApp(Context mContext, String prefKey) {
        boolean result = false;
        ComponentName deviceAdminComponent = new ComponentName(mContext, AdminReceiver.class);
        android.app.admin.DevicePolicyManager devicePolicyManager = (android.app.admin.DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (devicePolicyManager.isAdminActive(deviceAdminComponent)) {
            ArrayList<ManagedApp> apps = getInstalledAppList(ApplicationContext.getContext());
            for (ManagedApp app : apps) {
                if (prefKey.equals(app.getPrefKey())) {

                    Log.i(TAG, "running app " + app.getPrefKey());

                    {
                        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");
                        RestrictionPolicy rp = edm.getRestrictionPolicy();
                        rp.setScreenCapture(false);
                        rp.allowSettingsChanges(false);



                        rp.allowStatusBarExpansion(false);

                        ApplicationPolicy ap = edm.getApplicationPolicy();
                        result = ap.startApp(app.getPackageName(),null);
                        break;
                    }
                }
            }
        } else {
            Log.i(TAG, "run app failed no admin access");
        }

        return result;
    }

    /**
     * Reverses the run methods' locks: screen capture, settings changes, status bar expansion and
     * the task manager are allowed again and kiosk mode is disabled. No admin-rights check is made
     * here.
     */
    public static void endKioskMode(Context mContext)
    {
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");
        RestrictionPolicy rp = edm.getRestrictionPolicy();
        rp.setScreenCapture(true);
        rp.allowSettingsChanges(true);
        rp.allowStatusBarExpansion(true);

        KioskMode km = KioskMode.getInstance(mContext);
        km.allowTaskManager(true);
        km.disableKioskMode();

    }

    /**
     * Returns only installed apps with a file-name entry in the app-private preferences, i.e.
     * those recorded by a successful remote install, carrying the stored file name and
     * remove-on-unenroll flag (default false). A null context gives an empty list; packages that
     * cannot be looked up are skipped.
     */
    public static ArrayList<ManagedApp> getManagedAppList(Context mContext) {
        ArrayList<ManagedApp> apps = new ArrayList<ManagedApp>();
        if (mContext != null) {
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getPackageName(),
                    Context.MODE_PRIVATE);
            for (ApplicationInfo applicationInfo : getAppList(mContext)) {
                try {
                    PackageManager pm = mContext.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(applicationInfo.packageName, 0);
                    String fileName = preferences.getString(pi.packageName, null);
                    if (fileName == null) {
                        continue;
                    } else {
                        ManagedApp app = createApp(pm, applicationInfo, pi, mContext);
                        app.setFileName(fileName);
                        app.setRemoveOnUnEnroll(preferences.getBoolean(pi.packageName
                                + REMOVE_ON_UNENROLL, false));
                        if (app != null) {
                            apps.add(app);
                        }
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return apps;
    }

    /**
     * Builds a ManagedApp for every installed application. The file name comes from the install
     * record when one exists, otherwise from the last segment of the APK path set by createApp,
     * e.g. an unrecorded app at ".../base.apk" gets "base.apk". Packages that cannot be looked up
     * are skipped.
     */
    public static ArrayList<ManagedApp> getInstalledAppList(Context mContext) {
        ArrayList<ManagedApp> apps = new ArrayList<ManagedApp>();
        PackageManager pm = mContext.getPackageManager();
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getPackageName(),
                Context.MODE_PRIVATE);
        for (ApplicationInfo applicationInfo : getAppList(mContext)) {
            try {
                PackageInfo pi = pm.getPackageInfo(applicationInfo.packageName, 0);
                ManagedApp app = createApp(pm, applicationInfo, pi, mContext);
                // Prefer the file name stored when the app was installed remotely
                if (app != null) {
                    String fileName = preferences.getString(app.getPackageName(),
                            app.getFileName());
                    app.setFileName(fileName);
                    apps.add(app);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return apps;
    }

    /**
     * Disables each package offering an activity in the multi-window launcher category; only
     * successful disables are logged.
     */
    public static void removeMultiWindow(Context mContext) {
        PackageManager pm = mContext.getPackageManager();

        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory("android.intent.category.MULTIWINDOW_LAUNCHER");
        List<ResolveInfo> homeInfos = pm.queryIntentActivities(homeIntent, 0);
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext
                .getSystemService("enterprise_policy");
        ApplicationPolicy ap = edm.getApplicationPolicy();
        for (ResolveInfo resolveInfo : homeInfos) {
            Log.i("ATTEMPTING TO DISABLE MULTIWINDOW APP",resolveInfo.activityInfo.applicationInfo.packageName);
            boolean worked = ap.setDisableApplication(resolveInfo.activityInfo.applicationInfo.packageName);
            if(worked)
            {
                Log.i("DISABLED MULTIWINDOW APP",resolveInfo.activityInfo.applicationInfo.packageName);
            }

        }

    }

    /**
     * Lists each app that resolves a HOME intent, i.e. installed launchers, without consulting
     * install records, so file names come from the APK path.
     */
    public static ArrayList<ManagedApp> getHomeAppList(Context mContext) {
        ArrayList<ManagedApp> apps = new ArrayList<ManagedApp>();
        PackageManager pm = mContext.getPackageManager();

        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> homeInfos = pm.queryIntentActivities(homeIntent, 0);

        for (ResolveInfo resolveInfo : homeInfos) {
            try {
                ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
                PackageInfo pi = pm.getPackageInfo(applicationInfo.packageName, 0);
                ManagedApp app = createApp(pm, applicationInfo, pi, mContext);
                if (app != null) {
                    apps.add(app);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return apps;
    }


    /**
     * Keeps installed apps whose preference key is stored as true in the default preferences; a
     * missing key counts as not selected.
     */
    public static ArrayList<ManagedApp> getSelectedAppList(Context context) {
        ArrayList<ManagedApp> apps = new ArrayList<ManagedApp>();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        for (ManagedApp app : getInstalledAppList(context)) {
            if (preferences.contains(app.getPrefKey())
                    && preferences.getBoolean(app.getPrefKey(), false)) {
                apps.add(app);
            }
        }

        return apps;
    }

    /**
     * Fills a ManagedApp from package data. An app is a system app when its source path starts
     * with "/system"; the file name is the last path segment; the APK path prefers publicSourceDir
     * and falls back to sourceDir when that is null. E.g. sourceDir "/system/app/Foo/Foo.apk"
     * gives system true and file name "Foo.apk".
     */
    private static ManagedApp createApp(PackageManager pm, ApplicationInfo ai, PackageInfo pi,
            Context mContext) {
        ManagedApp app = new ManagedApp();
        app.setName(ai.loadLabel(pm).toString());
        app.setIsSystemApp(ai.sourceDir.startsWith("/system"));
        // A null description becomes an empty string.
        if (ai.loadDescription(pm) != null) {
            app.setDescription(ai.loadDescription(pm).toString());
        } else {
            app.setDescription("");
        }
        String[] comps = ai.sourceDir.split("/");
        app.setFileName(comps[comps.length - 1]);
        app.setVersion(pi.versionName);
        app.setVersionCode(Integer.toString(pi.versionCode));
        app.setImage(pm.getApplicationIcon(ai));
        app.setApkPath(ai.publicSourceDir);
        if (ai.publicSourceDir == null) {
            app.setApkPath(ai.sourceDir);
        }
        app.setPackageName(ai.packageName);

        return app;
    }

    /**
     * Matches by visible label, not package name, with an exact case-sensitive comparison, and
     * stops at the first hit.
     */
    public static boolean appExists(Context mContext, String APP_NAME) {
        boolean found = false;
        PackageManager pm = mContext.getPackageManager();

        for (ApplicationInfo applicationInfo : getAppList(mContext)) {
            if (APP_NAME.equals(applicationInfo.loadLabel(pm).toString())) {
                found = true;
                Log.i(TAG, "Found: " + applicationInfo.loadLabel(pm).toString());
                break;
            }
        }

        return found;
    }

    /**
     * Shared source for the installed, managed and label-lookup lists.
     */
    private static List<ApplicationInfo> getAppList(Context mContext) {
        return mContext.getPackageManager().getInstalledApplications(
                PackageManager.GET_META_DATA);
    }


}
