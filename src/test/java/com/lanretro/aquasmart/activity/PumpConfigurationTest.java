/*
 * Robolectric tests of PumpConfiguration, which reads the dry-run and re-run minutes from a
 * DeviceStandIn over a DeviceLink and writes them back on save. Setup seeds the device with 90 and
 * 45 minutes and waits until the re-run picker shows 45, so every test starts after the device's
 * reply has reached both pickers.
 */
package com.lanretro.aquasmart.activity;

import android.content.res.Resources;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PumpConfigurationTest {

    private final DeviceStandIn device = new DeviceStandIn();
    private DeviceLink link;
    private PumpConfiguration screen;
    private TimePicker dryRun;
    private NumberPicker reRun;

    @Before
    public void open() throws Exception {
        device.dryRunMinutes = "90";
        device.reRunMinutes = "45";
        link = DeviceLink.open(device);
        screen = Robolectric.buildActivity(PumpConfiguration.class).setup().get();
        dryRun = (TimePicker) screen.findViewById(R.id.timePickerDryRun);
        reRun = (NumberPicker) screen.findViewById(R.id.numberPickerReRun);
        // The re-run picker is filled from the device asynchronously, and the value 45 confirms
        // the reply arrived.
        DeviceLink.waitFor(() -> reRun.getValue() == 45);
    }

    @After
    public void close() throws Exception {
        link.close();
    }

    private String time() {
        return dryRun.getHour() + ":" + dryRun.getMinute();
    }

    /** One step of the picker's hour or minute wheel, as a swipe makes it (wrapping around). */
    private String step(String wheel, int by) {
        // Looks up the platform's own hour or minute NumberPicker inside the TimePicker by its
        // android resource id.
        NumberPicker picker = (NumberPicker) dryRun.findViewById(Resources.getSystem().getIdentifier(wheel, "id", "android"));
        int old = picker.getValue(), range = picker.getMaxValue() + 1;
        // Adding range before the modulo keeps negative steps in bounds: with value 0, a step of
        // -1 and a max of 23, (0 - 1 + 24) % 24 = 23.
        picker.setValue((old + by + range) % range);
        // setValue alone does not fire the listener, so the test calls it by hand with the old and
        // new values, as a swipe would, which lets the screen snap the time.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, picker.getValue());
        return time();
    }

    @Test
    public void theTimingsAreReadAndSaved() {
        assertEquals("Suction Mode Timing", screen.getSupportActionBar().getTitle());
        // 90 device minutes show as 1 hour 30.
        assertEquals("1:30", time());

        dryRun.setHour(2);
        dryRun.setMinute(15);
        reRun.setValue(60);
        screen.findViewById(R.id.btn_save).performClick();

        DeviceLink.waitFor(() -> screen.isFinishing());
        // 2 hours 15 minutes are sent as 2 × 60 + 15 = 135.
        assertEquals("135", device.dryRunMinutes);
        assertEquals("60", device.reRunMinutes);
        assertEquals("Suction Mode Timings Saved Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dryRunStepsSnapToTheAllowedTimes() {
        // Each step passes through the screen's snapping, so one minute step from 1:30 lands on
        // 1:45 rather than 1:31.
        assertEquals("1:45", step("minute", 1));
        assertEquals("2:0", step("minute", 1));
        assertEquals("2:5", step("minute", 1));
        assertEquals("2:0", step("minute", -1));
        assertEquals("1:45", step("minute", -1));
        assertEquals("0:45", step("hour", -1));
        assertEquals("1:0", step("minute", 1));
        assertEquals("15:0", step("hour", -2));
        assertEquals("0:5", step("hour", 1));
        assertEquals("0:15", step("minute", 1));
    }
}
