/*
 * Checks the path of an uncaught exception on a thread handled by CrashReporter. The exception is
 * handed on to the default handler that was in place when the reporter was made. It is stored as a
 * log entry with its stack trace and sent to the server as a PUT heartbeat with status crash.
 */
package com.tormetia.manage.api.exceptionhandling;

import android.app.Application;

import com.tormetia.aem.data.model.Log;
import com.tormetia.aem.data.model.LogDataAccess;
import com.tormetia.stubs.server.ManagementServer;
import com.tormetia.test.Host;
import com.tormetia.test.Monitor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @After
    public void tearDown() {
        Monitor.unenroll();
    }

    @Test
    public void uncaughtExceptionIsStoredWithItsStackTraceAndSentAsCrashHeartbeat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Monitor.registeredDevice();
        // Baseline, since the server's request log spans the whole run.
        int before = Host.SERVER.requests("PUT", "/apps/heartbeat").size();

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom 8");
        });
        // made over an earlier default handler, as MokiManage makes it, and hands on to that one
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler earlier = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        thread.setUncaughtExceptionHandler(new CrashReporter(app));
        // Restores the JVM-wide default at once; the reporter has already taken the lambda as the
        // handler to hand on to.
        Thread.setDefaultUncaughtExceptionHandler(earlier);
        thread.start();
        // The handler runs on the dying thread, so after join the handed-on exception is in the
        // list, while the heartbeat may still be on its way.
        thread.join();
        assertEquals("boom 8", handedOn.get(0).getMessage());
        Host.await(() -> Host.SERVER.requests("PUT", "/apps/heartbeat").size() == before + 1);

        ManagementServer.Request beat = Host.SERVER.requests("PUT", "/apps/heartbeat").get(before);
        assertEquals("crash", beat.query.get("status"));
        // The stored trace text contains the exception's class and message, as in
        // "java.lang.IllegalStateException: boom 8".
        assertTrue(new JSONObject(beat.body).getJSONObject("DeviceStatus").getString("Crash").contains("IllegalStateException: boom 8"));
        LogDataAccess data = new LogDataAccess(app);
        data.open();
        List<Log> logs = data.findAll();
        data.close();
        // The newest stored log is taken to be the last one findAll returns.
        assertTrue(logs.get(logs.size() - 1).getDeviceStatus().getCrash().contains("IllegalStateException: boom 8"));
    }
}
