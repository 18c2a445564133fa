package de.talrolor.haveltec.ilockit.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.GetAllLocks;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the settings screen tests: open a screen, touch its views and dialogs, see what the lock is sent
 * and what the screen shows, wait for the lock and the database.
 */
final class Screens {

    private Screens() {
    }

    static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A finger down and up on the view, as the settings tiles expect. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Moves the seek bar's thumb to progress and lifts the finger. */
    static void slide(Activity activity, int id, int progress) {
        SeekBar seekBar = activity.findViewById(id);
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        ShadowLooper.idleMainLooper();
    }

    /** The view of the dialog fragment shown under tag, or null. */
    static View dialog(Activity activity, String tag) {
        ShadowLooper.idleMainLooper();
        android.support.v4.app.Fragment fragment =
                ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getView();
    }

    static void clickInDialog(Activity activity, String tag, int id) {
        dialog(activity, tag).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Collects, from now on, each value the app writes to a characteristic of the lock's main service. */
    static List<byte[]> writesTo(UUID characteristic) {
        List<byte[]> values = new ArrayList<>();
        SetUpLock.device().enableNotify(Constants.SERVICE, characteristic, event -> {
            if (event.data().length > 0) values.add(event.data());
        });
        ShadowLooper.idleMainLooper();
        return values;
    }

    /** The text of the snackbar the screen shows, or null. */
    static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The screen's Up arrow, then its Back key, each on a fresh screen; returns the screens they start. */
    static Class<?>[] upAndBack(Class<? extends Activity> screen) throws ClassNotFoundException {
        Activity up = open(screen);
        shadowOf(up).clickMenuItem(android.R.id.home);
        Activity back = open(screen);
        back.onBackPressed();
        return new Class<?>[]{nextStarted(up), nextStarted(back)};
    }

    static Class<?> nextStarted(Activity activity) throws ClassNotFoundException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : Class.forName(intent.getComponent().getClassName());
    }

    /** Idles the main looper until done holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    static List<Lock> locks() throws Exception {
        return new GetAllLocks().execute().get(10, TimeUnit.SECONDS);
    }

    /** Whether a view in the activity's window shows the text. */
    static boolean shows(Activity activity, int text) {
        ShadowLooper.idleMainLooper();
        return shows(activity.getWindow().getDecorView(), activity.getString(text));
    }

    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
