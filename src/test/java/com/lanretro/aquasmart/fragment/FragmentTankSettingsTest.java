/*
 * Tests FragmentTankSettings, opened in SettingsHost with the preferences the main screen would
 * have saved and a device reached through DeviceLink. The screen shows tank names and volumes, a
 * count of three or four sensors with seek bars for their positions, and two radio columns marking
 * the suction and presence sensors. The radio columns are filled from the device's 8533 reply.
 * Saving asks for confirmation, then sends 8501 and 8532 requests, and the screen closes once both
 * replies match. The tests check what the device stored, the toasts and preferences that follow,
 * and that refused input sends no 8501.
 */
package com.lanretro.aquasmart.fragment;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentTankSettingsTest {

    /**
     * Radio buttons of the two mode columns, ordered from the top row to the bottom row.
     */
    private static final int[] SUCTION = {R.id.checkbox_sensor1, R.id.checkbox_sensor2, R.id.checkbox_sensor3, R.id.checkbox_sensor4};
    private static final int[] PRESENCE = {R.id.checkbox_sensor1_presence, R.id.checkbox_sensor2_presence,
            R.id.checkbox_sensor3_presence, R.id.checkbox_sensor4_presence};

    private DeviceStandIn device = new DeviceStandIn();
    private DeviceLink link;
    private SettingsHost host;

    @After
    public void close() throws Exception {
        link.close();
    }

    /** Links to the device, stores what the main screen would have read and opens Tank Settings. */
    private void open(int tanks, String volumes, int sensors) throws Exception {
        link = DeviceLink.open(device);
        host = Robolectric.buildActivity(SettingsHost.class).setup().get();
        AquaSmartPreference preference = AquaSmartPreference.getInstance(host);
        // Names are padded to ten characters, as the device stores them. The tank 2 name is "0"
        // when there is one tank, the same value a removal leaves behind.
        preference.setNoOfTank("" + tanks);
        preference.setTank1Name("Tank1     ");
        preference.setTank1Volume(volumes);
        preference.setTank2Name(tanks == 2 ? "Tank2     " : "0");
        preference.setTank2Volume(volumes);
        preference.setEnd_Sensor("" + sensors);
        // Positions are percentages joined by "-", bottom sensor first.
        preference.setSensors_Position(sensors == 4 ? "25-50-75-100" : "35-70-100");
        reopen();
    }

    /** Opens Tank Settings over the list and waits until the 8533 reply has set the mode columns. */
    private void reopen() {
        host.open(new FragmentTankSettings());
        // The mode columns stay hidden until the 8533 reply arrives, so their visibility marks the
        // end of loading.
        DeviceLink.waitFor(() -> host.findViewById(R.id.tv_water_suction_mode).getVisibility() == View.VISIBLE);
    }

    private void type(int id, String text) {
        ((EditText) host.findViewById(id)).setText(text);
    }

    private void select(int spinner, int position) {
        ((Spinner) host.findViewById(spinner)).setSelection(position);
        DeviceLink.waitFor(() -> true);
    }

    private void save() {
        host.findViewById(R.id.btn_save).performClick();
        // Save opens a confirmation dialog, and nothing is sent until its positive button is
        // pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DeviceLink.waitFor(() -> true);
    }

    /** The screen closes once both save replies have matched; a re-read may still be on its way. */
    private void saveAndWaitForTheList() {
        // Counts are taken before saving, so the wait below needs a new 8501 and a new 8532 rather
        // than requests from earlier saves.
        final int tanks = received("8501");
        final int sensors = received("8532");
        save();
        DeviceLink.waitFor(() -> !(host.shown() instanceof FragmentTankSettings)
                && received("8501") > tanks && received("8532") > sensors);
        // Taking and dropping the device's lock makes this wait until the device finishes the
        // request it is handling.
        synchronized (device) {
            // the device has finished the state change of its last request
        }
    }

    /** The two save requests go out on their own threads, so either reply may be the later one. */
    private static boolean saidConfigured() {
        return ShadowToast.showedToast("Tank configured successfully") || ShadowToast.showedToast("Tank Settings configured successfully");
    }

    private int received(String cmd) {
        int count = 0;
        // Works on a copy, because requests can be added from other threads while this loop is
        // counting.
        for (String request : new ArrayList<>(device.requests)) {
            // Matches the whole cmd key and value, so digits that only appear inside data fields
            // aren't counted.
            if (request.contains("\"cmd\":\"" + cmd + "\"")) count++;
        }
        return count;
    }

    /** The checked row (1 top to 4 bottom) of a mode column, 0 if none; fails if more than one. */
    private int checkedRow(int[] column) {
        int row = 0;
        for (int i = 0; i < column.length; i++) {
            if (((RadioButton) host.findViewById(column[i])).isChecked()) {
                // A second checked button in the same column fails here.
                assertEquals("one row only", 0, row);
                row = i + 1;
            }
        }
        return row;
    }

    /** Drops a sensor's seek bar at a value as the user's drag would end. */
    private void drag(int bar, int value) {
        SeekBar seekBar = (SeekBar) host.findViewById(bar);
        seekBar.setProgress(value);
        // setProgress alone does not report the end of a drag, so the bar's own listener gets
        // onStopTrackingTouch called directly. The snapping and gap checks below follow from that
        // call.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    private String percents() {
        // Labels run top to bottom. Sensor 1 is the top bar.
        return ((TextView) host.findViewById(R.id.tv_sensor1)).getText() + " " + ((TextView) host.findViewById(R.id.tv_sensor2)).getText()
                + " " + ((TextView) host.findViewById(R.id.tv_sensor3)).getText() + " " + ((TextView) host.findViewById(R.id.tv_sensor4)).getText();
    }

    @Test
    public void theDeviceSensorModesAreShownOnTheirRows() throws Exception {
        device.configure(2);
        open(2, "1000", 4);
        // Rows count from the top and device indices from the bottom sensor, so row = sensor count
        // + 1 − index. With four sensors, row 4 is index 1 and row 3 is index 2.
        assertEquals(4, checkedRow(SUCTION));
        assertEquals(3, checkedRow(PRESENCE));
        assertEquals(View.VISIBLE, host.findViewById(R.id.rel_lay_tank2_setting).getVisibility());
        // The name is shown without its ten-character padding.
        assertEquals("Tank2", ((EditText) host.findViewById(R.id.et_tank2_name)).getText().toString());
        // The stored 25-50-75-100 is shown top first.
        assertEquals("100% 75% 50% 25%", percents());

        // the top sensor of four (index 4) is row 1, in both columns
        device.suctionSensor = "4";
        device.presenceSensor = "3";
        reopen();
        assertEquals(1, checkedRow(SUCTION));
        assertEquals(2, checkedRow(PRESENCE));

        // three sensors: index 1 is the bottom row 3
        host.getSupportFragmentManager().popBackStackImmediate();
        AquaSmartPreference.getInstance(host).setEnd_Sensor("3");
        AquaSmartPreference.getInstance(host).setSensors_Position("35-70-100");
        device.suctionSensor = "1";
        device.presenceSensor = "2";
        reopen();
        // With three sensors the fourth row is hidden, and by the same formula index 1 is row 3
        // and index 2 is row 2.
        assertEquals(View.GONE, host.findViewById(R.id.tr_sensor4).getVisibility());
        assertEquals(3, checkedRow(SUCTION));
        assertEquals(2, checkedRow(PRESENCE));
    }

    @Test
    public void oneTankIsSavedAndTheScreenGoesBackToTheList() throws Exception {
        device.configure(1);
        open(1, "1000", 4);
        type(R.id.et_tank1_name, "Sump");
        type(R.id.et_tank1_vol, "750");
        saveAndWaitForTheList();

        // The name is padded to ten characters. The missing field 12 shows that no second tank was
        // sent.
        assertEquals("Sump      ", device.tankSettings.get("03"));
        assertEquals("750", device.tankSettings.get("04"));
        assertFalse(device.tankSettings.containsKey("12"));
        assertTrue(saidConfigured());
        assertEquals("Sump      ", AquaSmartPreference.getInstance(host).getTank1Name(""));
    }

    @Test
    public void twoTanksAreSaved() throws Exception {
        device.configure(1);
        open(1, "1000", 4);
        // Spinner position 1 selects two tanks, which makes tank 2's fields appear.
        select(R.id.spin_no_tanks, 1);
        type(R.id.et_tank2_name, "Roof");
        type(R.id.et_tank2_vol, "500");
        saveAndWaitForTheList();

        Map<String, String> saved = device.tankSettings;
        assertEquals("Roof      ", saved.get("12"));
        assertEquals("500", saved.get("13"));
        // Field 10 carries the sensor positions from the preferences unchanged.
        assertEquals("25-50-75-100", saved.get("10"));
        assertTrue(saidConfigured());
    }

    @Test
    public void tank2IsRemoved() throws Exception {
        device.configure(2);
        device.tankSettings.put("04", "0");
        device.tankSettings.put("13", "0");
        open(2, "0", 4);
        // After a removal the save sends one tank. The device drops field 12, and the preferences
        // end with tank count 1 and a tank 2 name of "0".
        host.findViewById(R.id.btn_tank_remove).performClick();
        saveAndWaitForTheList();

        assertFalse(device.tankSettings.containsKey("12"));
        assertTrue(ShadowToast.showedToast("Tank removed successfully"));
        assertEquals("1", AquaSmartPreference.getInstance(host).getNoOfTank(""));
        assertEquals("0", AquaSmartPreference.getInstance(host).getTank2Name(""));
    }

    @Test
    public void savedRowsBecomeDeviceSensorIndices() throws Exception {
        device.configure(1);
        open(1, "1000", 4);
        // Spinner position 0 selects three sensors. The top three labels then show 100%, 70% and
        // 35%, and no suction row is checked.
        select(R.id.sp_no_of_sensors, 0);
        assertEquals("100% 70% 35%", percents().substring(0, 12));
        assertEquals(0, checkedRow(SUCTION));
        // With three sensors, row 2 is index 3 + 1 − 2 = 2 and row 3 is index 1. Field 08 is saved
        // as the count, 3.
        host.findViewById(R.id.checkbox_sensor2).performClick();
        host.findViewById(R.id.checkbox_sensor3_presence).performClick();
        saveAndWaitForTheList();
        assertEquals("2", device.suctionSensor);
        assertEquals("1", device.presenceSensor);
        assertEquals("3", device.tankSettings.get("08"));
        assertEquals("35-70-100", device.tankSettings.get("10"));

        reopen();
        select(R.id.sp_no_of_sensors, 1);
        // With four sensors, row 2 is index 4 + 1 − 2 = 3 and row 4 is index 1.
        host.findViewById(R.id.checkbox_sensor2).performClick();
        host.findViewById(R.id.checkbox_sensor4_presence).performClick();
        saveAndWaitForTheList();
        assertEquals("3", device.suctionSensor);
        assertEquals("1", device.presenceSensor);
        assertEquals("25-50-75-100", device.tankSettings.get("10"));
    }

    @Test
    public void sensorPositionsSnapToFivesAndKeepTheirGaps() throws Exception {
        device.configure(1);
        open(1, "1000", 4);
        // Sensor 3 dropped at 47 is set to 45.
        drag(R.id.discrete_sensor3, 47);
        assertEquals("100% 75% 45% 25%", percents());
        // Sensor 3 at 20 would sit below sensor 4 at 25, so sensor 4 moves to 15, five below it.
        drag(R.id.discrete_sensor3, 20);
        assertEquals("100% 75% 20% 15%", percents());
        // Sensor 2 at 100 would reach the top sensor, so it stops five lower, at 95.
        drag(R.id.discrete_sensor2, 100);
        assertEquals("100% 95% 20% 15%", percents());
        // The top sensor can't go below 15, because three gaps of 5 must fit under it. So 12
        // becomes 15, the others become 10, 5 and 0, and a toast explains the limit.
        drag(R.id.discrete_sensor1, 12);
        assertEquals("15% 10% 5% 0%", percents());
        assertEquals("Can't set Sensor 4 less than 15%", ShadowToast.getTextOfLatestToast());

        saveAndWaitForTheList();
        // The positions are saved bottom first.
        assertEquals("0-5-10-15", device.tankSettings.get("10"));
    }

    @Test
    public void namesAndVolumesAreCheckedBeforeAnythingIsSent() throws Exception {
        device.configure(2);
        open(2, "1000", 4);
        // A blank name is refused. "Sump" and "sump " are treated as the same name, and a volume
        // of 0 is refused.
        type(R.id.et_tank1_name, " ");
        save();
        assertEquals("Please enter the name of tank", ShadowToast.getTextOfLatestToast());
        type(R.id.et_tank1_name, "Sump");
        type(R.id.et_tank2_name, "sump ");
        save();
        assertEquals("Please enter unique name of tanks", ShadowToast.getTextOfLatestToast());
        type(R.id.et_tank2_name, "Roof");
        type(R.id.et_tank2_vol, "0");
        save();
        assertEquals("Please enter the volume greater than 0 of tank", ShadowToast.getTextOfLatestToast());

        // None of the refused saves sent an 8501.
        for (String request : device.requests) {
            assertFalse(request, request.contains("8501"));
        }
    }
}
