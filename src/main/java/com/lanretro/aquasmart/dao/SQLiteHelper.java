/*
 * Local SQLite storage for two tables in one database file: notification rows built from device
 * JSON, and cloudData rows that keep each raw packet with a derived status and reason. One shared
 * helper comes from getInstance(), and callers pass a SQLiteDatabase into most methods.
 * Notifications are inserted by insertNotifcationInDB, which broadcasts "DataUpdated"; they are
 * read newest first, marked read with a "DataSeenUpdated" broadcast, and pruned in batches of 20.
 * Packets are inserted by insertPacketsInDB, read by getCloudDataToServer and removed one by one
 * or all at once. getReadableDatabase() and close() share a counter so that nested users do not
 * close each other's database.
 */
package com.lanretro.aquasmart.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.model.CloudDataBean;
import com.lanretro.aquasmart.model.NotificationBean;
import com.lanretro.aquasmart.utility.Util;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteHelper used to get access and/or create the databases for an entire android process.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * The date column is UNIQUE, and insertNotifcationInDB inserts with CONFLICT_IGNORE, so a
     * second notification with the same date value is dropped instead of stored. isRead starts at
     * 0, and the read and count methods treat 1 as read.
     */
    private static final String CREATE_TABLE_NOTIFICATION = "CREATE TABLE IF NOT EXISTS notification" +
            "(_id integer primary key autoincrement, " +
            "tank_name text, pump_status text, " +
            "reason text ," +
            "reason_description text," +
            "response_type text, " +
            "date datetime unique ," +
            "source text," +
            "isRead INTEGER DEFAULT 0)";

    /**
     * The date column here is text and is stored exactly as the caller passes it; unlike the
     * notification table, nothing in this table is unique apart from _id.
     */
    private static final String CREATE_TABLE_CLOUD_DATA = "CREATE TABLE IF NOT EXISTS cloudData" +
            "(_id integer primary key autoincrement, " +
            "packets text, type text, date text," +
            "status_result text," +
            "reason text)";
    public static final String TABLE_NAME_NOTIFICATIONS = "notification";
    public static final String TABLE_NAME_CLOUD_DATA = "cloudData";

    /**
     * The column that onUpgrade adds to both tables through ALTER TABLE; it must match the
     * "reason" column that the insert and read methods use.
     */
    public static final String COLUMN_NAME = "reason";

    public static final String TAG = SQLiteHelper.class.getName();
    private static volatile SQLiteHelper _instance = null;
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "aquasmart.db";
    /**
     * Shared scratch field written by getLastNotificationTime and getCloudData; each call
     * overwrites it, so results from concurrent callers can interleave.
     */
    String date;
    /**
     * Counts getReadableDatabase calls not yet matched by close(); getWritableDatabase does not
     * touch it.
     */
    private int openedConnections = 0;

    private SQLiteHelper() {
        // Uses the application-wide context from AquasmartApplication, so the singleton does not
        // hold on to any Activity.
        super(AquasmartApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
        Log.i("test", "SQLiteHelper  called" );
    }

    // the given name and version are ignored, the defaults are always used
    public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // This helper is separate from the singleton and has its own connection counter, although
        // it opens the same database file.
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    /**
     * Returns singleton class instance
     */
    public static SQLiteHelper getInstance() {
        // Double-checked locking: the volatile field plus a second null check inside the lock make
        // sure only one instance is built even when threads race on the first call.
        if (_instance == null) {
            synchronized (SQLiteHelper.class) {
                if (_instance == null) {
                    _instance = new SQLiteHelper();
                }
            }
        }
        return _instance;
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {

        // Each reader raises the count before the database is handed out, so close() can tell
        // whether another reader still holds it.
        openedConnections++;
        return super.getReadableDatabase();
    }

    @Override
    public synchronized void close() {
        // The real close runs only when the count falls to exactly zero; for example, two reads
        // and one close leave the database open. A close() with no matching getReadableDatabase
        // drives the count below zero, and later closes then never reach zero.
        openedConnections--;
        if (openedConnections == 0) {
            super.close();
        }
    }

    /* Callback when there is request to create Database. */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Called by SQLiteOpenHelper only when the database file does not exist yet; IF NOT EXISTS
        // makes a repeated run harmless.
        db.execSQL(CREATE_TABLE_NOTIFICATION);
        db.execSQL(CREATE_TABLE_CLOUD_DATA);
        Log.i("test", "onCreate  called" );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls this only after DATABASE_VERSION is raised above the version
        // stored in the file, so with version 1 it does not run.
        if (oldVersion < newVersion) {
            // From any old version other than 1, the reason column is added to both tables without
            // a check, and the method returns.
            if (oldVersion != 1) {
                db.execSQL("ALTER TABLE "
                        + TABLE_NAME_CLOUD_DATA + " ADD COLUMN "
                        + COLUMN_NAME + " text");
                db.execSQL("ALTER TABLE "
                        + TABLE_NAME_NOTIFICATIONS + " ADD COLUMN "
                        + COLUMN_NAME + " text");
                return;
            }
            Cursor cursor = null;
            try {
                // LIMIT 0 returns no rows but still gives the column list, which getColumnIndex
                // reads to find out whether reason already exists.
                cursor = db.rawQuery("SELECT * FROM "
                        + TABLE_NAME_CLOUD_DATA + " LIMIT 0", null);
                Cursor cursorNotification = db.rawQuery("SELECT * FROM "
                        + TABLE_NAME_NOTIFICATIONS + " LIMIT 0", null);
                // Both branches run the same ALTER TABLE. If SQLite rejects it, for example
                // because the column already exists, the SQLiteException below is swallowed and
                // the remaining ALTER statements are skipped.
                if (cursor.getColumnIndex(COLUMN_NAME) != -1) {
                    db.execSQL("ALTER TABLE "
                            + TABLE_NAME_CLOUD_DATA + " ADD COLUMN "
                            + COLUMN_NAME + " text");
                } else {
                    db.execSQL("ALTER TABLE "
                            + TABLE_NAME_CLOUD_DATA + " ADD COLUMN "
                            + COLUMN_NAME + " text");
                }
                if (cursorNotification.getColumnIndex(COLUMN_NAME) != -1) {
                    db.execSQL("ALTER TABLE "
                            + TABLE_NAME_NOTIFICATIONS + " ADD COLUMN "
                            + COLUMN_NAME + " text");
                } else {
                    db.execSQL("ALTER TABLE "
                            + TABLE_NAME_NOTIFICATIONS + " ADD COLUMN "
                            + COLUMN_NAME + " text");
                }
            } catch (SQLiteException ignored) {

            } finally {
                // Only the cloudData probe cursor is closed here.
                if (cursor != null) {
                    cursor.close();
                }

            }
        }
    }

    /**
     * Utility method to safely close a cursor.
     *
     * @param cursor database cursor {@see Cursor}
     */
    public static void close(Cursor cursor) {
        // Null-tolerant: a null cursor is skipped, and an exception raised while closing is logged
        // at debug level and not rethrown.
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            Log.d(TAG, " Error while close cursor", ex);
        }
    }

    /**
     * Utility method to safely close a statement.
     *
     * @param st database statement {@see SQLiteStatement}
     */
    public static void close(SQLiteStatement st) {
        // Same null and exception handling as the cursor overload, applied to a compiled
        // statement.
        try {
            if (st != null) {
                st.close();
            }
        } catch (Exception ex) {
            Log.d(TAG, " Error while close statement", ex);
        }
    }


    /**
     * Method used to get the notification from the local DB.
     *
     * @param database DB for the query.
     */
    public ArrayList<NotificationBean> getNotificationfromDB(SQLiteDatabase database) {
        ArrayList<NotificationBean> notificationArrayList = new ArrayList<>();
        // A closed handle is replaced with getWritableDatabase(), so callers may pass a stale
        // reference and still get results.
        database = database.isOpen() ? database : getWritableDatabase();
        // Selects every column of every row. Rows are sorted by date descending; because dates are
        // stored as longs, larger timestamps come first.
        Cursor c = database.query(
                SQLiteHelper.TABLE_NAME_NOTIFICATIONS, // Table to Query
                null,
                null,
                null,
                null,
                null,
                "date DESC" // newest first
        );
        while (c.moveToNext()) {
            NotificationBean mNotificationBean = new NotificationBean();
            mNotificationBean.setMid(c.getString(c.getColumnIndex("_id")));
            mNotificationBean.setmTankName(c.getString(c.getColumnIndex("tank_name")));
            mNotificationBean.setMReason(c.getString(c.getColumnIndex("reason")));
            mNotificationBean.setmPumpStatus(c.getString(c.getColumnIndex("pump_status")));
            mNotificationBean.setmReasonDesc(c.getString(c.getColumnIndex("reason_description")));
            mNotificationBean.setmResonseType(c.getString(c.getColumnIndex("response_type")));
            // date is read as a long, matching the numeric timestamps that insertNotifcationInDB
            // stores.
            mNotificationBean.setmDate(c.getLong(c.getColumnIndex("date")));
            mNotificationBean.setmSource(c.getString(c.getColumnIndex("source")));
            // Only the value 1 counts as read; 0, and any other value, gives false.
            Boolean isRead = (c.getInt(c.getColumnIndex("isRead"))) == 1;
            mNotificationBean.setmIsRead(isRead);
            notificationArrayList.add(mNotificationBean);
        }
        close(c);
        return notificationArrayList;
    }

    /**
     * Method used to get the count of unseen notifications.
     *
     * @param database DB for the query.
     */
    public int getUnseenNotificationCount(SQLiteDatabase database) {
        // Each row with isRead = 0 is one unseen notification, so the cursor's row count is the
        // result; an empty table gives 0.
        String query = "select isRead from notification where isRead = 0";
        Cursor cursor = database.rawQuery(query, null);
        int count;
        count = cursor.getCount();
        close(cursor);
        return count;
    }

    /**
     * Method used to mark the given notifications as seen in the DB.
     *
     * @param db DB for the query.
     * @param notificationArrayList notification list.
     */
    public void updateStatusOfSeenNotificationInDb(SQLiteDatabase db, ArrayList<NotificationBean> notificationArrayList) {
        ContentValues values;
        // Each bean's row is overwritten with all of the bean's fields plus isRead = 1, so any
        // field the bean has changed is also written back.
        for (NotificationBean bean : notificationArrayList) {
            values = new ContentValues();
            values.put("tank_name", bean.getmTankName());
            values.put("pump_status", bean.getmPumpStatus());
            values.put("date", bean.getmDate());
            values.put("source", bean.getmSource());
            values.put("isRead", 1);
            values.put("response_type", bean.getmResonseType());
            values.put("reason", bean.getMReason());
            values.put("reason_description", bean.getmReasonDesc());
            // Which row to update, based on the ID
            db.update(SQLiteHelper.TABLE_NAME_NOTIFICATIONS, values, "_id=" + Integer.valueOf(bean.getMid()), null);
        }
        // The broadcast is sent once after the loop, even when the list is empty or no row
        // matched.
        Intent localIntent = new Intent();
        localIntent.setAction("DataSeenUpdated");
        LocalBroadcastManager.getInstance(AquasmartApplication.getInstance()).sendBroadcast(localIntent);
    }

    /**
     * Method deletes the 20 oldest notifications when more than 20 are stored in the DB.
     *
     * @param db DB for the query.
     */
    public void deleteOldNotification(SQLiteDatabase db) {
        // Counts the deletes, so that no more than 20 rows are removed per call.
        int noteDeleted = 0;
        Cursor c = db.query(
                TABLE_NAME_NOTIFICATIONS, // Table to Query
                null,
                null,
                null,
                null,
                null,
                "_id ASC" // sort by id
        );
        // Nothing is removed until the table holds more than 20 rows. With 25 rows and ids 1 to
        // 25, ids 1 to 20 are deleted and 5 rows remain; with 21 rows, 20 are deleted and 1
        // remains.
        if (c.getCount() > 20) {
            while (c.moveToNext() && noteDeleted < 20) {
                db.delete(SQLiteHelper.TABLE_NAME_NOTIFICATIONS, "_id=" + c.getString(c.getColumnIndex("_id")), null);
                noteDeleted++;
            }
        }
        close(c);
    }

    /**
     * Method used to insert notification into DB.
     *
     * @param db DB for the query.
     * @param notiJsonString notification json.
     * @param responseType Command value.
     */
    public void insertNotifcationInDB(SQLiteDatabase db, String notiJsonString, String responseType) {
        // Notification JSON uses numeric string keys: "01" is the tank name and "02" is the code
        // that selects the branch. In the error-response form, "03" is the detail, "04" the date
        // and "05" the source; in the other form, "03" is the date and "04" the source.
        ContentValues values = new ContentValues();
        try {
            JSONObject object = new JSONObject(notiJsonString);
            // Error responses take the branched mapping below; any other responseType is treated
            // as a pump status message.
            if (responseType.equalsIgnoreCase(CommandUtil.cmd_pump_status_error_response8510)) {
                values.put("tank_name", object.optString("01", ""));
                // Integer.valueOf on a missing key sees the empty string from optString and throws
                // NumberFormatException. Only JSONException is caught below, so that exception
                // reaches the caller and nothing is inserted.
                values.put("reason", Util.getReasonByNotificationNumber(Integer.valueOf(object.optString("02"))));
                // Code 1 passes the trimmed "03" text, defaulting to "1", to the sensor
                // description lookup and sets no pump_status.
                if (Integer.valueOf(object.optString("02")).equals(1)) {
                    values.put("reason_description",  Util.getSensorReasonDescByNotificationFieldS(object.optString("03", "1").toString().trim()));
                } else if (Integer.valueOf(object.optString("02")).equals(24)) {
                    // For code 24, a detail value of 5 is replaced by source lookup 7; any other
                    // detail is passed to getSourceOfNotification as it is.
                    if (Integer.valueOf(object.optString("03")).equals(5)) {
                        values.put("pump_status", Util.getPumpStatus(Integer.valueOf(object.optString("02"))));
                        values.put("reason_description", Util.getSourceOfNotification(7));
                    } else {
                        values.put("pump_status", Util.getPumpStatus(Integer.valueOf(object.optString("02"))));
                        values.put("reason_description", Util.getSourceOfNotification(Integer.valueOf(object.optString("03", "1"))));
                    }
                } else if (Integer.valueOf(object.optString("02")).equals(25)) {
                    values.put("pump_status", Util.getPumpStatus(Integer.valueOf(object.optString("02"))));
                    values.put("reason_description", Util.getSourceOfNotification(Integer.valueOf(object.optString("03", "1"))));
                } else if (Integer.valueOf(object.optString("02")).equals(19)) {
                    values.put("reason_description", Util.getReasonByNotificationNumber(Integer.valueOf(object.optString("02"))));
                } else if(Integer.valueOf(object.optString("02")).equals(26)) {
                        // For code 26, the text is the reason label, then Util.timeConvert of
                        // "03", then the word "minutes".
                        values.put("reason_description", Util.getReasonByNotificationNumber(Integer.valueOf(object.optString("02", "1"))) +" "+ Util.timeConvert(Integer.valueOf(object.optString("03" ,"1")))+" minutes");
                } else if (Integer.valueOf(object.optString("02")).equals(27)) {
                    values.put("pump_status", Util.getPumpStatus(0));
                    values.put("reason_description", Util.getReasonByNotificationNumber(Integer.valueOf(object.optString("02", "1"))));
                } else if (Integer.valueOf(object.optString("02")).equals(17)) {
                    values.put("pump_status", Util.getPumpStatus(Integer.valueOf(object.optString("02"))));
                    values.put("reason_description", Util.getReasonByNotificationNumber(Integer.valueOf(object.optString("02"))) + " " +
                    Util.getReasonDescByNotificationField(Integer.valueOf(object.optString("03"))));
                } else {
                    // Codes with no branch of their own get pump status 0 and a description taken
                    // from the "03" field, defaulting to 1.
                    values.put("pump_status", Util.getPumpStatus(0));
                    values.put("reason_description", Util.getReasonDescByNotificationField(Integer.valueOf(object.optString("03" ,"1"))));
                }
                values.put("isRead", 0);
                // For code 19, one is added to the parsed timestamp; for example, 1000 is stored
                // as 1001. Because date is UNIQUE and conflicts are ignored, a row whose date
                // equals an existing one would be dropped.
                if (Integer.valueOf(object.optString("02")).equals(19)) {
                    long timeStamp = Util.formatDateString(object.optString("04"));
                    timeStamp = timeStamp + 1;
                    values.put("date", timeStamp);
                } else {
                    values.put("date", Util.formatDateString(object.optString("04")));
                }
               // When "05" is missing, source lookup 6 is used.
               values.put("source", Util.getSourceOfNotification(Integer.valueOf(object.optString("05", "6"))));
            } else {
                values.put("tank_name", object.optString("01", ""));
                values.put("pump_status", Util.getPumpStatus(Integer.valueOf(object.optString("02"))));
                values.put("date", Util.formatDateString(object.optString("03")));
                // For a pump status message, status 1 together with source 5 stores source lookup
                // 7 instead of 5. A missing "04" throws NumberFormatException here.
                if (Integer.valueOf(object.optString("02")).equals(1) && Integer.valueOf(object.optString("04")).equals(5))
                    values.put("source", Util.getSourceOfNotification(7));
                else
                    values.put("source", Util.getSourceOfNotification(Integer.valueOf(object.optString("04"))));
                values.put("isRead", 0);
                // Status messages store empty strings, not nulls, for the reason fields, so the
                // reading code gets "".
                values.put("reason", "");
                values.put("reason_description", "");
            }
            values.put("response_type", responseType);
        } catch (JSONException e) {
            // JSON that does not parse leaves the table unchanged and sends no broadcast.
            return;
        }

        try {
            // With CONFLICT_IGNORE, a row whose date duplicates an existing one is silently not
            // inserted, and "DataUpdated" is still broadcast afterwards.
            db.insertWithOnConflict(SQLiteHelper.TABLE_NAME_NOTIFICATIONS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            Intent intent = new Intent();
            intent.setAction("DataUpdated");
            LocalBroadcastManager.getInstance(AquasmartApplication.getInstance()).sendBroadcast(intent);
        } catch (Exception e) {
            // A failed insert is logged and not rethrown, so the caller cannot tell whether the
            // row was stored.
            Log.e(TAG, "insertNotifcationInDB: notification not stored", e);
        }
    }

    /**
     * Method used to get the last notification time from DB.
     *
     * @param db DB for the query.
     */
    public String getLastNotificationTime(SQLiteDatabase db) {
        // Sorting by date descending puts the newest notification first; only that row's date is
        // read, as a string.
        String query = "select * from notification ORDER BY date DESC ";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        // An empty table returns null, and the shared date field is reset to null as well.
        if (cursor.getCount() > 0) {
            date = cursor.getString(cursor.getColumnIndex("date"));
        } else {
            date = null;
        }
        close(cursor);
        return date;
    }

    /**
     * Method used to save the cloud data into local DB.
     * @param db DB for insert
     * @param packetJsonString Json response
     * @param responseType Type stored with the packet
     * @param date Current date
     * @param cmd Command value
     */
    public void insertPacketsInDB(SQLiteDatabase db,
                                   String packetJsonString,
                                   String responseType,
                                   String date,
                                   String cmd) {

        // The row is always inserted: packets, type and date are added after the mapping, even
        // when the mapping fails.
        ContentValues values = new ContentValues();
        try {

         // Only the "data" member of the response is parsed; if parsing fails, object stays null
         // and the first optString call below throws NullPointerException. The outer catch handles
         // it, so only the raw packet, type and date are stored.
         String  data=Util.getJsonDataByField("data",packetJsonString);
            JSONObject object = null;
            try {
                object = new JSONObject(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Three command types map "02" and the other fields into status_result and reason; any
            // other command stores empty strings for both.
            if (cmd.equalsIgnoreCase(CommandUtil.cmd_pump_status_error_response8510)) {
                // pump on check
                if (Integer.valueOf(object.optString("02")).equals(24)) {
                    if (Integer.valueOf(object.optString("03")).equals(5)) {
                        values.put("status_result", Util.getPumpStatus(Integer.valueOf(object.optString("02"))));
                        values.put("reason", Util.getSourceOfNotification(7));
                    } else {
                        values.put("status_result", Util.getPumpStatus(Integer.valueOf(object.optString("02"))));
                        values.put("reason", Util.getSourceOfNotification(Integer.valueOf(object.optString("03", "1"))));
                    }
                } else if (Integer.valueOf(object.optString("02")).equals(25)) {
                    values.put("status_result", Util.getPumpStatus(Integer.valueOf(object.optString("02"))));
                    values.put("reason", Util.getSourceOfNotification(Integer.valueOf(object.optString("03", "1"))));
                } else if (Integer.valueOf(object.optString("02")).equals(17)) {
                    values.put("status_result", Util.getPumpStatus(Integer.valueOf(object.optString("02"))));
                    values.put("reason", Util.getReasonByNotificationNumber(Integer.valueOf(object.optString("02"))) + " " +
                            Util.getReasonDescByNotificationField(Integer.valueOf(object.optString("03"))));
                } else if (Integer.valueOf(object.optString("02")).equals(19)) {
                    // Code 19 sets only reason, so status_result is left NULL for that row.
                    values.put("reason", Util.getReasonByNotificationNumber(Integer.valueOf(object.optString("02"))));
                } else if (Integer.valueOf(object.optString("02")).equals(26)) {
                    values.put("reason", Util.getReasonByNotificationNumber(Integer.valueOf(object.optString("02", "1"))) + " " +
                            Util.timeConvert(Integer.valueOf(object.optString("03", "1"))) + " minutes");
                } else if (Integer.valueOf(object.optString("02")).equals(27)) {
                    values.put("status_result", Util.getPumpStatus(0));
                    values.put("reason", Util.getReasonByNotificationNumber(Integer.valueOf(object.optString("02", "1"))));
                } else if(Integer.valueOf(object.optString("02")).equals(6)){
                    values.put("status_result", Util.getPumpStatus(0));
                    values.put("reason", Util.getReasonByNotificationNumber(Integer.valueOf(object.optString("02"))));
                }else {
                    values.put("status_result", Util.getPumpStatus(0));
                    values.put("reason", Util.getReasonDescByNotificationField(Integer.valueOf(object.optString("03", "1"))));
                }
            } else if (cmd.equalsIgnoreCase(CommandUtil.Cmd_Get_Pending_Notifications)) {

                // Pending notifications use the same codes, but the default branch labels the "02"
                // code itself, not the "03" field.
                if (Integer.valueOf(object.optString("02")).equals(1)) {
                    values.put("reason", Util.getSensorReasonDescByNotificationFieldS(object.optString("03", "1").toString().trim()));
                } else if (Integer.valueOf(object.optString("02")).equals(24)) {
                    if (Integer.valueOf(object.optString("03")).equals(5)) {
                        values.put("status_result", Util.getPumpStatus(Integer.valueOf(object.optString("02"))));
                        values.put("reason", Util.getSourceOfNotification(7));
                    } else {
                        values.put("status_result", Util.getPumpStatus(Integer.valueOf(object.optString("02"))));
                        values.put("reason", Util.getSourceOfNotification(Integer.valueOf(object.optString("03", "1"))));
                    }
                } else if (Integer.valueOf(object.optString("02")).equals(25)) {
                    values.put("status_result", Util.getPumpStatus(Integer.valueOf(object.optString("02"))));
                    values.put("reason", Util.getSourceOfNotification(Integer.valueOf(object.optString("03", "1"))));
                } else if (Integer.valueOf(object.optString("02")).equals(17)) {
                    values.put("status_result", Util.getPumpStatus(Integer.valueOf(object.optString("02"))));
                    values.put("reason", Util.getReasonByNotificationNumber(Integer.valueOf(object.optString("02"))) + " " +
                            Util.getReasonDescByNotificationField(Integer.valueOf(object.optString("03"))));
                } else if (Integer.valueOf(object.optString("02")).equals(26)) {
                    values.put("reason", Util.getReasonByNotificationNumber(Integer.valueOf(object.optString("02", "1"))) + " " +
                            Util.timeConvert(Integer.valueOf(object.optString("03", "1"))) + " minutes");
                } else if (Integer.valueOf(object.optString("02")).equals(27)) {
                    values.put("status_result", Util.getPumpStatus(0));
                    values.put("reason", Util.getReasonByNotificationNumber(Integer.valueOf(object.optString("02", "1"))));
                } else if (Integer.valueOf(object.optString("02")).equals(19)) {
                    values.put("reason", Util.getReasonByNotificationNumber(Integer.valueOf(object.optString("02"))));
                } else if(Integer.valueOf(object.optString("02")).equals(6)){
                    values.put("status_result", Util.getPumpStatus(0));
                    values.put("reason", Util.getReasonByNotificationNumber(Integer.valueOf(object.optString("02"))));
                }else {
                    values.put("status_result", Util.getPumpStatus(0));
                    values.put("reason", Util.getReasonByNotificationNumber(Integer.valueOf(object.optString("02"))));
                }
            } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_pump_status_response)) {
                // Pump status responses keep the status in status_result and the source in reason;
                // status 1 with source 5 is stored as source lookup 7.
                values.put("status_result", Util.getPumpStatus(Integer.valueOf(object.optString("02"))));
                if (Integer.valueOf(object.optString("02")).equals(1) && Integer.valueOf(object.optString("04")).equals(5))
                    values.put("reason", Util.getSourceOfNotification(7));
                else
                    values.put("reason", Util.getSourceOfNotification(Integer.valueOf(object.optString("04"))));
            } else {
                values.put("reason", "");
                values.put("status_result", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        values.put("packets", packetJsonString);
        values.put("type", responseType);
        values.put("date", date);

        db.insert(SQLiteHelper.TABLE_NAME_CLOUD_DATA, null, values);
    }

    /**
     * Returns the date of the cloud data row with the lowest id
     */
    public String getCloudData(SQLiteDatabase db) {
        // The loop overwrites date on every row, so the value returned belongs to the last row
        // visited. With descending order that is the lowest _id: for ids 3, 2 and 1, row 1's date
        // is returned.
        String query = "select * from cloudData ORDER BY _id DESC";
        Cursor cursor = db.rawQuery(query, null);


        // On an empty table the loop does not run, and the method returns whatever value the
        // shared date field already holds.
        while (cursor.moveToNext()) {
            date = cursor.getString(cursor.getColumnIndex("date"));

        }
        close(cursor);
        return date;
    }

    /**
     * Reads all rows of the cloud data table, newest first
     */
    public ArrayList<CloudDataBean> getCloudDataToServer(SQLiteDatabase db) {
        ArrayList<CloudDataBean> dataBeanArrayList = new ArrayList<>();
        // A closed handle is replaced with getWritableDatabase(), as in getNotificationfromDB.
        SQLiteDatabase database =  db.isOpen() ? db : getWritableDatabase();
        // Highest _id first, so the newest inserted packet comes first in the list.
        String query = "select * from cloudData ORDER BY _id DESC";
        Cursor cursor = database.rawQuery(query, null);


        while (cursor.moveToNext()) {
            CloudDataBean cloudDataBean = new CloudDataBean();
            cloudDataBean.setmPackets(cursor.getString(cursor.getColumnIndex("packets")));
            cloudDataBean.setmType(cursor.getString(cursor.getColumnIndex("type")));
            cloudDataBean.setmDate(cursor.getString(cursor.getColumnIndex("date")));
            cloudDataBean.setMid(cursor.getInt(cursor.getColumnIndex("_id")));
            // reason and status_result may be null for rows where the mapping set nothing.
            cloudDataBean.setmReason(cursor.getString(cursor.getColumnIndex("reason")));
            cloudDataBean.setStatus_result(cursor.getString(cursor.getColumnIndex("status_result")));
            dataBeanArrayList.add(cloudDataBean);
        }
        close(cursor);
        return dataBeanArrayList;

    }

    /**
     * Delete the row with the given id from cloud data table
     */
    public boolean deleteFromCloudById(SQLiteDatabase db, int id) {
        SQLiteDatabase database = db.isOpen() ? db : getWritableDatabase();
        // Returns true only when a row with that id existed and was deleted; an unknown id gives
        // false.
        return database.delete(TABLE_NAME_CLOUD_DATA, "_id = " + id, null) > 0;
    }

    /**
     Delete all data from cloudData table
     */
    public boolean deleteAllLogsFromCloudBy(SQLiteDatabase db) {
        SQLiteDatabase database = db.isOpen() ? db : getWritableDatabase();
        // A null where clause deletes every row, and the result is true only if the table held at
        // least one row.
        return database.delete(TABLE_NAME_CLOUD_DATA, null, null) > 0;
    }
}
