package com.lanretro.aquasmart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.StartExample;
import com.lanretro.aquasmart.dao.SQLiteHelper;
import com.lanretro.aquasmart.service.ConnectionManager;
import com.lanretro.aquasmart.utility.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.DeviceStandIn;

import static com.lanretro.aquasmart.StartExample.launch;
import static com.lanretro.aquasmart.StartExample.prepare;
import static com.lanretro.aquasmart.StartExample.texts;
import static com.lanretro.aquasmart.StartExample.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WaterStatusBarTest {

    private DeviceLink link;
    private final DeviceStandIn device = new DeviceStandIn();
    /**
     * Kept so tearDown can take the screen down; a test that destroys it itself sets this to null
     * so it is not destroyed twice.
     */
    private ActivityController<? extends Activity> screen;

    @After
    public void tearDown() throws Exception {
        StartExample.forget();
        if (screen != null) screen.pause().stop().destroy();
        link.close();
    }

    private <T extends Activity> T open(Class<T> screen) throws Exception {
        // The order matters: the link is open before setup runs onCreate, onStart and onResume,
        // which may talk to the device at once.
        prepare();
        link = DeviceLink.open(device);
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        this.screen = controller;
        return controller.get();
    }

    /** Waits for the password prompt, types the password and presses OK; gives the prompt's texts. */
    private static List<String> answerPrompt(String password) {
        // Waiting for the password field, not just any showing dialog, skips other dialogs that
        // might be the latest one first.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_dialog_password) != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        // Texts are gathered before the password is typed, so the list holds the prompt's own
        // message.
        texts(prompt.getWindow().getDecorView(), texts);
        ((EditText) prompt.findViewById(R.id.et_dialog_password)).setText(password);
        prompt.findViewById(R.id.btn_dialog_one).performClick();
        return texts;
    }

    private static String nextScreen(Activity from) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        // Pops the started intent, so repeated calls see successive starts; e.g. the short name
        // ".activity.Settings" becomes "Settings".
        return shadowOf(from).getNextStartedActivity().getComponent().getShortClassName().replace(".activity.", "");
    }

    @Test
    public void anUnconfiguredDeviceLeadsThroughTheAdminPasswordToTankSettings() throws Exception {
        WaterStatusBar main = open(WaterStatusBar.class);
        // Unconfigured, the main screen asks for the admin password, and its prompt carries the
        // configure message.
        assertTrue(answerPrompt(device.adminPassword).contains("Please configure your setting"));
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent settings = shadowOf(main).getNextStartedActivity();
        // The extra, keyed and valued "configureSettings", marks this start as the configure flow;
        // the launched screen must then show the tank settings fragment.
        assertEquals("configureSettings", settings.getStringExtra("configureSettings"));
        Settings screen = (Settings) launch(settings);
        assertEquals("FragmentTankSettings", screen.getSupportFragmentManager().findFragmentById(R.id.rel_lay_settings).getClass().getSimpleName());

        waitUntil(() -> screen.findViewById(R.id.tv_water_suction_mode).isShown());
        ((EditText) screen.findViewById(R.id.et_tank1_name)).setText("Sump");
        ((EditText) screen.findViewById(R.id.et_tank1_vol)).setText("600");
        screen.findViewById(R.id.btn_save).performClick();
        // Confirms the save question; the success toast and the closed wait dialog follow
        // asynchronously.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.showedToast("Tank Settings configured successfully"));
        assertFalse("Please Wait... closed", ShadowDialog.getLatestDialog().isShowing());
        screen.onBackPressed();
        assertEquals("WaterStatusBar", nextScreen(screen));
    }

    @Test
    public void theConnectionIconFollowsTheLinkAndTheNoConnectionDialogShowsWhileItIsDown() throws Exception {
        device.configure(1);
        WaterStatusBar main = open(WaterStatusBar.class);
        // The power item's icon is compared by the resource it was created from; wifi_icon marks
        // the link as up.
        waitUntil(() -> shadowOf(((android.support.v7.widget.Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.action_power_g).getIcon()).getCreatedFromResId() == R.drawable.wifi_icon);

        // Reporting Wi-Fi as lost must open the "No connection" dialog; reporting it back must
        // hide that same dialog, which is still the latest one.
        ConnectionManager.get_instance().setIsConnectedWifi(false);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        List<String> texts = new ArrayList<>();
        texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        assertTrue(texts.contains("No connection"));

        ConnectionManager.get_instance().setIsConnectedWifi(true);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutAStoredSerialTheIdentityIsRestoredFromTheUserDataFile() throws Exception {
        device.configure(1);
        // One comma-separated line of six fields; the test checks that the first five land in the
        // preferences in order: serial, name, phone, registration time and license number.
        Logger.writeUserDataToFile("AQ3W17040123,Asha,9876543210,2026-12-17 10:00:00,482177305519,00:B0:0C:3A:5F:21");
        WaterStatusBar main = open(WaterStatusBar.class);
        AquaSmartPreference preference = AquaSmartPreference.getInstance(main);
        // The empty default comes back when nothing is stored, so a match proves the value came
        // from the file.
        assertEquals("AQ3W17040123", preference.getSerialNo(""));
        assertEquals("Asha", preference.getDeviceName(""));
        assertEquals("9876543210", preference.getDevicePhone(""));
        assertEquals("2026-12-17 10:00:00", preference.getDeviceRegistrationTime(""));
        assertEquals("482177305519", preference.getLicenseNo(""));
    }

    @Test
    public void theMainScreenStoresTheDevicesStartingSensor() throws Exception {
        device.configure(1);
        WaterStatusBar main = open(WaterStatusBar.class);
        AquaSmartPreference preference = AquaSmartPreference.getInstance(main);
        waitUntil(() -> !preference.getSensors_Position("").isEmpty());
        assertEquals(device.tankSettings.get("07"), preference.getStarting_Sensor(""));
    }

    @Test
    public void theTabbedScreenKeepsTheSettingsShowsUnseenNotificationsAndLetsGoOfItsReceiver() throws Exception {
        // Clears the helper's static singleton so getInstance builds a new one here instead of
        // reusing one from an earlier test.
        ReflectionHelpers.setStaticField(SQLiteHelper.class, "_instance", null);
        device.configure(1);
        WaterStatusActivity tabs = open(WaterStatusActivity.class);
        AquaSmartPreference preference = AquaSmartPreference.getInstance(tabs);
        waitUntil(() -> !preference.getSensors_Position("").isEmpty());
        assertEquals(device.tankSettings.get("07"), preference.getStarting_Sensor(""));

        Toolbar toolbar = (Toolbar) tabs.findViewById(R.id.toolbar);
        assertEquals(R.drawable.alert, shadowOf(toolbar.getMenu().findItem(R.id.action_alert).getIcon()).getCreatedFromResId());
        // A notification row is inserted through the screen's own database object, then
        // "DataUpdated" is broadcast locally so the screen's receiver reacts and the icon turns to
        // alert_color.
        SQLiteHelper.getInstance().insertNotifcationInDB(tabs.sqLiteDbObj, "{\"01\":\"1\",\"02\":\"7\",\"03\":\"1\",\"04\":\"17-04-13-14-00-00\",\"05\":\"2\"}", "8510");
        LocalBroadcastManager.getInstance(tabs).sendBroadcast(new Intent("DataUpdated"));
        waitUntil(() -> shadowOf(toolbar.getMenu().findItem(R.id.action_alert).getIcon()).getCreatedFromResId() == R.drawable.alert_color);

        BroadcastReceiver receiver = ReflectionHelpers.getField(tabs, "dataBaseChangeListener");
        // The receiver is fetched before destruction; afterwards the local broadcast manager's
        // receiver map must no longer hold it, showing it was unregistered.
        screen.pause().stop().destroy();
        screen = null;
        Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(tabs), "mReceivers");
        assertFalse(receivers.containsKey(receiver));
    }

    @Test
    public void aShortUserDataFileGivesNoIdentityAndNoCrashWhenTheStoragePermissionIsGranted() throws Exception {
        device.configure(1);
        Logger.writeUserDataToFile("AQ3W17040123,Asha");
        WaterStatusActivity tabs = open(WaterStatusActivity.class);
        // Calls the permission callback directly with request code 101 and a granted read-storage
        // permission; reaching the assert means the two-field line caused no exception.
        tabs.onRequestPermissionsResult(101, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The serial stays at the empty default, so nothing from the short line was stored.
        assertEquals("", AquaSmartPreference.getInstance(tabs).getSerialNo(""));
    }

    @Test
    public void theDrawerAndTheBottomButtonsOpenTheirScreens() throws Exception {
        device.configure(1);
        WaterStatusBar main = open(WaterStatusBar.class);
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        // The arrays are parallel: the item at index i must start the screen named at the same
        // index.
        int[] items = {R.id.scheduler, R.id.notifications, R.id.settings, R.id.reportIssue, R.id.forget_password, R.id.about};
        String[] screens = {"SchedulerActivity", "NotificationActivity", "Settings", "ReportActivity", "ForgotActivity", "AboutActivity"};
        for (int i = 0; i < items.length; i++) {
            // Runs the item's action as a tap would; nextScreen then pops that start, so each item
            // is checked on its own.
            drawer.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i], nextScreen(main));
        }
        main.findViewById(R.id.btn_schedules).performClick();
        assertEquals("SchedulerActivity", nextScreen(main));
        main.findViewById(R.id.btn_system).performClick();
        assertEquals("Settings", nextScreen(main));
        main.findViewById(R.id.btn_home).performClick();
        // Home restarts the main screen and finishes the current one.
        assertEquals("WaterStatusBar", nextScreen(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void theTabbedStatusScreenShowsBothTankPagesAndItsConfigurePrompt() throws Exception {
        WaterStatusActivity tabs = open(WaterStatusActivity.class);
        TabLayout tabLayout = (TabLayout) tabs.findViewById(R.id.tab_layout);
        assertEquals(2, tabLayout.getTabCount());
        assertFalse(String.valueOf(tabLayout.getTabAt(0).getText()).isEmpty());
        assertTrue(answerPrompt(device.adminPassword).contains(tabs.getString(R.string.configureYourSettings)));
        assertEquals("Settings", nextScreen(tabs));
    }
}
