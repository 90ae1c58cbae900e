/*
 * Broadcast receiver that, on each broadcast, may toggle the voice service, upload pending device
 * logs and perform a one-time registration. If a non-null IUpdateUiListener is registered, the
 * stored startVoiceinteraction flag decides whether the voice service starts or stops. Pending
 * rows read through SQLiteHelper are wrapped in one JSON object and queued with the row list on
 * BackgroundExecutor as a DeviceLogsRequester. ConstantUtil.isSent is set while a payload is built
 * and blocks further uploads while it stays true. While Wi-Fi is connected, a saved serial number
 * triggers app and buyer device registration once, remembered by the isSent preference.
 */
package com.lanretro.aquasmart.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.dao.SQLiteHelper;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.model.CloudDataBean;
import com.lanretro.aquasmart.requester.AppRegistrationRequester;
import com.lanretro.aquasmart.requester.BuyerDeviceRegistrationRequester;
import com.lanretro.aquasmart.requester.DeviceLogsRequester;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.Util;
import com.lanretro.aquasmart.ws.BackgroundExecutor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Static, so it holds the database handle from whichever instance last called cloud().
     */
    public static SQLiteDatabase sqLiteDbObj;
    /**
     * Holds the rows from the most recent cloud() call; handed to DeviceLogsRequester next to the
     * JSON built from them.
     */
    ArrayList<CloudDataBean> arrayList;
    SQLiteHelper sqLiteHelper;

    @Override
    public void onReceive(final Context context, Intent intent) {
        final SharedPreferences sharedPref = context.getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stays true when the registry returns no listeners or only null entries.
        boolean noListener = true;
        for (IUpdateUiListener listener : AquasmartApplication.getInstance().getUIListeners(IUpdateUiListener.class)) {
            if (listener != null) {
                noListener = false;
            }
        }

        // With no listener present, the voice service is left as it is.
        if (!noListener) {
            if (!sharedPref.getBoolean("startVoiceinteraction", false)) {
                AquasmartApplication.getInstance().stopVoiceService();
            } else {
                AquasmartApplication.getInstance().startVoiceService();
            }
        }

        final String action = intent.getAction();
        if (action != null && action.equalsIgnoreCase("deviceLogs")) {
            try {
                // getDeviceLogsOnServer sets ConstantUtil.isSent to true before the task is
                // queued, so when Wi-Fi is also connected the block below does not queue a second
                // upload in the same call.
                if (!ConstantUtil.isSent) {
                    if (!cloud().isEmpty()) {
                        // Arguments are evaluated left to right: getDeviceLogsOnServer reloads the
                        // rows into arrayList before arrayList is read, so the list passed is the
                        // same object whose rows went into the JSON.
                        BackgroundExecutor.getInstance().execute(new DeviceLogsRequester(getDeviceLogsOnServer(context), null, context, arrayList));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final ConnectivityManager connManager = (ConnectivityManager) AquasmartApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // The Wi-Fi state comes from ConnectivityManager at this moment, so this part runs for
        // every action received, including deviceLogs.
        if (mWifi != null && mWifi.isConnected()) {
            // The isSent preference is separate from ConstantUtil.isSent; commit() writes it
            // before the two requesters are queued, so later broadcasts skip registration whatever
            // those requests return.
            if (!sharedPref.getBoolean("isSent", false)) {
                // With no serial number the preference stays false, so a later broadcast can
                // register once one is saved.
                if (!"".equals(AquaSmartPreference.getInstance(context).getSerialNo(""))) {
                    editor.putBoolean("isSent", true);
                    editor.commit();
                    AquaSmartPreference.getInstance(context).setRegisteredOnInternetServer(true);
                    BackgroundExecutor.getInstance().execute(new AppRegistrationRequester(ConstantUtil.getJsonOfDeviceRegistrationOnServer(context), null, context));
                    BackgroundExecutor.getInstance().execute(new BuyerDeviceRegistrationRequester(ConstantUtil.getJsonOfBuyerDeviceRegistrationOnServer(context), null, context));
                }
            }

            try {
                if (!ConstantUtil.isSent) {
                    if (!cloud().isEmpty()) {
                        BackgroundExecutor.getInstance().execute(new DeviceLogsRequester(getDeviceLogsOnServer(context), null, context, arrayList));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private JSONObject getDeviceLogsOnServer(final Context context) {
        JSONObject jsonObject = null;
        // cloud() queries the database here and again for getJsonFromList; arrayList keeps the
        // result of that second query.
        if (!cloud().isEmpty()) {
            jsonObject = getJsonFromList(cloud(), context);
            Log.i("jobj", jsonObject.toString());
            ConstantUtil.isSent = true;
        } else {
            // Returns null in this branch.
            ConstantUtil.isSent = false;
        }

        return jsonObject;
    }


    /**
     * Each call re-reads pending rows through SQLiteHelper's writable database and replaces both
     * arrayList and the static sqLiteDbObj.
     */
    private ArrayList<CloudDataBean> cloud() {
        arrayList = new ArrayList<CloudDataBean>();
        sqLiteDbObj = SQLiteHelper.getInstance().getWritableDatabase();

        arrayList = SQLiteHelper.getInstance().getCloudDataToServer(sqLiteDbObj);
        if (!arrayList.isEmpty()) {
            return arrayList;
        }
        return arrayList;
    }

    /**
     * Example: two rows give "data" as a two-element array of objects holding type, request (the
     * packets), date, status_result and reason, next to serial_no, lic_number, imei_no, name,
     * mobile_no, product_name, app_version and product_model.
     */
    private JSONObject getJsonFromList(ArrayList<CloudDataBean> cloudDataBeanList, final Context context) {

        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < cloudDataBeanList.size(); i++) {
                JSONObject cloudObject = new JSONObject();
                cloudObject.put("type", cloudDataBeanList.get(i).getmType());

                cloudObject.put("request", cloudDataBeanList.get(i).getmPackets());
                cloudObject.put("date", cloudDataBeanList.get(i).getmDate());
                cloudObject.put("status_result", cloudDataBeanList.get(i).getStatus_result());
                cloudObject.put("reason", cloudDataBeanList.get(i).getmReason());

                // put(i, …) fills index i, so array order follows list order.
                array.put(i, cloudObject);
            }

            jsonObject.put("serial_no", AquaSmartPreference.getInstance(context).getSerialNo(""));
            jsonObject.put("lic_number", AquaSmartPreference.getInstance(context).getLicenseNo(""));
            jsonObject.put("imei_no", ConstantUtil.getDeviceUuid(context));
            jsonObject.put("name", AquaSmartPreference.getInstance(context).getDeviceName(""));
            jsonObject.put("mobile_no", AquaSmartPreference.getInstance(context).getDevicePhone(""));
            jsonObject.put("product_name", "AquaSmart");
            jsonObject.put("app_version", Util.getVesrionName());
            jsonObject.put("product_model", context.getResources().getString(R.string.productModel));
            jsonObject.put("data", array);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("SplashException", e.toString());
        }

        return jsonObject;
    }
}
