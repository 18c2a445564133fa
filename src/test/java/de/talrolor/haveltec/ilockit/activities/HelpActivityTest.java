/*
 * Tests HelpActivity's web view. A LINK_ID extra is loaded, and links followed inside the page
 * stay in the view. Back first steps through the web history and only then leaves for
 * HomeActivity. Without an extra, the support page for the device language loads.
 */
package de.talrolor.haveltec.ilockit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import de.talrolor.haveltec.ilockit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void loadsTheLinkGivenThenWalksBackThroughTheWebHistoryAndThenHome() {
        String link = "https://help.example/helpdesk/lock-does-not-open/";
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, new Intent().putExtra("LINK_ID", link)).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // getLastLoadedUrl reports what loadUrl received; no page actually loads.
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());

        // the web view keeps the page in its history, failed or not, and a link followed on it loads in the same view
        shadowOf(webView).pushEntryToHistory(link);
        // A true result means the client handles the URL itself, so the system does not hand it to
        // another app.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://help.example/helpdesk/"));
        assertEquals("https://help.example/helpdesk/", shadowOf(webView).getLastLoadedUrl());
        // The shadow records history only when entries are pushed by hand, so the second page is
        // pushed to give Back an entry to return from.
        shadowOf(webView).pushEntryToHistory("https://help.example/helpdesk/");
        activity.onBackPressed();
        assertEquals(link, webView.getUrl());
        // Stepping back inside the web view starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Now the history is at its first entry, so Back starts HomeActivity and finishes this
        // screen.
        activity.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "de")
    public void withoutALinkLoadsTheSupportPageForTheLanguage() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("https://www.lockmaker.example/de/helpdesk/",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
