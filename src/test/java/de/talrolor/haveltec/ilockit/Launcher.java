/*
 * Follows the app's start-up as a chain of screens in one Robolectric test. Each intent builds and
 * sets up an activity, and the main looper is drained. The activity's visible texts are printed
 * and its decor view is rendered into a fixed-size bitmap. The intent that activity started then
 * becomes the next screen. The chain stops when an activity starts nothing within ten simulated
 * seconds, or after MAX_SCREENS screens. Output files go under the directory named by the basedir
 * system property.
 */
package de.talrolor.haveltec.ilockit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android does: Robolectric creates StartApplication from the manifest, then this opens the
 * manifest's launcher activity and follows each activity that it starts. For each screen it prints the
 * activity's name and the texts that show, and writes a PNG of it to target/screens/. It asserts nothing.
 * Run it with: mvn -q test -Dtest=Launcher (after android-libs/prepare.sh).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * Bounds the chain, so activities that keep starting each other cannot run the loop forever.
     */
    private static final int MAX_SCREENS = 10;

    @Test
    public void start() throws Exception {
        File screens = new File(System.getProperty("basedir"), "target/screens");
        // mkdirs returns false when the directory already exists; the result is ignored.
        screens.mkdirs();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The manifest's launcher entry. It is null when the package declares none, and then the
        // loop below runs zero times.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(packageName);
        for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
            // setup drives create, start, postCreate, resume and visible, so the layout is
            // attached before its texts are read.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // Runs the tasks the activity posted while starting, so their results show in the
            // printout and the image.
            ShadowLooper.idleMainLooper();
            String name = activity.getClass().getSimpleName();
            System.out.println("== " + name);
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // The two-digit screen number comes first so files sort in start order; screen 3 being
            // SplashActivity would give 03-SplashActivity.png.
            File png = new File(screens, String.format("%02d-%s.png", screen, name));
            writePng(root, png);
            System.out.println("   " + png.getPath());

            intent = shadowOf(activity).getNextStartedActivity();
            // Gives a screen up to ten simulated seconds to start its successor, advancing the
            // clock one second per step. The first intent found ends the wait.
            for (int second = 0; intent == null && second < 10; second++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    private static void printTexts(View view) {
        // Hidden and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Newlines become spaces, so each text stays on one output line.
                System.out.println("   " + text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writePng(View root, File file) throws Exception {
        // A fixed 720 by 1280 frame. The EXACTLY specs force the decor view to that size whatever
        // the window reports.
        int width = 720;
        int height = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        // ARGB_8888 keeps transparency. PNG is lossless, so the quality value 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
