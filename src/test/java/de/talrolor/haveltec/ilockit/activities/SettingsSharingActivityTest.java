/*
 * Checks the share code screen. Creating a code sends it to the lock's SHARE_CODE characteristic
 * and stores it, while deactivating sends 3 to OTHERS and forgets it. Sharing starts a chooser
 * with the colour words and a map link. Teaching a new device sends 5 to OTHERS and leaves the
 * lock disconnected. A stored code is six digits from 0 to 2, packed two per byte for the lock, so
 * three bytes in all; tests that need each separate write collect them through Screens.writesTo,
 * set up before the screen opens.
 */
package de.talrolor.haveltec.ilockit.activities;

import static de.talrolor.haveltec.ilockit.activities.Screens.click;
import static de.talrolor.haveltec.ilockit.activities.Screens.clickInDialog;
import static de.talrolor.haveltec.ilockit.activities.Screens.open;
import static de.talrolor.haveltec.ilockit.activities.Screens.writesTo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.idevicesinc.sweetblue.BleDeviceState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.SetUpLock;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Util;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsSharingActivityTest {

    private SharedPreferencesManager preferences;

    @Before
    public void connect() throws Exception {
        SetUpLock.connect();
        preferences = SharedPreferencesManager.getInstance();
    }

    /**
     * The code kept in the first stored Settings; it is null once deactivated.
     */
    private String storedCode() {
        return preferences.loadSettings().get(0).getCode();
    }

    @Test
    public void createWritesTheCodeInThreeBytesAtOnceAndStoresIt() {
        SettingsSharingActivity screen = open(SettingsSharingActivity.class);

        click(screen, R.id.settingsBtnCreateCode);

        byte[] received = SetUpLock.received(Constants.SHARE_CODE);
        // Without a lowered firmware version, all three bytes arrive in a single write.
        assertEquals(3, received.length);
        // the lock's bytes read back as the stored six colour digits: each byte packs two digits 0-2
        assertTrue(storedCode().matches("[012]{6}"));
        // Util.formatByteCode unpacks the received bytes into the same six-digit string that was
        // stored.
        assertEquals(storedCode(), Util.formatByteCode(received));
        // Once a code exists, the create button is hidden and the share button shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.settingsBtnShare).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.settingsBtnCreateCode).getVisibility());
    }

    @Test
    public void belowFirmware20TheCodeGoesOneByteAPieceAndIsStoredAfterTheLast() {
        // With firmware 18 stored, the code is expected as three separate writes, each carrying
        // one packed byte.
        preferences.saveFirmwareVersionPlus(18);
        List<byte[]> pieces = writesTo(Constants.SHARE_CODE);
        SettingsSharingActivity screen = open(SettingsSharingActivity.class);

        click(screen, R.id.settingsBtnCreateCode);

        assertEquals(3, pieces.size());
        // The first byte of each write, in order, is put back together and must unpack to the
        // stored code.
        byte[] packed = {pieces.get(0)[0], pieces.get(1)[0], pieces.get(2)[0]};
        assertEquals(storedCode(), Util.formatByteCode(packed));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.settingsBtnDeactivateCode).getVisibility());
    }

    @Test
    public void deactivateWritesOthers3AndForgetsTheCode() {
        preferences.saveShareCode("012210");
        SettingsSharingActivity screen = open(SettingsSharingActivity.class);

        click(screen, R.id.settingsBtnDeactivateCode);

        // Deactivating writes the single byte 3 to OTHERS and clears the code, so the screen
        // returns to the create button.
        assertArrayEquals(new byte[]{3}, SetUpLock.received(Constants.OTHERS));
        assertNull(storedCode());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.settingsBtnCreateCode).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.settingsBtnShare).getVisibility());
    }

    @Test
    public void shareSendsTheColourWordsAndAMapLink() {
        preferences.saveShareCode("012210");
        preferences.saveGPS(52.5, 13.25);
        SettingsSharingActivity screen = open(SettingsSharingActivity.class);

        click(screen, R.id.settingsBtnShare);

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The started activity is a chooser, so the actual send intent is its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // With 0 as green, 1 as blue and 2 as red, "012210" reads as GREEN BLUE RED RED BLUE
        // GREEN. Each word is padded by spaces and the line ends with a newline. The link carries
        // the stored latitude and longitude as saddr.
        assertTrue(text, text.contains(" GREEN  BLUE  RED  RED  BLUE  GREEN \n"));
        assertTrue(text, text.endsWith("http://maps.google.com/maps?saddr=52.5,13.25"));
    }

    @Test
    public void teachNewDeviceWritesOthers5AndTheLockLetsGo() {
        List<byte[]> others = writesTo(Constants.OTHERS);
        SettingsSharingActivity screen = open(SettingsSharingActivity.class);

        click(screen, R.id.settings_sharing_activity_teach_new_device_btn);
        clickInDialog(screen, "TAG_TEACH_NEW_DEVICE", R.id.dialog_fragment_teach_new_device_btn);

        // Exactly one write reaches OTHERS, carrying 5, after which the lock is disconnected.
        assertEquals(1, others.size());
        assertArrayEquals(new byte[]{5}, others.get(0));
        assertTrue(SetUpLock.device().is(BleDeviceState.DISCONNECTED));
    }
}
