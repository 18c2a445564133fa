/*
 * Drives the rating dialog on HomeActivity through its three buttons and checks where each path
 * leads. The tests set SharedPreferencesManager values, let HomeActivity or Check.lastRating show
 * the dialog under the tag TAG_DIALOG_RATING, and click its views. They then read the started
 * activity's intent or the stored preferences. Both helpers idle the main looper first, because
 * the fragment transaction and the click handlers run posted work that is not done when the call
 * returns.
 */
package de.talrolor.haveltec.ilockit.fragment.dialogfragment;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.activities.MailSupportActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.util.Check;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingDialogFragmentTest {

    /**
     * Shared with the code under test, so values saved here are the ones HomeActivity and Check
     * read.
     */
    private final SharedPreferencesManager preferences = SharedPreferencesManager.getInstance();

    @Test
    public void homeAsksAfterFourteenDaysAndThumbsUpOpensTheStore() {
        // 50 lock or unlock taps, and the last rating check 14 days ago.
        preferences.saveLockstateCounter(50);
        preferences.saveLastRatingCheck(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(14));
        // Check.lastRating is not called here: the test expects HomeActivity's own setup to show
        // the dialog from the two stored values.
        View rating = rating(Robolectric.buildActivity(HomeActivity.class).setup().get());

        rating.findViewById(R.id.dialog_fragment_rating_thumps_up_iv).performClick();
        // Thumbs up is clicked first so that the store button is the one in use; the expected
        // intent names the app's store page by its package name.
        rating.findViewById(R.id.dialog_fragment_rating_go_to_store_btn).performClick();
        assertEquals("market://details?id=de.talrolor.haveltec.ilockit", nextStarted().getDataString());
        assertTrue(preferences.loadHasRated());
    }

    @Test
    public void thumbsDownOpensTheSupportMailAndLaterStoresTheTime() {
        FragmentActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // One millisecond after the epoch is far more than fourteen days back, so the following
        // Check.lastRating finds the rating due.
        preferences.saveLastRatingCheck(1);
        Check.lastRating(activity);
        View rating = rating(activity);
        rating.findViewById(R.id.dialog_fragment_rating_thumps_down_iv).performClick();
        rating.findViewById(R.id.dialog_fragment_rating_go_to_support_btn).performClick();
        Intent mail = nextStarted();
        assertEquals(MailSupportActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals(activity.getString(R.string.feedback_i_lock_it_app), mail.getStringExtra("FEEDBACK_I_LOCK_IT"));
        // The support path also finishes the hosting activity, so the later button is tested on a
        // freshly built HomeActivity.
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Taken before the click, so the check below accepts any time the later button stores from
        // this point on.
        long before = System.currentTimeMillis();
        Check.lastRating(activity);
        rating(activity).findViewById(R.id.dialog_fragment_rating_later_btn).performClick();
        assertTrue(preferences.loadLastRatingCheck() >= before);
        // Later only postpones the prompt; it must not count as having rated.
        assertFalse(preferences.loadHasRated());
    }

    /**
     * The rating dialog that Check.lastRating showed on the activity.
     */
    private static View rating(FragmentActivity activity) {
        ShadowLooper.idleMainLooper();
        // Throws a NullPointerException when no dialog with this tag was added, which fails the
        // test at this step.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_RATING")).getView();
    }

    private static Intent nextStarted() {
        ShadowLooper.idleMainLooper();
        // Pops the oldest activity intent recorded on the application, or null when none was
        // started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
