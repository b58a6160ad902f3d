package com.tormetia.test;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;

import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.receiver.AdminReceiver;

import com.tormetia.stubs.server.ManagementServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: the management server stand-in, the device vendor's
 * enterprise service, and the "baseurl" setting pointed at the server.
 */
public final class Host {

    public static final ManagementServer SERVER = startServer();
    private static EnterpriseDeviceManager edm;

    private static ManagementServer startServer() {
        try {
            return new ManagementServer().start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers the enterprise service on this run's application, points it at the server and
     * sends the device's battery state.
     */
    public static EnterpriseDeviceManager device() {
        Application app = RuntimeEnvironment.getApplication();
        if (edm == null) {
            edm = new EnterpriseDeviceManager(app);
        }
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("enterprise_policy", edm);
        app.getSharedPreferences(app.getPackageName() + "mokimanage", 0).edit()
                .putString("baseurl", SERVER.baseUrl()).commit();
        // A device always holds the sticky battery broadcast; code reads it with a null receiver.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // AppRegistration keeps the preferences of the first application of this sandbox (maybe an
        // earlier test's, started before any test pointed it at the server): set it there too.
        try {
            Field prefs = AppRegistration.class.getDeclaredField("sharedPrefs");
            prefs.setAccessible(true);
            ((SharedPreferences) prefs.get(AppRegistration.sharedInstance("", app))).edit()
                    .putString("baseurl", SERVER.baseUrl()).commit();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return edm;
    }

    /** The system's device admin screen is the host's part: grants the app's admin receiver. */
    public static void grantAdmin() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((DevicePolicyManager) app.getSystemService(Application.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, AdminReceiver.class));
    }

    /** Runs the main looper until the condition holds, letting background threads work; fails after 20 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 20 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
