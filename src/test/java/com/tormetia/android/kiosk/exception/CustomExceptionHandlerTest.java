/*
 * Robolectric test that an uncaught exception on a worker thread restarts the main activity
 * exactly once and sends a heartbeat with status crash to the stub server. Two main activities are
 * set up and the queue of started activities is cleared before the crash. That way the single
 * start seen afterwards shows the restart is not repeated for each instance. The heartbeat count
 * taken beforehand locates the crash report.
 */
package com.tormetia.android.kiosk.exception;

import android.app.Application;
import android.content.Intent;

import com.tormetia.android.kiosk.MokiManageActivity;
import com.tormetia.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomExceptionHandlerTest {

    @Test
    public void uncaughtExceptionReopensTheMainScreenOnceAndGoesOnToTheCrashReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        Host.device();
        Robolectric.buildActivity(MokiManageActivity.class).setup();
        Robolectric.buildActivity(MokiManageActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        int beats = Host.SERVER.requests("PUT", "/apps/heartbeat").size();

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        worker.start();
        // join returns once the thread has ended, after the uncaught-exception handler has run on
        // that thread.
        worker.join();

        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MokiManageActivity.class.getName(), main.getComponent().getClassName());
        // A second queued start would mean the restart ran more than once.
        assertNull(shadowOf(app).getNextStartedActivity());
        Host.await(() -> Host.SERVER.requests("PUT", "/apps/heartbeat").size() == beats + 1);
        // The new heartbeat at index beats carries crash as the status query parameter.
        assertEquals("crash", Host.SERVER.requests("PUT", "/apps/heartbeat").get(beats).query.get("status"));
    }
}
