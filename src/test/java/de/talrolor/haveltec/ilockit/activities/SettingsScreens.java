package de.talrolor.haveltec.ilockit.activities;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.constants.Constants;

/**
 * Test helper for the settings screens: opens a screen as the app does, clicks its views and finds what it
 * shows (its dialogs and its snackbar).
 */
final class SettingsScreens {

    private SettingsScreens() {
    }

    static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void clickInDialog(FragmentActivity activity, String tag, int id) {
        dialog(activity, tag).getView().findViewById(id).performClick();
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
}
