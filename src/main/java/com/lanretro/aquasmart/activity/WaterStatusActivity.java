/*
 * Main screen of the app: a tabbed pager of water status pages, a navigation drawer, and a toolbar
 * whose icons show the device link and unseen alerts. On create it asks the device for its tank
 * settings and syncs the device clock. It handles the replies in onPacketReceived, which is
 * registered only while the screen is resumed. The static sendReqCmd ties each reply to the
 * request or dialog that expects it: a settings reply of "1" opens the configure dialog, its first
 * button arms the password check, and a password reply of "0" opens Settings. While no serial
 * number is stored, device identity is loaded from an external file once the storage permission is
 * granted.
 */
package com.lanretro.aquasmart.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.adapter.WaterPagerAdapter;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.dao.SQLiteHelper;
import com.lanretro.aquasmart.listener.AquasmartDialogListener;
import com.lanretro.aquasmart.listener.ConnectionListener;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.service.ConnectionManager;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.CustomDialog;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

import org.json.JSONObject;

/**
 * Implements both callback interfaces so the application can push device packets and link changes
 * here; the lifecycle methods below decide when each one is registered.
 */
public class WaterStatusActivity extends AppCompatActivity implements IUpdateUiListener, ConnectionListener {
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private ViewPager vp_waterStatus;
    private TabLayout tabLayout;
    private Context mWaterActivityContext;
    private RelativeLayout baseLayout;
    /**
     * Static, so every instance shares these and they survive recreation; onSaveInstanceState uses
     * isSettingPopupShowing and isSettingCancelled to decide whether the admin password dialog is
     * reopened.
     */
    public static boolean isPopupShowing = false;
    public static boolean isSettingPopupShowing = false;
    public static boolean isSettingCancelled = false;
    private MenuItem notiAlertItem, settingsItem;
    private String dateOfNotification;
    public SQLiteDatabase sqLiteDbObj;
    private String notificationDateToSynch;
    private Bundle bundleWaterStatus;
    private int key;
    /**
     * Command whose reply this screen currently expects, or empty. It is static, so it survives
     * recreation. sendPackets and the dialogs' first buttons set it, and handling the matching
     * reply clears it, so each reply opens at most one dialog.
     */
    private static String sendReqCmd = "";
    /**
     * Only rebuilds the options menu, which makes onPrepareOptionsMenu count unseen notifications
     * again and pick the alert icon.
     */
    private BroadcastReceiver dataBaseChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }
            });
        }
    };
    /**
     * Which dialog last asked for the password: "configure" from the one-button dialog,
     * "NotConfigure" from the two-button one. A failed password reply uses it to reopen the same
     * kind.
     */
    private String popUp;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared here and in onResume and set in onPause, so it reads true while this screen is
        // paused.
        ConstantUtil.isStopCalledUsbReceiver = false;
        setContentView(R.layout.activity_water_status);
        // init must run first, because addListener and the menu callbacks use the views and the
        // database handle it sets.
        init(); // Initialise variables & objects
        addListener();
        // The requests are written during onCreate; their replies are handled in onPacketReceived
        // once onResume has registered this screen.
        sendPackets();
        registerLocalReceiver();
        readExternalFilepermission();
    }

    /*
     read the file for settings and credential of device
    */
    private void readExternalFilepermission() {
        // Runs only while no serial number is stored, so once the file has filled the preferences
        // it is not read again.
        if (AquaSmartPreference.getInstance(this).getSerialNo("").equals("")) {
            if (ContextCompat.checkSelfPermission(WaterStatusActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Both branches request the same permission with code 101, which
                // onRequestPermissionsResult matches; the result arrives there later, not on
                // return from this call.
                if (ActivityCompat.shouldShowRequestPermissionRationale(WaterStatusActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(WaterStatusActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);

                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            101);
                }
            } else {
                /*
                Already permission granted
                 Read the file for user data from external storage
                 Settings or configration of device*/
                if (AquaSmartPreference.getInstance(this).getSerialNo("").equals("")) {
                    try {
                        // The file is expected to hold comma-separated fields in the order the
                        // setters below read them: serial number, device name, phone, registration
                        // time, licence number.
                        String aquaData = Logger.readUserDataFromFile();
                        if (aquaData != "") {
                            String[] userData = aquaData.split(",");
                            // With fewer than five fields this log line throws, the catch below
                            // handles it, and none of the five values is stored.
                            Log.d("userData", userData[0] + " " + userData[1] + " " + userData[2] + userData[3] + " " + userData[4]);
                            AquaSmartPreference.getInstance(this).setSerialNo(userData[0]);
                            AquaSmartPreference.getInstance(this).setDeviceName(userData[1]);
                            AquaSmartPreference.getInstance(this).setDevicePhone(userData[2]);
                            AquaSmartPreference.getInstance(this).setDeviceRegistrationTime(userData[3]);
                            AquaSmartPreference.getInstance(this).setLicenseNo(userData[4]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * This method is used to get the broadcast after changes in database
     */
    private void registerLocalReceiver() {
        // One receiver serves both actions, and either action only refreshes the menu.
        LocalBroadcastManager.getInstance(AquasmartApplication.getInstance()).registerReceiver(dataBaseChangeListener,
                new IntentFilter("DataUpdated"));
        LocalBroadcastManager.getInstance(AquasmartApplication.getInstance()).registerReceiver(dataBaseChangeListener,
                new IntentFilter("DataSeenUpdated"));
    }

    /**
     * This method is used to send packets data to device
     */
    private void sendPackets() {
        // Asks the device for the tank and pump settings; onPacketReceived matches the reply
        // against sendReqCmd, which the next line sets.
        USBBroadcastReceiver.write(PacketsUrl.getTankPumpSetting());
        sendReqCmd = CommandUtil.cmd_get_Setting_configuration;
        // Stays false until a settings reply carrying real values arrives, at which point
        // onPacketReceived sets it to true.
        ConstantUtil.isPumpStatusReceived = false;
        // Sends the phone's current time, formatted as day-month-two-digit-year then
        // hours:minutes:seconds, in the time-sync packet.
        USBBroadcastReceiver.write(PacketsUrl.setTimeSyncSetter(ConstantUtil.getDateByFormat("dd-MM-yy-HH:mm:ss")));
    }

    /**
     * This method is used to control all click listeners of this activity
     */
    private void addListener() {

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The drawer closes on every selection, but only the two listed items start an
                // activity; returning true marks any item as handled.
                drawerLayout.closeDrawers();
                switch (item.getItemId()) {
                    case R.id.forget_password: {
                        Intent forgotActivity = new Intent(WaterStatusActivity.this, ForgotActivity.class);
                        startActivity(forgotActivity);
                        break;
                    }
                    case R.id.about: {
                        Intent aboutActivity = new Intent(WaterStatusActivity.this, AboutActivity.class);
                        startActivity(aboutActivity);
                        break;
                    }
                }
                return true;
            }
        });

        // This is the same view init already stored, and the toggle below needs it.
        drawerLayout = findViewById(R.id.drawer);

        // The toggle links the toolbar's home button to the drawer; the overridden callbacks only
        // call through to the parent.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {

            @Override
            public void onDrawerClosed(View drawerView) {

                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        // syncState sets the toolbar icon to match whether the drawer is currently open or closed.
        actionBarDrawerToggle.syncState();

        // Pager swipes update the selected tab, and the tab listener below moves the pager, so the
        // two stay in step.
        vp_waterStatus.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                vp_waterStatus.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }


    /**
     * @param alertMsgTitle , and alertMsg
     */
    private void showAlertConfirmationWithTwoButton(String alertMsgTitle, String alertMsg) {

        try {
            isPopupShowing = true;
            isSettingPopupShowing = true;
            popUp = "NotConfigure";
            CustomDialog.getInstance().showDialogEditText(this, alertMsgTitle, alertMsg, "Cancel", "OK", new AquasmartDialogListener() {
                @Override
                public void onButtonOneClick() {
                    // This marks that a "8212" reply is now expected; onPacketReceived ignores
                    // "8212" otherwise. The submitted dialog is no longer to be restored.
                    sendReqCmd = CommandUtil.cmd_password_veryfication;
                    isSettingPopupShowing = false;
                }

                @Override
                public void onButtonTwoClick() {
                }

                @Override
                public void onButtonThreeClick(String str) {
                    isSettingCancelled = true;
                }
            }, baseLayout);
        } catch (Exception e) {
            Logger.d("", " alertDialog  " + e.toString());
        }
    }

    /**
     * Call scheduler fragment from scheduler tab
     */
    public void callFragmentforScheduler() {
        // Called from the scheduler tab's page; it opens a separate activity rather than swapping
        // in a fragment.
        Intent schedulerIntent = new Intent(this, SchedulerActivity.class);
        startActivity(schedulerIntent);
    }

    /**
     * This method is used to init views
     */
    private void init() {
        navigationView = findViewById(R.id.nav_view);
        drawerLayout = findViewById(R.id.drawer);
        toolbar = findViewById(R.id.toolbar);
        tabLayout = findViewById(R.id.tab_layout);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);
        vp_waterStatus = findViewById(R.id.vp_waterStatus);
        vp_waterStatus.setAdapter(new WaterPagerAdapter(getSupportFragmentManager()));
        // The tabs take their titles from the adapter, and the true argument makes them follow
        // changes to the adapter.
        tabLayout.setupWithViewPager(vp_waterStatus, true);
        mWaterActivityContext = this;
        baseLayout = findViewById(R.id.baseLayout);
        // A writable handle shared by the menu count, the notification queries and the background
        // insert in onPacketReceived.
        sqLiteDbObj = SQLiteHelper.getInstance().getWritableDatabase();
        // The pending-notification date is worked out here only when ConstantUtil.isAppLaunched is
        // set; otherwise getLastNotificationTime reads the database itself.
        if (ConstantUtil.isAppLaunched) {
            getNotificationTimeDatabase();
        }

        bundleWaterStatus = getIntent().getExtras();
        if (bundleWaterStatus != null) {
            // Without extras, key keeps its default of 0. A Firmware_Upgraded value passes this
            // screen to USBBroadcastReceiver.initiateAlreadyConnectedDevice.
            key = bundleWaterStatus.getInt("key");
        }
        if (key == ConstantUtil.Firmware_Upgraded) {
            USBBroadcastReceiver.initiateAlreadyConnectedDevice(this);
        }
        mWaterActivityContext = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global, menu);
        // settingsItem is set only here, so a link callback that runs before the menu exists meets
        // a null item, and the catch inside that runnable logs it.
        settingsItem = menu.findItem(R.id.action_power_g);
        // The alert item is hidden in the shared menu; this screen shows it and sets its icon in
        // onPrepareOptionsMenu.
        notiAlertItem = menu.findItem(R.id.action_alert).setVisible(true);
        // Applies the current link type to the toolbar icon as soon as the menu exists.
        if (ConnectionManager.get_instance().getConnectionType() == ConstantUtil.USB_TYPE) {
            onUsbConnectStatus(true);
        } else if (ConnectionManager.get_instance().getConnectionType() == ConstantUtil.WIFI_TYPE) {
            onWifiConnectStatus(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Getting latest time from database
     */
    private void getNotificationTimeDatabase() {
        // May be null, as the checks below allow, when no notification time is stored.
        dateOfNotification = SQLiteHelper.getInstance().getLastNotificationTime(sqLiteDbObj);
        // With Logger.isE4 false, the date is the all-zero default. With it true, the stored value
        // is parsed as a long and formatted by Util.convertDateToString; with no stored value the
        // date stays null.
        if (!Logger.isE4)
            notificationDateToSynch = "00-00-00-00-00-00"; // Default date
        if (dateOfNotification != null && Logger.isE4) {
            notificationDateToSynch = Util.convertDateToString(Long.parseLong(dateOfNotification));
        }
    }

    /*
     *   Getting the last notification time if it is  from unseen notification or  are gone from the background fetch data if their any ..
     * */
    private void getLastNotificationTime() {
        // When launched, this reuses the date from getNotificationTimeDatabase, and a null date
        // sends nothing.
        if (ConstantUtil.isAppLaunched) {
            if (notificationDateToSynch != null) {
                USBBroadcastReceiver.write(PacketsUrl.getPendingNotification(notificationDateToSynch));
            }
        } else {
            // Otherwise the latest time is read now. With isE4 true, a request is sent only if a
            // stored time exists, formatted from that time. With isE4 false, the all-zero date is
            // sent whether or not a time is stored.
            String date = SQLiteHelper.getInstance().getLastNotificationTime(sqLiteDbObj);
            String dateToSynch = "00-00-00-00-00-00";
            if (date != null) {
                if (Logger.isE4)
                    dateToSynch = Util.convertDateToString(Long.parseLong(date));
                USBBroadcastReceiver.write(PacketsUrl.getPendingNotification(dateToSynch));
            } else if (!Logger.isE4) {
                USBBroadcastReceiver.write(PacketsUrl.getPendingNotification(dateToSynch));
            }
        }
    }

    /*
     Callback interface for you to handle the results of aquestion
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 is the request code used in readExternalFilepermission; any other code is ignored.
        switch (requestCode) {
            case 101:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   /*
                    Read the file for user data from external storage
                    Settings or configuration of device*/

                    if (AquaSmartPreference.getInstance(this).getSerialNo("").equals("")) {
                        try {
                            String aquaData = Logger.readUserDataFromFile();
                            if (aquaData != "") {
                                String[] userData = aquaData.split(",");
                                // This path uses only the first four fields, so the license number
                                // is stored only by readExternalFilepermission. With fewer than
                                // four fields the log throws, the catch below handles it, and
                                // nothing is stored.
                                Log.d("userData", userData[0] + " " + userData[1] + " " + userData[2] + userData[3]);
                                AquaSmartPreference.getInstance(this).setSerialNo(userData[0]);
                                AquaSmartPreference.getInstance(this).setDeviceName(userData[1]);
                                AquaSmartPreference.getInstance(this).setDevicePhone(userData[2]);
                                AquaSmartPreference.getInstance(this).setDeviceRegistrationTime(userData[3]);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // A refused or cancelled request shows a dialog whose OK button closes the
                    // whole task.
                    allowPermission(getString(R.string.alert));
                    // permission denied,Disable the
                    // functionality that depends on this permission.
                }
                return;
            default:
                break;
        }
    }

    /*
     If permission not granted it show a dialog and that dialog click give to ok button
      it close the application App try use functionality in which that permision used
    */
    private void allowPermission(String title) {
        String msg = getString(R.string.allowPermission);
        CustomDialog.getInstance().showDialogOk(this, title, msg, "Ok", new AquasmartDialogListener() {
            @Override
            public void onButtonOneClick() {
                // finishAffinity finishes this activity and all activities below it in the same
                // task.
                finishAffinity();
            }

            @Override
            public void onButtonTwoClick() {

            }

            @Override
            public void onButtonThreeClick(String str) {

            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Counted on every menu preparation, which follows each database broadcast that
        // invalidates the menu.
        int count = SQLiteHelper.getInstance().getUnseenNotificationCount(sqLiteDbObj);
        if (notiAlertItem != null) {
            // Example: zero unseen rows with isAppLaunched false gives the plain icon, while one
            // unseen row or the launch flag gives the coloured one.
            if ((count > 0 || ConstantUtil.isAppLaunched))
                notiAlertItem.setIcon(R.drawable.alert_color);
            else
                notiAlertItem.setIcon(R.drawable.alert);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConstantUtil.isStopCalledUsbReceiver = false;
        // Packet callbacks are registered only between onResume and onPause, so replies that
        // arrive while the screen is paused are not handled here.
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);
        ConstantUtil.isStopCalledUsbReceiver = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Link-state callbacks use the wider onStart to onStop window, so the icons and the
        // no-connection dialog still update while the screen is partly covered.
        AquasmartApplication.getInstance().addUIListener(ConnectionListener.class, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AquasmartApplication.getInstance().removeUIListener(ConnectionListener.class, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registered in onCreate for both actions; this one call removes it from both.
        LocalBroadcastManager.getInstance(AquasmartApplication.getInstance()).unregisterReceiver(dataBaseChangeListener);
    }

    @Override
    public void onUsbConnectStatus(final boolean isConnected) {
        try {
            // Posts to the UI thread before touching the menu item, so callers on other threads
            // are covered; a connected link also dismisses the no-connection dialog.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isConnected) {
                            settingsItem.setIcon(R.drawable.aquasmart_usb_on);
                            showNoInterNetScreen(false);
                        } else {
                            settingsItem.setIcon(R.drawable.aquasmart_usb_off);
                        }
                    } catch (Exception e) {
                        Logger.e("", e.toString());
                    }
                }
            });
        } catch (Exception e) {
            Logger.e("", " onUsbConnectStatus " + e.toString());
        }
    }

    private void showNoInterNetScreen(boolean isShowNoInternetScreen) {
        try {
            // true shows the no-connection dialog using this activity's context, and false
            // dismisses it.
            if (isShowNoInternetScreen) {

                // If USB is not connected then show
                if (mWaterActivityContext != null) {
                    Util.showDialog(mWaterActivityContext);
                }
            } else {
                // If USB is connected then dismiss
                Util.dismissDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWifiConnectStatus(final boolean isConnected) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isConnected) {
                            // Only the Wi-Fi case changes the title; a dropped Wi-Fi link shows
                            // the same off icon as a dropped USB link.
                            settingsItem.setIcon(R.drawable.wifi_icon);
                            settingsItem.setTitle("Connectivity/Wifi");
                            showNoInterNetScreen(false);
                        } else {
                            settingsItem.setIcon(R.drawable.aquasmart_usb_off);
                        }
                    } catch (Exception e) {
                        Logger.e("", e.toString());
                    }
                }
            });
        } catch (Exception e) {
            Logger.e("", " onUsbConnectStatus " + e.toString());
        }
    }

    @Override
    public void onConnectionNotAvailable() {
        // Posts to the UI thread because the dialog is shown from this callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNoInterNetScreen(true);
            }
        });

    }

    @Override
    public void onPacketReceived(final String packets) {
        // Each packet is JSON text; the cmd and data fields are read from it before the command
        // picks a branch.
        final String cmd = Util.getJsonDataByField("cmd", packets);
        final String data = Util.getJsonDataByField("data", packets);
        if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_Setting_configuration)) {

//        show popup if this setting is not configure
            if (data.equalsIgnoreCase("1")) {
                // The preference instance comes from the receiver's static context. A user who
                // cancelled configuration before gets no dialog.
                if (!AquaSmartPreference.getInstance(USBBroadcastReceiver.context).isConfigCancelled(false)) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This check runs on the UI thread and clears sendReqCmd, so a
                            // repeated "1" reply opens no second dialog.
                            if (WaterStatusActivity.sendReqCmd.equalsIgnoreCase(cmd)) {
                                WaterStatusActivity.sendReqCmd = "";
                                showAlertConfirmationWithOneButton(getString(R.string.configureYourSettings));
                            }
                        }
                    });

                }
            } else // get value from usb and set the packet data on shared prefernce
            {
                // Any other data is the settings payload: the flags and the full packet are
                // stored, then the JSON in data is split into preference fields.
                ConstantUtil.isPumpStatusReceived = true;

                AquaSmartPreference.getInstance(this).setSettingConfiguration(true);
                AquaSmartPreference.getInstance(getApplicationContext()).setTankConfigurePacket(packets, getApplicationContext());
                setTankSettingData(data);
            }
        } // admin password reply
        else if (cmd.equalsIgnoreCase(CommandUtil.cmd_password_veryfication) && cmd.equalsIgnoreCase(sendReqCmd)) {
            sendReqCmd = "";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Example: data "0" opens Settings. Any other value shows the invalid-password
                    // toast and reopens a dialog: the two-button one if settings are already
                    // configured, otherwise the kind recorded in popUp.
                    if (data.equalsIgnoreCase("0")) {
                        Intent intent = new Intent(WaterStatusActivity.this, Settings.class);
                        startActivity(intent);

                    } else if (AquaSmartPreference.getInstance(WaterStatusActivity.this).getSettingConfiguration(false)) {
                        Toast.makeText(WaterStatusActivity.this, getString(R.string.invalidPassword), Toast.LENGTH_SHORT).show();
                        showAlertConfirmationWithTwoButton(getString(R.string.adminPassword), getString(R.string.enterAdminPassword));

                    } else {
                        Toast.makeText(WaterStatusActivity.this, getString(R.string.invalidPassword), Toast.LENGTH_SHORT).show();

                        // popUp was set by whichever dialog set sendReqCmd, so the same dialog
                        // comes back.
                        if (WaterStatusActivity.this.popUp.equalsIgnoreCase("configure")) {
                            showAlertConfirmationWithOneButton(getString(R.string.configureYourSettings));
                        } else {
                            showAlertConfirmationWithTwoButton(getString(R.string.adminPassword), getString(R.string.enterAdminPassword));
                        }

                    }
                }
            });

        } else if (cmd.equalsIgnoreCase(CommandUtil.Cmd_Get_Pending_Notifications)) {
            // The insert runs on its own thread, off the UI thread, using the shared writable
            // handle.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SQLiteHelper.getInstance().insertNotifcationInDB(sqLiteDbObj, data, CommandUtil.cmd_pump_status_error_response8510);
                }
            }).start();
        }
    }


    /*
    Credential alert message and  alertMsgTitle as a title
    *
    * */
    private void showAlertConfirmationWithOneButton(String alertMsgTitle) {
        // Set before the dialog is shown, so a failed password reply reopens this dialog rather
        // than the two-button one.
        popUp = "configure";
        try {
            isPopupShowing = true;

            // Unlike the two-button dialog, this one does not set isSettingPopupShowing, so
            // onSaveInstanceState does not restore it.
            CustomDialog.getInstance().showDialogConfigureSettings(this, alertMsgTitle, "Enter Admin Password", "Cancel", "OK", new AquasmartDialogListener() {
                @Override
                public void onButtonOneClick() {
                    sendReqCmd = CommandUtil.cmd_password_veryfication;
                }

                @Override
                public void onButtonTwoClick() {

                }

                @Override
                public void onButtonThreeClick(String str) {

                }
            }, baseLayout);
        } catch (Exception e) {
            Logger.d("", " alertDialog  " + e.toString());
        }


    }

    /**
     * Populating the pump setting data into shared preferences from JSON string.
     *
     * @param data JSON string
     */
    private void setTankSettingData(String data) {
        try {
            // If data is not JSON or a first-tank key is missing, the outer catch logs it and the
            // later fields are skipped, while values already stored stay.
            JSONObject reader = new JSONObject(data);

            // The tank count starts at "1" and becomes "2" only after both second-tank keys have
            // been read.
            AquaSmartPreference.getInstance(this).setNoOfTank("1");
            AquaSmartPreference.getInstance(this).setTank1Name(reader.getString("03"));
            AquaSmartPreference.getInstance(this).setTank1Volume(reader.getString("04"));
            AquaSmartPreference.getInstance(this).setStarting_Sensor(reader.getString("07"));
            AquaSmartPreference.getInstance(this).setEnd_Sensor(reader.getString("08"));
            AquaSmartPreference.getInstance(this).setSensors_Position(reader.getString("10"));

            // second tank is optional
            try {
                // Example: with key "12" present but "13" missing, the second name is stored, the
                // volume read throws, and the count stays at "1".
                AquaSmartPreference.getInstance(this).setTank2Name(reader.getString("12"));
                AquaSmartPreference.getInstance(this).setTank2Volume(reader.getString("13"));
                AquaSmartPreference.getInstance(this).setNoOfTank("2");
            } catch (Exception ex) {
                Logger.d("", "In AquaSmartSharePreference : " + ex.toString());
            }
        } catch (Exception ex) {
            Logger.d("", "In AquaSmartSharePreference : " + ex.toString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These flags are static, so they outlive this instance. The password dialog is restored
        // only if it was opened and neither submitted nor cancelled with the third button.
        if (isSettingPopupShowing && !isSettingCancelled) {
            outState.putBoolean("settingPopup", true);
        }

        // usbConnected is true only when the link type is neither USB nor Wi-Fi.
        // onRestoreInstanceState passes it to showNoInterNetScreen, so true reopens the
        // no-connection dialog.
        if (ConnectionManager.get_instance().getConnectionType() == ConstantUtil.USB_TYPE) {
            outState.putBoolean("usbConnected", false);
        } else if (ConnectionManager.get_instance().getConnectionType() == ConstantUtil.WIFI_TYPE) {
            outState.putBoolean("usbConnected", false);
        } else {
            outState.putBoolean("usbConnected", true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reopens the admin password dialog when onSaveInstanceState flagged it; a missing key
        // reads as false.
        if (savedInstanceState.getBoolean("settingPopup")) {
            showAlertConfirmationWithTwoButton(getString(R.string.adminPassword), getString(R.string.enterAdminPassword));
        }
        showNoInterNetScreen(savedInstanceState.getBoolean("usbConnected"));
    }
}
