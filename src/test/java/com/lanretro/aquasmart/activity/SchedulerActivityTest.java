/*
 * Robolectric tests of the schedule screen, driven through ScheduleScreen: each test puts
 * schedules on a DeviceStandIn, opens the screen with the expected number of rows, and acts as a
 * user does. They cover the list and its empty state, row selection with the edit and delete
 * buttons, creating and editing through the form fragment, the per-row on/off toggle and the
 * delete confirmation. Each checks both what is drawn and what the device stored.
 */
package com.lanretro.aquasmart.activity;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.Screenshot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import standin.DeviceStandIn;

import static com.lanretro.aquasmart.activity.ScheduleScreen.notToday;
import static com.lanretro.aquasmart.activity.ScheduleScreen.schedule;
import static com.lanretro.aquasmart.activity.ScheduleScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The schedule screen, used as a user would against the device stand-in over the app's Wi-Fi link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SchedulerActivityTest {

    private final DeviceStandIn device = new DeviceStandIn();
    /**
     * Stays null when a test fails before opening the screen, which tearDown allows for.
     */
    private ScheduleScreen screen;

    @After
    public void tearDown() throws Exception {
        if (screen != null) screen.close();
    }

    /**
     * Rows are painted with ColorDrawable backgrounds, so the colour tells the selected row from
     * the others.
     */
    private int background(int row) {
        return ((ColorDrawable) screen.list.getChildAt(row).getBackground()).getColor();
    }

    private int icon(int id) {
        // Reads the drawable resource the button was last set from, which shows whether edit or
        // delete is active.
        return shadowOf(((ImageView) screen.view(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean isOn(int row) {
        // col_3 holds the toggle: checked for state 1, unchecked for state 2.
        return ((ToggleButton) screen.list.getChildAt(row).findViewById(R.id.col_3)).isChecked();
    }

    @Test
    public void listShowsTheDeviceSchedulesOrNoData() throws Exception {
        schedule(device, "1", 240, 300, "12345");
        schedule(device, "2", 615, 1439, "67");
        screen = new ScheduleScreen(device, 2);
        Screenshot.save(screen.activity, "schedule_list");
        assertEquals("Schedules", screen.title());
        assertEquals(View.GONE, screen.view(R.id.empty).getVisibility());
        View second = screen.list.getChildAt(1);
        // 615 minutes is 10:15 and 1439 is 23:59, shown with spaced colons after the row's number.
        assertEquals("2 10 : 15 23 : 59", text(second, R.id.col_1) + " " + text(second, R.id.col_21) + " " + text(second, R.id.col_22));
        assertTrue(isOn(0) && !isOn(1));

        synchronized (device) {
            device.schedules.clear();
        }
        // Pausing and resuming reloads from the device, which now has no schedules, so the list
        // hides and the empty text shows.
        screen.controller.pause().resume();
        DeviceLink.waitFor(() -> screen.view(R.id.list_schedule).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.view(R.id.empty).getVisibility());
        assertEquals("No Data", text(screen.view(android.R.id.content), R.id.empty));
    }

    @Test
    public void selectingARowHighlightsItAndPickingItAgainClearsIt() throws Exception {
        schedule(device, "1", 240, 300, notToday());
        schedule(device, "1", 600, 720, notToday());
        screen = new ScheduleScreen(device, 2);
        // Without a selection, edit only answers with a toast.
        screen.click(R.id.edit);
        screen.toast("Please select schedule for edit");

        screen.selectRow(1);
        Screenshot.save(screen.activity, "schedule_selected");
        int selected = screen.activity.getResources().getColor(R.color.blue_tabhost), plain = screen.activity.getResources().getColor(R.color.blue_light);
        // Selecting row 1 colours it blue_tabhost while row 0 keeps blue_light.
        assertTrue(background(1) == selected && background(0) == plain);
        assertEquals(R.drawable.editfaded, icon(R.id.edit));

        // A second tap on the same row clears the selection, and delete falls back to its inactive
        // icon and a toast.
        screen.selectRow(1);
        assertEquals(plain, background(1));
        assertEquals(R.drawable.deletebutton_deactive, icon(R.id.delete));
        screen.click(R.id.delete);
        screen.toast("Please select schedule for delete");
    }

    @Test
    public void createSendsTheScheduleAndReturnsToTheListUpToThree() throws Exception {
        schedule(device, "1", 240, 300, "12345");
        screen = new ScheduleScreen(device, 1);
        screen.click(R.id.btn_create);
        assertEquals("Create Schedule", screen.title());
        // Back from the form returns to the list without finishing the activity, and the form's
        // save button is gone.
        screen.activity.onBackPressed();
        DeviceLink.waitFor(() -> "Schedules".equals(screen.title()));
        assertTrue(!screen.activity.isFinishing() && screen.view(R.id.btn_save) == null);

        screen.click(R.id.btn_create);
        for (int day : new int[]{R.id.tb_tue, R.id.tb_thu, R.id.tb_fri, R.id.tb_sat}) screen.click(day);
        // 8 × 60 + 30 = 510 and 9 × 60 = 540 are the minutes the device must receive.
        screen.setTimes(8 * 60 + 30, 9 * 60);
        Screenshot.save(screen.activity, "schedule_create");
        screen.click(R.id.btn_save);

        screen.toast("Schedule is Successfully Created");
        screen.showsRows(2);
        // The new schedule is the device's second entry, listed in field order 01 to 07.
        assertEquals("[1, 2, 1, 0, 510, 540, 137]", device.schedules.get(1).values().toString());
        assertEquals("Schedules", screen.title());
        // Saving pops the form, so the back stack is empty again.
        assertEquals(0, screen.activity.getSupportFragmentManager().getBackStackEntryCount());

        // A third schedule added on the device side shows after a pause and resume; with three
        // rows, create refuses with a toast and pushes no form.
        schedule(device, "1", 1000, 1100, "7");
        screen.controller.pause().resume();
        screen.showsRows(3);
        screen.click(R.id.btn_create);
        screen.toast("Schedule Limit Reached");
        assertEquals(0, screen.activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void editOpensTheSelectedScheduleAndSavesIt() throws Exception {
        schedule(device, "1", 240, 300, "12345");
        Map<String, String> stored = schedule(device, "1", 600, 720, "26");
        // The returned map is the same one held in the device's list, so field 04 is changed in
        // place and must survive the edit.
        stored.put("04", "1");
        screen = new ScheduleScreen(device, 2);
        screen.selectRow(1);
        screen.click(R.id.edit);

        assertEquals("Edit Schedule", screen.title());
        TimePicker from = (TimePicker) screen.view(R.id.start_picker), to = (TimePicker) screen.view(R.id.end_picker);
        // 600 and 720 minutes load as 10:0 and 12:0; days "26" check Tuesday and Saturday and
        // leave Monday, digit 1, off.
        assertEquals("10:0-12:0", from.getHour() + ":" + from.getMinute() + "-" + to.getHour() + ":" + to.getMinute());
        assertTrue(((ToggleButton) screen.view(R.id.tb_tue)).isChecked() && ((ToggleButton) screen.view(R.id.tb_sat)).isChecked());
        assertTrue(!((ToggleButton) screen.view(R.id.tb_mon)).isChecked());
        Screenshot.save(screen.activity, "schedule_edit");
        to.setHour(13);
        screen.click(R.id.btn_save);

        screen.toast("Schedule is Successfully edited");
        // Only the end changed, to 13 × 60 = 780, and field 04 is still 1.
        assertEquals("[1, 2, 1, 1, 600, 780, 26]", stored.values().toString());
        DeviceLink.waitFor(() -> "13 : 00".equals(text(screen.list.getChildAt(1), R.id.col_22)));
        assertEquals("Schedules", screen.title());
    }

    @Test
    public void theRowToggleDisablesAndEnablesTheSchedule() throws Exception {
        Map<String, String> stored = schedule(device, "1", 240, 300, notToday());
        screen = new ScheduleScreen(device, 1);
        screen.selectRow(0);
        // The block holds the device's lock, as schedule and saves do, so the row tap below
        // happens before the device answers the toggle.
        synchronized (device) {
            screen.click(screen.list.getChildAt(0).findViewById(R.id.col_3));
            // a tap on the row before the device answers redraws the row as toggled
            screen.selectRow(0);
            assertTrue(!isOn(0));
        }
        screen.toast("Schedule is disabled");
        // Disabling sets state 2 in the device's copy.
        assertEquals("2", stored.get("03"));
        DeviceLink.waitFor(() -> !isOn(0));
        // the refreshed list holds no selection, so edit cannot act on the old copy
        screen.click(R.id.edit);
        screen.toast("Please select schedule for edit");

        // Tapping the toggle again sends state 1.
        screen.click(screen.list.getChildAt(0).findViewById(R.id.col_3));
        screen.toast("Schedule is Enabled");
        assertEquals("1", stored.get("03"));
    }

    @Test
    public void deleteAsksFirstAndRemovesTheSchedule() throws Exception {
        schedule(device, "1", 240, 300, notToday());
        screen = new ScheduleScreen(device, 1);
        screen.selectRow(0);
        screen.click(R.id.delete);
        Screenshot.save(screen.dialog("Delete Schedule").getWindow().getDecorView(), "schedule_delete");
        screen.click(screen.dialog("Delete Schedule").findViewById(R.id.btn_dialog_two));
        // The cancel must send no 7004 request; the short sleep gives any request that was sent
        // time to arrive before the count.
        Thread.sleep(300);
        assertEquals(0, screen.saves());

        screen.click(R.id.delete);
        // btn_dialog_one confirms, so the device's list empties and the screen shows its empty
        // view.
        screen.click(screen.dialog("Delete Schedule").findViewById(R.id.btn_dialog_one));
        screen.toast("Schedule is deleted");
        DeviceLink.waitFor(() -> screen.view(R.id.empty).getVisibility() == View.VISIBLE);
        assertTrue(device.schedules.isEmpty());
    }
}
