package com.lanretro.aquasmart.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanretro.aquasmart.BuildConfig;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.constants.AppConstants;

import org.json.JSONObject;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    /**
     * The device's time stamp form, as in "17-04-13-11-56-53".
     */
    private static final String DEVICE_DATE_FORMAT = "yy-MM-dd-HH-mm-ss";

    private static Dialog noConnectionDialog;
    private static ProgressDialog loader;

    /**
     * The top-level field of a packet as text (an object comes back as its JSON text); "" when the
     * field is absent or the packet is no JSON object, e.g. a status packet or a {{..}} list.
     */
    public static String getJsonDataByField(String field, String json) {
        try {
            Object value = new JSONObject(json).opt(field);
            return value == null || value == JSONObject.NULL ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A MAC sent as a decimal number, as colon-separated hex pairs ("" if it is no number).
     */
    public static String DecimalToHex(String decimal) {
        try {
            String hex = new BigInteger(decimal.trim()).toString(16);
            while (hex.length() < 12) {
                hex = "0" + hex;
            }
            StringBuilder mac = new StringBuilder();
            for (int i = 0; i < hex.length(); i += 2) {
                mac.append(i == 0 ? "" : ":").append(hex, i, i + 2);
            }
            return mac.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * A device time stamp in milliseconds; 0 when it cannot be read.
     */
    public static long formatDateString(String deviceDate) {
        try {
            return new SimpleDateFormat(DEVICE_DATE_FORMAT, Locale.US).parse(deviceDate.trim()).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Milliseconds in the device's time stamp form, as sent with 8511.
     */
    public static String convertDateToString(long millis) {
        return new SimpleDateFormat(DEVICE_DATE_FORMAT, Locale.US).format(new Date(millis));
    }

    public static String convertTimeStampToDateTime(long millis) {
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(new Date(millis));
    }

    /**
     * Shows the shared "no connection" dialog in place of any earlier one.
     */
    public static void showDialog(Context context) {
        dismissDialog();
        noConnectionDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.no_connection_title)
                .setMessage(R.string.no_connection_message)
                .create();
        noConnectionDialog.show();
    }

    public static void dismissDialog() {
        dismiss(noConnectionDialog);
    }

    public static void removeDialogInstance() {
        noConnectionDialog = null;
    }

    public static void showLoader(Context context) {
        hideLoader();
        loader = new ProgressDialog(context);
        loader.setMessage(context.getString(R.string.please_wait));
        loader.setCancelable(false);
        loader.show();
    }

    /**
     * Safe from any thread and when nothing shows.
     */
    public static void hideLoader() {
        dismiss(loader);
    }

    public static void removeInstanceLoader() {
        hideLoader();
        loader = null;
    }

    private static void dismiss(final Dialog dialog) {
        if (dialog == null) {
            return;
        }
        Runnable dismiss = new Runnable() {
            @Override
            public void run() {
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    Logger.e("Util", e.toString());
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismiss.run();
        } else {
            new Handler(Looper.getMainLooper()).post(dismiss);
        }
    }

    /**
     * The reason text of a notification number ("02" of 8510/8511).
     */
    public static String getReasonByNotificationNumber(int number) {
        switch (number) {
            case 1:
                return "Sensor malfunction";
            case 17:
                return "Schedule could not run:";
            case 19:
                return "System on mains power";
            case 24:
                return "Pump switched on";
            case 25:
                return "Pump switched off";
            case 26:
                return "Dry run: the pump restarts in";
            case 27:
                return "Dry run: pump switched off";
            default:
                Object reason = AppConstants.NOTIFICATIONS.get(String.valueOf(number));
                return reason != null ? reason.toString() : "Notification " + number;
        }
    }

    public static String getSensorReasonDescByNotificationFieldS(String sensor) {
        return "Sensor " + sensor + " is not working";
    }

    /**
     * 1 (pump on) and 24 (switched on) are ON, every other state OFF.
     */
    public static String getPumpStatus(int status) {
        return status == 1 || status == 24 ? "ON" : "OFF";
    }

    /**
     * What switched the pump (AppConstants.PUMPSTATEREASON order); 7 is the automatic start.
     */
    public static String getSourceOfNotification(int source) {
        switch (source) {
            case 1:
                return "Pump switch";
            case 2:
                return "Mobile app";
            case 3:
                return "Schedule";
            case 4:
                return "Dry run protection";
            case 5:
                return "Automatic stop, tank full";
            case 6:
                return "Power failure";
            case 7:
                return "Automatic start, tank low";
            default:
                return "Unknown source";
        }
    }

    /**
     * The detail ("03") of a notification.
     */
    public static String getReasonDescByNotificationField(int field) {
        switch (field) {
            case 1:
                return "tank is full";
            case 2:
                return "no water in the source";
            case 3:
                return "power failure";
            case 4:
                return "pump is already running";
            default:
                return "code " + field;
        }
    }

    /**
     * The device gives the wait in minutes.
     */
    public static int timeConvert(int minutes) {
        return minutes;
    }

    public static String getVesrionName() {
        return BuildConfig.VERSION_NAME;
    }
}
