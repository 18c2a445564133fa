/*
 * Robolectric tests that walk the lock set-up in IntroSetUpActivity, starting from HomeActivity's
 * search button, through the pages of its ViewPager (page 5 is the connect page, page 7 the
 * success page), and back to Home. They then check the personal code read back from the lock, the
 * saved preferences and the stored lock rows. The shared helpers start the flow, answer the
 * permission and taster pages, tap colours and wait on the looper. Tests that need other locks
 * replace the locks file through the "sweetblue.locks" property before a lazily started
 * application loads it, and the property is cleared after every test.
 */
package de.talrolor.haveltec.ilockit.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

/**
 * The set-up of a lock, from Home's search button through the pages to Home, against the stand-in
 * lock of standin-locks.properties (lock1, personal code unset).
 */
@RunWith(RobolectricTestRunner.class)
public class IntroSetUpActivityTest {

    /**
     * Address that the set-up is expected to save, both in preferences and as the id of the stored
     * lock row.
     */
    private static final String MAC = "02:00:00:00:00:01";

    @Test
    public void newUserSetsUpTheLockFromHomeToHome() throws Exception {
        IntroSetUpActivity setUp = connectPageOfFirstSetUp();

        // the stand-in lock's code is unset, so the connect page leads to the colour page
        View forward = setUp.findViewById(R.id.fragment_connect_intro_forward_btn);
        waitFor(() -> forward.getVisibility() == View.VISIBLE);
        click(setUp, R.id.fragment_connect_intro_forward_btn);
        // Six taps enter green, blue, red, green, blue, red. The expected code string "012012"
        // gives each colour its index in enterColours' array, and the lock receives the bytes 1,
        // 20, 12.
        enterColours(setUp, 6);
        click(setUp, R.id.fragment_create_color_code_transfer_code_btn);
        waitFor(() -> currentPage(setUp) == 7);

        assertArrayEquals(new byte[]{1, 20, 12}, readPersonalCodeAtLock());
        // The success page's six circles repeat the colours in the order they were tapped, cycling
        // through the three drawables.
        int[] shown = {R.drawable.rounded_color_filled_green, R.drawable.rounded_color_filled_blue,
                R.drawable.rounded_color_filled_red};
        int[] circles = {R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5, R.id.imageView6};
        for (int i = 0; i < 6; i++) {
            ImageView circle = setUp.findViewById(circles[i]);
            assertEquals(shown[i % 3], shadowOf(circle.getBackground()).getCreatedFromResId());
        }
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        // After the set-up the preferences hold the address and the code, the first-connect flag
        // is cleared, and the database holds exactly one lock with the same id and code.
        assertEquals(MAC, prefs.loadMac());
        assertEquals("012012", prefs.loadPersCode());
        assertFalse(prefs.loadFirstConnect());
        List<Lock> locks = storedLocks();
        assertEquals(1, locks.size());
        assertEquals(MAC, locks.get(0).getId());
        assertEquals("012012", locks.get(0).getPersCode());

        // offline, as this host is: Home's weekly firmware check needs Apache's HTTP classes
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(setUp, R.id.fragment_success_intro_to_home_btn);
        // Home is built from the intent the success page started, so it opens the way that button
        // launched it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(setUp).getNextStartedActivity()).setup().get();
        waitFor(() -> home.findViewById(R.id.home_activity_lock_controll_btn).getVisibility() == View.VISIBLE);
        assertEquals("ilockit", ((TextView) home.findViewById(R.id.home_activity_lock_name_tv)).getText().toString());
        assertTrue(StartApplication.getDevice().is(BleDeviceState.INITIALIZED));
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void withNoLockNearbyTheConnectPageShowsLockNotFoundHelpAndCancel() throws Exception {
        // An empty file leaves no lock to be found.
        standInLocks("");
        Application app = RuntimeEnvironment.getApplication();
        // With both permissions granted before Home opens, the flow can go straight to the first
        // intro page's forward button.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntroSetUpActivity setUp = startSetUpFromHome();
        click(setUp, R.id.fragment_first_intro_forward_btn);
        click(setUp, R.id.fragment_intro_taster_yes_btn);

        View rescan = setUp.findViewById(R.id.fragment_connect_intro_restart_scan_btn);
        waitFor(() -> rescan.getVisibility() == View.VISIBLE);
        // The search gives up with the not-found text and shows the rescan button.
        assertEquals(app.getString(R.string.intro_connect_not_found_error), text(setUp, R.id.fragment_connect_intro_tv));
        click(setUp, R.id.activity_intro_set_up_help_btn);
        assertNotNull(setUp.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_HELP"));

        // Cancel, tapped twice, leads Home once
        click(setUp, R.id.activity_intro_set_up_cancel_btn);
        click(setUp, R.id.activity_intro_set_up_cancel_btn);
        // The first started activity is Home and the next one is null, which proves the second tap
        // started nothing more.
        waitFor(setUp::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(setUp).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(setUp).getNextStartedActivity());
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void aLockWithItsCodeSetSkipsTheColourPageAndASecondRunDoesNotAddItAgain() throws Exception {
        // the plus lock's code comes after its lock state in its GATT table, as on a real lock
        String codeKey = "lock1." + Constants.SERVICE + "." + Constants.PERSONAL_CODE + "=";
        String stateKey = "lock1." + Constants.SERVICE + "." + Constants.LOCKSTATE + "=1,0,0\n";
        standInLocks(new Scanner(BleManager.class.getResourceAsStream("standin-locks.properties"), "UTF-8")
                .useDelimiter("\\A").next().replace(codeKey + "99,99,99\n", "").replace(stateKey, stateKey + codeKey + "1,20,12\n"));
        IntroSetUpActivity setUp = connectPageOfFirstSetUp();
        View forward = setUp.findViewById(R.id.fragment_connect_intro_forward_btn);
        waitFor(() -> forward.getVisibility() == View.VISIBLE);
        click(setUp, R.id.fragment_connect_intro_forward_btn);
        // With the code already set, forward jumps straight from the connect page (5) to the
        // success page (7) and skips the colour page.
        assertEquals(7, currentPage(setUp));
        // The lock is saved off the main thread, so the test waits for the first-connect flag to
        // clear before reading the row. The row must then carry code "012012" and the plus flag.
        waitFor(() -> !SharedPreferencesManager.getInstance().loadFirstConnect());
        assertEquals("012012", storedLocks().get(0).getPersCode());
        assertTrue(storedLocks().get(0).isILockITPlus());

        // again, as the menu's "add lock" starts it
        IntroSetUpActivity again = Robolectric.buildActivity(IntroSetUpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IntroSetUpActivity.class)).setup().get();
        click(again, R.id.fragment_first_intro_forward_btn);
        click(again, R.id.fragment_intro_taster_yes_btn);
        View rescan = again.findViewById(R.id.fragment_connect_intro_restart_scan_btn);
        waitFor(() -> rescan.getVisibility() == View.VISIBLE);
        // Once the second search has ended, the database still holds one lock.
        assertEquals(1, storedLocks().size());
    }

    @Test
    public void errorReportsReachTheConnectAndColourPagesOfTheEightPageFlow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IntroSetUpActivity setUp = connectPageOfFirstSetUp();
        View forward = setUp.findViewById(R.id.fragment_connect_intro_forward_btn);
        waitFor(() -> forward.getVisibility() == View.VISIBLE);

        // as MyBleManager reports a failed bond on the connect page and a failed insert on the colour page
        setUp.bondingError();
        // Idling runs the posted UI updates, so the error text is shown before the assertion.
        idle();
        assertEquals(app.getString(R.string.intro_connect_bonding_error), text(setUp, R.id.fragment_connect_intro_tv));

        // The test first moves to the colour page, so the insert error is reported there instead
        // of on the connect page.
        click(setUp, R.id.fragment_connect_intro_forward_btn);
        setUp.sqlAddError();
        idle();
        assertEquals(app.getString(R.string.intro_connect_sql_add_error), text(setUp, R.id.fragment_create_color_code_restart_set_up_error_bold_tv));
        assertEquals(View.VISIBLE, setUp.findViewById(R.id.fragment_create_color_code_restart_set_up_btn).getVisibility());
    }

    @Test
    public void colourPageRefusesToSendFewerThanSixColours() throws Exception {
        IntroSetUpActivity setUp = connectPageOfFirstSetUp();
        View forward = setUp.findViewById(R.id.fragment_connect_intro_forward_btn);
        waitFor(() -> forward.getVisibility() == View.VISIBLE);
        click(setUp, R.id.fragment_connect_intro_forward_btn);

        enterColours(setUp, 5);
        click(setUp, R.id.fragment_create_color_code_transfer_code_btn);

        // Five colours raise the length toast, and the lock keeps the 99,99,99 code from the file,
        // so nothing was written.
        assertEquals("Color code muss 6 stellen lang sein",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text)).getText().toString());
        assertArrayEquals(new byte[]{99, 99, 99}, readPersonalCodeAtLock());

