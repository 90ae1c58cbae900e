package com.lanretro.aquasmart.activity;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.Screenshot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The schedule jobs, run as a user would against the device stand-in over the app's Wi-Fi link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SchedulerActivityTest {

    private DeviceLink link;
    private ActivityController<SchedulerActivity> controller;
    private SchedulerActivity activity;
    private RecyclerView list;

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (link != null) link.close();
    }

    /** A stored schedule 01..07; days exclude today unless asked, so it is not running now. */
    static Map<String, String> schedule(DeviceStandIn device, String state, int start, int end, String days) {
        Map<String, String> s = new LinkedHashMap<>();
        String[] values = {"1", "" + device.nextScheduleId++, state, "0", "" + start, "" + end, days};
        for (int i = 0; i < values.length; i++) s.put("0" + (i + 1), values[i]);
        device.schedules.add(s);
        return s;
    }

    static String notToday() {
        return "1234567".replace("" + LocalDate.now().getDayOfWeek().getValue(), "");
    }

    private void open(DeviceStandIn device, int rows) throws Exception {
        link = DeviceLink.open(device);
        controller = Robolectric.buildActivity(SchedulerActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.list_schedule);
        showsRows(rows);
    }

    private void showsRows(int rows) {
        DeviceLink.waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
    }

    private void toast(String text) {
        DeviceLink.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        DeviceLink.waitFor(() -> true);
    }

    private Dialog dialog(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, text(dialog.getWindow().getDecorView(), R.id.tv_dialog_title));
        return dialog;
    }

    private void setTimes(int start, int end) {
        TimePicker from = activity.findViewById(R.id.start_picker), to = activity.findViewById(R.id.end_picker);
        from.setHour(start / 60);
        from.setMinute(start % 60);
        to.setHour(end / 60);
        to.setMinute(end % 60);
    }

    @Test
    public void listShowsTheDeviceSchedulesOrNoData() throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        open(device, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals("No Data", text(activity.findViewById(android.R.id.content), R.id.empty));
        assertEquals("Schedules", activity.getSupportActionBar().getTitle());

        schedule(device, "1", 240, 300, "12345");
        schedule(device, "2", 615, 1439, "67");
        controller.pause().resume();
        showsRows(2);
        Screenshot.save(activity, "schedule_list");
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        View second = list.getChildAt(1);
        assertEquals("2", text(second, R.id.col_1));
        assertEquals("10 : 15", text(second, R.id.col_21));
        assertEquals("23 : 59", text(second, R.id.col_22));
        assertTrue(((ToggleButton) list.getChildAt(0).findViewById(R.id.col_3)).isChecked());
        assertTrue(!((ToggleButton) second.findViewById(R.id.col_3)).isChecked());
    }

    @Test
    public void selectingARowHighlightsItAndPickingItAgainClearsIt() throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        schedule(device, "1", 240, 300, notToday());
        schedule(device, "1", 600, 720, notToday());
        open(device, 2);
        click(R.id.edit);
        toast("Please select schedule for edit");

        list.getChildAt(1).performClick();
        DeviceLink.waitFor(() -> true);
        Screenshot.save(activity, "schedule_selected");
        assertEquals(activity.getResources().getColor(R.color.blue_tabhost), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertEquals(activity.getResources().getColor(R.color.blue_light), ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        assertEquals(R.drawable.editfaded, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.edit)).getDrawable()).getCreatedFromResId());

        list.getChildAt(1).performClick();
        DeviceLink.waitFor(() -> true);
        assertEquals(activity.getResources().getColor(R.color.blue_light), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertEquals(R.drawable.deletebutton_deactive, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.delete)).getDrawable()).getCreatedFromResId());
        click(R.id.delete);
        toast("Please select schedule for delete");
    }

    @Test
    public void createSendsTheScheduleAndReturnsToTheListUpToThree() throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        schedule(device, "1", 240, 300, "12345");
        open(device, 1);
        click(R.id.btn_create);
        assertEquals("Create Schedule", activity.getSupportActionBar().getTitle());
        for (int day : new int[]{R.id.tb_tue, R.id.tb_thu, R.id.tb_fri, R.id.tb_sat}) click(day);
        setTimes(8 * 60 + 30, 9 * 60);
        Screenshot.save(activity, "schedule_create");
        click(R.id.btn_save);

        toast("Schedule is Successfully Created");
        showsRows(2);
        Map<String, String> created = device.schedules.get(1);
        assertEquals("[1, 2, 1, 0, 510, 540, 137]", created.values().toString());
        assertEquals("Schedules", activity.getSupportActionBar().getTitle());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        schedule(device, "1", 1000, 1100, "7");
        controller.pause().resume();
        showsRows(3);
        click(R.id.btn_create);
        toast("Schedule Limit Reached");
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void editOpensTheSelectedScheduleAndSavesIt() throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        schedule(device, "1", 240, 300, "12345");
        Map<String, String> stored = schedule(device, "1", 600, 720, "26");
        stored.put("04", "1");
        open(device, 2);
        list.getChildAt(1).performClick();
        click(R.id.edit);

        assertEquals("Edit Schedule", activity.getSupportActionBar().getTitle());
        TimePicker from = activity.findViewById(R.id.start_picker), to = activity.findViewById(R.id.end_picker);
        assertEquals("10:0-12:0", from.getHour() + ":" + from.getMinute() + "-" + to.getHour() + ":" + to.getMinute());
        assertTrue(((ToggleButton) activity.findViewById(R.id.tb_tue)).isChecked());
        assertTrue(!((ToggleButton) activity.findViewById(R.id.tb_mon)).isChecked());
        assertTrue(((ToggleButton) activity.findViewById(R.id.tb_sat)).isChecked());
        Screenshot.save(activity, "schedule_edit");
        to.setHour(13);
        click(R.id.btn_save);

        toast("Schedule is Successfully edited");
        assertEquals("[1, 2, 1, 1, 600, 780, 26]", stored.values().toString());
        DeviceLink.waitFor(() -> "13 : 00".equals(text(list.getChildAt(1), R.id.col_22)));
        assertEquals("Schedules", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void theRowToggleDisablesAndEnablesTheSchedule() throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        Map<String, String> stored = schedule(device, "1", 240, 300, notToday());
        open(device, 1);
        list.getChildAt(0).performClick();
        list.getChildAt(0).findViewById(R.id.col_3).performClick();
        toast("Schedule is disabled");
        assertEquals("2", stored.get("03"));
        DeviceLink.waitFor(() -> !((ToggleButton) list.getChildAt(0).findViewById(R.id.col_3)).isChecked());
        click(R.id.edit);
        toast("Please select schedule for edit");

        list.getChildAt(0).findViewById(R.id.col_3).performClick();
        toast("Schedule is Enabled");
        assertEquals("1", stored.get("03"));
    }

    @Test
    public void deleteAsksFirstAndRemovesTheSchedule() throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        schedule(device, "1", 240, 300, notToday());
        open(device, 1);
        list.getChildAt(0).performClick();
        click(R.id.delete);
        Screenshot.save(dialog("Delete Schedule").getWindow().getDecorView(), "schedule_delete");
        ((Button) dialog("Delete Schedule").findViewById(R.id.btn_dialog_two)).performClick();
        Thread.sleep(300);
        assertEquals(1, device.schedules.size());

        click(R.id.delete);
        ((Button) dialog("Delete Schedule").findViewById(R.id.btn_dialog_one)).performClick();
        toast("Schedule is deleted");
        DeviceLink.waitFor(() -> "No Data".equals(text(activity.findViewById(android.R.id.content), R.id.empty)) && activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertTrue(device.schedules.isEmpty());
    }
}
