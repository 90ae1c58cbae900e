/*
 * Each test runs a mode screen against a DeviceStandIn over a DeviceLink. openOn opens the link
 * and the screen, then waits until the switch shows the device's stored mode. flip clicks the
 * switch and answers the confirmation dialog. Tests set the shared device's mode before opening
 * the link, so that value is what the screen reads. The last test swaps in a device that ignores
 * some requests and advances the main looper's clock by hand to check the timeout.
 */
package com.lanretro.aquasmart.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Submersible Mode and Water Presence Mode: the switch shows the device's mode and sets it after a confirmation. */
@RunWith(RobolectricTestRunner.class)
public class ModeSwitchesTest {

    private final DeviceStandIn device = new DeviceStandIn();
    private DeviceLink link;

    @After
    public void close() throws Exception {
        link.close();
    }

    private CompoundButton openOn(Class<? extends Activity> screen, int switchId) throws Exception {
        link = DeviceLink.open(device);
        CompoundButton modeSwitch = (CompoundButton) Robolectric.buildActivity(screen).setup().get().findViewById(switchId);
        // Both mode tests start the device at "1", so a checked switch means the device's reply
        // has been read.
        DeviceLink.waitFor(modeSwitch::isChecked);
        return modeSwitch;
    }

    /** Flips the switch and answers the confirmation; returns its question. */
    private String flip(CompoundButton modeSwitch, int button) {
        modeSwitch.performClick();
        // The click is expected to open the confirmation dialog at once, so the latest dialog is
        // that confirmation.
        Dialog confirmation = ShadowDialog.getLatestDialog();
        String question = ((TextView) confirmation.findViewById(R.id.tv_dialog_message)).getText().toString();
        confirmation.findViewById(button).performClick();
        return question;
    }

    @Test
    public void submersibleModeIsReadAndSwitchedOff() throws Exception {
        device.submersibleMode = "1";
        CompoundButton modeSwitch = openOn(SubmersibleModeActivity.class, R.id.sb_Submersiblemode);

        // btn_dialog_two declines. The switch stays checked and the device is expected to keep
        // "1".
        assertEquals("Do you want to turn Submersible Mode off?", flip(modeSwitch, R.id.btn_dialog_two));
        assertTrue(modeSwitch.isChecked());

        // btn_dialog_one confirms, so the device's field becomes "0", a toast reports it and the
        // switch turns off.
        flip(modeSwitch, R.id.btn_dialog_one);
        DeviceLink.waitFor(() -> "Submersible Mode Turned off".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", device.submersibleMode);
        assertFalse(modeSwitch.isChecked());
    }

    @Test
    public void waterPresenceModeIsReadAndSwitchedOff() throws Exception {
        device.autoMode = "1";
        CompoundButton modeSwitch = openOn(AutoMode.class, R.id.sb_Automode);

        assertEquals("Do you want to turn Water Presence Mode off?", flip(modeSwitch, R.id.btn_dialog_two));
        assertTrue(modeSwitch.isChecked());

        flip(modeSwitch, R.id.btn_dialog_one);
        DeviceLink.waitFor(() -> "Water Presence Mode Turned off".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", device.autoMode);
        assertFalse(modeSwitch.isChecked());
    }

    @Test
    public void aChangeTheDeviceLeavesUnansweredWaitsFifteenSecondsAndReportsTheFailure() throws Exception {
        // a device that answers nothing about the submersible mode
        DeviceStandIn silent = new DeviceStandIn() {
            @Override
            public synchronized List<String> reply(String request) {
                // Requests with this quoted prefix get an empty reply list; all other requests get
                // the normal replies.
                return request.contains("\"854") ? new ArrayList<String>() : super.reply(request);
            }
        };
        link = DeviceLink.open(silent);
        Activity screen = Robolectric.buildActivity(SubmersibleModeActivity.class).setup().get();
        // Five seconds pass before the switch is used, so the timing checked below counts from the
        // confirmation alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        flip((CompoundButton) screen.findViewById(R.id.sb_Submersiblemode), R.id.btn_dialog_one);
        Dialog loader = ShadowDialog.getLatestDialog();
        // At 5 s after the confirmation, still within the 15 s wait, the loader is expected to be
        // showing with no toast yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(loader.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Another 11 s makes 16 s since the confirmation, past 15 s, so the loader should close
        // and the failure toast appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(loader.isShowing());
        assertEquals(screen.getString(R.string.somethingWentWrong), ShadowToast.getTextOfLatestToast());
    }
}
