/*
 * Renders the kiosk's main activity under Robolectric with native graphics at 1280 by 800 dp in
 * each orientation. It writes the drawn window to a PNG under target/ and prints the visible
 * texts. Host.device() has to run before the activity is built so that the enterprise service and
 * the server URL are in place.
 */
package com.tormetia.test;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormetia.android.kiosk.MokiManageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host. It creates ApplicationContext, launches MokiManageActivity as
 * the launcher would, in landscape and portrait, saves a screenshot of each to target/ and prints
 * the texts on the screen. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void landscape() throws Exception {
        show("land");
    }

    @Test
    public void portrait() throws Exception {
        show("port");
    }

    private void show(String orientation) throws Exception {
        // The qualifiers apply to the activity built next; the orientation string is "land" or
        // "port".
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-" + orientation);
        Host.device();
        MokiManageActivity activity = Robolectric.buildActivity(MokiManageActivity.class).setup().get();
        // Runs work posted during start-up so the screen has settled before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/start-" + orientation + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file + "\nTexts on the screen (" + orientation + "):");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Hidden text views are left out, unlike in Host.texts.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
