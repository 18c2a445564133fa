/*
 * Appends timestamped messages to one text file per day and name suffix, in an "ilockit_logs"
 * folder under external storage. writeToFile builds the path from the suffix and getCurrentDate,
 * creates the folder and file if needed, then writes getCurrentTime, the message and a separator
 * line. Failures are only printed and never reach the caller.
 */
package de.talrolor.haveltec.ilockit.helper;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class LogHelper {
    private static final String LOG_TAG = LogHelper.class.getSimpleName();

    private String getCurrentDate() {
        Date date = Calendar.getInstance().getTime();
        // The pattern has no year, so the same day and month in different years share one file.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM");
        String currentDate = simpleDateFormat.format(date);
        Log.i(LOG_TAG, "getCurrentDate: " + currentDate);
        return currentDate;
    }

    private String getCurrentTime() {
        Date date = Calendar.getInstance().getTime();
        // "hh" is the 12-hour hour with no AM/PM marker, so 13:05:00 is written as 01:05:00.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss");
        String currentTime = simpleDateFormat.format(date);
        Log.i(LOG_TAG, "getCurrentTime: " + currentTime);
        return currentTime;
    }

    public void writeToFile(String message, String suffix) {
        File logFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "ilockit_logs");
        if (!logFolder.exists()) {
            logFolder.mkdir();
        }

        // For example, suffix "lock" on the fifth of March gives log_lock_05-03.txt.
        File file = new File(logFolder, "log_" + suffix + "_" + getCurrentDate() + ".txt");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.i(LOG_TAG, "File: " + file.getName() + " PATH: " + file.getAbsolutePath());
        try {
            // createNewFile may have failed above, so existence is checked again before writing.
            if (file.exists()) { // check if file exists
                // The true argument opens the file in append mode, so entries from the same day
                // add up.
                FileWriter fileWriter = new FileWriter(file, true);
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                bufferedWriter.append(getCurrentTime());
                bufferedWriter.newLine();
                bufferedWriter.append(message);
                bufferedWriter.newLine();
                bufferedWriter.append("----------------- NEW LOG FOR CURRENT DATE -----------------");
                bufferedWriter.flush();
                bufferedWriter.close();
                Log.i(LOG_TAG, "writeToFile: success");
            } else
                Log.i(LOG_TAG, "writeToFile: error");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