        // one page back and forward again: the five colours stay, and a sixth sends the code
        click(setUp, R.id.activity_intro_set_up_back_btn);
        waitFor(() -> forward.getVisibility() == View.VISIBLE);
        click(setUp, R.id.fragment_connect_intro_forward_btn);
        enterColours(setUp, 1);
        click(setUp, R.id.fragment_create_color_code_transfer_code_btn);
        waitFor(() -> currentPage(setUp) == 7);
        assertArrayEquals(new byte[]{1, 20, 10}, readPersonalCodeAtLock());
    }

    @Test
    public void tasterNoShowsTheErrorPagesWithTheirStepsAndLeadsBackToSetUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntroSetUpActivity setUp = startSetUpFromHome();
        click(setUp, R.id.fragment_first_intro_forward_btn);
        click(setUp, R.id.fragment_intro_taster_no_btn);
        // Answering no hides the ViewPager and shows the error pages in its place.
        assertEquals(View.GONE, setUp.findViewById(R.id.viewPager).getVisibility());

        click(setUp, R.id.fragment_intro_error_taster_smartphone_set_btn);
        // The smartphone path shows a fifth step.
        assertEquals(View.VISIBLE, setUp.findViewById(R.id.fragment_intro_error_steps_five_tv).getVisibility());
        click(setUp, R.id.fragment_intro_error_steps_back_btn);

        click(setUp, R.id.fragment_intro_error_taster_key_fob_set_btn);
        click(setUp, R.id.fragment_intro_error_key_fob_model_1_iv);
        click(setUp, R.id.fragment_intro_error_key_fob_continue_btn);
        // Key fob model 1 shows the v1 step four. Model 2 shows the v2 step three and hides step
        // four.
        assertEquals(app.getString(R.string.fragment_intro_error_key_fob_v1_step_four), text(setUp, R.id.fragment_intro_error_steps_four_tv));
        click(setUp, R.id.fragment_intro_error_steps_back_btn);
        click(setUp, R.id.fragment_intro_error_key_fob_model_2_iv);
        click(setUp, R.id.fragment_intro_error_key_fob_continue_btn);
        assertEquals(app.getString(R.string.fragment_intro_error_key_fob_v2_step_three), text(setUp, R.id.fragment_intro_error_steps_three_tv));
        assertEquals(View.GONE, setUp.findViewById(R.id.fragment_intro_error_steps_four_tv).getVisibility());
        click(setUp, R.id.fragment_intro_error_steps_back_btn);
        click(setUp, R.id.fragment_intro_error_key_fob_back_btn);

        click(setUp, R.id.fragment_intro_error_taster_color_code_set_btn);
        assertEquals(app.getString(R.string.fragment_intro_error_color_code_step_three), text(setUp, R.id.fragment_intro_error_steps_three_tv));
        // The steps button restarts IntroSetUpActivity with BACK_TO_SET_UP_FROM_ERROR set to true,
        // and finishes the current activity.
        click(setUp, R.id.fragment_intro_error_steps_btn);
        Intent back = shadowOf(setUp).getNextStartedActivity();
        assertEquals(IntroSetUpActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("BACK_TO_SET_UP_FROM_ERROR", false));
        assertTrue(setUp.isFinishing());
    }

    /**
     * A new user's set-up, without permissions, up to the connect page: GPS granted, write
     * skipped, battery already exempt, press-button and taster pages answered.
     */
    private static IntroSetUpActivity connectPageOfFirstSetUp() {
        Application app = RuntimeEnvironment.getApplication();
        IntroSetUpActivity setUp = startSetUpFromHome();
        // The permission is granted on the application before the button is tapped. The request
        // result is then delivered by hand, since Robolectric does not answer the request itself.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(setUp, R.id.fragment_gps_permission_btn);
        ShadowActivity.PermissionsRequest request = shadowOf(setUp).getLastRequestedPermission();
        setUp.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        click(setUp, R.id.fragment_write_permission_skip_tv);
        // The exemption is set before the battery button is tapped, so that page moves on instead
        // of asking again.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        click(setUp, R.id.fragment_battery_permission_btn);
        click(setUp, R.id.fragment_first_intro_forward_btn);
        click(setUp, R.id.fragment_intro_taster_yes_btn);
        // Index 5 is the connect page, where every caller continues.
        assertEquals(5, currentPage(setUp));
        return setUp;
    }

    /**
     * Replaces the stand-in file; the manager reads it when the application starts, so a test with
     * a lazily started application calls this first.
     */
    private static void standInLocks(String content) throws IOException {
        // Each call writes a new temporary file, and the property points the manager at it.
        File file = File.createTempFile("locks", ".properties");
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        System.setProperty("sweetblue.locks", file.getPath());
    }

    @After
    public void dropStandInFile() {
        // Clearing the property makes the next test read the bundled file again.
        System.clearProperty("sweetblue.locks");
    }

    /**
     * Opens HomeActivity as the user finds it before any set-up and taps its search button.
     */
    private static IntroSetUpActivity startSetUpFromHome() {
        // Home opens with no lock set up, and its search button starts the set-up. The started
        // intent is passed on unchanged, so any extras it carries reach the set-up.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(home, R.id.home_activity_search_for_ilockit_btn);
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(IntroSetUpActivity.class, intent).setup().get();
    }

    /**
     * Taps green, blue, red, green, ... the given number of times.
     */
    private static void enterColours(Activity activity, int count) {
        int[] colours = {R.id.fragment_create_color_code_green_iv, R.id.fragment_create_color_code_blue_iv,
                R.id.fragment_create_color_code_red_iv};
        for (int i = 0; i < count; i++) {
            // The index wraps every three taps, so any count continues the green, blue, red cycle
            // from green.
            click(activity, colours[i % 3]);
        }
    }

    private static byte[] readPersonalCodeAtLock() {
        // The read is asynchronous, so the callback stores the data in a one-element array and
        // idling delivers it. If no callback arrived, the result is null.
        byte[][] read = new byte[1][];
        StartApplication.getDevice().read(Constants.SERVICE, Constants.PERSONAL_CODE, e -> read[0] = e.data());
        idle();
        return read[0];
    }

    private static int currentPage(Activity activity) {
        return ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so a wrong id or an
        // inert view fails here.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private static void idle() {
        // Runs all main-looper tasks that are already due, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper half a second at a time, letting background tasks run in between.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, which is up to 100 seconds of looper time, before the final
        // assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static List<Lock> storedLocks() throws Exception {
        // The DAO query runs on a single-thread executor, and the test blocks on its Future for
        // the result.
        return Executors.newSingleThreadExecutor().submit(
                () -> LockDatabase.getInstance(RuntimeEnvironment.getApplication()).lockDao().getAllLocks()).get();
    }
}
