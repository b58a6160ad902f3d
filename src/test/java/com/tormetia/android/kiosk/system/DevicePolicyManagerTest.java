/*
 * Checks that the app's DevicePolicyManager wrapper activates an admin receiver through the
 * platform's hidden three-argument setActiveAdmin. Robolectric has no such call, so the nested
 * shadow supplies it by forwarding to ShadowDevicePolicyManager's one-argument setActiveAdmin. The
 * test then asks the system service whether the admin is active.
 */
package com.tormetia.android.kiosk.system;

import android.app.Application;
import android.content.ComponentName;

import com.tormetia.appregistration.receiver.AdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePolicyManagerTest.HiddenAdminApi.class)
public class DevicePolicyManagerTest {

    /** The platform's part: the hidden call a system-signed app makes to activate an admin without the admin screen. */
    @Implements(android.app.admin.DevicePolicyManager.class)
    public static class HiddenAdminApi extends ShadowDevicePolicyManager {
        @Implementation
        protected void setActiveAdmin(ComponentName policyReceiver, boolean refreshing, int userHandle) {
            // The refreshing flag and user handle are ignored, because recording the component is
            // all isAdminActive needs.
            setActiveAdmin(policyReceiver);
        }
    }

    @Test
    public void setActiveAdminActivatesTheAdminReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // Clears the wrapper's cached instance, so devicePolicyManager(app) builds a fresh one on
        // this test's application and its shadowed service.
        DevicePolicyManager.manager = null;

        DevicePolicyManager.devicePolicyManager(app).setActiveAdmin(admin, false);

        assertTrue(((android.app.admin.DevicePolicyManager) app.getSystemService(Application.DEVICE_POLICY_SERVICE)).isAdminActive(admin));
    }
}
