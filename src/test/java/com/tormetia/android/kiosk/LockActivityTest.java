/*
 * Robolectric tests of the kiosk lock screen and its password prompt: how LockActivity sets up
 * kiosk mode, the single app and the app-lock alarm from its extras and the kiosk settings, which
 * gestures close it, and how its wake lock follows the keep-awake setting. Tests run against the
 * KioskMode of the host device, with device admin granted in setUp. Settings come from
 * Kiosk.settings, and lock builds each screen through create, start and resume.
 */
package com.tormetia.android.kiosk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.tormetia.android.kiosk.receivers.AppLockReceiver;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.test.Host;
import com.tormetia.test.Kiosk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

    private Application app;
    private KioskMode km;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        km = Host.device().getKioskMode();
        Host.grantAdmin();
    }

    /**
     * An extra is put only when its argument is not null, so null tests the path where the intent
     * has none.
     */
    private ActivityController<LockActivity> lock(String desktopApp, String singleApp) {
        Intent intent = new Intent(app, LockActivity.class);
        if (desktopApp != null) intent.putExtra("desktopapp", desktopApp);
        if (singleApp != null) intent.putExtra("singleapp", singleApp);
        return Robolectric.buildActivity(LockActivity.class, intent).setup();
    }

    @Test
    public void desktopAppBecomesTheKioskHomeOverTheSplashOfTheOrientation() {
        // The land qualifier picks landscape resources, so the splash shown must be the landscape
        // one.
        RuntimeEnvironment.setQualifiers("land");
        String desk = Kiosk.install("com.example.desk");
        Kiosk.settings("desktop_app", desk);
        LockActivity lock = lock(desk, null).get();

        // The desktop app passed in becomes the kiosk home package.
        assertEquals("com.example.desk", km.getKioskHomePackage());
        ImageView splash = (ImageView) ((ImageSwitcher) lock.findViewById(R.id.background)).getCurrentView();
        assertEquals(R.drawable.splash_landscape, shadowOf(splash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void noneEndsKioskModeStartsTheSingleAppAndSchedulesAppLock() {
        String single = Kiosk.install("com.example.single");
        // Kiosk mode is on beforehand so that None can be seen to turn it off.
        km.enableKioskMode("com.example.desk");
        Kiosk.settings("mmasm_single_app", single, "app_lock", true);
        lock("None", single);

        assertFalse(km.isKioskModeEnabled());
        Intent started = shadowOf(app).getNextStartedActivity();
        // None leaves kiosk mode and starts the single app, and app_lock schedules an alarm for
        // AppLockReceiver.
        assertEquals("com.example.single", started.getComponent().getPackageName());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(AppLockReceiver.class.getName(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // A later start with app_lock off must remove the scheduled alarm.
        Kiosk.settings("app_lock", false);
        lock(null, null);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void backIsSwallowedAndSevenFingersCloseTheScreenWithoutPassword() {
        // No arguments give settings without a password, so seven fingers close the screen
        // directly.
        Kiosk.settings();
        LockActivity lock = lock(null, null).get();
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back is swallowed and six fingers are one too few, so the screen stays open.
        lock.dispatchTouchEvent(touch(6));
        assertFalse(lock.isFinishing());

        lock.dispatchTouchEvent(touch(7));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void withPasswordOnlyTheRightPasswordClosesTheScreen() {
        Kiosk.settings("mmasm_password", "2468");
        LockActivity lock = lock(null, null).get();
        ShadowActivity shadow = shadowOf(lock);

        lock.dispatchTouchEvent(touch(7));
        // A second seven-finger touch while the prompt is open must not start another.
        lock.dispatchTouchEvent(touch(7));
        ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
        assertEquals(PasswordActivity.class.getName(), prompt.intent.getComponent().getClassName());
        assertNull("one prompt only", shadow.getNextStartedActivityForResult());

        // A wrong password and a cancel each keep the screen; each new try needs a fresh touch to
        // open the prompt again.
        answer(lock, prompt, "1111", false);
        assertFalse(lock.isFinishing());
        lock.dispatchTouchEvent(touch(7));
        answer(lock, shadow.getNextStartedActivityForResult(), null, true);
        assertFalse(lock.isFinishing());
        lock.dispatchTouchEvent(touch(7));
        answer(lock, shadow.getNextStartedActivityForResult(), "2468", false);
        assertTrue(lock.isFinishing());
    }

    /** Answers the password prompt through PasswordActivity (typed text and Done, or Cancel). */
    private void answer(LockActivity lock, ShadowActivity.IntentForResult prompt, String typed, boolean cancel) {
        // Builds the prompt from the intent LockActivity started and hands its result code and
        // intent back as the result for that request.
        PasswordActivity pw = Robolectric.buildActivity(PasswordActivity.class, prompt.intent).setup().get();
        if (cancel) {
            pw.cancel(null);
        } else {
            ((EditText) pw.findViewById(R.id.password_edit)).setText(typed);
            pw.submit(null);
        }
        shadowOf(lock).receiveResult(prompt.intent, shadowOf(pw).getResultCode(), shadowOf(pw).getResultIntent());
    }

    @Test
    public void passwordScreenReturnsTheTypedPasswordOnDoneOrGoAndNoneOnCancel() {
        PasswordActivity done = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        ((EditText) done.findViewById(R.id.password_edit)).setText("abc");
        Kiosk.find(done.getWindow().getDecorView(), "OK").performClick();
        // The OK button returns RESULT_OK with the typed text in the password extra.
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        assertEquals("abc", shadowOf(done).getResultIntent().getStringExtra("password"));

        PasswordActivity go = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        EditText edit = go.findViewById(R.id.password_edit);
        edit.setText("xyz");
        // The Go key of the keyboard finishes the prompt and returns the typed text, as OK does.
        edit.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(go.isFinishing());
        assertEquals("xyz", shadowOf(go).getResultIntent().getStringExtra("password"));

        PasswordActivity cancel = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        ((EditText) cancel.findViewById(R.id.password_edit)).setText("abc");
        Kiosk.find(cancel.getWindow().getDecorView(), "Cancel").performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
        // Cancel returns RESULT_CANCELED and drops the typed text.
        assertFalse(shadowOf(cancel).getResultIntent().hasExtra("password"));
    }

    @Test
    public void wakeLockFollowsKeepAwakeAlsoAfterASettingsPull() {
        Kiosk.settings("mmasm_keep_awake", true);
        ActivityController<LockActivity> lock = lock(null, null);
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wl.isHeld());
        // Pausing releases the wake lock taken on resume.
        lock.pause();
        assertFalse(wl.isHeld());

        // With keep-awake cleared, resume must not take the lock again.
        Kiosk.settings();
        lock.resume();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Kiosk.settings("mmasm_keep_awake", true);
        // A successful settings pull must apply the new keep-awake value at once, while the screen
        // stays resumed.
        app.sendBroadcast(new Intent(MokiManage.SETTINGS_PULL_COMPLETED_NOTIFICATION).putExtra("message", "success"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Builds a one-shot ACTION_MOVE with the given number of pointers, ids 0 upward, spread 40
     * apart on one row; for seven fingers x runs 50, 90, up to 290 at y 300.
     */
    static MotionEvent touch(int fingers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 50 + 40 * i;
            coords[i].y = 300;
        }
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
