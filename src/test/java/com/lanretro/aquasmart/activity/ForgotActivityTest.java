package com.lanretro.aquasmart.activity;

import android.widget.EditText;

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
public class ForgotActivityTest {

    private DeviceLink link;
    private ForgotActivity activity;

    @Before
    public void setUp() throws Exception {
        link = DeviceLink.open();
        activity = Robolectric.buildActivity(ForgotActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        link.close();
    }

    private void enter(String licence, String password, String confirmation) {
        ((EditText) activity.findViewById(R.id.et_licence_number)).setText(licence);
        ((EditText) activity.findViewById(R.id.et_new_password)).setText(password);
        ((EditText) activity.findViewById(R.id.et_confirm_password)).setText(confirmation);
        activity.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void theLicenceNumberSetsANewAdminPassword() {
        enter(link.device.licence, "4321", "4321");
        // Runs the looper until the screen finishes, which can only follow the device's reply.
        DeviceLink.waitFor(() -> activity.isFinishing());
        assertEquals("Admin password reset successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("4321", link.device.adminPassword);
    }

    @Test
    public void aMismatchIsRefusedAndAWrongLicenceIsReported() {
        enter(link.device.licence, "4321", "1234");
        // Read right after the click with no wait, so the mismatch is expected to be caught on the
        // phone.
        assertEquals("New password and confirmation do not match", ShadowToast.getTextOfLatestToast());
        enter("000000000000", "4321", "4321");
        DeviceLink.waitFor(() -> "Invalid licence number".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1234", link.device.adminPassword);
        assertFalse(activity.isFinishing());
    }
}
