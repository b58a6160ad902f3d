/*
 * Opens DetailsActivity in portrait with a pane position and name, and searches its window's view
 * tree through Kiosk.find. The tests check that the Kiosk Mode pane asks before starting the lock
 * screen, and that the Support pane shows the device id, the version and the recent log.
 */
package com.tormetia.android.kiosk.fragments;

import android.app.Application;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormetia.android.kiosk.DetailsActivity;
import com.tormetia.android.kiosk.LockActivity;
import com.tormetia.appregistration.model.Device;
import com.tormetia.test.Host;
import com.tormetia.test.Kiosk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Kiosk Mode and Support panes, opened in portrait as the options list opens them. */
@RunWith(RobolectricTestRunner.class)
public class KioskPanesTest {

    private Application app;
    private KioskMode km;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        km = Host.device().getKioskMode();
    }

    /**
     * The extras pick the pane; the decor view is returned so that searches cover the whole
     * window.
     */
    private View pane(int position, String name) {
        Intent intent = new Intent(app, DetailsActivity.class).putExtra("position", position).putExtra("name", name);
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get().getWindow().getDecorView();
    }

    @Test
    public void kioskModeButtonAsksFirstThenOpensTheLockScreenWithTheKioskApps() {
        String desk = Kiosk.install("com.example.desk");
        // nav_bar_mode 2 is the setting under which starting kiosk mode hides the system bar,
        // which is checked at the end.
        Kiosk.settings("desktop_app", desk, "nav_bar_mode", "2");
        View screen = pane(4, "Kiosk Mode");

        Kiosk.find(screen, "Start Kiosk Mode").performClick();
        assertNotNull(Kiosk.find(screen, "Start Kiosk Mode?"));
        Kiosk.find(screen, "Cancel").performClick();
        assertNull(Kiosk.find(screen, "Start Kiosk Mode?"));
        // Cancelling closes the dialog without starting any activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        Kiosk.find(screen, "Start Kiosk Mode").performClick();
        Kiosk.find(screen, "Start").performClick();
        assertNull(Kiosk.find(screen, "Start Kiosk Mode?"));
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(desk, lock.getStringExtra("desktopapp"));
        // No single app is configured, so the lock screen gets "None" for it alongside the desktop
        // app.
        assertEquals("None", lock.getStringExtra("singleapp"));
        assertTrue(km.isSystemBarHidden());
    }

    @Test
    public void supportPaneShowsDeviceIdVersionAndRecentLog() {
        View screen = pane(3, "Support");
        assertNotNull(Kiosk.find(screen, Device.getDeviceId(app)));
        assertNotNull(Kiosk.find(screen, "1.0"));
        // The label's grandparent holds the rows, and the log text is taken as its last child.
        ViewGroup rows = (ViewGroup) Kiosk.find(screen, "Recent Log").getParent().getParent();
        TextView log = (TextView) rows.getChildAt(rows.getChildCount() - 1);
        // The log text fills in asynchronously, so the test waits until it is non-empty; the
        // assertion below uses that text as its failure message.
        Host.await(() -> log.getText().length() > 0);
        assertTrue(log.getText().toString(), log.getText().toString().contains(" I logcat: "));
    }
}
