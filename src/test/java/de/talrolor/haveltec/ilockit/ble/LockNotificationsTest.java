/*
 * Each test connects the lock with SetUpLock.connect, sends values in through SetUpLock.play, and
 * checks one of three things: what the app wrote back (SetUpLock.received), the notifications
 * posted under a fixed id, or the activities and dialogs that follow. Work the app posts to the
 * main looper only runs when a test idles it with ShadowLooper. Two helpers hold shared sequences:
 * one plays a lock error and checks the error notification, the other has the lock log an alarm,
 * drop and reconnect.
 */
package de.talrolor.haveltec.ilockit.ble;

import static de.talrolor.haveltec.ilockit.Phone.app;
import static de.talrolor.haveltec.ilockit.Phone.notification;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.idevicesinc.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.Phone;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.activities.AlarmActivity;
import de.talrolor.haveltec.ilockit.activities.HelpActivity;
import de.talrolor.haveltec.ilockit.activities.HistoryActivity;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;

/**
 * What the app does when the set-up lock notifies it: an alarm, a lock error, a movement check, a request to
 * teach a new device, and an alarm log read on connecting. With HomeActivity not open, the app answers with
 * notifications; with it open, with dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class LockNotificationsTest {

    /**
     * Ids the app posts its notifications under. The pre-alarm note of an alarm log also comes
     * under the error id.
     */
    private static final int WATCH_ALARM_NOTIFICATION = 110;
    private static final int ERROR_NOTIFICATION = 111;

    @Test
    public void alarmIsLoggedRingsAndIsStoppedFromTheAlarmScreenOrTheNotification() throws Exception {
        // Robolectric's MediaPlayer knows no media until told; a phone plays the raw alarm sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // A one-element array lets the lambda hand out the shadow of the MediaPlayer the app
        // creates for the ring; it stays null until the app creates one.
        ShadowMediaPlayer[] ring = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ring[0] = shadow);
        SetUpLock.connect();

        // The lock sends 2 on the alarm characteristic. The app logs the alarm, posts the
        // notification and starts AlarmActivity, whose intent is then built into a real activity
        // so its sound starts.
        SetUpLock.play(Constants.ALARM, (byte) 2);

        Phone.await(() -> Phone.alarms().size() == 1);
        assertEquals(app().getString(R.string.deactivate_alert), notification(WATCH_ALARM_NOTIFICATION).actions[0].title.toString());
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<AlarmActivity> alarmScreen = Robolectric.buildActivity(AlarmActivity.class, started).setup();
        assertEquals(ShadowMediaPlayer.State.STARTED, ring[0].getState());

        // Clicking the alarm button must write 3 back to the lock, stop the ring and finish the
        // screen; idling runs the work the click posts.
        alarmScreen.get().findViewById(R.id.alarm_button).performClick();
        ShadowLooper.idleMainLooper();

        assertArrayEquals(new byte[]{3}, SetUpLock.received(Constants.ALARM));
        assertEquals(ShadowMediaPlayer.State.STOPPED, ring[0].getState());
        assertTrue(alarmScreen.get().isFinishing());

        // The lock raises the alarm again; this time the notification's action stops it.
        SetUpLock.play(Constants.ALARM, (byte) 2);
        // Sending the action's PendingIntent runs what a tap would do, and the notification must
        // then be gone.
        notification(WATCH_ALARM_NOTIFICATION).actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();

        assertArrayEquals(new byte[]{3}, SetUpLock.received(Constants.ALARM));
        assertNull(notification(WATCH_ALARM_NOTIFICATION));
    }

    @Test
    public void lockErrorsPostTheErrorNotificationWithTheirHelpLink() throws Exception {
        SetUpLock.connect();

        // Error byte 3 carries no help link, so the LINK_ID extra is absent and reads back as
        // null.
        assertErrorNotification((byte) 3, R.string.error_lock_move, null);
        assertErrorNotification((byte) 4, R.string.error_lock_open, "https://help.example/helpdesk/lock-does-not-open/");
        assertErrorNotification((byte) 5, R.string.error_lock_close, "https://help.example/helpdesk/lock-does-not-close/");
    }

    /**
     * Plays state as the first of three LOCKSTATE bytes, then checks the error notification's
     * title and text, and that its first action opens HelpActivity with the given link.
     */
    private static void assertErrorNotification(byte state, int text, String link) {
        SetUpLock.play(Constants.LOCKSTATE, state, (byte) 0, (byte) 0);

        Notification error = notification(ERROR_NOTIFICATION);
        assertEquals(app().getString(R.string.error_title_lock), error.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app().getString(text), error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent gives the intent wrapped in the action's PendingIntent without sending
        // it.
        Intent help = shadowOf(error.actions[0].actionIntent).getSavedIntent();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(link, help.getStringExtra("LINK_ID"));
    }

    @Test
    public void withHomeOpenTheAlarmLogAndTheLockErrorShowDialogsThatLeadOn() throws Exception {
        SetUpLock.connect();
        // The weekly firmware check was done today, so HomeActivity asks no server.
        SharedPreferencesManager.getInstance().saveLastUpdateCheck(System.currentTimeMillis());
        // setup runs create, start, resume and visible, so HomeActivity is in front when the lock
        // talks.
        ActivityController<HomeActivity> homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeScreen.get();

        lockLogsAnAlarmWhileAwayAndReconnects();
        // The alarm log read on reconnecting shows the pre-alarm dialog; its neutral button must
        // open HistoryActivity.
        clickNeutral(home, "TAG_PRE_ALARM");
        assertEquals(HistoryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A close error (byte 5) while home is open shows a dialog instead of the error
        // notification.
        SetUpLock.play(Constants.LOCKSTATE, (byte) 5, (byte) 0, (byte) 0);
        TextView message = home.getSupportFragmentManager().findFragmentByTag("TAG_INFO_LOCK_CONTROLL_ERROR").getView()
                .findViewById(R.id.dialog_fragment_alert_message_tv);
        assertEquals(app().getString(R.string.error_lock_close), message.getText().toString());
        clickNeutral(home, "TAG_INFO_LOCK_CONTROLL_ERROR");
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("https://help.example/helpdesk/lock-does-not-close/", help.getStringExtra("LINK_ID"));
        // "More info" finishes HomeActivity; its visibility is a static flag that outlives this test.
        homeScreen.pause().stop().destroy();
    }

    /**
     * Clicks the neutral button of the dialog fragment shown under dialogTag, then idles so the
     * click's posted work, such as starting an activity, runs.
     */
    private static void clickNeutral(HomeActivity home, String dialogTag) {
        home.getSupportFragmentManager().findFragmentByTag(dialogTag).getView()
                .findViewById(R.id.dialog_fragment_alert_neutral_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void movementCheckAnswersStillAfterFiftySamplesAndMovedAtOnce() throws Exception {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric has no accelerometer until one is added; without it getDefaultSensor would
        // return null.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        SetUpLock.connect();
        // Sensor time in nanoseconds, kept across both runs so timestamps only rise; each event
        // adds 20 ms.
        long[] clock = {0};

        SetUpLock.play(Constants.LOCKSTATE, (byte) 6, (byte) 0, (byte) 0);
        // Samples 0 to 51 are 52 events of pure gravity (0, 0, 9.8) spanning 1.04 s, after which
        // the app must answer 9 on OTHERS.
        for (int sample = 0; sample <= 51; sample++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0, 0, 9.8f}).setTimestamp(clock[0] += 20_000_000L).build());
        }
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new byte[]{9}, SetUpLock.received(Constants.OTHERS));

        SetUpLock.play(Constants.LOCKSTATE, (byte) 6, (byte) 0, (byte) 0);
        // Two samples whose x jumps from 0 to 3 must give 10 at once, without waiting for fifty.
        for (float x : new float[]{0, 3}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{x, 0, 9.8f}).setTimestamp(clock[0] += 20_000_000L).build());
        }
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new byte[]{10}, SetUpLock.received(Constants.OTHERS));

        // A phone without a sensor service answers "still" at once.
        MyBleManager.getInstance().setContext(new ContextWrapper(app()) {
            @Override
            public Object getSystemService(String name) {
                return Context.SENSOR_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        });
        // Here the answer 9 is checked without idling the looper.
        SetUpLock.play(Constants.LOCKSTATE, (byte) 6, (byte) 0, (byte) 0);
        assertArrayEquals(new byte[]{9}, SetUpLock.received(Constants.OTHERS));
    }

    @Test
    public void othersSeventeenTeachesANewDeviceAndLetsGoOfTheLock() throws Exception {
        SetUpLock.connect();

        // OTHERS 17 makes the app drop the connection, so the device must be DISCONNECTED right
        // after.
        SetUpLock.play(Constants.OTHERS, (byte) 17);

        assertTrue(SetUpLock.device().is(BleDeviceState.DISCONNECTED));
        // Once reconnected the app writes 5 to OTHERS; 5 seconds of looper time cover the
        // connection.
        MyBleManager.getInstance().reConnect(false);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertArrayEquals(new byte[]{5}, SetUpLock.received(Constants.OTHERS));
    }

    @Test
    public void alarmLogFoundOnConnectingIsLoggedClearedAndNotified() throws Exception {
        SetUpLock.connect();

        lockLogsAnAlarmWhileAwayAndReconnects();

        Phone.await(() -> Phone.alarms().size() == 1);
        // After reading the log the app writes 0 to ALARM_TIME and posts a note under the error
        // id, whose tap opens HistoryActivity.
        assertArrayEquals(new byte[]{0}, SetUpLock.received(Constants.ALARM_TIME));
        Notification preAlarm = notification(ERROR_NOTIFICATION);
        assertEquals(app().getString(R.string.note), preAlarm.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(HistoryActivity.class.getName(), shadowOf(preAlarm.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** While the phone is away, the lock logs an alarm of 5 minutes ago (5 slots of minutes, big endian). */
    private static void lockLogsAnAlarmWhileAwayAndReconnects() {
        SetUpLock.play(Constants.ALARM_TIME, (byte) 0, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        // Disconnecting and reconnecting makes the app meet the logged alarm as on a fresh
        // connection.
        SetUpLock.device().disconnect();
        ShadowLooper.idleMainLooper();
        MyBleManager.getInstance().reConnect(false);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    }
}
