/*
 * Checks that TimeSettingFragment shows the device clock and sets it to the phone's time. The
 * device clock is put three days behind before the fragment opens, and the shown text is compared
 * with that date. The set button is then pressed, and the test waits for the toast, an offset
 * under a minute, and today's date in the text.
 */
package com.lanretro.aquasmart.fragment;

import android.widget.TextView;

import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TimeSettingFragmentTest {

    private DeviceLink link;

    @After
    public void tearDown() throws Exception {
        link.close();
    }

    @Test
    public void theDeviceTimeShowsAndIsSetToThePhoneTime() throws Exception {
        link = DeviceLink.open();
        // Three days in milliseconds, negative so the device runs behind the phone: -259,200,000.
        link.device.clockOffsetMs = -3L * 24 * 3600 * 1000;
        SettingsHost host = SettingsHost.show(new TimeSettingFragment(), null);
        TextView deviceTime = (TextView) host.findViewById(R.id.tv_device_time);
        // Expected date prefix of the shown device time, in the same dd-MM-yy pattern the
        // fragment's text is checked against.
        String threeDaysAgo = new SimpleDateFormat("dd-MM-yy").format(new Date(System.currentTimeMillis() + link.device.clockOffsetMs));
        DeviceLink.waitFor(() -> deviceTime.length() > 0);
        assertEquals("Time Settings", host.getTitle().toString());
        // The text must begin with the date followed by a space; the message shows the actual text
        // on failure.
        assertTrue(deviceTime.getText().toString(), deviceTime.getText().toString().startsWith(threeDaysAgo + " "));
        assertTrue(deviceTime.getText().toString().endsWith(" GMT+0530"));

        host.findViewById(R.id.btn_set_time).performClick();

        DeviceLink.waitFor(() -> "Device time updated".equals(ShadowToast.getTextOfLatestToast()));
        // Setting the time brings the device offset back to within a minute of the phone.
        assertTrue(Math.abs(link.device.clockOffsetMs) < 60000);
        String today = new SimpleDateFormat("dd-MM-yy").format(new Date());
        DeviceLink.waitFor(() -> deviceTime.getText().toString().startsWith(today + " "));
    }
}
