/*
 * Tests FirmwareFragment's upgrade. The fragment shows the device's firmware version and the app
 * file's version, sends 8003, then streams the file in numbered frames of FRAME_SIZE bytes. A
 * frame is "~", a four-digit frame number, the bytes as uppercase hex, then "^". Each reply is
 * "~", a two-letter code and the frame number, then "^". NK makes the fragment resend that frame,
 * OK lets it go on, and CE fails the upgrade. The static frame and crc helpers are also checked
 * directly.
 */
package com.lanretro.aquasmart.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.utility.ConstantUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareFragmentTest {

    private DeviceLink link;

    @After
    public void tearDown() throws Exception {
        if (link != null) link.close();
    }

    /**
     * Deletes any earlier 0125.bin in the app file directory, then writes size random bytes to it.
     * A negative size leaves no file at all. The fixed seed 7 gives the same image on every run.
     * The file name is what the fragment shows as the app firmware version.
     */
    private static File firmwareFile(int size) throws Exception {
        File file = new File(ConstantUtil.APP_FILE_PATH, "0125.bin");
        file.getParentFile().mkdirs();
        file.delete();
        if (size >= 0) {
            byte[] image = new byte[size];
            new Random(7).nextBytes(image);
            Files.write(file.toPath(), image);
        }
        return file;
    }

    private static Bundle regKey(int key) {
        Bundle args = new Bundle();
        args.putInt("regKey", key);
        return args;
    }

    @Test
    public void aForcedUpgradeSendsTheFileAndRestartsTheHomeScreen() throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        device.firmwareVersion = "01.2.4";
        link = DeviceLink.open(device);
        // Two full frames plus a 100-byte tail make three data frames. Adding the empty end frame
        // gives the four "~" requests counted below.
        firmwareFile(FirmwareFragment.FRAME_SIZE * 2 + 100);
        SettingsHost host = SettingsHost.show(new FirmwareFragment(), regKey(ConstantUtil.FIRMWARE_To_Be_Upgrade));
        TextView deviceVersion = (TextView) host.findViewById(R.id.tv_device_version);
        // The device's version arrives from the device some time after the screen opens, so the
        // label is polled.
        DeviceLink.waitFor(() -> deviceVersion.getText().toString().endsWith("01.2.4"));
        assertEquals("Software Upgrade", host.getTitle().toString());
        assertEquals("App firmware: 0125", ((TextView) host.findViewById(R.id.tv_app_version)).getText().toString());

        host.findViewById(R.id.btn_upgrade).performClick();

        // When the transfer ends, the host activity finishes and starts WaterStatusBar with key
        // Firmware_Upgraded.
        DeviceLink.waitFor(host::isFinishing);
        assertEquals("0125", device.firmwareVersion);
        assertEquals(4, device.requests.stream().filter(r -> r.startsWith("~")).count());
        Intent home = shadowOf(host).getNextStartedActivity();
        assertEquals("com.lanretro.aquasmart.activity.WaterStatusBar", home.getComponent().getClassName());
        assertEquals(ConstantUtil.Firmware_Upgraded, home.getIntExtra("key", 0));
    }

    @Test
    public void inBootModeTheSixDigitsShowAndAMissingFileIsReported() throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        device.bootMode = true;
        link = DeviceLink.open(device);
        File file = firmwareFile(-1);
        SettingsHost host = SettingsHost.show(new FirmwareFragment(), regKey(8));
        TextView deviceVersion = (TextView) host.findViewById(R.id.tv_device_version);
        // In boot mode the device version shows as the six digits 000125.
        DeviceLink.waitFor(() -> deviceVersion.getText().toString().endsWith("000125"));

        host.findViewById(R.id.btn_upgrade).performClick();

        // The missing file is reported before the upgrade starts, so no 8003 request reaches the
        // device.
        assertEquals("Firmware file " + file.getPath() + " not found", ShadowToast.getTextOfLatestToast());
        assertFalse(device.requests.stream().anyMatch(r -> r.contains("8003")));
    }

    @Test
    public void aRefusedFrameIsSentAgainAndACrcMismatchFailsTheUpgrade() throws Exception {
        // No DeviceLink is opened here. Replies are fed to onPacketReceived by hand, so their
        // order is fully controlled.
        firmwareFile(10);
        SettingsHost host = SettingsHost.show(new FirmwareFragment(), null);
        FirmwareFragment fragment = (FirmwareFragment) host.shown();
        host.findViewById(R.id.btn_upgrade).performClick();
        assertFalse(host.findViewById(R.id.btn_upgrade).isEnabled());
        // The reply to 8003 with data "0" starts the frame transfer.
        fragment.onPacketReceived("{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"8003\",\"data\":\"0\"}");
        // Frame 1 is refused once and then accepted. The button stays disabled because the upgrade
        // is still running.
        fragment.onPacketReceived("~NK0001^");
        fragment.onPacketReceived("~OK0001^");
        DeviceLink.waitFor(() -> true);
        assertFalse(host.findViewById(R.id.btn_upgrade).isEnabled());

        // CE for frame 2 ends the upgrade as failed and enables the button again.
        fragment.onPacketReceived("~CE0002^");
        DeviceLink.waitFor(() -> true);
        assertEquals("Firmware upgrade failed", ((TextView) host.findViewById(R.id.tv_status)).getText().toString());
        assertTrue(host.findViewById(R.id.btn_upgrade).isEnabled());
    }

    @Test
    public void framesCarryTheNumberAndTheBytesAsHexAndTheCrcIsCrc32() {
        byte[] image = new byte[FirmwareFragment.FRAME_SIZE + 2];
        image[0] = (byte) 0xAB;
        image[FirmwareFragment.FRAME_SIZE] = 0x01;
        image[FirmwareFragment.FRAME_SIZE + 1] = (byte) 0xFF;
        // Frame 1 begins with the byte AB followed by a zero byte. Its length is 1 for "~", 4 for
        // the number and 1 for "^", plus 2 hex digits per byte, which gives 6 + 2 × FRAME_SIZE.
        assertTrue(FirmwareFragment.frame(image, 1).startsWith("~0001AB00"));
        assertEquals(6 + 2 * FirmwareFragment.FRAME_SIZE, FirmwareFragment.frame(image, 1).length());
        // Frame 2 holds only the two remaining bytes, 01 and FF. Frame 3 starts past the end, so
        // it carries no bytes.
        assertEquals("~000201FF^", FirmwareFragment.frame(image, 2));
        assertEquals("~0003^", FirmwareFragment.frame(image, 3));
        // CBF43926 is the standard CRC-32 check value for the ASCII digits 123456789, written as
        // eight uppercase hex digits.
        assertEquals("CBF43926", FirmwareFragment.crc("123456789".getBytes()));
    }
}
