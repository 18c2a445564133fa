/*
 * Shows a full-screen alarm that appears over the lock screen, wakes the display and keeps it on.
 * The alert follows the phone's ringer mode: sound in normal mode, a five-second vibration in
 * vibrate mode, nothing in silent mode. A delayed Runnable closes the task after 30 seconds unless
 * the user presses the alarm button first. The button sends a one-byte value to the lock through
 * MyBleManager, stops the sound, closes the task and cancels the pending timeout.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;

public class AlarmActivity extends AppCompatActivity {

    private boolean mVisible;
    private View mContentView;
    private View mControlsView;

    private final Handler mHideHandler = new Handler();

    private static final int UI_ANIMATION_DELAY = 300;
    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private Vibrator vibrator;
    private Ringtone alarm;
    private MediaPlayer ring;
    private AudioManager audioManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // show the alarm above the lock screen and keep the screen on
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_alarm);
        final MyBleManager myBleManager = MyBleManager.getInstance();


        mVisible = true;
        mControlsView = findViewById(R.id.fullscreen_content_controls);
        mContentView = findViewById(R.id.fullscreen_content);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Prepares the alarm sound from the raw resource; it is only started when the ringer mode
        // is normal.
        ring = MediaPlayer.create(this, R.raw.annoying_alarm_clock);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            // RINGER_MODE_NORMAL plays the sound, RINGER_MODE_VIBRATE vibrates for 5000 ms, and
            // RINGER_MODE_SILENT and any other mode stay quiet.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    ring.start();
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    vibrator.vibrate(5000);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Handler bound to the main looper, so the timeout Runnable runs on the UI thread.
        final Handler mHandler = new Handler();
        // closes the alarm screen automatically after 30 seconds
        final Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                // On API 19 and 20 the task's activities are finished with finishAffinity, and on
                // API 21 and later finishAndRemoveTask also drops the task from recents. Below API
                // 19 neither branch runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    finishAffinity();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                }
            }
        };
        // 30000 ms gives the 30-second automatic close.
        mHandler.postDelayed(mRunnable, 30000);

        findViewById(R.id.alarm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends the single byte 3 to the lock through setAlarm before the screen closes.
                myBleManager.setAlarm(new byte[]{3});

                ring.stop();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    finishAffinity();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                }
                // Cancels the pending timeout so the Runnable does not run a second time after the
                // button has already closed the screen.
                mHandler.removeCallbacks(mRunnable);

            }
        });


        mContentView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);


    }


}
