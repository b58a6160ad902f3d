package com.tormetia.test;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.receiver.AdminReceiver;

import com.tormetia.stubs.server.ManagementServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: the management server stand-in, the device vendor's
 * enterprise service, and the "baseurl" setting pointed at the server.
 */
public final class Host {

    public static final ManagementServer SERVER = startServer();
    /** The device's shared storage: mounted, and kept for the whole run as the app's singletons are. */
    private static final Path STORAGE = createStorage();
    private static EnterpriseDeviceManager edm;
    private static Application edmApp;

    private static ManagementServer startServer() {
        try {
            return new ManagementServer().start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Path createStorage() {
        try {
            return Files.createTempDirectory("device-storage");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers the enterprise service on this run's application, points it at the server and
     * gives it the device's storage and battery state.
     */
    public static EnterpriseDeviceManager device() {
        Application app = RuntimeEnvironment.getApplication();
        if (edm == null || edmApp != app) {
            edm = new EnterpriseDeviceManager(app);
            edmApp = app;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        setUp(app);
        // Robolectric makes a new application per test, but the library's singletons keep the one
        // they were first made with and work through it: set that one up too.
        try {
            AppRegistration registration = AppRegistration.sharedInstance("", app);
            setUp((Application) held(registration, "context"));
            ((SharedPreferences) held(registration, "sharedPrefs")).edit()
                    .putString("baseurl", SERVER.baseUrl()).commit();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A device always holds the sticky battery broadcast; code reads it with a null receiver.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        return edm;
    }

    private static Object held(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void setUp(Application app) {
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("enterprise_policy", edm);
        app.getSharedPreferences(app.getPackageName() + "mokimanage", 0).edit()
                .putString("baseurl", SERVER.baseUrl()).commit();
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

    /** The texts of the text views in a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
