/*
 * Drives RegisteredDeviceFragment inside a SettingsHost against a DeviceStandIn holding three
 * phone entries. It checks the listed rows, unregistering through the confirmation dialog, and the
 * toasts for replies the fragment cannot act on. Setup fills the device's phones map before
 * DeviceLink.open, stores uuid-1 as this phone's id, and waits for three list children before any
 * test reads a row. Tests act through row() and unregister() and then wait on the list or the
 * host. The link is closed after each test.
 */
package com.lanretro.aquasmart.fragment;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegisteredDeviceFragmentTest {

    /**
     * Shared by setup and the tests: its phones map is what the fragment lists and what the
     * assertions inspect after a removal.
     */
    private final DeviceStandIn device = new DeviceStandIn();
    private DeviceLink link;
    private SettingsHost host;
    private ListView list;

    @Before
    public void openViewRegistration() throws Exception {
        device.ownerName = "Owner";
        device.phones.put("uuid-1", "Asha");
        device.phones.put("uuid-2", "Ravi");
        device.phones.put("uuid-3", "Meena");
        link = DeviceLink.open(device);
        host = Robolectric.buildActivity(SettingsHost.class).setup().get();
        // The stored id matches the first phone, so unregistering row 0 removes this phone itself,
        // which the second test expects to finish the host.
        AquaSmartPreference.getInstance(host).setUUid("uuid-1");
        host.open(new RegisteredDeviceFragment());
        list = (ListView) host.findViewById(R.id.lv_registered_device);
        // Rows are filled from the device reply after the fragment opens, so reading children
        // before this wait could find an empty list.
        DeviceLink.waitFor(() -> list.getChildCount() == 3);
    }

    @After
    public void close() throws Exception {
        link.close();
    }

    /**
     * Joins the row's number, name and button text with spaces, for example "1 Asha Unregister",
     * so a whole row compares as one string.
     */
    private String row(int position) {
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(R.id.tv_title)).getText() + " " + ((TextView) row.findViewById(R.id.tv_title_description)).getText()
                + " " + ((TextView) row.findViewById(R.id.btn_remove)).getText();
    }

    /**
     * Clicks the row's remove button, requires the confirmation text in the latest dialog, then
     * presses its first button, which the tests use as the confirming choice.
     */
    private void unregister(int position) {
        list.getChildAt(position).findViewById(R.id.btn_remove).performClick();
        Dialog confirmation = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to unregister this device?", ((TextView) confirmation.findViewById(R.id.tv_dialog_message)).getText());
        confirmation.findViewById(R.id.btn_dialog_one).performClick();
    }

    @Test
    public void thePhonesAreListedAndOneIsUnregistered() {
        assertEquals("View Registration", host.getSupportActionBar().getTitle());
        // Rows are numbered from 1 in the order Asha, Ravi, Meena.
        assertEquals(Arrays.asList("1 Asha Unregister", "2 Ravi Unregister", "3 Meena Unregister"), Arrays.asList(row(0), row(1), row(2)));

        unregister(1);
        DeviceLink.waitFor(() -> list.getChildCount() == 2);
        assertFalse(device.phones.containsValue("Ravi"));
        assertTrue(ShadowToast.showedToast("Device unregistered successfully"));
        // With Ravi gone, Meena moves up and is renumbered 2.
        assertEquals(Arrays.asList("1 Asha Unregister", "2 Meena Unregister"), Arrays.asList(row(0), row(1)));
    }

    @Test
    public void unregisteringThisPhoneClosesTheApp() {
        unregister(0);
        // Removing the entry whose id equals the stored id finishes the host instead of just
        // refreshing the list.
        DeviceLink.waitFor(() -> host.isFinishing());
        assertFalse(device.phones.containsKey("uuid-1"));
    }

    @Test
    public void unreadableRepliesAskForARetryOrReportNoRemoval() throws Exception {
        // Sent without a request: a cmd 8210 reply with data "1" must bring the retry toast, and a
        // cmd 8211 reply with no data field must bring the not-unregistered toast.
        device.send("{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"8210\",\"data\":\"1\"}");
        DeviceLink.waitFor(() -> ShadowToast.showedToast("Internal error occurs please retry"));
        device.send("{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"8211\"}");
        DeviceLink.waitFor(() -> ShadowToast.showedToast("Device is not unregistered"));
        // Neither reply changes the list, so all three rows remain.
        assertEquals(3, list.getChildCount());
    }
}
