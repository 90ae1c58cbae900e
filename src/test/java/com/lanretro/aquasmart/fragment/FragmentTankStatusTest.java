/*
 * Tests FragmentTankStatus hosted in a plain FragmentActivity. It covers the central percentage
 * and progress ring worked out from tank levels, and the litres a long press shows before the
 * percentage comes back. It also covers the spoken level and the pump switch, which sends command
 * 2000 and follows the device's replies. The preference singleton is cleared before each test so
 * values from earlier tests can't leak in. Native graphics mode lets Screenshot capture the
 * screen.
 */
package com.lanretro.aquasmart.fragment;

import android.app.Dialog;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.widget.Checkable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.Screenshot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentTankStatusTest {

    private DeviceLink link;
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;

    @Before
    public void freshPreferences() {
        // Clearing the static instance makes the next getInstance build a new preferences object.
        ReflectionHelpers.setStaticField(AquaSmartPreference.class, "mInstance", null);
    }

    @After
    public void tearDown() throws Exception {
        if (link != null) link.close();
    }

    /** Hosts the fragment as WaterStatusBar does: added under the tag and back-stack name "TANK_STATUS". */
    private void launch() {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        // The tag lets the test look up the fragment later with findFragmentByTag.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new FragmentTankStatus(), "TANK_STATUS").addToBackStack("TANK_STATUS").commit();
        idle(0);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String centre() {
        return ((TextView) activity.findViewById(R.id.txtcentralprogress)).getText().toString();
    }

    private void awaitCentre(final String text) {
        DeviceLink.waitFor(() -> centre().equals(text));
    }

    private void longPressCentre() {
        activity.findViewById(R.id.txtcentralprogress).performLongClick();
    }

    @Test
    public void oneTankShowsItsLevelAndLitresOnLongPress() throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        device.configure(1);
        link = DeviceLink.open(device);
        launch();

        // Waits until the device's configuration is saved, so the litres shown later can use the
        // 1000 L volume.
        DeviceLink.waitFor(() -> "1000".equals(AquaSmartPreference.getInstance(activity).getTank1Volume("0")));
        awaitCentre("60%");
        assertEquals(60, ((ProgressBar) activity.findViewById(R.id.circularProgressBar)).getProgress());
        idle(6);
        Screenshot.save(activity, "tank_status_one_tank");
        longPressCentre();
        // 60% of 1000 L is 600 litres. With one tank the unit is placed on a new line.
        assertEquals("600 \nLtrs", centre());
        idle(5);
        // Five seconds after the long press, the percentage is shown again.
        assertEquals("60%", centre());
        assertEquals("1", AquaSmartPreference.getInstance(activity).getStarting_Sensor(""));

        // back on the screen after another one covered it: the new level is still spoken
        controller.pause().stop().start().resume();
        device.tank1Level = 70;
        awaitCentre("70%");
        TextToSpeech speech = ((FragmentTankStatus) activity.getSupportFragmentManager().findFragmentByTag("TANK_STATUS")).textToSpeech;
        assertFalse(shadowOf(speech).isShutdown());
        assertEquals("Water level70%", shadowOf(speech).getLastSpokenText());
    }

    @Test
    public void twoTanksShowTheCapacityWeightedAverage() throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        device.configure(2);
        device.tank1Level = 50;
        device.tank2Level = 20;
        link = DeviceLink.open(device);
        launch();

        // 50% of 1000 L and 20% of 500 L: 600 of 1500 L
        awaitCentre("40%");
        idle(6);
        Screenshot.save(activity, "tank_status_two_tanks");
        longPressCentre();
        // With two tanks the unit stays on the same line.
        assertEquals("600 Ltrs", centre());
        idle(5);
        assertEquals("40%", centre());
    }

    @Test
    public void levelsWithoutCapacitiesAreAveragedAndLitresNeedAVolume() {
        AquaSmartPreference preference = AquaSmartPreference.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        preference.setNoOfTank("2");
        preference.setTank1WaterLevel("50");
        preference.setTank2WaterLevel("25");
        launch();

        // With no volumes saved, the levels are simply averaged: (50 + 25) / 2 = 37.5, shown as
        // 37%. The long press then only shows a toast and keeps the percentage.
        assertEquals("37%", centre());
        longPressCentre();
        assertEquals("Please configure the volume", ShadowToast.getTextOfLatestToast());
        assertEquals("37%", centre());

        preference.setNoOfTank("1");
        preference.setTank1WaterLevel("37");
        preference.setTank1Volume("250");
        // Clears earlier toasts so the null check below proves this long press showed none.
        ShadowToast.reset();
        // A second launch builds a new fragment that reads the changed preferences.
        launch();
        assertEquals("37%", centre());
        longPressCentre();
        // 37% of 250 L is 92.5, shown as 92.
        assertEquals("92 \nLtrs", centre());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pumpSwitchSendsOnAndOffAndFollowsTheReply() throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        device.configure(1);
        link = DeviceLink.open(device);
        launch();
        idle(7);
        final Checkable pump = (Checkable) activity.findViewById(R.id.sb_Pump);
        assertFalse(pump.isChecked());

        activity.findViewById(R.id.sb_Pump).performClick();
        // The click shows a loading dialog, and the switch turns on only after the device has
        // switched the pump and the dialog has closed.
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader.isShowing());
        DeviceLink.waitFor(() -> device.pumpOn && !loader.isShowing());
        assertTrue(pump.isChecked());

        // the device switches the pump off itself; the next poll's 8519 brings the switch along
        device.pumpOn = false;
        idle(300);
        DeviceLink.waitFor(() -> !pump.isChecked());

        activity.findViewById(R.id.sb_Pump).performClick();
        // Switching on sends 2000 with data "1".
        DeviceLink.waitFor(() -> device.requests.contains("{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"2000\",\"data\":\"1\"}") && device.pumpOn && pump.isChecked());
        activity.findViewById(R.id.sb_Pump).performClick();
        DeviceLink.waitFor(() -> !device.pumpOn && !pump.isChecked() && !ShadowDialog.getLatestDialog().isShowing());
        // Sixteen more seconds pass without the switch turning back on or any toast appearing.
        idle(16);
        assertFalse(pump.isChecked());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
