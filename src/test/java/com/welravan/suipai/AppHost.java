/*
 * Runs as one Robolectric test that walks the app screen by screen from its first activity. launch
 * renders the current activity to a PNG, then next polls for the intent that activity fires and
 * builds the activity it names. This repeats until no start shows up within the wait. The stub
 * server is stopped in a finally, so a screen that throws still shuts it down. The tab shadows are
 * registered so that screens hosting tabs can be built.
 */
package com.welravan.suipai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.welravan.suipai.config.Config;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubApiServer;

/**
 * The host's part of a start, run by {@link RunApp}: starts the stub API server, points
 * Config.API_URL at it, launches the manifest's launcher (WelcomeActivity) and follows each
 * activity it starts, writing every screen shown to target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = {RealTabShadows.RealTabActivity.class,
        RealTabShadows.RealActivityGroup.class, RealTabShadows.RealTabHost.class,
        RealTabShadows.RealTabSpec.class, RealTabShadows.RoboLocalActivityManager.class})
public class AppHost {

    @Test
    public void launch() throws Exception {
        StubApiServer server = StubApiServer.start(0);
        // Set before the first activity is built, so each screen in the chain sees the stub
        // address.
        Config.API_URL = server.apiUrl();
        try {
            Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            // Ends only when next returns null, which means the shown screen started nothing
            // within 5 seconds.
            while (activity != null) {
                show(activity);
                activity = next(activity);
            }
        } finally {
            server.stop();
        }
    }

    /** Waits, as the device would, up to 5 seconds for the activity to start another one. */
    private static Activity next(Activity activity) throws Exception {
        // A wall-clock deadline: with 50 ms sleeps this makes about 100 checks before giving up.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Runs the main-looper tasks queued so far, so a start posted there is recorded before
            // the check.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each start is followed
            // once.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                // Needs an explicit intent. An implicit one has a null component and fails here.
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                // Built with the started intent so the new screen gets its extras.
                return Robolectric.buildActivity(cls, intent).setup().get();
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void show(Activity activity) throws Exception {
        // Lets pending main-thread work, such as layout and posted updates, land before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if the decor view has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills with white so areas the views leave transparent come out white rather than
        // transparent.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File dir = new File(System.getProperty("user.dir"), "target/screens");
        dir.mkdirs();
        // Named by the simple class name, so a screen shown twice overwrites its earlier PNG.
        File out = new File(dir, activity.getClass().getSimpleName() + ".png");
        FileOutputStream os = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } finally {
            os.close();
        }
        System.out.println(activity.getClass().getName() + " -> " + out);
    }
}
