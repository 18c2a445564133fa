/*
 * Tells whether the app's small or big lock-control widget is placed on the home screen, by asking
 * AppWidgetManager for the ids bound to each provider. FirebaseHelper logs WIDGET_ON when either
 * check returns true.
 */
package de.talrolor.haveltec.ilockit.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import de.talrolor.haveltec.ilockit.receiver.LockControlWidgetBigProvider;
import de.talrolor.haveltec.ilockit.receiver.LockControlWidgetSmallProvider;

public class WidgetHelper {

    /**check if widget (small sized) is visible on device
     * @param context context
     * @return whether widget is visble
     * */
    public static boolean isSmallWidgetVisible(Context context) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds( new ComponentName(context, LockControlWidgetSmallProvider.class) );
        // Each placed widget instance has its own id, so one or more ids means at least one widget
        // exists and an empty array means none.
        return appWidgetIds.length >= 1;
    }

    /**check if widget (big sized) is visible on device
     * @param context context
     * @return whether it is visible or not true if it is visible*/
    public static boolean isBigWidgetVisible(Context context){

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds( new ComponentName(context, LockControlWidgetBigProvider.class) );
        return appWidgetIds.length >= 1;
    }
}
