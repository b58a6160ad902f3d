/*
 * Full-screen kiosk screen with a splash background that can only be left by a seven-finger touch
 * and, if one is set, the kiosk password. On creation it reads the "desktopapp" and "singleapp"
 * extras to launch a configured app or turn off KioskMode, then schedules or cancels
 * AppLockReceiver according to the settings. While resumed it holds a wake lock if the settings
 * ask for one, and it listens for the settings-pull broadcast so the wake lock is re-checked
 * whenever settings arrive. The exiting flag keeps one password prompt open at a time until
 * onActivityResult clears it.
 */
package com.tormetia.android.kiosk;

import android.app.Activity;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.tormetia.android.kiosk.constants.Constants;
import com.tormetia.android.kiosk.data.KioskSettings;
import com.tormetia.android.kiosk.receivers.AppLockReceiver;
import com.tormetia.android.kiosk.system.ApplicationManager;
import com.tormetia.android.kiosk.utils.MyLog;
import com.tormetia.asm.MokiASM;

public class LockActivity extends Activity implements ViewSwitcher.ViewFactory {

    private final String WAKE_TAG = "moki_kiosk_wake_lock";
    private static final String TAG = "KioskActivity";

    private ImageSwitcher background;
    private KioskSettings kioskSettings;
    private PowerManager.WakeLock wl;
    private boolean exiting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.kiosk_view);
        MyLog.i(TAG, "onCreate");
        kioskSettings = KioskSettings.getSharedSettings(ApplicationContext.getContext());
        setupView();
        setupBackground();

        String desktopApp = getIntent().getStringExtra("desktopapp");
        String singleApp = getIntent().getStringExtra("singleapp");

        // "None" means no desktop app, and KioskMode is turned off if it is on. Any other value
        // launches that app and returns early, which skips the single-app launch and the app-lock
        // step.
        if (desktopApp != null) {
            if (desktopApp.equals("None")) {
                KioskMode km = KioskMode.getInstance(this);
                if (km.isKioskModeEnabled())
                    km.disableKioskMode();
            } else {
                ApplicationManager.runDesktopApp(this, desktopApp, false);
                return;
            }
        }

        if (singleApp != null && !singleApp.equals("None")) {
            ApplicationManager.runApp(this, singleApp);
        }
        // Runs on every creation, so the app-lock state follows the current settings.
        boolean appLock = kioskSettings.shouldAppLock();
        if (appLock) {
            AppLockReceiver.schedule(this);
        } else {
            AppLockReceiver.Cancel(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "OnResume");
        // Registered here and unregistered in onPause, which keeps the pair balanced across resume
        // and pause; unregistering a receiver that isn't registered would throw.
        registerReceiver(finishedpulling, new IntentFilter(MokiASM.NOTIFICATION_PULL_FINISHED));
        acquireWakeLock();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "OnPause");
        unregisterReceiver(finishedpulling);
        releaseWakeLock();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows Back so the kiosk can't be left that way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The password request is the PasswordActivity launched by exitActivity. The kiosk
        // finishes only when the returned password matches the saved one.
        if (requestCode == Constants.PASSWORD_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data.hasExtra("password")) {
                String password = data.getStringExtra("password");
                // A wrong password leaves the kiosk running.
                if (password.equals(kioskSettings.password())) {
                    finish();
                }
            }
        }
        // Cleared on every result, including a cancel or a wrong password, so another seven-finger
        // touch can prompt again.
        exiting = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes through exitActivity, and only seven-pointer events are consumed.
        return exitActivity(event);
    }

    private void setupView() {
        background = (ImageSwitcher) findViewById(R.id.background);
        background.setFactory(this);
    }

    private void setupBackground() {
        // Orientations other than landscape and portrait leave the background unset.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            background.setImageResource(R.drawable.splash_landscape);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            background.setImageResource(R.drawable.splash_portrait);
        }
    }

    public boolean exitActivity(MotionEvent event) {
        boolean consumed = true;
        Log.i(TAG, "pointer count is " + event.getPointerCount());
        // Exactly seven simultaneous pointers trigger exit.
        if (event.getPointerCount() == 7) {
            // With a password set, a prompt opens only when none is pending; with an empty
            // password the kiosk finishes at once. A pending prompt with a password set does
            // nothing, but the event is still consumed.
            if (!kioskSettings.password().equals("") && !exiting) {
                exiting = true;
                Intent intent = new Intent(this, PasswordActivity.class);
                startActivityForResult(intent, Constants.PASSWORD_REQUEST_CODE);
            } else if (kioskSettings.password().equals("")) {
                finish();
            }
        } else {
            consumed = false;
        }
        return consumed;
    }

    public void finishedPullingSettings(String error) {
        // Settings may have changed keep-awake, so the wake lock is re-evaluated.
        acquireWakeLock();
    }

    private BroadcastReceiver finishedpulling = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("message");
            finishedPullingSettings(error);
        }
    };

    @Override
    public View makeView() {
        // ImageSwitcher calls this factory for its child views; each one fills the switcher and
        // fits the image centered.
        ImageView iView = new ImageView(this);
        iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iView.setLayoutParams(new ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return iView;
    }

    private void acquireWakeLock() {
        // Acquires only when no lock is held and keep-awake is on; if a lock is held but
        // keep-awake is now off, releases it; otherwise nothing changes.
        if (wl == null && kioskSettings.shouldKeepAwake()) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl =
                    pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, WAKE_TAG);
            wl.acquire();
            Log.i(TAG, "wakelock aquired");
        } else if (wl != null && !kioskSettings.shouldKeepAwake()) {
            releaseWakeLock();
        }
    }

    private void releaseWakeLock() {
        if (wl != null) {
            Log.i(TAG, "wakelock released");
            wl.release();
            // Nulling the field lets acquireWakeLock create a fresh lock next time.
            wl = null;
        }
    }

}
