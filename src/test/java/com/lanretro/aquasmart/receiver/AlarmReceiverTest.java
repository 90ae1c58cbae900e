/*
 * Sends the deviceLogs broadcast twice to a CloudStandIn that listens on the port from the
 * aquasmart.cloud.url property. A stored packet log must reach the cloud first, and app and device
 * info must follow only once a serial number is saved. One response packet is inserted into the
 * SQLite store and a MAC id is set before Wi-Fi is turned on. After both uploads, the test waits
 * for ConstantUtil.isSent to clear and expects no rows left to send. tearDown stops the cloud and
 * clears the shared MAC id so later tests start without it.
 */
package com.lanretro.aquasmart.receiver;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.dao.SQLiteHelper;
import com.lanretro.aquasmart.utility.ConstantUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

import standin.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private final CloudStandIn cloud = new CloudStandIn();

    @After
    public void tearDown() {
        cloud.close();
        ConstantUtil.MAC_ID = "";
    }

    @Test
    public void registrationsAndPacketLogReachTheCloudOnceASerialIsStored() throws Exception {
        // Only the port is read from the property, so the cloud listens where the app is set to
        // post.
        cloud.serve(URI.create(System.getProperty("aquasmart.cloud.url")).getPort());
        Context app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = SQLiteHelper.getInstance().getWritableDatabase();
        String pumpOff = "{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"8510\",\"data\":{\"01\":\"1\",\"02\":\"27\",\"03\":\"2\",\"04\":\"17-04-13-12-00-00\",\"05\":\"2\"}}";
        SQLiteHelper.getInstance().insertPacketsInDB(db, pumpOff, "Response", "2017-04-13 12:00:01", "8510");
        ConstantUtil.MAC_ID = "00:B0:0C:3A:5F:21";
        DeviceLink.wifi(true);

        // First broadcast, with no serial stored: only the log upload is awaited.
        app.sendBroadcast(new Intent("deviceLogs"));
        DeviceLink.waitFor(() -> cloud.logs.size() == 1);
        // With a serial stored, the second broadcast also sends app and device info.
        AquaSmartPreference.getInstance(app).setSerialNo("AQ3W17040123");
        app.sendBroadcast(new Intent("deviceLogs"));
        DeviceLink.waitFor(() -> cloud.appInfo.size() == 1 && cloud.deviceInfo.size() == 1);

        // The log body carries the packet as an escaped JSON string, so each quote appears as
        // backslash-quote.
        assertTrue(cloud.logs.get(0), cloud.logs.get(0).contains(pumpOff.replace("\"", "\\\"")));
        assertTrue(cloud.appInfo.get(0), cloud.appInfo.get(0).contains("\"serialNumber\":\"AQ3W17040123\""));
        assertTrue(cloud.deviceInfo.get(0), cloud.deviceInfo.get(0).contains("\"macId\":\"00:B0:0C:3A:5F:21\""));
        DeviceLink.waitFor(() -> !ConstantUtil.isSent);
        // Once sending has finished, no rows remain due for the cloud.
        assertEquals(0, SQLiteHelper.getInstance().getCloudDataToServer(db).size());
    }
}
