/*
 * Base of the screens without a navigation drawer. It uses the theme's action bar and shows its
 * Up arrow; each subclass answers it in onSupportNavigateUp.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
