/*
 * Opens the Settings activity against a device configured for one tank and checks its expandable
 * list. It covers the group titles and their order and the screen each top-level group opens. It
 * also checks the admin password that gates the Advanced System Settings group, the screens its
 * eight entries open, and that a destroyed Settings screen stops listening for titles. A target is
 * either a started activity or a fragment placed in the settings container, and opened() reports
 * whichever of the two happened.
 */
package com.lanretro.aquasmart.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.StartExample;
import com.lanretro.aquasmart.activity.Settings;
import com.lanretro.aquasmart.listener.TitleListner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.DeviceStandIn;

import static com.lanretro.aquasmart.StartExample.prepare;
import static com.lanretro.aquasmart.StartExample.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentSettingsTest {

    private DeviceLink link;
    private final DeviceStandIn device = new DeviceStandIn();
    private ActivityController<Settings> screen;
    private Settings settings;
    private ExpandableListView list;

    @After
    public void tearDown() throws Exception {
        StartExample.forget();
        link.close();
    }

    /**
     * The device and link are set up only on the first call of a test. Each call destroys the
     * previous Settings screen and builds a new one, so the list starts collapsed with no fragment
     * left over.
     */
    private void open() throws Exception {
        if (link == null) {
            prepare();
            device.configure(1);
            link = DeviceLink.open(device);
        }
        if (screen != null) screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(Settings.class, new Intent().putExtra("configureSettings", "")).setup();
        settings = screen.get();
        list = (ExpandableListView) settings.findViewById(R.id.lvExp);
    }

    private void click(int flatPosition) {
        // Positions are flat. With only group 5 expanded, groups 0 to 5 take positions 0 to 5 and
        // group 5's children start at 6.
        list.performItemClick(list.getAdapter().getView(flatPosition, null, list), flatPosition, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** What a click opened: the started screen's name, or the fragment now in the container. */
    private String opened() throws InterruptedException {
        // Replies to what the new screen asked for are taken in before it is left.
        Thread.sleep(300);
        // Running the main looper delivers the click's results, such as a started activity or a
        // fragment transaction.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(settings).getNextStartedActivity();
        // An activity's short name ".activity.ReportActivity" becomes "ReportActivity".
        if (started != null) return started.getComponent().getShortClassName().replace(".activity.", "");
        // If no activity was started, the result is the fragment now in the settings container.
        return settings.getSupportFragmentManager().findFragmentById(R.id.rel_lay_settings).getClass().getSimpleName();
    }

    private void password(String password) {
        // The admin password prompt is the latest dialog shown, and its first button submits the
        // password.
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.et_dialog_password)).setText(password);
        prompt.findViewById(R.id.btn_dialog_one).performClick();
    }

    @Test
    public void theListShowsThisFlavoursGroupsInTheirPositionsAndEachOpensItsScreen() throws Exception {
        open();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) groups.add((String) adapter.getGroup(i));
        // The group at index 4 has an empty title, and the loop below clicks only the first four
        // groups.
        assertEquals(Arrays.asList("Report Issue", "Notifications", "Time Settings", "Water Presence Mode", "", "Advanced System Settings"), groups);
        String[] screens = {"ReportActivity", "NotificationActivity", "TimeSettingFragment", "AutoMode"};
        for (int i = 0; i < screens.length; i++) {
            // A fresh screen is built for each click, since every click leaves the list for
            // another screen.
            open();
            click(i);
            assertEquals(screens[i], opened());
        }
    }

    @Test
    public void aLeftSettingsScreenNoLongerTakesTheTitlesOfOtherScreens() throws Exception {
        open();
        assertTrue(AquasmartApplication.getInstance().getUIListeners(TitleListner.class).contains(settings));
        screen.pause().stop().destroy();
        screen = null;
        assertFalse(AquasmartApplication.getInstance().getUIListeners(TitleListner.class).contains(settings));
    }

    @Test
    public void theAdvancedGroupOpensOnlyWithTheAdminPasswordAndEachEntryOpensItsScreen() throws Exception {
        open();
        click(5);
        // Clicking group 5 opens the password prompt instead of expanding the group.
        assertTrue(!list.isGroupExpanded(5));
        password("0000");
        // The wrong password is rejected by the device's reply, shown as a toast, and the group
        // stays closed.
        waitUntil(() -> "Invalid Password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!list.isGroupExpanded(5));

        password(device.adminPassword);
        waitUntil(() -> list.isGroupExpanded(5));
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        String[] entries = {"Software Upgrade", "Change Password", "Submersible Mode", "Network Settings", "Tank Settings",
                "Voice Interaction", "Suction Mode Timing", "View Registration"};
        String[] screens = {"FirmwareFragment", "ChangePasswordFragment", "SubmersibleModeActivity", "NetWorkSettingActivity",
                "FragmentTankSettings", "VoiceinteractionActivity", "PumpConfiguration", "RegisteredDeviceFragment"};
        assertEquals(entries.length, adapter.getChildrenCount(5));
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], adapter.getChild(5, i));
            // Every entry after the first needs a rebuilt screen, and the new list asks for the
            // password again before group 5 expands.
            if (i > 0) {
                open();
                click(5);
                password(device.adminPassword);
                waitUntil(() -> list.isGroupExpanded(5));
            }
            // Child i of group 5 sits at flat position 6 + i.
            click(6 + i);
            assertEquals(screens[i], opened());
        }
    }

    @Test
    public void leavingWhileThePasswordIsCheckedEndsItsWait() throws Exception {
        open();
        click(5);
        // The password is sent and the screen destroyed while this test holds the device object's
        // lock, so the screen is gone before the check is answered.
        synchronized (device) {
            password(device.adminPassword);
            screen.pause().stop().destroy();
        }
        // Sixteen seconds of main-looper time run any delayed work the password check left behind.
        // The test passes if none of it fails on the destroyed screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    }
}
