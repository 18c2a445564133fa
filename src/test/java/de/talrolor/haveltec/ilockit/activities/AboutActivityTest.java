/*
 * Checks the About screen after SetUpLock.connect has stored and connected the lock. It covers the
 * version and firmware lines, the two legal links, and the path from the licence credits button
 * through the licence list to a detail screen. Robolectric only records started activities, so
 * each next screen is built by hand from the intent the previous one started.
 */
package de.talrolor.haveltec.ilockit.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.SetUpLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionsLinksAndTheLicences() throws Exception {
        SetUpLock.connect();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Drains the tasks posted during setup before any text is read.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.versionnumber) + " 1.0", text(activity, R.id.activity_about_version_name_tv));
        assertEquals(activity.getString(R.string.firmversion) + " I LOCK IT+ 24", text(activity, R.id.activity_about_firmwareversion_tv));
        assertEquals("https://help.example/imprint/", link(activity, R.id.infoTvLegal));
        assertEquals("https://help.example/terms/", link(activity, R.id.infoTvTerms));

        activity.findViewById(R.id.activity_about_license_credits_btn).performClick();
        Intent licences = shadowOf(activity).getNextStartedActivity();
        LicenseActivity licenseActivity = Robolectric.buildActivity(LicenseActivity.class, licences).setup().get();
        ListView list = licenseActivity.findViewById(R.id.activity_license_lv);
        // Position 2 must reach LicenseDetailActivity as index 2 of its arrays, so reordering
        // either list breaks the checks below.
        shadowOf(list).performItemClick(2);
        Intent detail = shadowOf(licenseActivity).getNextStartedActivity();
        LicenseDetailActivity detailActivity = Robolectric.buildActivity(LicenseDetailActivity.class, detail).setup().get();
        assertEquals("lottie-android", text(detailActivity, R.id.activity_license_detail_name_tv));
        assertEquals("Apache License 2.0", text(detailActivity, R.id.activity_license_detail_license_tv));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String link(android.app.Activity activity, int id) {
        Spanned text = (Spanned) ((TextView) activity.findViewById(id)).getText();
        // Takes the first URLSpan. A text with no link fails here with
        // ArrayIndexOutOfBoundsException rather than with an assertion.
        return text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
    }
}
