/*
 * Shows a toast with a custom layout: the layout is inflated, the message goes into its
 * custom_toast_text view, and the toast is shown on the activity's UI thread.
 */
package de.talrolor.haveltec.ilockit.helper;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.talrolor.haveltec.ilockit.R;

public class ToastHelper {

    /**
     * May be called from any thread. A null activity throws a NullPointerException here, which
     * callers catch.
     */
    public static void makeToast(final Activity activity, final String message, final int duration, @LayoutRes final int layout, @IdRes final int container) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = activity.getLayoutInflater().inflate(layout, (ViewGroup) activity.findViewById(container));
                TextView textView = view.findViewById(R.id.custom_toast_text);
                textView.setText(message);

                Toast toast = new Toast(activity.getApplicationContext());
                toast.setDuration(duration);
                toast.setView(view);
                toast.show();
            }
        });
    }
}
