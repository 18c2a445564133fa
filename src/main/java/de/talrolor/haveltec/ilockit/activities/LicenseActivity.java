/*
 * Lists the names of the open-source libraries the app uses. A click opens LicenseDetailActivity
 * with the clicked row's index, and the toolbar shows the stored lock name as subtitle.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class LicenseActivity extends BaseActivity {

    private SharedPreferencesManager sharedPreferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        // set toolbar title and subtitle
        getSupportActionBar().setTitle(getString(R.string.activity_license));
        getSupportActionBar().setSubtitle(sharedPreferencesManager.loadLockName());

        ListView licenseListView = (ListView) findViewById(R.id.activity_license_lv);

        // The array order sets the index sent as LICENSE_ID, so adding or reordering names changes
        // which detail opens.
        String[] licenses = {
                "android-gif-drawable",
                "Transitions-Everywhere",
                "lottie-android",
                "Picasso"
        };

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, licenses);

        licenseListView.setAdapter(arrayAdapter);

        // open the license detail for the clicked list item
        licenseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(LicenseActivity.this, LicenseDetailActivity.class);
                // LicenseDetailActivity receives the row index, not the name.
                intent.putExtra("LICENSE_ID", position);
                startActivity(intent);
            }
        });
    }

    // Back button listener for ActionBar
    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow acts like the back key and returns to the screen that opened this
        // one.
        onBackPressed();
        return true;
    }
}
