/*
 * Drives ChangePasswordFragment inside SettingsHost against a device reached through DeviceLink,
 * which is opened before each test and closed after it. Each attempt types all three fields and
 * clicks once. The tests then check the latest toast, the admin password the device holds, and the
 * one saved in the preferences. The device starts with admin password 1234.
 */
package com.lanretro.aquasmart.fragment;

import android.widget.EditText;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordFragmentTest {

    private DeviceLink link;
    private SettingsHost host;

    @Before
    public void setUp() throws Exception {
        link = DeviceLink.open();
        host = SettingsHost.show(new ChangePasswordFragment(), null);
    }

    @After
    public void tearDown() throws Exception {
        link.close();
    }

    /**
     * All three fields are filled before the click, so each test can choose exactly which check
     * should fail.
     */
    private void enter(String old, String password, String confirmation) {
        ((EditText) host.findViewById(R.id.et_old_password)).setText(old);
        ((EditText) host.findViewById(R.id.et_new_password)).setText(password);
        ((EditText) host.findViewById(R.id.et_confirm_password)).setText(confirmation);
        host.findViewById(R.id.btn_change_password).performClick();
    }

    @Test
    public void theRightOldPasswordChangesItOnTheDeviceAndInThePreferences() {
        assertEquals("Change Password", host.getTitle().toString());
        enter("1234", "5678", "5678");
        // On success the fragment removes itself, so waiting until nothing is shown means the
        // device's reply has been handled.
        DeviceLink.waitFor(() -> host.shown() == null);
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("5678", link.device.adminPassword);
        assertEquals("5678", AquaSmartPreference.getInstance(host).getAdminPassword(""));
    }

    @Test
    public void aMismatchOrAnEmptyFieldIsRefusedBeforeAnythingIsSent() {
        enter("1234", "5678", "5679");
        assertEquals("New password and confirmation do not match", ShadowToast.getTextOfLatestToast());
        // An empty old password gets its own message, separate from the mismatch message.
        enter("", "5678", "5678");
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        // No 8204 change request reached the device, so both refusals happened in the fragment.
        assertEquals(0, link.device.requests.stream().filter(r -> r.contains("8204")).count());
    }

    @Test
    public void aWrongOldPasswordIsReportedAndNothingChanges() {
        enter("9999", "5678", "5678");
        // A wrong old password is only caught by the device's reply, so the test waits for the
        // toast instead of reading it right away.
        DeviceLink.waitFor(() -> "Invalid Password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1234", link.device.adminPassword);
        // With null as the default, a null result shows the preferences got no admin password from
        // the failed attempt.
        assertNull(AquaSmartPreference.getInstance(host).getAdminPassword(null));
    }
}
