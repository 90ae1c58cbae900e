/*
 * Robolectric tests of NotificationActivity, the list of stored device notifications. Each test
 * starts from a new SQLiteHelper database. Rows are written with insertNotifcationInDB before the
 * screen opens, or they arrive through a DeviceLink to a DeviceStandIn and a listener that stores
 * them. The first test checks the card texts, their order and the unread marks. The second checks
 * the fetch-all flow from button to confirm dialog to filled list, and the third checks how the
 * progress dialog's three-minute limit holds across recreating the activity.
 */
package com.lanretro.aquasmart.activity;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.Screenshot;
import com.lanretro.aquasmart.dao.SQLiteHelper;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.utility.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationActivityTest {

    /**
     * Only the fetch-all test opens a link; the others leave it null, which tearDown checks for.
     */
    private DeviceLink link;
    private SQLiteDatabase db;

    @Before
    public void freshDatabase() {
        // Clearing the cached singleton makes getInstance build a new helper for this test instead
        // of returning one created in an earlier test.
        ReflectionHelpers.setStaticField(SQLiteHelper.class, "_instance", null);
        db = SQLiteHelper.getInstance().getWritableDatabase();
    }

    @After
    public void tearDown() throws Exception {
        if (link != null) link.close();
    }

    /**
     * Builds and fully starts the screen, then advances the main looper clock 11 seconds, so work
     * the screen posts with a delay of up to that long has run before any assertion.
     */
    private static NotificationActivity open() {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        return activity;
    }

    /**
     * The position is the child index among the laid-out cards, so it only reaches cards the
     * RecyclerView has actually attached.
     */
    private static View card(NotificationActivity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.recyclerviewnotification)).getChildAt(position);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * A card counts as unread while its iv_notify marker is visible.
     */
    private static boolean unread(View card) {
        return card.findViewById(R.id.iv_notify).getVisibility() == View.VISIBLE;
    }

    /**
     * The argument order differs from the database call: type then data here, data then type
     * there.
     */
    private void store(String type, String data) {
        SQLiteHelper.getInstance().insertNotifcationInDB(db, data, type);
    }

    @Test
    public void cardsShowReasonTextsNewestFirstAndViewingMarksThemRead() throws Exception {
        // Five rows are stored oldest first, one hour apart, and the screen must list them newest
        // first, so the row stored last becomes card 0.
        store("2003", "{\"01\":\"1\",\"02\":\"1\",\"03\":\"17-04-13-10-00-00\",\"04\":\"2\"}");
        store("8510", "{\"01\":\"1\",\"02\":\"24\",\"03\":\"3\",\"04\":\"17-04-13-11-00-00\",\"05\":\"2\"}");
        store("8510", "{\"01\":\"1\",\"02\":\"1\",\"03\":\"2\",\"04\":\"17-04-13-12-00-00\",\"05\":\"6\"}");
        store("8510", "{\"01\":\"1\",\"02\":\"26\",\"03\":\"30\",\"04\":\"17-04-13-13-00-00\",\"05\":\"4\"}");
        store("8510", "{\"01\":\"1\",\"02\":\"7\",\"03\":\"1\",\"04\":\"17-04-13-14-00-00\",\"05\":\"2\"}");
        NotificationActivity activity = open();
        assertEquals("Notifications", activity.getSupportActionBar().getTitle());
        Screenshot.save(activity, "notifications");

        // Each pair is the formatted time and the reason line; the reason comes from Util, so the
        // test follows whatever text those lookups give for the numbers in fields 02, 03 or 05 of
        // each payload.
        String[][] expected = {
                {"13 Apr 2017, 02:00 PM", "Reason : " + Util.getReasonByNotificationNumber(7)},
                {"13 Apr 2017, 01:00 PM", "Reason : " + Util.getReasonByNotificationNumber(26) + " 30 minutes"},
                {"13 Apr 2017, 12:00 PM", "Reason : " + Util.getSensorReasonDescByNotificationFieldS("2")},
                {"13 Apr 2017, 11:00 AM", "Reason : " + Util.getSourceOfNotification(3)},
                {"13 Apr 2017, 10:00 AM", "Reason : " + Util.getSourceOfNotification(2)}};
        // Whether each card shows the pump-status row, in card order; card 3 is the second stored
        // row, and its pump status must read ON.
        boolean[] pumpRow = {true, false, false, true, true};
        for (int i = 0; i < expected.length; i++) {
            View card = card(activity, i);
            assertEquals(expected[i][0], text(card, R.id.tv_date));
            assertEquals(expected[i][1], text(card, R.id.tv_reason));
            assertEquals(pumpRow[i], card.findViewById(R.id.len_lay_pumpstatus).isShown());
            assertTrue(unread(card));
        }
        assertEquals("ON", text(card(activity, 3), R.id.tv_pumpstatus));

        // Opening the list marks rows as seen in the database, so the test waits for the unseen
        // count to reach 0 before reopening.
        DeviceLink.waitFor(() -> SQLiteHelper.getInstance().getUnseenNotificationCount(db) == 0);
        // A second screen over the same database must now draw both the newest and the oldest card
        // without the unread marker.
        NotificationActivity again = open();
        assertFalse(unread(card(again, 0)));
        assertFalse(unread(card(again, 4)));
    }

    @Test
    public void getAllFetchesEveryNotificationFromTheDevice() throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        device.notifications.add(event("24", "2", "17-04-13-11-56-53"));
        device.notifications.add(event("25", "5", "17-04-13-12-00-00"));
        device.notifications.add(event("19", "1", "17-04-13-12-04-00"));
        link = DeviceLink.open(device);
        // the main screen stays below and stores what the device sends
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, new IUpdateUiListener() {
            @Override
            public void onPacketReceived(String packet) {
                if (Util.getJsonDataByField("cmd", packet).equals("8511")) {
                    store("8510", Util.getJsonDataByField("data", packet));
                }
            }
        });
        final NotificationActivity activity = open();
        final RecyclerView list = activity.findViewById(R.id.recyclerviewnotification);
        // The database is empty at the start, so the adapter begins with no items.
        assertEquals(0, list.getAdapter().getItemCount());

        activity.findViewById(R.id.btn_getAllNotifications).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.doYouWantAllNotifications), ((TextView) confirm.findViewById(R.id.tv_dialog_title)).getText().toString());
        // Confirming sends the request and shows a progress dialog, which then becomes the latest
        // dialog.
        confirm.findViewById(R.id.btn_dialog_one).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Waits until all three device notifications are stored and listed; the first request the
        // device received must be the 8511 command with an all-zero time field.
        DeviceLink.waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"8511\",\"data\":\"00-00-00-00-00-00\"}", device.requests.get(0));
        // The event with the latest time sits at the top.
        assertEquals("13 Apr 2017, 12:04 PM", text(card(activity, 0), R.id.tv_date));

        // 181 seconds is one second past the three-minute limit, so the progress dialog must be
        // closed by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertFalse(progress.isShowing());
    }

    @Test
    public void theSyncDialogClosesWhenItsThreeMinutesRunOutAlsoAcrossARotation() {
        ActivityController<NotificationActivity> screen = Robolectric.buildActivity(NotificationActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        screen.get().findViewById(R.id.btn_getAllNotifications).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_one).performClick();
        Dialog before = ShadowDialog.getLatestDialog();
        // 60 of the 180 seconds pass before the rotation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        // Recreating swaps in a new activity, whose progressBar field must show again rather than
        // start hidden.
        screen.recreate();
        Dialog after = ReflectionHelpers.getField(screen.get(), "progressBar");
        assertTrue(after.isShowing());
        // After the rotation, the dialog of the activity that was left must not reappear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse("the left screen's dialog stays closed", before.isShowing());
        // 60 + 2 + 119 = 181 seconds have passed since the sync began, one past the three-minute
        // limit, so the new dialog must now be closed; the limit counts from the first start, not
        // from the rotation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(after.isShowing());

        // A further recreate after the timeout must not reopen the dialog.
        screen.recreate();
        assertFalse(ReflectionHelpers.<Dialog>getField(screen.get(), "progressBar").isShowing());
        screen.pause().stop().destroy();
    }

    /**
     * Builds a payload with fields 01 to 05 in insertion order, which LinkedHashMap keeps; 02
     * takes the number, 03 the detail and 04 the time in the same dash-separated form the stored
     * rows use.
     */
    private static Map<String, String> event(String number, String detail, String time) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("01", "1");
        map.put("02", number);
        map.put("03", detail);
        map.put("04", time);
        map.put("05", "2");
        return map;
    }
}
