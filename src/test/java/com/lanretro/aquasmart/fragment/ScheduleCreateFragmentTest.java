/*
 * Exercises the schedule create and edit form through ScheduleScreen against a DeviceStandIn. Each
 * test seeds schedules with ScheduleScreen.schedule and opens a screen expecting that many rows.
 * It then drives the buttons and reads the device's schedules list afterwards. Refused saves are
 * counted with screen.saves(), which must stay 0 until a valid save goes through. The screen is
 * closed after each test.
 */
package com.lanretro.aquasmart.fragment;

import android.widget.ToggleButton;

import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.activity.ScheduleScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.DeviceStandIn;

import static com.lanretro.aquasmart.activity.ScheduleScreen.schedule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The checks the form makes before it sends a schedule, and the day string it sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleCreateFragmentTest {

    private static final String OVERLAP = "Schedule Overlaps, Please delete or edit the existing schedule";
    private final DeviceStandIn device = new DeviceStandIn();
    private ScheduleScreen screen;

    @After
    public void tearDown() throws Exception {
        if (screen != null) screen.close();
    }

    /**
     * Sets start and end in minutes of the day, clicks save, and waits for the given toast.
     */
    private void save(int start, int end, String expected) {
        screen.setTimes(start, end);
        screen.click(R.id.btn_save);
        screen.toast(expected);
    }

    @Test
    public void createRefusesNoDaysAnEmptyRangeAndOverlapsBeforeSending() throws Exception {
        schedule(device, "1", 600, 720, "1");
        screen = new ScheduleScreen(device, 1);
        screen.click(R.id.btn_create);
        // Toggles every day button once, leaving no day selected for the next save.
        for (int day : new int[]{R.id.tb_mon, R.id.tb_tue, R.id.tb_wed, R.id.tb_thu, R.id.tb_fri, R.id.tb_sat, R.id.tb_sun}) screen.click(day);
        save(800, 900, "Please select days");
        // From here on only Sunday is selected.
        screen.click(R.id.tb_sun);
        // An equal start and end is refused just like a reversed range.
        save(800, 800, "End time must be greater than Start Time");
        save(900, 800, "End time must be greater than Start Time");
        // overlaps ignore the days: the existing one is Monday only, the new one Sunday only
        save(660, 800, OVERLAP);
        // Overlap cases against the existing 600–720 window: starting inside it (660), ending one
        // minute into it (601), and enclosing it (540–800).
        save(540, 601, OVERLAP);
        save(540, 800, OVERLAP);
        // None of the refused attempts reached the device.
        assertEquals(0, screen.saves());

        // Starting exactly at the existing end, 720, is accepted, so windows that only touch do
        // not overlap.
        save(720, 800, "Schedule is Successfully Created");
        // The last value is the day string: Sunday alone gives "7".
        assertEquals("[1, 2, 1, 0, 720, 800, 7]", device.schedules.get(1).values().toString());
    }

    @Test
    public void editSkipsTheEditedScheduleButNotTheOthers() throws Exception {
        schedule(device, "1", 240, 300, "1");
        // Kept so the test can check that the edit rewrites this same record.
        Map<String, String> edited = schedule(device, "1", 600, 720, "2");
        screen = new ScheduleScreen(device, 2);
        // Row 1 is the second schedule, the 600–720 one being edited.
        screen.selectRow(1);
        screen.click(R.id.edit);
        // Both ranges overlap the 240–300 schedule and are refused. The later 610–700 save shows
        // that the edited schedule's own window is left out of the check.
        save(280, 700, OVERLAP);
        save(200, 700, OVERLAP);
        assertEquals(0, screen.saves());

        save(610, 700, "Schedule is Successfully edited");
        // The day string "2" is kept from the original record.
        assertEquals("[1, 2, 1, 0, 610, 700, 2]", edited.values().toString());
    }

    @Test
    public void weekdaysSendMondayToFridayWithTheWeekendLocked() throws Exception {
        screen = new ScheduleScreen(device, 0);
        screen.click(R.id.btn_create);
        // Weekdays mode checks Monday to Friday and leaves Saturday unchecked and unclickable.
        screen.click(R.id.rb_weekdays);
        ToggleButton saturday = (ToggleButton) screen.view(R.id.tb_sat);
        assertTrue(!saturday.isChecked() && !saturday.isClickable() && ((ToggleButton) screen.view(R.id.tb_fri)).isChecked());

        save(60, 120, "Schedule is Successfully Created");
        // Key "07" holds the day string, and Monday to Friday gives "12345".
        assertEquals("12345", device.schedules.get(0).get("07"));
    }
}
