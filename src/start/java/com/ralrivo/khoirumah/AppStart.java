/*
 * Turns the package's launch intent into an Activity class and runs it through setup. It then
 * pumps the main looper while thumbnails decode, and renders the decor view into an ARGB_8888
 * bitmap that is written out as PNG.
 */
package com.ralrivo.khoirumah;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, as Android does it: the manifest's MAIN/LAUNCHER activity is
 * set up, and a picture of its window is saved to target/start.png. Run with
 * mvn test -Dtest=AppStart; the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Null if the manifest has no launcher activity; the next line would then fail.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start, post-create, resume and visible, so the window has been
        // laid out before it is drawn.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // Thumbnails are decoded in the background: let them arrive for up to two seconds.
        for (int i = 0; i < 40; i++) {
            // Sleeping lets pool threads finish their decodes; idle then runs what they posted to
            // the main looper, such as onPostExecute.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View window = activity.getWindow().getDecorView();
        // At 360 by 640 dp and xxhdpi's factor of 3, the screen is 1080 by 1920 px.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File out = new File("target/start.png");
        try (OutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + launcher.getName() + "; its window is in " + out.getAbsolutePath());
    }
}
