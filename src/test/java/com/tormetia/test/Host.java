package com.tormetia.test;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.os.Looper;

import com.tormetia.appregistration.receiver.AdminReceiver;

import com.tormetia.stubs.server.ManagementServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: the management server stand-in, the device vendor's
 * enterprise service, and the "baseurl" setting pointed at the server.
 */
public final class Host {

    public static final ManagementServer SERVER = startServer();
    private static EnterpriseDeviceManager edm;
    private static Application edmApp;

    private static ManagementServer startServer() {
        try {
            return new ManagementServer().start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers the enterprise service on this run's application and points it at the server. */
    public static EnterpriseDeviceManager device() {
        Application app = RuntimeEnvironment.getApplication();
        if (edm == null || edmApp != app) {
            edm = new EnterpriseDeviceManager(app);
            edmApp = app;
        }
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("enterprise_policy", edm);
        app.getSharedPreferences(app.getPackageName() + "mokimanage", 0).edit()
                .putString("baseurl", SERVER.baseUrl()).commit();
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
