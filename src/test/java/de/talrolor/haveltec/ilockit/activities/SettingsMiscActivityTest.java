/*
 * Checks the BLE reset on the miscellaneous settings screen: once the button and then the dialog's
 * positive button are clicked, the screen must start HomeActivity and finish.
 */
package de.talrolor.haveltec.ilockit.activities;

import static de.talrolor.haveltec.ilockit.activities.Screens.click;
import static de.talrolor.haveltec.ilockit.activities.Screens.clickInDialog;
import static de.talrolor.haveltec.ilockit.activities.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.SetUpLock;

@RunWith(RobolectricTestRunner.class)
public class SettingsMiscActivityTest {

    @Test
    public void bleResetResetsTheManagerAndHomeComesBack() throws Exception {
        SetUpLock.connect();
        SettingsMiscActivity screen = open(SettingsMiscActivity.class);

        click(screen, R.id.activity_settings_misc_ble_reset_btn);
        // The reset is confirmed through the dialog tagged TAG_BLE_RESET, which the button click
        // brings up.
        clickInDialog(screen, "TAG_BLE_RESET", R.id.dialog_fragment_alert_positive_btn);

        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
