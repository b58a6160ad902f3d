package com.tormetia.test;

import android.app.Application;
import android.app.enterprise.EnterpriseDeviceManager;

import com.tormetia.stubs.server.ManagementServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.IOException;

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

    /** Registers the enterprise service on this run's application and points it at the server. */
    public static EnterpriseDeviceManager device() {
        Application app = RuntimeEnvironment.getApplication();
        if (edm == null) {
            edm = new EnterpriseDeviceManager(app);
        }
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("enterprise_policy", edm);
        app.getSharedPreferences(app.getPackageName() + "mokimanage", 0).edit()
                .putString("baseurl", SERVER.baseUrl()).commit();
        return edm;
    }
}
