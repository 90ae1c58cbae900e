package com.lanretro.aquasmart.activity;

import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class NetWorkSettingActivityTest {

    private DeviceLink link;
    private NetWorkSettingActivity activity;
    private EditText ssid, password;

    @Before
    public void setUp() throws Exception {
        link = DeviceLink.open();
        activity = Robolectric.buildActivity(NetWorkSettingActivity.class).setup().get();
        ssid = (EditText) activity.findViewById(R.id.et_ssid);
        password = (EditText) activity.findViewById(R.id.et_password);
        // The SSID arrives from the device asynchronously, and both tests need it filled before
        // they assert or edit.
        DeviceLink.waitFor(() -> ssid.length() > 0);
    }

    @After
    public void tearDown() throws Exception {
        link.close();
    }

    @Test
    public void theDeviceSettingsShowAndAStationNetworkIsSavedOnDeviceAndPhone() {
        assertEquals(link.device.networkSettings.get("02"), ssid.getText().toString());
        assertEquals(R.id.rb_ap_mode, ((RadioGroup) activity.findViewById(R.id.rg_mode)).getCheckedRadioButtonId());

        ((RadioGroup) activity.findViewById(R.id.rg_mode)).check(R.id.rb_station_mode);
        ssid.setText("HomeRouter");
        password.setText("secret99");
        ((Spinner) activity.findViewById(R.id.sp_encryption)).setSelection(3);
        activity.findViewById(R.id.btn_save).performClick();

        // waitFor runs the looper until the screen finishes, which the test takes as the sign that
        // saving is done.
        DeviceLink.waitFor(() -> activity.isFinishing());
        assertEquals("Network settings saved", ShadowToast.getTextOfLatestToast());
        assertEquals("2", link.device.networkSettings.get("01"));
        assertEquals("HomeRouter####################", link.device.networkSettings.get("02"));
        assertEquals("3", link.device.networkSettings.get("04"));
        assertEquals("10", link.device.networkSettings.get("05"));
        assertEquals("0", link.device.networkSettings.get("17"));
        assertEquals("1", link.device.networkSettings.get("18"));
        // The phone's preferences keep the SSID and password as typed, without padding.
        assertEquals("HomeRouter", AquaSmartPreference.getInstance(activity).getstaionModeSsid(""));
        assertEquals("secret99", AquaSmartPreference.getInstance(activity).getStationModePass(""));
    }

    @Test
    public void anEmptySsidOrAMissingPasswordIsRefused() {
        ssid.setText("");
        activity.findViewById(R.id.btn_save).performClick();
        // The toast is read right after the click with no wait, so the empty SSID is refused on
        // the phone.
        assertEquals("Please enter the SSID", ShadowToast.getTextOfLatestToast());
        ssid.setText("HomeRouter");
        password.setText("");
        ((Spinner) activity.findViewById(R.id.sp_encryption)).setSelection(3);
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Please enter the password", ShadowToast.getTextOfLatestToast());
        assertFalse(link.device.requests.stream().anyMatch(r -> r.contains("8019")));
    }
}
