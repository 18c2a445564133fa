/*
 * Places the big or small home-screen widget through Robolectric's AppWidgetManager shadow while
 * the set-up lock is connected. It then reads the views rebuilt from the provider's RemoteViews
 * and clicks them as the launcher would. Each click and update broadcast is followed by a
 * main-looper idle, so the provider's receiver runs before the next assertion. The shared job
 * checks the lock name, the open button and the battery icon. It also checks the commands written
 * to the lock's CONTROLL and TON characteristics, the do-not-disturb toggle, and reconnection
 * after a disconnect. Each placement first unregisters the other provider so that only the named
 * one answers.
 */
package de.talrolor.haveltec.ilockit.receiver;

import static de.talrolor.haveltec.ilockit.Phone.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.idevicesinc.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.Phone;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.services.BleService;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The home-screen widgets with the set-up lock: drawing, the lock button, the do-not-disturb icon and the
 * reconnect button, clicked as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public class LockControlWidgetProvidersTest {

    @Test
    public void bigWidgetShowsTheLockAndItsButtonsControlIt() throws Exception {
        // The third argument is the provider whose receiver is taken out, so only the big provider
        // answers the widget broadcasts.
        runWidgetJob(LockControlWidgetBigProvider.class, R.layout.widget_lock_control_big, LockControlWidgetSmallProvider.class);
    }

    @Test
    public void smallWidgetShowsTheLockAndItsButtonsControlIt() throws Exception {
        runWidgetJob(LockControlWidgetSmallProvider.class, R.layout.widget_lock_control_small, LockControlWidgetBigProvider.class);
    }

    @Test
    public void batteryIconTakesOneOfFiveStepsOfTwentyPercent() {
        // Level 80 sits on a step edge and the other levels sit one below one. 80 still shows the
        // full icon while 79 drops to the 80 icon, 59 to the 60 icon, and so on down to 19, which
        // shows the 20 icon.
        int widget = place(LockControlWidgetBigProvider.class, R.layout.widget_lock_control_big, LockControlWidgetSmallProvider.class);
        int[][] levelAndIcon = {{80, R.drawable.icons_app_widget_batterie_100}, {79, R.drawable.icons_app_widget_batterie_80},
                {59, R.drawable.icons_app_widget_batterie_60}, {39, R.drawable.icons_app_widget_batterie_40},
                {19, R.drawable.icons_app_widget_batterie_20}};
        for (int[] step : levelAndIcon) {
            // The provider reads the level from the stored preference when it redraws, so the save
            // must come before the broadcast.
            SharedPreferencesManager.getInstance().saveBatteryLevel(step[0]);
            // what the launcher sends when it asks the provider to redraw
            app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(new ComponentName(app(), LockControlWidgetBigProvider.class))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widget}));
            // Delivers the broadcast to the provider and lets it push new views before the icon is
            // read.
            ShadowLooper.idleMainLooper();
            assertEquals(step[1], image(widget, R.id.widget_battery_iv));
        }
    }

    @Test
    public void afterTheLastLockIsRemovedTheDoNotDisturbIconDoesNothing() throws Exception {
        // Connected first so that the widget is drawn with a lock before the device is cleared.
        SetUpLock.connect();
        int widget = place(LockControlWidgetBigProvider.class, R.layout.widget_lock_control_big, LockControlWidgetSmallProvider.class);
        // as removing the last lock does; the widget keeps what it showed
        StartApplication.setDevice(null);

        click(widget, R.id.widget_do_not_disturb_mode_iv);
        // The preference stays off: with no device, the click must not toggle it.
        assertFalse(SharedPreferencesManager.getInstance().loadDoNotDisturbMode());
    }

    private static void runWidgetJob(Class<? extends AppWidgetProvider> provider, int layout,
                                     Class<? extends AppWidgetProvider> otherProvider) throws Exception {
        SetUpLock.connect();
        // As played here, lockstate byte 1 is the state in which the widget offers the open-lock
        // button checked below.
        SetUpLock.play(Constants.LOCKSTATE, (byte) 1, (byte) 0, (byte) 0);
        // a launcher that builds the widget anew from what the provider last sent, as after its restart
        shadowOf(AppWidgetManager.getInstance(app())).setAlwaysRecreateViewsDuringUpdate(true);
        // Placed after the lock is connected and its state played, so the first draw already shows
        // the lock.
        int widget = place(provider, layout, otherProvider);

        assertEquals(SetUpLock.NAME, text(widget, R.id.widget_lock_control_tv));
        assertEquals(app().getString(R.string.home_activity_open_lock), text(widget, R.id.widget_lock_control_btn));
        assertEquals(View.VISIBLE, view(widget).findViewById(R.id.widget_lock_control_btn).getVisibility());
        // The test expects the full-battery icon right after connecting, even though no battery
        // level is saved here.
        assertEquals(R.drawable.icons_app_widget_batterie_100, image(widget, R.id.widget_battery_iv));

        click(widget, R.id.widget_lock_control_btn);
        // One tap on the open button writes the single byte 1 to the lock's CONTROLL
        // characteristic.
        assertArrayEquals(new byte[]{1}, SetUpLock.received(Constants.CONTROLL));

        click(widget, R.id.widget_do_not_disturb_mode_iv);
        assertTrue(SharedPreferencesManager.getInstance().loadDoNotDisturbMode());
        // Turning do-not-disturb on writes 3 to TON and turning it off writes 0. Each toggle is
        // checked in the preference, on the lock and on the icon together.
        assertArrayEquals(new byte[]{3}, SetUpLock.received(Constants.TON));
        assertEquals(R.drawable.ic_do_not_disturb_on_white_24dp, image(widget, R.id.widget_do_not_disturb_mode_iv));
        click(widget, R.id.widget_do_not_disturb_mode_iv);
        assertFalse(SharedPreferencesManager.getInstance().loadDoNotDisturbMode());
        assertArrayEquals(new byte[]{0}, SetUpLock.received(Constants.TON));
        assertEquals(R.drawable.ic_do_not_disturb_off_white_24dp, image(widget, R.id.widget_do_not_disturb_mode_iv));

        // Disconnects from the lock's side; the idle below lets the provider redraw with the
        // reconnect button.
        SetUpLock.device().disconnect();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view(widget).findViewById(R.id.widget_lock_control_reconnect_btn).getVisibility());
        click(widget, R.id.widget_lock_control_reconnect_btn);
        // Five seconds of simulated time cover the service start and the connection before the
        // device state is checked.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNotNull(Phone.startedService(BleService.class));
        assertTrue(SetUpLock.device().is(BleDeviceState.INITIALIZED));
    }

    /**
     * Places one widget of the provider on the home screen. Robolectric hands an explicit broadcast to every
     * manifest receiver whose filter takes its action, where Android gives it to the named provider alone, so
     * the other provider's receiver is taken out.
     */
    private static int place(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends AppWidgetProvider> otherProvider) {
        // Compares exact classes, so only receivers of otherProvider itself are unregistered.
        for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver.getClass() == otherProvider) {
                app().unregisterReceiver(receiver.broadcastReceiver);
            }
        }
        // Returns the new widget id, which every helper below takes to find its views.
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, layout);
    }

    private static View view(int widget) {
        // The view the shadow inflated from the provider's latest RemoteViews for this widget;
        // with recreation on, it is built anew on each update.
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget);
    }

    private static String text(int widget, int id) {
        return ((TextView) view(widget).findViewById(id)).getText().toString();
    }

    private static int image(int widget, int id) {
        // Compares resource ids rather than drawables: the shadow records which drawable resource
        // the ImageView's image was created from.
        return shadowOf(((ImageView) view(widget).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(int widget, int id) {
        // performClick fires the view's pending intent, and the idle delivers it so the provider
        // has acted before this returns.
        view(widget).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
