/*
 * Robolectric tests of SplashActivity, the start screen that looks for the device on Wi-Fi and
 * routes to registration, the main screen, the app store or the firmware upgrade. The helper phone
 * stores a network name in the Aqua_Logs preferences, and serveOnly makes a DeviceStandIn listen
 * on the app's port and Wi-Fi report a network. chain launches the splash over an open DeviceLink
 * and returns the activity it starts. The dialog helpers read the latest dialog's texts or check
 * whether it has the app's own buttons. The tests run from no device, through the Wi-Fi picker and
 * host scan, to the routes chosen from the device's replies and firmware version.
 */
package com.lanretro.aquasmart.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.example.wifi.ActivityMain;
import com.example.wifi.Network.HostBean;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.DeviceStandIn;

import static com.lanretro.aquasmart.StartExample.launch;
import static com.lanretro.aquasmart.StartExample.next;
import static com.lanretro.aquasmart.StartExample.prepare;
import static com.lanretro.aquasmart.StartExample.texts;
import static com.lanretro.aquasmart.StartExample.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private DeviceLink link;
    private final DeviceStandIn device = new DeviceStandIn();
    /**
     * Set when serveOnly made the device listen without a DeviceLink from the test, so tearDown
     * still has something to close.
     */
    private boolean served;
    /**
     * The splash that chain last launched, for tests that need it after chain returns null.
     */
    private Activity last;

    @After
    public void tearDown() throws Exception {
        StartExample.forget();
        // A link the app made itself is dropped the same way.
        if (link == null && served) link = ReflectionHelpers.callConstructor(DeviceLink.class, ReflectionHelpers.ClassParameter.from(DeviceStandIn.class, device));
        if (link != null) link.close();
    }

    /**
     * A null name stores nothing, so the splash treats the network as not chosen yet.
     */
    private Application phone(String storedSsid) {
        Application app = prepare();
        if (storedSsid != null) {
            app.getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE).edit().putString("ssid", storedSsid).commit();
        }
        return app;
    }

    private Activity splash(Application app) throws Exception {
        // Starts the app as the launcher would, through its launch intent.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Serves the stand-in and makes Wi-Fi report the network, leaving the connecting to the app. */
    private void serveOnly(String ssid) throws Exception {
        device.serve(ConstantUtil.IBuildConstant.PORT);
        served = true;
        DeviceLink.wifi(true);
        WifiManager wifi = (WifiManager) prepare().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        // The list stays empty when no dialog shows, so contains checks simply fail.
        if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /** A dialog of the app's own kind (title, message and buttons) is showing. */
    private static boolean asking() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_dialog_one) != null;
    }

    private static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // Idles the main looper, so the click's effects have run before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutADeviceThePopupAsksToConnectAfterTenSeconds() throws Exception {
        DeviceLink.wifi(false);
        Activity splash = splash(phone(DeviceLink.SSID));
        // After 9 seconds there is no connect prompt yet; one more second reaches the 10-second
        // mark, where it must show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(dialogTexts().contains("Please connect to AquaSmart"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(dialogTexts().contains("Please connect to AquaSmart"));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void theWifiPickerConnectsToTheChosenNetworkRefusesAnotherAndItsCancelClosesTheApp() throws Exception {
        // No network is stored, so the splash opens the picker; the device already knows this
        // phone, so a successful connect leads to the main screen.
        Application app = phone(null);
        device.ownerName = "Owner";
        device.phones.put(ConstantUtil.getDeviceUuid(app), "This phone");
        serveOnly(DeviceLink.SSID);
        ScanResult network = new ScanResult();
        network.SSID = DeviceLink.SSID;
        // The scan holds only the device's network, which the refreshed picker lists first.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(network));

        Activity first = splash(app);
        assertTrue(dialogTexts().contains("Please Select Wifi from List"));
        // Cancel on the picker finishes the splash, which closes the app.
        click(R.id.tv_cancel_wifi);
        assertTrue(first.isFinishing());

        // A name that is not the connected network is refused and the loader goes away.
        splash(app);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_wifi_list)).setText("OtherNet");
        click(R.id.tv_select_wifi);
        assertEquals(app.getString(R.string.mismatchWifi), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // (that network was then looked up as a station network: leave that scan aside)
        while (shadowOf(app).getNextStartedActivity() != null) ;

        Activity splash = splash(app);
        click(R.id.iv_refresh_wifi_list_dialog);
        Dialog picker = ShadowDialog.getLatestDialog();
        Spinner list = (Spinner) picker.findViewById(R.id.spin_wifi_list_dialog);
        assertEquals(DeviceLink.SSID, list.getAdapter().getItem(0));
        // Selecting the spinner item copies its name into the text field that the select button
        // reads.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DeviceLink.SSID, ((EditText) picker.findViewById(R.id.et_wifi_list)).getText().toString());
        click(R.id.tv_select_wifi);

        assertTrue(next(splash) instanceof WaterStatusBar);
        // The chosen network is stored for later starts.
        assertEquals(DeviceLink.SSID, app.getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE).getString("ssid", ""));
    }

    @Test
    public void onAnotherNetworkTheHostScanFindsTheDeviceAndTheSplashConnectsToIt() throws Exception {
        // The stored network matches the connected one, so the splash goes on to look for the
        // device on it with a host scan.
        Application app = phone("HomeNet");
        device.ownerName = "Owner";
        device.phones.put(ConstantUtil.getDeviceUuid(app), "This phone");
        serveOnly("HomeNet");
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1, as Android stores it
        dhcp.netmask = 0xFCFFFFFF; // 255.255.255.252: hosts .1 and .2
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        Activity splash = splash(app);
        // The scan runs in ActivityMain, which is started for result and told which host name to
        // look for.
        Intent scan = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(ActivityMain.class.getName(), scan.getComponent().getClassName());
        assertEquals("MT7681", scan.getStringExtra("toCheckedHostname"));
        Activity scanner = launch(scan);
        waitUntil(scanner::isFinishing);
        Intent result = shadowOf(scanner).getResultIntent();
        ArrayList<HostBean> hosts = result.getParcelableArrayListExtra("hosts");
        // The /30 mask leaves two host addresses, so both come back.
        assertEquals(2, hosts.size());
        for (HostBean host : hosts) {
            // The network's name server names the device after its Wi-Fi module.
            if (host.ipAddress.equals("127.0.0.1")) host.hostname = "MT7681";
        }
        // Handing the results back lets the splash pick the host with the matching name and store
        // its address.
        shadowOf(splash).receiveResult(scan, Activity.RESULT_OK, result);

        // With the station address stored, the Wi-Fi check asks for a scan once more while it connects.
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null
                && shadowOf(splash).getNextStartedActivity().getComponent().getClassName().equals(WaterStatusBar.class.getName()));
        assertEquals("127.0.0.1", app.getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE).getString("stationModeIp", ""));
    }

    @Test
    public void aPauseRightAfterTheStartStillLetsTheSplashLookForTheDeviceOnResume() throws Exception {
        phone("HomeNet");
        serveOnly("HomeNet");
        ActivityController<SplashActivity> screen = Robolectric.buildActivity(SplashActivity.class).setup();
        // The first start has already launched the scan.
        assertEquals(ActivityMain.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        // The permission dialog pauses the screen, and its answer resumes it.
        screen.pause().resume();
        Intent again = shadowOf(screen.get()).getNextStartedActivity();
        screen.pause().stop().destroy();
        // The resume must launch the scan a second time.
        assertNotNull(again);
        assertEquals(ActivityMain.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void theRestoreAfterThePermissionStoresTheNetworkTheDeviceWasFoundOn() throws Exception {
        // First start: no network chosen yet, so the picker is up and no station lookup ran.
        Application app = phone(null);
        serveOnly("HomeNet");
        Logger.writeUserDataToFile("AQ3W17040123,Asha,9876543210,2026-12-17 10:00:00,482177305519,00:B0:0C:3A:5F:21");
        SplashActivity splash = (SplashActivity) splash(app);
        // Grants the location permission as the system would answer the request with code 1041,
        // and the grant starts the scan.
        splash.onRequestPermissionsResult(1041, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(splash).getNextStartedActivityForResult().intent;
        HostBean host = new HostBean();
        host.ipAddress = "127.0.0.1";
        host.hostname = "MT7681";
        // One host with the device's name comes back.
        shadowOf(splash).receiveResult(scan, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("hosts", new ArrayList<>(Collections.singletonList(host))));
        // The network the phone was on when the device was found is now stored, both in the
        // preferences and in ConstantUtil.SSID.
        assertTrue(app.getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE).getString("ssid", "").contains("HomeNet"));
        assertTrue(ConstantUtil.SSID.contains("HomeNet"));
    }

    /** Runs the chain to its end over Wi-Fi and gives the screen it opens (null if none). */
    private Intent chain() throws Exception {
        Application app = phone(DeviceLink.SSID);
        link = DeviceLink.open(device);
        Activity splash = last = splash(app);
        // Stops at the first started activity or at an app dialog; in the dialog case no activity
        // was started and the result is null.
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null || asking());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void the8208ReplyRoutesToTheMainScreenOrToRegistration() throws Exception {
        String uuid = ConstantUtil.getDeviceUuid(prepare());
        // Four cases by index: no owner and no phones leads to registration form 1; an owner
        // without phones leads to form 2; an owner with this phone's UUID leads to the main
        // screen, whose intent has no regKey, so 0 is read; an owner with five other phones leads
        // to form 2.
        String[] owner = {null, "Owner", "Owner", "Owner"};
        int[] phones = {0, 0, 1, 5};
        String[] screen = {"RegistrationActivity", "RegistrationActivity", "WaterStatusBar", "RegistrationActivity"};
        int[] regKey = {1, 2, 0, 2};
        for (int i = 0; i < owner.length; i++) {
            device.ownerName = owner[i];
            device.phones.clear();
            // Only case 2 stores this phone's UUID; the others fill "other0", "other1" and so on.
            for (int p = 0; p < phones[i]; p++) device.phones.put(i == 2 ? uuid : "other" + p, "Phone");
            Intent next = chain();
            assertEquals(screen[i], next.getComponent().getShortClassName().replace(".activity.", ""));
            assertEquals(regKey[i], next.getIntExtra("regKey", 0));
            // Each case closes its link and clears the field, so the next chain opens a new one
            // and tearDown does not close it twice.
            link.close();
            link = null;
        }
    }

    @Test
    public void aNewerFirmwareAsksForTheAppUpdateAndAnOlderOneForTheFirmwareUpgrade() throws Exception {
        device.firmwareVersion = "01.3.0";
        // A firmware newer than the app supports starts no screen, and the update dialog shows
        // instead.
        assertNull(chain());
        assertTrue(dialogTexts().contains("Please Update your AquaSmart App"));
        Activity splash = last;
        click(R.id.btn_dialog_one);
        // The dialog's first button opens the store page for this package.
        assertEquals("market://details?id=" + splash.getPackageName(), shadowOf(splash).getNextStartedActivity().getDataString());
        link.close();

        // An older firmware asks for an upgrade, and its button opens Settings with the upgrade
        // regKey.
        device.firmwareVersion = "01.2.0";
        link = DeviceLink.open(device);
        splash = splash(prepare());
        Activity upgrading = splash;
        waitUntil(() -> asking());
        assertTrue(dialogTexts().contains("Please Upgrade your Software"));
        click(R.id.btn_dialog_one);
        Intent settings = shadowOf(upgrading).getNextStartedActivity();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        assertEquals(ConstantUtil.FIRMWARE_To_Be_Upgrade, settings.getIntExtra("regKey", 0));
        link.close();

        // A series-2 firmware is compared with the series-2 version this app supports.
        device.firmwareVersion = "02.0.5";
        device.ownerName = null;
        assertEquals(RegistrationActivity.class.getName(), chain().getComponent().getClassName());
    }

    @Test
    public void aDeviceInBootModeOpensTheSoftwareUpgrade() throws Exception {
        // In boot mode the splash routes straight to Settings with regKey 8, which shows
        // FirmwareFragment.
        device.bootMode = true;
        Intent settings = chain();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        assertEquals(8, settings.getIntExtra("regKey", 0));
        Activity screen = launch(settings);
        assertEquals("FirmwareFragment", ((Settings) screen).getSupportFragmentManager()
                .findFragmentById(R.id.rel_lay_settings).getClass().getSimpleName());
    }
}
