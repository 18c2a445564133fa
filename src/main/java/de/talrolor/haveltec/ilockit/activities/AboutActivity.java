/*
 * Shows the about screen inside the navigation drawer frame supplied by
 * BaseNavigationDrawerActivity. On creation it asks the BLE manager for the firmware version when
 * a device is set, then fills the labels from values stored in SharedPreferencesManager and from
 * the installed package info. The imprint and terms lines are built as HTML anchors from string
 * resources so they open as links. Back always returns to HomeActivity instead of the previous
 * screen.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class AboutActivity extends BaseNavigationDrawerActivity {
    private DrawerLayout drawer;
    private SharedPreferencesManager sharedPreferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through the base class override, which inflates the layout into the drawer's
        // content frame, so super.onCreate must run first.
        setContentView(R.layout.activity_about);

        // The singleton is initialized in the base onCreate, so getInstance is only valid after
        // super.onCreate above.
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        getSupportActionBar().setTitle(getString(R.string.activity_about));
        getSupportActionBar().setSubtitle(sharedPreferencesManager.loadLockName());

        final MyBleManager bleManager = MyBleManager.getInstance();
        // Only asks for the firmware version when a device is set; the label below is filled from
        // stored values, not from this read's reply.
        if (StartApplication.getDevice()!=null){

            bleManager.readFirmwareVersion();
        }

        final TextView versionnameTv = (TextView) findViewById(R.id.activity_about_version_name_tv);
        final TextView firmwareTv = (TextView) findViewById(R.id.activity_about_firmwareversion_tv);

        Button licenseCreditsBtn = (Button) findViewById(R.id.activity_about_license_credits_btn);
        licenseCreditsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, LicenseActivity.class));
            }
        });


        String firmwareTvText = "";
        // Plus locks keep their firmware number under a separate key, so the label reads, for
        // example, the firmware string followed by " I LOCK IT+ 12" instead of " 12".
        if (sharedPreferencesManager.loadIsILockItPlus()){
            int version = sharedPreferencesManager.loadFirmwareVersionPlus();
            firmwareTvText = getString(R.string.firmversion) + " I LOCK IT+ "  + version;

        }
        else {
            int version = sharedPreferencesManager.loadFirmwareVersion();
            firmwareTvText = getString(R.string.firmversion) + " " + version;
        }
        firmwareTv.setText(firmwareTvText);
        versionnameTv.setText(getString(R.string.versionnumber) + " " + getVersionName());

        TextView textviewLegal = (TextView) findViewById(R.id.infoTvLegal);
        // Wraps the resource URL and label in an anchor tag so Html.fromHtml yields a clickable
        // span.
        String linkLegal = "<a href=\"" + getString(R.string.info_imprint_url) + "\">" + getString(R.string.info_imprint) + "</a>";
        textviewLegal.setText(Html.fromHtml(linkLegal));
        // Without LinkMovementMethod the span is drawn as a link but taps do nothing.
        textviewLegal.setMovementMethod(LinkMovementMethod.getInstance());

        TextView textviewTerms = (TextView) findViewById(R.id.infoTvTerms);
        String linkTerms = "<a href=\"" + getString(R.string.info_terms_url) + "\">" + getString(R.string.info_terms) + "</a>";
        textviewTerms.setText(Html.fromHtml(linkTerms));
        textviewTerms.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        // Back starts HomeActivity and finishes this one, so this screen is not left on the back
        // stack.
        Intent homeIntent = new Intent(this, HomeActivity.class);
        startActivity(homeIntent);
        finish();
    }

    /**
     * Reads versionName for this package from the PackageManager with no extra flags.
     */
    private String getVersionName() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo.versionName;
    }
}
