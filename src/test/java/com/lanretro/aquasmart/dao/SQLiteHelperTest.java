/*
 * Exercises SQLiteHelper against a Robolectric SQLite database. A pump notification packet and a
 * logged reply packet are each inserted and then found again among all the rows read back. A
 * further test checks that running the upgrade from schema version 1 keeps the connection open.
 * Rows are picked out by date or by exact packet text, because the shared helper's tables may also
 * hold rows written by other tests.
 */
package com.lanretro.aquasmart.dao;

import android.database.sqlite.SQLiteDatabase;

import com.lanretro.aquasmart.model.CloudDataBean;
import com.lanretro.aquasmart.model.NotificationBean;
import com.lanretro.aquasmart.utility.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SQLiteHelperTest {

    @Test
    public void storesAndReadsAPumpNotification() {
        SQLiteHelper helper = SQLiteHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        // The packet carries tank 1, reason number 24 and a timestamp. The values of 2 in fields
        // 03 and 05 read back as pump status ON and as the source text for 2. That source text is
        // used for both the reason description and the source.
        helper.insertNotifcationInDB(db, "{\"01\":\"1\",\"02\":\"24\",\"03\":\"2\",\"04\":\"17-04-13-11-56-53\",\"05\":\"2\"}", "8510");

        NotificationBean stored = null;
        for (NotificationBean bean : helper.getNotificationfromDB(db)) {
            // Rows that don't match are skipped. If none matches, stored stays null and the first
            // assert below fails with a NullPointerException.
            if (bean.getmDate() == Util.formatDateString("17-04-13-11-56-53")) {
                stored = bean;
            }
        }
        assertEquals("1", stored.getmTankName());
        assertEquals(Util.getReasonByNotificationNumber(24), stored.getMReason());
        assertEquals("ON", stored.getmPumpStatus());
        assertEquals(Util.getSourceOfNotification(2), stored.getmReasonDesc());
        assertEquals("8510", stored.getmResonseType());
        assertEquals(Util.getSourceOfNotification(2), stored.getmSource());
        assertFalse(stored.ismIsRead());
    }

    @Test
    public void anUpgradeFromVersionOneLeavesTheDatabaseOpen() {
        SQLiteHelper helper = SQLiteHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        // The upgrade runs on the connection that is already open, and the test passes as long as
        // that connection is still usable afterwards.
        helper.onUpgrade(db, 1, 2);
        assertTrue(db.isOpen());
    }

    @Test
    public void storesAndReadsAPacketLogRow() {
        SQLiteHelper helper = SQLiteHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        String reply = "{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"2003\",\"data\":{\"01\":\"1\",\"02\":\"1\",\"03\":\"17-04-13-12-00-00\",\"04\":\"2\"}}";
        // The row is logged as a Response with its send time and command 2003. Its status and
        // reason are read back from the data fields: ON, and the source text for 2.
        helper.insertPacketsInDB(db, reply, "Response", "2017-04-13 12:00:01", "2003");

        CloudDataBean row = null;
        for (CloudDataBean bean : helper.getCloudDataToServer(db)) {
            // The exact packet text identifies this row among any rows left by other tests.
            if (reply.equals(bean.getmPackets())) {
                row = bean;
            }
        }
        assertEquals("Response", row.getmType());
        assertEquals("2017-04-13 12:00:01", row.getmDate());
        assertEquals("ON", row.getStatus_result());
        assertEquals(Util.getSourceOfNotification(2), row.getmReason());
    }
}
