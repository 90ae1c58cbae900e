package com.lanretro.aquasmart.utility;

import android.util.Log;

import com.lanretro.aquasmart.BuildConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class Logger {

    /**
     * Flavour switches: E2 neither, E3_Usb isE3, E4 isE4, E3_Wifi both.
     */
    public static boolean isE3 = BuildConfig.FLAVOR.startsWith("E3");
    public static boolean isE4 = BuildConfig.FLAVOR.startsWith("E4") || BuildConfig.FLAVOR.equals("E3_Wifi");

    /**
     * The packet log that wrtOnFil appends to.
     */
    public static final String LOG_FILE = ConstantUtil.APP_FILE_PATH + "/aquasmart_log.txt";
    /**
     * One line "serial,device name,phone,registration time,licence,wireless MAC".
     */
    public static final String USER_DATA_FILE = ConstantUtil.APP_FILE_PATH + "/user_data.txt";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static synchronized void wrtOnFil(String tag, String message, String dateTime) {
        try {
            File file = new File(LOG_FILE);
            file.getParentFile().mkdirs();
            FileWriter writer = new FileWriter(file, true);
            writer.write(dateTime + " " + tag + " : " + message + "\n");
            writer.close();
        } catch (Exception e) {
            Log.e("Logger", e.toString());
        }
    }

    /**
     * Replaces the user data file with the one line readUserDataFromFile reads back.
     */
    public static synchronized void writeUserDataToFile(String line) {
        try {
            File file = new File(USER_DATA_FILE);
            file.getParentFile().mkdirs();
            FileWriter writer = new FileWriter(file, false);
            writer.write(line + "\n");
            writer.close();
        } catch (Exception e) {
            Log.e("Logger", e.toString());
        }
    }

    /**
     * The first line of the user data file, or the literal "" when there is none.
     */
    public static String readUserDataFromFile() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(USER_DATA_FILE));
            String line = reader.readLine();
            reader.close();
            if (line != null && line.trim().length() > 0) {
                return line.trim();
            }
        } catch (Exception e) {
            Log.e("Logger", e.toString());
        }
        return "";
    }
}
