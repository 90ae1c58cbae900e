/*
 * Holds app-wide constants and mutable static state for the device connection, and builds helper
 * values: a formatted current date, a 16-character device id padded with zeros and saved to
 * preferences, right-padded strings, and two registration payloads wrapped in MultiJsonModel. The
 * payload builders read values that other code stores earlier, from AquaSmartPreference, from the
 * "Aqua_Logs" shared preferences and from the static MAC_ID field. Each payload therefore reflects
 * whatever those sources hold at call time.
 */
package com.lanretro.aquasmart.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.model.MultiJsonModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ConstantUtil {
    public static final String DATA = "data";
    public static final String ID = "id";
    public static final String CLIENT_KEY = "key";
    public static final String REG_KEY = "regKey";

    public static final String APP_FILE_PATH = Environment.getExternalStorageDirectory() + "/aquasmart";
    public static final int SOCKET_TIMEOUT = 9000000;
    /**
     * These fields are not final: code elsewhere overwrites them at runtime, and every caller in
     * the process shares one copy, with no synchronization here.
     */
    public static String MAC_ID = "";
    public static String stationModeIP = "";
    public static String stationModeSsid = "";
    public static String SSID = "SSID";
    public static String AP_MODE_SSID = "SSID";

    public static final int ClientRegKey = 3005;
    public static final int Firmware_Upgraded = 4005;
    public static final String COMPLETEDATA = "completedata";

    public static final int WIFI_TYPE = 2;
    public static final int USB_TYPE = 1;
    public static final String MESSAGE_PASSING = "message_passing";

    public static int FIRMWARE_To_Be_Upgrade = 9;
    public static final int CONNECTED_NETWORK_AP_MODE = 1;
    public static final int CONNECTED_NETWORK_STATION_MODE = 2;
    /**
     * Starts at 0, which matches neither mode constant above until a mode is assigned.
     */
    public static int CONNECTED_NETWORK_MODE = 0;
    //Message Passing Constant
    public static final String BROADCAST_ACTION = "broadcast";
    public static boolean isPumpStatusReceived = false;
    public static boolean isAppLaunched = false;
    public static boolean isSent = false;
    public static boolean isFromSplash = false;
    public static final String configureSettings = "configureSettings";
    public static int reportIssueCode = 1234;
    public static int recordAudioPermission = 1512;
    public static boolean voiceInteraction = false;
    public static boolean isStopCalledUsbReceiver = true;

    public static String serialNumber = "";
    public static String liscenceNumber = "";

    public static final int BAUD_RATE = 115200;


    public interface IBuildConstant {
        String STATION_MODE_SSID = "MT7681";
        String AP_MODE_SSID_PASSWORD = "123456789";
        String AP_MODE_SSID_CONTAINS = "AquaSmart";
        /**
         * Read once when the interface is initialized: a system property overrides the address,
         * and Integer.getInteger falls back to 8080 when the port property is absent or not a
         * valid integer.
         */
        String                      IP                         = System.getProperty("aquasmart.device.ip", "192.168.11.254");
        int                         PORT                       = Integer.getInteger("aquasmart.device.port", 8080);
        String                      AP_MODE_IP                 = IP;
        /**
         * Copies the value SSID holds when this interface is initialized, so later assignments to
         * ConstantUtil.SSID do not change this constant.
         */
        String                      AP_MODE_SSID               = SSID;
        String[]                    STATION_MODE_MAC_ADDRESS3  = {"00:B0:0C", "08:EA:40"};
    }

    /**
     * Uses the same values, 1 and 2, as the outer CONNECTED_NETWORK_* fields, so a mode stored
     * under either name compares equal.
     */
    public interface INetworkMode {
        int CONNECTED_NETWORK_AP_MODE = 1;
        int CONNECTED_NETWORK_STATION_MODE = 2;
    }

    public interface IJsonKeys {
        String JSON_KEY_01 = "01";
        String JSON_KEY_02 = "02";
        String JSON_KEY_03 = "03";
        String JSON_KEY_04 = "04";
        String JSON_KEY_05 = "05";
    }

    /**
     * Formats the current time with a new SimpleDateFormat in the default locale on each call. For
     * example, the pattern "dd/MM/yyyy" gives a value like "05/03/2024". A malformed pattern
     * throws IllegalArgumentException, which is not caught here.
     */
    public static String getDateByFormat(String dateFormate) {
        Date now = new Date();
        DateFormat sdf = new SimpleDateFormat(dateFormate);
        String strDate = sdf.format(now);
        System.out.println("Formatted date in mm/dd/yy is: " + strDate);
        return strDate.toString().trim();
    }

    /**
     * Pads ANDROID_ID on the right with '0' to 16 characters. A 15-character id gets one '0', and
     * a 16-character id is returned unchanged. Any exception, such as a null id or one longer than
     * 16 characters (the substring start would then pass its end), returns the previously saved id
     * instead.
     */
    public static String getDeviceUuid(Context ctx) {
        String fetchUuid = "";
        try {
            String str_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d("UUID id", str_id);
            String autoFillId = "0000000000000000";
            fetchUuid = str_id + autoFillId.substring(str_id.length(), autoFillId.length());
            // Saving the id gives the catch branch a value to fall back on, and it is the id that
            // getJsonOfDeviceRegistrationOnServer later sends as imeiNumber.
            AquaSmartPreference.getInstance(ctx).setUUid(fetchUuid);
        } catch (Exception e) {
            Logger.e("Constant", e.toString());
            fetchUuid = AquaSmartPreference.getInstance(ctx).getUUid("");
        }
        return fetchUuid;
    }

    /**
     * Builds a string of length copies of addCharacter and appends its tail past str.length(). For
     * example, "AB", 5, "0" gives fill "00000", then substring(2, 5) is "000", so the result is
     * "AB000". A multi-character addCharacter lengthens fill: "AB", 3, "xy" gives "ABxyxy". If str
     * is longer than fill, substring throws and the initial empty string is returned.
     */
    public static String getAutoFillString(String str, int length, String addCharacter) {
        String filled = "";
        try {
            String fill = "";
            for (int i = 0; i < length; i++)
                fill = fill + addCharacter;
            filled = str + fill.substring(str.length(), fill.length());
        } catch (Exception e) {
            Logger.e("Constant", e.toString());
        }
        return filled;
    }

    /**
     * Builds the phone-side registration map from values saved in AquaSmartPreference, each
     * defaulting to "" when unset. If the package lookup fails, versionName stays "".
     */
    public static MultiJsonModel getJsonOfDeviceRegistrationOnServer(Context context) {
        String osVersionCode = Build.VERSION.RELEASE;
        int versionCode = Build.VERSION.SDK_INT;
        String versionName = "";

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        HashMap<String, String> data = new HashMap<>();
        // This field is filled only after getDeviceUuid has stored an id.
        data.put("imeiNumber", AquaSmartPreference.getInstance(context).getUUid(""));
        data.put("osName", "" + "Android");
        data.put("osVersion", "" + osVersionCode);
        data.put("name", AquaSmartPreference.getInstance(context).getDeviceName(""));
        data.put("mobileNumber", AquaSmartPreference.getInstance(context).getDevicePhone(""));
        data.put("geoLocation", "");
        data.put("productName", "AquaSmart");
        data.put("dateTime", AquaSmartPreference.getInstance(context).getDeviceRegistrationTime(""));
        data.put("productAppVersion", versionName);
        data.put("serialNumber", AquaSmartPreference.getInstance(context).getSerialNo(""));
        data.put("productModel", context.getResources().getString(R.string.productModel));

        return new MultiJsonModel("", "", "", "", data);
    }
    /**
     * Builds the buyer/device registration map, with the device's MAC_ID, firmware version, serial
     * and license numbers alongside the stored registration time and phone.
     */
    public static MultiJsonModel getJsonOfBuyerDeviceRegistrationOnServer(Context context) {
        String osVersionCode = Build.VERSION.RELEASE;
        int versionCode = Build.VERSION.SDK_INT;
        String versionName = "";

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        HashMap<String, String> data = new HashMap<>();
        data.put("macId", ConstantUtil.MAC_ID);
        data.put("hwVersion", "" + context.getResources().getString(R.string.hardwareVersion));
        SharedPreferences sharedNetwork = context.getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE);
        // This stays "" until some code writes Firmware_Version into the "Aqua_Logs" preferences.
        data.put("fwVersion", sharedNetwork.getString("Firmware_Version", ""));
        data.put("dateTime", AquaSmartPreference.getInstance(context).getDeviceRegistrationTime(""));
        data.put("productName", "AquaSmart");
        // Logs the same registration time written above, at error level.
        Log.e("dateClient",AquaSmartPreference.getInstance(context).getDeviceRegistrationTime(""));
        data.put("geoLocation", "");
        data.put("mobileNumber", AquaSmartPreference.getInstance(context).getDevicePhone(""));
        data.put("serialNumber", AquaSmartPreference.getInstance(context).getSerialNo(""));
        data.put("licNumber", AquaSmartPreference.getInstance(context).getLicenseNo(""));
        data.put("productModel", context.getResources().getString(R.string.productModel));
        return new MultiJsonModel("", "", "", "", data);
    }
}
