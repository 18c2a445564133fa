/*
 * Tests that HomeActivity shows its changelog dialog on its first start in an app version and
 * saves that version. The dialog stays hidden on later starts until the saved version differs from
 * the app's.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.app.Dialog;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeChangelogTest {

    @Test
    public void changelogShowsOncePerAppVersion() {
        // The first start shows the changelog and saves the app's current version, so the next
        // start shows nothing.
        assertTrue(changelogShown());
        assertEquals(StartApplication.getAppVersion(), SharedPreferencesManager.getInstance().loadLastAppVersion());
        assertFalse(changelogShown());

        // Any saved version that differs from the app's, such as "0.9", brings the dialog back.
        SharedPreferencesManager.getInstance().saveLastAppVersion("0.9");
        assertTrue(changelogShown());
    }

    private static boolean changelogShown() {
        // Resetting first makes the latest dialog one that this start produced.
        ShadowDialog.reset();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing dialog, or one without a message view, counts as the changelog not being
        // shown.
        TextView message = dialog != null ? dialog.findViewById(android.R.id.message) : null;
        return message != null && message.getText().toString().equals(home.getString(R.string.dialog_changelog_text));
    }
}
