/*
 * Opened from the DFU service's notification. When the app is not running, this activity is the
 * task's root, so it starts the app with the notification's extras; then it closes.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isTaskRoot()) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.putExtras(getIntent());
            startActivity(intent);
        }

        finish();
    }
}
