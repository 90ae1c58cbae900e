/*
 * Robolectric tests of RegistrationActivity against a DeviceStandIn reached over a DeviceLink. The
 * regKey extra selects the form: 1 registers the owner with a password, and 2 registers another
 * phone with name and mobile only. Each test fills the form through register and taps the register
 * button. It then checks what the device stored and what the app saved in AquaSmartPreference, or
 * that wrong input sends nothing.
 */
package com.lanretro.aquasmart.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.StartExample;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceStandIn;

import static com.lanretro.aquasmart.StartExample.prepare;
import static com.lanretro.aquasmart.StartExample.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    private DeviceLink link;
    private final DeviceStandIn device = new DeviceStandIn();

    @After
    public void tearDown() throws Exception {
        StartExample.forget();
        link.close();
        // ConstantUtil's identity fields are static and outlive the test, so they are emptied for
        // the next one.
        ConstantUtil.serialNumber = ConstantUtil.liscenceNumber = ConstantUtil.MAC_ID = "";
    }

    /**
     * Fills the fields in the order name, mobile, email, password, confirm; passing fewer values
     * leaves the later fields empty. The link is opened here, so tearDown can close it whatever
     * the test did.
     */
    private Activity register(int regKey, String... fields) throws Exception {
        link = DeviceLink.open(device);
        Activity screen = Robolectric.buildActivity(RegistrationActivity.class, new Intent().putExtra("regKey", regKey)).setup().get();
        int[] ids = {R.id.et_reg_name, R.id.et_reg_mobile, R.id.et_reg_email, R.id.et_reg_password, R.id.et_reg_confirm_password};
        for (int i = 0; i < fields.length; i++) ((EditText) screen.findViewById(ids[i])).setText(fields[i]);
        screen.findViewById(R.id.btn_register).performClick();
        return screen;
    }

    @Test
    public void theFirstPhoneRegistersTheOwnerAndItselfThenTheMainScreenRestoresTheIdentity() throws Exception {
        // prepare gives the application whose UUID the device should store the phone under.
        String uuid = ConstantUtil.getDeviceUuid(prepare());
        // As the splash leaves them: the preferences cleared at 8208, the identity in ConstantUtil.
        ConstantUtil.serialNumber = device.serial;
        ConstantUtil.liscenceNumber = device.licence;
        ConstantUtil.MAC_ID = "00:b0:0c:3a:5f:21";
        Activity screen = register(1, "Asha", "9876543210", "asha@example.org", "4321", "4321");

        // next follows the activity the registration screen started, which must be the main
        // screen.
        Activity main = StartExample.next(screen);
        assertTrue(main instanceof WaterStatusBar);
        assertEquals("Asha", device.ownerName);
        assertEquals("4321", device.adminPassword);
        // The device keeps phones by UUID, mapped to the name that was entered.
        assertEquals("Asha", device.phones.get(uuid));
        AquaSmartPreference preference = AquaSmartPreference.getInstance(main);
        assertEquals(device.serial, preference.getSerialNo(""));
        assertEquals(device.licence, preference.getLicenseNo(""));
        assertEquals("Asha", preference.getDeviceName(""));
        assertEquals("9876543210", preference.getDevicePhone(""));
        assertFalse(preference.getDeviceRegistrationTime("").isEmpty());
        // The line in the user-data file must end with the MAC set above from ConstantUtil.
        assertTrue(Logger.readUserDataFromFile().endsWith(",00:b0:0c:3a:5f:21"));
    }

    @Test
    public void anotherPhoneRegistersWithNameAndMobile() throws Exception {
        device.ownerName = "Owner";
        String uuid = ConstantUtil.getDeviceUuid(prepare());
        // With an owner already present, form 2 needs only name and mobile.
        Activity screen = register(2, "Ravi", "9123456780");

        // Waits until the screen starts its next activity, which follows the device's reply.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("Ravi", device.phones.get(uuid));
        assertEquals("Ravi", AquaSmartPreference.getInstance(screen).getDeviceName(""));
        assertEquals("9123456780", AquaSmartPreference.getInstance(screen).getDevicePhone(""));
    }

    @Test
    public void aMistypedPasswordIsRefusedAndAFullDeviceRefusesThePhone() throws Exception {
        // The confirm field differs from the password, so the check fails before anything is sent.
        Activity screen = register(1, "Asha", "9876543210", "asha@example.org", "4321", "4312");
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
        // No request reached the device.
        assertTrue(device.requests.isEmpty());
        // The first link is closed here because register opens a new one.
        link.close();

        device.ownerName = "Owner";
        // A limit of zero phones makes the device refuse, so the screen stays open and no phone is
        // stored.
        device.maxPhones = 0;
        Activity refused = register(2, "Ravi", "9123456780");
        waitUntil(() -> "The device refused the registration".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());
        assertTrue(device.phones.isEmpty());
    }
}
