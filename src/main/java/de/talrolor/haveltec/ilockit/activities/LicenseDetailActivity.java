/*
 * Shows the name, licence and a short licence notice of the library whose row LicenseActivity
 * sent as LICENSE_ID. The index order matches LicenseActivity's list.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.os.Bundle;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;

/**
 * Reads a row index from the intent and fills three text views from three parallel arrays. The
 * same index picks the entry in NAMES, LICENSES and NOTICES, so the arrays must keep equal length
 * and the same order.
 */
public class LicenseDetailActivity extends BaseActivity {

    private static final String APACHE_NOTICE = "Licensed under the Apache License, Version 2.0 (the \"License\"); "
            + "you may not use this file except in compliance with the License. You may obtain a copy of the License at\n\n"
            + "http://www.apache.org/licenses/LICENSE-2.0\n\n"
            + "Unless required by applicable law or agreed to in writing, software distributed under the License is "
            + "distributed on an \"AS IS\" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.";

    private static final String MIT_NOTICE = "Licensed under the MIT License:\n\n"
            + "https://opensource.org/licenses/MIT\n\n"
            + "The software is provided \"as is\", without warranty of any kind, express or implied.";

    /**
     * Parallel to LICENSES and NOTICES: index i of each array describes the same library. Index 0
     * is also what a missing LICENSE_ID extra selects.
     */
    private static final String[] NAMES = {
            "android-gif-drawable",
            "Transitions-Everywhere",
            "lottie-android",
            "Picasso"
    };

    private static final String[] LICENSES = {
            "MIT License",
            "Apache License 2.0",
            "Apache License 2.0",
            "Apache License 2.0"
    };

    private static final String[] NOTICES = {
            "Copyright (c) Karol Wrótniak\n\n" + MIT_NOTICE,
            "Copyright (C) Andrey Kulikov\n\n" + APACHE_NOTICE,
            "Copyright (C) Airbnb, Inc.\n\n" + APACHE_NOTICE,
            "Copyright (C) Square, Inc.\n\n" + APACHE_NOTICE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_detail);

        // Defaults to 0 when the extra is absent. A value outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException at the first array access below.
        int licenseId = getIntent().getIntExtra("LICENSE_ID", 0);

        // The library name also becomes the action bar title. BaseActivity has already enabled the
        // Up arrow there.
        getSupportActionBar().setTitle(NAMES[licenseId]);

        TextView nameTextView = findViewById(R.id.activity_license_detail_name_tv);
        TextView licenseTextView = findViewById(R.id.activity_license_detail_license_tv);
        TextView noticeTextView = findViewById(R.id.activity_license_detail_notice_tv);

        nameTextView.setText(NAMES[licenseId]);
        licenseTextView.setText(LICENSES[licenseId]);
        noticeTextView.setText(NOTICES[licenseId]);
    }

    // Back button listener for ActionBar
    @Override
    public boolean onSupportNavigateUp() {
        // Up runs the same path as Back, which by default finishes this activity. Returning true
        // marks the Up event as handled.
        onBackPressed();
        return true;
    }
}
