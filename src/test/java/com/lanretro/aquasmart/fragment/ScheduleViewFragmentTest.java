/*
 * Checks how the schedule list decides that a schedule is running now, seen through the dialog
 * titles it shows for delete and edit. It also checks that an error reply to the list request
 * leaves editing disabled. Schedules are seeded on a DeviceStandIn with ScheduleScreen.schedule,
 * using today() and notToday() for day strings, before a screen expecting that many rows opens.
 */
package com.lanretro.aquasmart.fragment;

import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.activity.ScheduleScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalTime;
import java.util.Collections;
import java.util.List;

import standin.DeviceStandIn;

import static com.lanretro.aquasmart.activity.ScheduleScreen.notToday;
import static com.lanretro.aquasmart.activity.ScheduleScreen.schedule;
import static com.lanretro.aquasmart.activity.ScheduleScreen.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * "Running now": today's digit (Monday 1 .. Sunday 7) is in the day string and now lies in the window.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleViewFragmentTest {

    private final DeviceStandIn device = new DeviceStandIn();
    private ScheduleScreen screen;

    @After
    public void tearDown() throws Exception {
        if (screen != null) screen.close();
    }

    /**
     * Selects a row, asks to delete, requires a dialog with this title, and presses its second
     * button. Selecting the same position again afterwards relies on that button leaving the row
     * in place.
     */
    private void deleteAsks(int row, String title) {
        screen.selectRow(row);
        screen.click(R.id.delete);
        screen.click(screen.dialog(title).findViewById(R.id.btn_dialog_two));
        screen.selectRow(row);
    }

    @Test
    public void aScheduleRunsNowOnlyOnAListedDayInsideItsWindow() throws Exception {
        // Current minute of the day, 0 to 1439, the unit the schedule windows use.
        int now = LocalTime.now().toSecondOfDay() / 60;
        // Row 0 covers today, all day, so it is running now.
        schedule(device, "1", 0, 1439, today());
        // Row 1 covers the whole day but on another day, so it is not running.
        schedule(device, "1", 0, 1439, notToday());
        // Row 2 covers today but ends before now; for example, at 09:30 now is 570 and the window
        // is 0–569. At minute 0 the window starts at 1 instead, so it still misses now.
        if (now > 0) schedule(device, "1", 0, now - 1, today());
        else schedule(device, "1", 1, 1439, today());
        screen = new ScheduleScreen(device, 3);

        deleteAsks(1, "Delete Schedule");
        deleteAsks(2, "Delete Schedule");
        // Only the running schedule gets the running title.
        deleteAsks(0, "Delete Running Schedule");

        screen.selectRow(0);
        screen.click(R.id.edit);
        // The first button of the running-edit dialog goes on to the edit form without saving
        // anything.
        screen.click(screen.dialog("Edit Running Schedule").findViewById(R.id.btn_dialog_one));
        assertEquals("Edit Schedule", screen.title());
        assertEquals(0, screen.saves());
    }

    @Test
    public void anErrorReplyToTheListAsksForARetry() throws Exception {
        DeviceStandIn busy = new DeviceStandIn() {
            @Override
            public synchronized List<String> reply(String request) {
                // Answers only the request containing "7009" with an err field; every other
                // request gets the normal reply.
                if (request.contains("\"7009\"")) return Collections.singletonList("{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"7009\",\"err\":\"19\"}");
                return super.reply(request);
            }
        };
        screen = new ScheduleScreen(busy, 0);
        screen.toast("Please retry");
        // Edit and delete stay disabled when the list could not be loaded.
        assertFalse(screen.view(R.id.edit).isEnabled() || screen.view(R.id.delete).isEnabled());
    }
}
