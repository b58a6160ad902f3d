/*
 * Serves as the main management screen and decides at start-up whether to go straight into kiosk
 * mode. onCreate installs a crash handler and checks registration: the device stays registered
 * only if device admin is active and an API token is present. It then chooses a landscape or
 * portrait layout and may start LockActivity, either when the intent carries "kiosk_mode" or when
 * it carries "fromboot". onResume and onPause register and unregister a screenshot receiver and
 * reapply the nav bar setting. The bootedIntoKiosk flag carries state from onCreate into the first
 * onResume.
 */
package com.tormetia.android.kiosk;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.widget.RelativeLayout;

import com.tormetia.android.kiosk.data.KioskSettings;
import com.tormetia.android.kiosk.exception.CustomExceptionHandler;
import com.tormetia.android.kiosk.fragments.BreadCrumbFragment;
import com.tormetia.android.kiosk.fragments.OptionsFragment;
import com.tormetia.android.kiosk.models.Register;
import com.tormetia.android.kiosk.utils.MyLog;
import com.tormetia.android.kiosk.utils.Utils;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.receiver.AdminReceiver;
import com.tormetia.manage.api.MokiManage;

public class MokiManageActivity extends IDialogActivity {
    private static final String TAG = "MokiManageActivity";
    private Device device;
    /**
     * Set in onCreate on a boot launch, then read and cleared in the next onResume, so that one
     * resume skips its nav bar update.
     */
    private boolean bootedIntoKiosk = false;

    /**
     * Exists only between onResume and onPause, so screenshot broadcasts are handled only while
     * this activity is resumed; it captures this activity's window.
     */
    private BroadcastReceiver screenshotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MokiManage.takeScreenShot(MokiManageActivity.this.getWindow(), context);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the process-wide default handler, so uncaught exceptions on any thread that has
        // no handler of its own reach CustomExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());

        device = Device.sharedInstance(this);

        // Check for device administration privilege and an API token, unregister if either is missing.
        if (!device.getRegistered()) {
            ComponentName mAdminComponentName = new ComponentName(this, AdminReceiver.class);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) this.getSystemService(DEVICE_POLICY_SERVICE);
            boolean admin = devicePolicyManager.isAdminActive(mAdminComponentName);
            // Only verify that the API token exists
            boolean token = device.getApiToken().length() > 0;

            // Both conditions must hold; for example, admin active with an empty token still leads
            // to unregistering.
            if (admin && token) {
                device.setRegistered();
                device.save();
            } else {
                Register.unregisterDevice(this, device);
            }
        }

        // Only the landscape layout holds both fragments, so the options fragment is linked to the
        // breadcrumbs there; the portrait layout is set without this linking.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.main);
            OptionsFragment ofrag = (OptionsFragment) getFragmentManager().findFragmentById(R.id.options);
            BreadCrumbFragment bcf = (BreadCrumbFragment) getFragmentManager().findFragmentById(R.id.breadcrumbs);
            ofrag.setBreadCrumbFragment(bcf);
        } else {
            setContentView(R.layout.main_portrait);
        }

        MyLog.i(TAG, "onCreate");

        // main is not declared here, so it comes from IDialogActivity.
        main = (RelativeLayout) this.findViewById(R.id.mainview);
        // Launch Kiosk Mode if MokiManage starts in Kiosk Mode
        kioskModeCheck();

        /* Display measures */
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screen_width = size.x;
        int screen_height = size.y;
        Log.i(TAG, "screen dimensions: " + screen_width + ", " + screen_height);

        // If started with "fromboot", apply the nav bar mode and go straight into kiosk mode
        KioskSettings kioskSettings = KioskSettings.getSharedSettings(this);
        kioskSettings.refreshSettings();
        int navBarMode = kioskSettings.navBarMode();
        boolean bootedIntoManage = getIntent().getBooleanExtra("fromboot", false);

        // On a boot launch the nav bar is hidden for every mode except NAV_BAR_ALWAYS_SHOWN, which
        // is a looser test than the one in onResume.
        if (bootedIntoManage) {
            Utils.hideNavBar(navBarMode != KioskSettings.NAV_BAR_ALWAYS_SHOWN, this);

            String singleApp = kioskSettings.getSingleApp();
            String desktopApp = kioskSettings.getDesktopApp();

            Intent lockActivity = new Intent(MokiManageActivity.this, LockActivity.class);

            // "None" counts as no selection, so an extra is added only for a real app value.
            if (desktopApp != null && !desktopApp.equals("None")) {
                lockActivity.putExtra("desktopapp", desktopApp);
            }

            if (singleApp != null && !singleApp.equals("None")) {
                lockActivity.putExtra("singleapp", singleApp);
            }

            // Without this flag the following onResume would apply its ALWAYS_HIDDEN-only test and
            // override the nav bar choice made just above.
            bootedIntoKiosk = true;
            startActivity(lockActivity);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLog.i(TAG, "onResume");

        // The category limits delivery to broadcasts tagged with this package name, and the
        // permission to senders that hold the internal broadcast permission.
        IntentFilter intentFilter = new IntentFilter("com.tormetia.screenshot");
        intentFilter.addCategory(getPackageName());
        registerReceiver(screenshotReceiver, intentFilter, Manifest.permission.INTERNAL_BROADCASTS, null);

        //in case settings have changed
        if (!bootedIntoKiosk) {
            KioskSettings kioskSettings = KioskSettings.getSharedSettings(this);
            kioskSettings.refreshSettings();
            int navBarMode = kioskSettings.navBarMode();
            // Here only NAV_BAR_ALWAYS_HIDDEN hides the bar; every other mode passes false.
            Utils.hideNavBar(navBarMode == KioskSettings.NAV_BAR_ALWAYS_HIDDEN, this);
        }

        // Cleared on every resume, so only the first resume after a boot launch skips the refresh.
        bootedIntoKiosk = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyLog.i(TAG, "onPause");
        ApplicationContext.setInForeground(false);
        // Pairs with the registration in onResume; the two calls must stay balanced.
        unregisterReceiver(screenshotReceiver);
    }

    private void kioskModeCheck() {
        // Only the presence of the extra is checked, and its value is ignored.
        if (getIntent().hasExtra("kiosk_mode")) {
            // Launch Kiosk Mode
            Intent intent = new Intent(this, LockActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
