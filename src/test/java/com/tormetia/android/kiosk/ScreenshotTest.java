/*
 * Robolectric tests that a screenshot can be requested in two ways: through the app's own
 * screenshot broadcast, and through a push_screenshot command inside a c2dm receive broadcast.
 * Each request must end in a status report posted to the stub management server. setUp points
 * external storage at a shared directory, registers a device and starts the main activity so there
 * is a screen to capture. tearDown unenrolls the device again. Both tests count the reports before
 * acting and then wait for a new one.
 */
package com.tormetia.android.kiosk;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import com.tormetia.aem.utils.LoggingService;
import com.tormetia.stubs.server.ManagementServer.Request;
import com.tormetia.stubs.server.ManagementServer.Upload;
import com.tormetia.test.Host;
import com.tormetia.test.Monitor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {

    /** A device keeps one external storage for the process (ScreenShotUtil holds its path); Robolectric gives each test a new one. */
    private static Path sdcard;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The temporary directory is made only on the first test, and each later test points its
        // fresh environment back at the same directory.
        if (sdcard == null) sdcard = Files.createTempDirectory("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        Monitor.registeredDevice();
        Robolectric.buildActivity(MokiManageActivity.class).setup();
    }

    @After
    public void tearDown() {
        Monitor.unenroll();
    }

    private static List<Request> reports() {
        return Host.SERVER.requests("POST", "/apps/reportAppScreenshotsStatus");
    }

    @Test
    public void screenshotRequestCapturesTheMainScreenAndUploadsIt() throws Exception {
        // Counting before the broadcast gives the index of the new report and upload, so entries
        // left by earlier tests are skipped.
        int before = reports().size(), uploads = Host.SERVER.uploads().size();

        app.sendBroadcast(new Intent("com.tormetia.screenshot").addCategory(app.getPackageName()));
        Host.await(() -> reports().size() > before);

        // The capture is expected at MokiMDM/shot.png under the storage set in setUp, and decoding
        // it to a positive width shows it is a real image.
        File shot = new File(Environment.getExternalStorageDirectory(), "MokiMDM/shot.png");
        assertTrue(BitmapFactory.decodeFile(shot.getPath()).getWidth() > 0);
        Upload upload = Host.SERVER.uploads().get(uploads);
        assertEquals("screenshot", upload.kind);
        // The uploaded bytes must equal the file on disk byte for byte.
        assertArrayEquals(Files.readAllBytes(shot.toPath()), upload.bytes);
        JSONObject status = new JSONObject(reports().get(before).body);
        assertEquals("COMPLETED", status.getString("status"));
        // The COMPLETED report names the same file as the upload, which ties the report to this
        // capture.
        assertEquals(upload.fileName, status.getString("fileName"));
    }

    @Test
    public void aemScreenshotCommandUploadsTheScreenInFront() {
        // The enableAEM flag goes into the preferences file named after the package plus
        // mokimanage, and commit writes it before the command arrives.
        app.getSharedPreferences(app.getPackageName() + "mokimanage", 0).edit().putBoolean("enableAEM", true).commit();
        int before = reports().size();

        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("command", "{\"command\":\"push_screenshot\",\"commandUUID\":\"s1\"}"));
        // Idling delivers the broadcast. The LoggingService it started is then run by hand,
        // because Robolectric does not run started services by itself.
        shadowOf(Looper.getMainLooper()).idle();
        Monitor.runStartedService(LoggingService.class);
        // The only outcome checked for the command path is that a new status report reaches the
        // server.
        Host.await(() -> reports().size() > before);
    }
}
