/*
 * Test helper that opens SchedulerActivity against a DeviceStandIn over a DeviceLink and waits
 * until a given number of rows is shown. Static helpers put schedules on the device and build day
 * strings, and instance helpers click, read and wait. Access to the device's lists is synchronized
 * on the device object, because the device may answer requests while a test changes them. close
 * destroys the activity before closing the link.
 */
package com.lanretro.aquasmart.activity;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;

/**
 * Test support: the schedule screen opened on a DeviceStandIn over the app's Wi-Fi link, with what a
 * user does on it (click, set the pickers) and reads (rows, toasts, dialog titles).
 */
public class ScheduleScreen implements AutoCloseable {

    public final DeviceStandIn device;
    public final DeviceLink link;
    public final ActivityController<SchedulerActivity> controller;
    public final SchedulerActivity activity;
    public final RecyclerView list;

    /**
     * Waits for the expected row count, so tests begin with the list loaded.
     */
    public ScheduleScreen(DeviceStandIn device, int rows) throws Exception {
        this.device = device;
        link = DeviceLink.open(device);
        controller = Robolectric.buildActivity(SchedulerActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.list_schedule);
        showsRows(rows);
    }

    /** Stores a schedule (fields 01..07) on the device, also while it may be answering a list request. */
    public static Map<String, String> schedule(DeviceStandIn device, String state, int start, int end, String days) {
        Map<String, String> s = new LinkedHashMap<>();
        synchronized (device) {
            // Field order 01 to 07: a fixed 1, a fresh id from nextScheduleId, the state, 0, start
            // and end as minutes since midnight, then the days; "0" + (i + 1) names them, so index
            // 6 gives "07".
            String[] values = {"1", "" + device.nextScheduleId++, state, "0", "" + start, "" + end, days};
            for (int i = 0; i < values.length; i++) s.put("0" + (i + 1), values[i]);
            device.schedules.add(s);
        }
        return s;
    }

    /** Today's digit, Monday 1 to Sunday 7. */
    public static String today() {
        // LocalDate's ISO numbering gives exactly these digits, Monday 1 to Sunday 7.
        return "" + LocalDate.now().getDayOfWeek().getValue();
    }

    public static String notToday() {
        // Removes today's digit from all seven, so on a Wednesday the result is "124567" and the
        // schedule never covers the current day.
        return "1234567".replace(today(), "");
    }

    public void showsRows(int rows) {
        // Both counts are checked because the adapter can hold the items before the RecyclerView
        // has laid out their views, and tests read rows through getChildAt.
        DeviceLink.waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
    }

    public void toast(String text) {
        DeviceLink.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    public View view(int id) {
        return activity.findViewById(id);
    }

    public void click(View view) {
        view.performClick();
        // A condition that is already true makes DeviceLink.waitFor pass through its waiting once
        // after every click.
        DeviceLink.waitFor(() -> true);
    }

    public void click(int id) {
        click(view(id));
    }

    public void selectRow(int index) {
        click(list.getChildAt(index));
    }

    /** The latest dialog, checked by its title. */
    public Dialog dialog(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, text(dialog.getWindow().getDecorView(), R.id.tv_dialog_title));
        return dialog;
    }

    public void setTimes(int start, int end) {
        TimePicker from = (TimePicker) view(R.id.start_picker), to = (TimePicker) view(R.id.end_picker);
        // Minutes since midnight are split into hour and minute, so 510 gives 8:30.
        from.setHour(start / 60);
        from.setMinute(start % 60);
        to.setHour(end / 60);
        to.setMinute(end % 60);
    }

    /** The 7004 requests the device has received. */
    public long saves() {
        synchronized (device) {
            // Counts requests in which the 7004 command string appears anywhere.
            return device.requests.stream().filter(r -> r.contains("\"7004\"")).count();
        }
    }

    @Override
    public void close() throws Exception {
        controller.pause().stop().destroy();
        link.close();
    }
}
