/*
 * Robolectric tests of the main kiosk screen. They check which options the launcher activity lists
 * and which pane it shows first, how a recreated portrait activity behaves, and whether a crumb
 * pushed early reaches the breadcrumb view. They also check that resource ids resolved at run time
 * match the generated R constants. Each test that builds MokiManageActivity first sets screen
 * qualifiers. A landscape configuration keeps the details pane inside the activity, while the
 * portrait one starts DetailsActivity instead.
 */
package com.tormetia.android.kiosk;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tormetia.android.kiosk.fragments.BreadCrumbFragment;
import com.tormetia.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launcherOpensOptionsAndEnrollmentPaneOfUnenrolledDevice() {
        // A wide landscape configuration gives the two-pane layout, so the details pane is part of
        // this activity rather than a separate screen.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        Host.device();
        MokiManageActivity activity = Robolectric.buildActivity(MokiManageActivity.class).setup().get();
        // Runs work that setup posted to the main looper, so the details pane is filled before its
        // views are read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView options = activity.findViewById(R.id.options);
        List<String> labels = new ArrayList<>();
        // Only the first five adapter items are compared, so options listed after them would not
        // change the outcome.
        for (int i = 0; i < 5; i++) {
            labels.add(String.valueOf(options.getAdapter().getItem(i)));
        }
        assertEquals(List.of("Settings", "Applications", "Enrollment", "Support", "Kiosk Mode"), labels);
        // The pane shown first must contain the not-enrolled status text.
        assertTrue(Host.texts(activity.findViewById(R.id.details)).contains("Not Enrolled"));
    }

    @Test
    public void recreatedPortraitListOpensNoDetailsScreenByItself() {
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port");
        Host.device();
        ActivityController<MokiManageActivity> main = Robolectric.buildActivity(MokiManageActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        // In portrait the first setup already starts DetailsActivity. Taking that intent off the
        // queue here means the check after recreation sees only what recreation starts.
        assertEquals(DetailsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // A recreated activity must not open the details screen again by itself, so nothing new is
        // queued.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void crumbPushedBeforeTheBreadcrumbsAreShownAppearsWithThem() {
        BreadCrumbFragment crumbs = new BreadCrumbFragment();
        // The crumb is pushed while the fragment has no view yet, and the test checks that it
        // shows once the view exists.
        crumbs.pushCrumb("Early");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow creates the fragment's view synchronously, so getView is non-null on the next
        // line.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, crumbs).commitNow();
        assertTrue(Host.texts(crumbs.getView()).contains("Early"));
    }

    @Test
    public void compiledResourcesKeepTheIdsOfRJava() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // Non-int fields such as styleable arrays are skipped. The styleable class is
                // skipped whole because its int fields are attribute indexes, not resource ids.
                if (field.getType() != int.class || type == R.styleable.class) continue;
                int id = res.getIdentifier(field.getName(), type.getSimpleName(), "com.tormetia.android.kiosk");
                // getIdentifier returns 0 for names it cannot resolve, so only ids actually found
                // at run time must equal the R constant.
                if (id != 0) assertEquals(type.getSimpleName() + "." + field.getName(), field.getInt(null), id);
            }
        }
    }
}
