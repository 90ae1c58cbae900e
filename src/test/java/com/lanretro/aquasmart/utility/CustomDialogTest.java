/*
 * Exercises CustomDialog's dialogs on a bare Robolectric activity. Each test shows a dialog,
 * clicks buttons on the latest shown dialog and checks which AquasmartDialogListener callbacks
 * ran; they are recorded in clicks as one, two or three:password. A DeviceLink opened before each
 * test supplies a DeviceStandIn whose request log shows what a dialog sent to the device, and the
 * link is closed after each test.
 */
package com.lanretro.aquasmart.utility;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.listener.AquasmartDialogListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

    private final List<String> clicks = new ArrayList<>();
    private final AquasmartDialogListener listener = new AquasmartDialogListener() {
        @Override
        public void onButtonOneClick() {
            clicks.add("one");
        }

        @Override
        public void onButtonTwoClick() {
            clicks.add("two");
        }

        @Override
        public void onButtonThreeClick(String pass) {
            clicks.add("three:" + pass);
        }
    };
    private DeviceLink link;
    private DeviceStandIn device;
    private Activity activity;

    @Before
    public void linkToTheDevice() throws Exception {
        link = DeviceLink.open();
        device = link.device;
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void unlink() throws Exception {
        link.close();
    }

    /**
     * Always acts on the most recently shown dialog, so it must follow the show call it targets;
     * it returns that dialog so the caller can check whether it closed.
     */
    private Dialog click(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Button) dialog.findViewById(button)).performClick();
        return dialog;
    }

    @Test
    public void okOfThePasswordDialogSendsTheAdminPasswordToTheDevice() throws Exception {
        CustomDialog.showDialogEditText(activity, "Admin Password", "Enter admin password", "Cancel", "OK", listener, null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_dialog_password)).setText("1234");

        assertTrue(!click(R.id.btn_dialog_one).isShowing());
        assertEquals("[one]", clicks.toString());
        // 8212 is the admin password check; the typed 1234 is sent right-padded with spaces to 12
        // characters.
        assertEquals("{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"8212\",\"data\":\"1234        \"}", awaitRequest());
    }

    @Test
    public void cancelOfTheConfigureDialogMarksItCancelledAndSendsNothing() throws Exception {
        AquaSmartPreference preference = AquaSmartPreference.getInstance(activity);
        CustomDialog.showDialogConfigureSettings(activity, "Please configure your setting", "Enter Admin Password", "Cancel", "OK", listener, null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_dialog_password)).setText("12");
        // In the configure dialog, Cancel (button two) reports through onButtonThreeClick with the
        // typed text rather than through onButtonTwoClick.
        click(R.id.btn_dialog_two);

        assertEquals("[three:12]", clicks.toString());
        // The cancel is kept in preferences, so it is reset right away to keep later tests from
        // starting with it set.
        assertTrue(preference.isConfigCancelled(false));
        preference.setConfigCancelled(false);
        // A request that should never come cannot be awaited, so the test waits a fixed 300 ms and
        // then checks that the log is still empty.
        Thread.sleep(300);
        synchronized (device) {
            assertTrue(device.requests.isEmpty());
        }
    }

    @Test
    public void positiveButtonsCallOneAndNegativeButtonsTwo() {
        // showDialog takes the negative text before the positive one, so "Yes" lands on button
        // one, and positive buttons reach onButtonOneClick.
        CustomDialog.showDialog(activity, "Alert", "Delete?", "Cancel", "Yes", listener);
        assertEquals("Yes", ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_one)).getText().toString());
        click(R.id.btn_dialog_one);
        CustomDialog.showDialog(activity, "Alert", "Delete?", "Cancel", "Yes", listener);
        click(R.id.btn_dialog_two);
        CustomDialog.getInstance().showYesNoAlert(activity, "", "Update?", "Yes", "No", listener);
        click(R.id.btn_dialog_two);
        CustomDialog.showDialogOk(activity, "Alert", "Done", "Ok", listener);
        click(R.id.btn_dialog_one);

        assertEquals("[one, two, two, one]", clicks.toString());
    }

    /**
     * Polls up to 100 times, 50 ms apart, for the first logged request; the text returned on
     * timeout makes the caller's assertEquals fail with a readable message.
     */
    private String awaitRequest() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            synchronized (device) {
                if (!device.requests.isEmpty()) {
                    return device.requests.get(0);
                }
            }
            Thread.sleep(50);
        }
        return "nothing sent";
    }
}
