/*
 * Static helpers that turn a three-byte color code into a six-digit string, turn that string into
 * ColorCode objects, and check for an active network connection.
 */
package de.talrolor.haveltec.ilockit.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.talrolor.haveltec.ilockit.model.ColorCode;

import java.util.ArrayList;

public class Util {
    /**
     * Returns the concatenated code of the color codes as a string. Is needed because if color code contains "0", the byte
     * returns only "0"
     */
    public static String formatByteCode(byte[] colorCode) {
        // Each byte is appended as its decimal value without padding.
        StringBuilder sbColorCode = new StringBuilder();
        for (byte b : colorCode) {
            sbColorCode.append(b);
        }

        // The inserts pad each single-digit byte to two digits, working left to right so the
        // earlier padding fixes the later offsets: {1, 2, 0} gives "120", then "0120", "01020",
        // "010200". A value such as 12 already has two digits and gets no padding.
        if (colorCode[0] == 0x00 || colorCode[0] == 0x01 || colorCode[0] == 0x02) {
            sbColorCode.insert(0, "0"); // insert 0 if byte cutted the 0 in front of 1 and 2 e.g. 01 -> 1
        }
        if (colorCode[1] == 0x00 || colorCode[1] == 0x01 || colorCode[1] == 0x02) {
            sbColorCode.insert(2, "0"); // insert 0 if byte cutted the 0 in front of 1 and 2 e.g. 01 -> 1
        }
        if (colorCode[2] == 0x00 || colorCode[2] == 0x01 || colorCode[2] == 0x02) {
            sbColorCode.insert(4, "0"); // insert 0 if byte cutted the 0 in front of 1 and 2 e.g. 01 -> 1
        }
        return sbColorCode.toString();
    }

    /**
     * Only the first six characters are read, so shorter strings throw. Each of those characters
     * must be 0, 1 or 2 because add(i, ...) requires the list to already hold i entries.
     */
    public static ArrayList<ColorCode> convertStringCodeToColorCodeArrayList(String colorCode) {
        ArrayList<ColorCode> colorCodes = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            if (colorCode.charAt(i) == '0') {
                colorCodes.add(i, new ColorCode(0, false));
            } else if (colorCode.charAt(i) == '1') {
                colorCodes.add(i, new ColorCode(1, false));
            } else if (colorCode.charAt(i) == '2') {
                colorCodes.add(i, new ColorCode(2, false));
            }
        }
        return colorCodes;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }
}
