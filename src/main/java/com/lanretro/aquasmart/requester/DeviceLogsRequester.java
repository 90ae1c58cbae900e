/*
 * Runs on a worker thread to upload one batch of device logs and, on a "Success" reply, deletes
 * from the local table exactly the rows handed in. Rows logged after the batch was built are
 * untouched and go in a later upload.
 */
package com.lanretro.aquasmart.requester;

import android.content.Context;

import com.lanretro.aquasmart.dao.SQLiteHelper;
import com.lanretro.aquasmart.model.CloudDataBean;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.ws.HTTPOperationController;

import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Uploads the logged packets and deletes the uploaded rows once the server took them. isSent is
 * cleared at the end either way, so the next trigger can upload again.
 */
public class DeviceLogsRequester implements Runnable {

    private JSONObject deviceLogs;
    private String url;
    Context context;
    private ArrayList<CloudDataBean> rows;

    public DeviceLogsRequester(JSONObject deviceLogs, String url, Context context, ArrayList<CloudDataBean> rows) {
        this.deviceLogs = deviceLogs;
        this.url = url;
        this.context = context;
        this.rows = rows;
    }

    @Override
    public void run() {
        try {
            if (deviceLogs != null) {
                // The caller's JSON is sent as is; a null deviceLogs skips the upload but still
                // clears the flag in finally.
                String result = HTTPOperationController.getInstance().requestDeviceLogs(deviceLogs, url);
                Logger.wrtOnFil(this.getClass().getName(), "Device logs upload : " + result, DateFormat.getDateTimeInstance().format(new Date()));
                // The constant comes first so a null result is simply not a success; any other
                // text keeps the rows for a retry.
                if ("Success".equals(result)) {
                    for (CloudDataBean row : rows) {
                        // Rows are deleted one by one by mid.
                        SQLiteHelper.getInstance().deleteFromCloudById(SQLiteHelper.getInstance().getWritableDatabase(), row.getMid());
                    }
                }
            }
        } finally {
            ConstantUtil.isSent = false;
        }
    }
}
