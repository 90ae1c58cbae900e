/*
 * Runs the home screen of a water tank controller app: it hosts the tank status fragment, a
 * navigation drawer and a bottom bar, and sends request packets to the device with
 * USBBroadcastReceiver.write. onCreate asks the device for its tank pump setting and pushes the
 * current time, then registers with AquasmartApplication under three listener interfaces, paired
 * with removals in onDestroy, onStop and onPause. Replies arrive in onPacketReceived, which
 * branches on the packet's "cmd" field. Depending on the command it stores settings and levels in
 * AquaSmartPreference, writes notifications to SQLite on worker threads, or drives the admin
 * password dialogs. The static sendReqCmd names the request still awaiting a reply. Connection
 * callbacks swap the toolbar icon and show or hide a no-connection dialog.
 */
package com.lanretro.aquasmart.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.dao.SQLiteHelper;
import com.lanretro.aquasmart.fragment.FragmentTankStatus;
import com.lanretro.aquasmart.listener.AquasmartDialogListener;
import com.lanretro.aquasmart.listener.ConnectionListener;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.listener.TitleListner;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.service.ConnectionManager;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.CustomDialog;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three listener interfaces it registers with the application; the callbacks that
 * touch views wrap that work in runOnUiThread, so they can be called from any thread.
 */
public class WaterStatusBar extends AppCompatActivity implements IUpdateUiListener, ConnectionListener, TitleListner {
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    private RelativeLayout baseLayout;
    LinearLayout fragment_tank_status;
    LinearLayout fragment_tank_status_alternate;
    RelativeLayout rel_lay_tank1;
    RelativeLayout rel_lay_tank2;
    ProgressBar tank1, tank2, tank1_alternate;
    String numberoftanks;
    String waterleveltank1, waterleveltank2;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    public SQLiteDatabase sqLiteDbObj;
    int requestType = 0;
    private String adminPassword = "";
    /**
     * Milliseconds the loader waits for a reply; timerResponseDialog sets it to 15000 when a
     * password was just submitted and to 4000 otherwise.
     */
    private long REQUEST_TIME_OUT = 4000;
    /**
     * Cleared both by a password reply and by the timer's finish, whichever comes first.
     */
    boolean isButtonClicked = false;
    /**
     * Raw last notification time read from SQLite at launch; notificationDateToSynch holds the
     * form sent to the device.
     */
    private String dateOfNotification;
    private String notificationDateToSynch;
    private ProgressDialog progressDialogWaterStatus;
    private LinearLayout btn_home, btn_schedules;
    private LinearLayout btn_system;
    /**
     * Static, so a recreated instance and other classes see the same values. isSettingPopupShowing
     * and isSettingCancelled together decide whether onSaveInstanceState stores "settingPopup".
     */
    public static boolean isPopupShowing = false;
    public static boolean isSettingPopupShowing = false;
    public static boolean isSettingCancelled = false;
    /**
     * Timer behind the loader while a password reply is awaited; the reply handler and onStop
     * cancel it and set it to null, and it nulls itself when it finishes.
     */
    private CountDownTimer countDownTimer;
    private CountDownTimer countDownTimerWater;
    Bundle bundleWaterStatus;
    /**
     * Launch extra "key"; it stays 0 when the intent carries no extras or no such entry, which is
     * also Bundle.getInt's default.
     */
    private int key;
    private int key2;
    private Context mWaterActivityContext;
    /**
     * Registered for the local "DataUpdated" and "DataSeenUpdated" broadcasts. Each broadcast
     * posts invalidateOptionsMenu to the UI thread, so the menu is rebuilt and
     * onPrepareOptionsMenu runs again.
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
     * Which admin dialog was shown last: "configure" from showAlertConfirmationWithOneButton,
     * "NotConfigure" from the two-button dialog, or "" once a configure flow has opened Settings.
     * The password reply branches on it.
     */
    private String popUp;
    String currentlleveltank1, currentleveltank2;
    /**
     * Command whose reply is awaited. It is static, so it survives activity recreation and is
     * shared by every instance. The configuration "1" reply and the password reply are acted on
     * only while this still names their command, and handling them resets it to "".
     */
    private static String sendReqCmd = "";
    Toolbar toolbar;
    /**
     * Null until onCreateOptionsMenu runs; the connection callbacks use it inside a try that logs
     * any exception.
     */
    MenuItem settingsItem;
    MenuItem notiAlertItem;
    String backStateName;
    AlertDialog noUsbalertDialog;

    AlertDialog.Builder noUsbConnectedDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_water_status_bar);
        // This class sets the flag true only in onPause and resets it here and in onResume.
        ConstantUtil.isStopCalledUsbReceiver = false;
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
        bundleWaterStatus = getIntent().getExtras();
        if (bundleWaterStatus != null) {
            key = bundleWaterStatus.getInt("key");
        }
        // After a firmware upgrade launch, this activity is handed to
        // USBBroadcastReceiver.initiateAlreadyConnectedDevice before any of the writes below.
        if (key == ConstantUtil.Firmware_Upgraded) {
            USBBroadcastReceiver.initiateAlreadyConnectedDevice(this);
        }
        mWaterActivityContext = this;
        toolbar = findViewById(R.id.main_toolbar);
        // Relies on the toolbar having a logo view, since getToolbarLogoIcon returns null when no
        // view matches its description.
        View viewImage = getToolbarLogoIcon(toolbar);
        viewImage.setVisibility(View.GONE);
        setSupportActionBar(toolbar);

        // With Logger.isE4 set, the current static ConstantUtil.SSID is first stored in
        // AquaSmartPreference. It is then replaced by the "ssid" entry of the "Aqua_Logs"
        // preferences, which defaults to "SSID"; the order means the stored value is the one from
        // before the replacement.
        if (Logger.isE4) {
            AquaSmartPreference.getInstance(this).setSSID(ConstantUtil.SSID);
            SharedPreferences pref = getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE);
            ConstantUtil.SSID = pref.getString("ssid", "SSID");
        }
        // Recording the command in sendReqCmd lets a "1" reply in onPacketReceived raise the
        // configure prompt once. isPumpStatusReceived stays false until a configuration reply with
        // any other data arrives.
        USBBroadcastReceiver.write(PacketsUrl.getTankPumpSetting());
        sendReqCmd = CommandUtil.cmd_get_Setting_configuration;
        ConstantUtil.isPumpStatusReceived = false;

        // The phone's clock is sent as two-digit day, month and year followed by hours, minutes
        // and seconds, the pattern given to getDateByFormat.
        USBBroadcastReceiver.write(PacketsUrl.setTimeSyncSetter(ConstantUtil.getDateByFormat("dd-MM-yy-HH:mm:ss")));
        sharedPreferences = getSharedPreferences("HomeTankData", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // Writable handle from the SQLiteHelper singleton, shared by the menu's unseen count
        // query, the notification date lookups and the inserts run on worker threads.
        sqLiteDbObj = SQLiteHelper.getInstance().getWritableDatabase();

        // Defaults apply when "HomeTankData" lacks an entry: one tank, levels "0", and the two
        // current levels fall back to their own key names.
        numberoftanks = sharedPreferences.getString("numberoftanks", "1");
        waterleveltank1 = sharedPreferences.getString("waterleveltank1", "0");
        waterleveltank2 = sharedPreferences.getString("waterleveltank2", "0");
        currentlleveltank1 = sharedPreferences.getString("currentlevelTank1", "currentlevelTank1");
        currentleveltank2 = sharedPreferences.getString("currentlevelTank2", "currentlevelTank2");

        navigationView = findViewById(R.id.nav_view);
        drawerLayout = findViewById(R.id.drawer);
        btn_home = findViewById(R.id.btn_home);
        btn_schedules = findViewById(R.id.btn_schedules);
        btn_system = findViewById(R.id.btn_system);



        btn_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home starts a new instance of this activity and finishes the current one, so
                // onCreate runs again and sends the setting and time sync packets again.
                Intent i=new Intent(WaterStatusBar.this,WaterStatusBar.class);
                startActivity(i);
                finish();
            }
        });

        btn_schedules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFragmentforScheduler();
            }
        });

        btn_system.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty configureSettings extra opens Settings normally; the password reply
                // passes the key itself as the value when configuration is required.
                Intent intent = new Intent(WaterStatusBar.this, Settings.class);
                intent.putExtra(ConstantUtil.configureSettings, "");
                startActivity(intent);
            }
        });

        baseLayout = findViewById(R.id.baseLayout);
        navigationView .setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull final MenuItem menuItem) {
                // The drawer is closed first so the chosen screen is not shown behind an open
                // drawer.
                drawerLayout.closeDrawers();
                switch (menuItem.getItemId()) {
                    case R.id.scheduler:
                        callFragmentforScheduler();
                        break;
                    case R.id.notifications:
                        // The pending notification request goes out before the list opens.
                        // Clearing isAppLaunched afterwards makes later requests read the date
                        // from the database again instead of using the value cached at launch.
                        getLastNotificationTime();
                        ConstantUtil.isAppLaunched = false;

                        Intent notifications = new Intent(WaterStatusBar.this, NotificationActivity.class);
                        startActivity(notifications);
                        break;
                    case R.id.settings:

                        try {

                            Intent intent = new Intent(WaterStatusBar.this, Settings.class);
                            intent.putExtra(ConstantUtil.configureSettings, "");
                            startActivity(intent);

                        } catch (Exception e) {
                            Logger.d("", " alertDialog  " + e.toString());
                        }
                        break;

                    case R.id.reportIssue:
                        Intent reportIntent = new Intent(WaterStatusBar.this, ReportActivity.class);
                        startActivity(reportIntent);
                        break;

                    case R.id.forget_password:
                        Intent forgotActivity = new Intent(WaterStatusBar.this, ForgotActivity.class);
                        startActivity(forgotActivity);
                        break;
                    case R.id.about:
                        Intent aboutActivity = new Intent(WaterStatusBar.this, AboutActivity.class);
                        startActivity(aboutActivity);

                    default:
                        break;
                }
                return true;
            }
        });

        drawerLayout = findViewById(R.id.drawer);
        // The toggle links the toolbar's hamburger icon to the drawer; its open and close
        // overrides only call the base class.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerClosed(View drawerView) {

                super.onDrawerClosed(drawerView);

            }

            @Override
            public void onDrawerOpened(View drawerView) {

                super.onDrawerOpened(drawerView);


            }
        };


        // Tints the hamburger arrow white.
        actionBarDrawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.white));
        drawerLayout.closeDrawers();
        drawerLayout.setDrawerListener(actionBarDrawerToggle); //Setting the actionbarToggle to drawer layout
        // Only at app launch is the last notification date cached in notificationDateToSynch;
        // getLastNotificationTime sends that cached value while isAppLaunched stays true.
        if (ConstantUtil.isAppLaunched) {
            getNotificationTimeDatabase();
        }

        actionBarDrawerToggle.syncState();//calling sync state is necessary or else your hamburger icon wont show up

        // On recreation the fragment manager restores the existing "TANK_STATUS" fragment, so
        // adding one here would stack a second copy.
        if (savedInstanceState == null) {
            callFragmentfor1Tank();
        }
        // Both filters use the same receiver, so the single unregisterReceiver call in onDestroy
        // removes both registrations.
        LocalBroadcastManager.getInstance(AquasmartApplication.getInstance()).registerReceiver((dataBaseChangeListener), new IntentFilter("DataUpdated"));
        LocalBroadcastManager.getInstance(AquasmartApplication.getInstance()).registerReceiver((dataBaseChangeListener), new IntentFilter("DataSeenUpdated"));

        // With Logger.isE3 set, microphone and storage access are asked for together under
        // ConstantUtil.recordAudioPermission. Without it, only storage is asked for, with code
        // 101, and only while no serial number is stored. onRequestPermissionsResult acts on codes
        // 101 and 1512.
        if (Logger.isE3) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    + ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {


                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.READ_EXTERNAL_STORAGE

                            },
                            ConstantUtil.recordAudioPermission);


                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.READ_EXTERNAL_STORAGE

                            },
                            ConstantUtil.recordAudioPermission);
                }
            } else {
                // With the permissions already granted and no serial number stored, identity is
                // loaded from the comma-separated line returned by Logger.readUserDataFromFile.
                // Fields 0 to 4 become serial number, device name, phone, registration time and
                // licence number. The log line reads index 5, so a line with fewer than six fields
                // throws there and nothing is stored.
                if (AquaSmartPreference.getInstance(this).getSerialNo("").equals("")) {
                    try {
                        String aquaData = Logger.readUserDataFromFile();
                        if (aquaData != "") {

                            String[] userData = aquaData.split(",");
                            Log.d("userData", userData[0] + " " + userData[1] + " " + userData[2] + userData[3] + " " + userData[4] + " " + userData[5]);
                            AquaSmartPreference.getInstance(this).setSerialNo(userData[0]);
                            AquaSmartPreference.getInstance(this).setDeviceName(userData[1]);
                            AquaSmartPreference.getInstance(this).setDevicePhone(userData[2]);
                            AquaSmartPreference.getInstance(this).setDeviceRegistrationTime(userData[3]);
                            AquaSmartPreference.getInstance(this).setLicenseNo(userData[4]);

                            if (AquaSmartPreference.getInstance(this).getWirelessMacId("").equals("")) {

                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

        } else {
            // Builds without Logger.isE3 only need storage access, and only while no serial number
            // is stored.
            if (AquaSmartPreference.getInstance(this).getSerialNo("").equals("")) {

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);


                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                101);
                    }
                } else {


                    if (AquaSmartPreference.getInstance(this).getSerialNo("").equals("")) {
                        try {
                            // Loads the identity in the same way as the Logger.isE3 branch above,
                            // with the same six-field requirement.
                            String aquaData = Logger.readUserDataFromFile();
                            if (aquaData != "") {

                                String[] userData = aquaData.split(",");
                                Log.d("userData", userData[0] + " " + userData[1] + " " + userData[2] + userData[3] + " " + userData[4] + " " + userData[5]);
                                AquaSmartPreference.getInstance(this).setSerialNo(userData[0]);
                                AquaSmartPreference.getInstance(this).setDeviceName(userData[1]);
                                AquaSmartPreference.getInstance(this).setDevicePhone(userData[2]);
                                AquaSmartPreference.getInstance(this).setDeviceRegistrationTime(userData[3]);
                                AquaSmartPreference.getInstance(this).setLicenseNo(userData[4]);
                                if (AquaSmartPreference.getInstance(this).getWirelessMacId("").equals("")) {

                                }
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("onStart", "OnStart");
        // ConnectionListener is registered only between onStart and onStop, so icon updates reach
        // this screen only while it is visible.
        AquasmartApplication.getInstance().addUIListener(ConnectionListener.class, this);
    }

    /**
     * Caches the date used by the next pending-notification request. Without Logger.isE4 the field
     * is always "00-00-00-00-00-00". With it, a stored last time is parsed as a long and converted
     * by Util.convertDateToString. An empty table leaves the field as it was, null on first use.
     */
    private void getNotificationTimeDatabase() {
        dateOfNotification = SQLiteHelper.getInstance().getLastNotificationTime(sqLiteDbObj);
        if (!Logger.isE4) {
            notificationDateToSynch = "00-00-00-00-00-00";
        }
        if (dateOfNotification != null) {
            if (Logger.isE4) {
                notificationDateToSynch = Util.convertDateToString(Long.parseLong(dateOfNotification));
            }
        }
    }

    /**
     * While isAppLaunched holds, the cached date is sent, and nothing is sent if it is null.
     * Otherwise the database is read again. A stored time is sent converted under Logger.isE4, or
     * as the zero-filled default without it. With no stored time, only builds without Logger.isE4
     * send a request. For example, a Logger.isE4 build with an empty table sends nothing.
     */
    private void getLastNotificationTime() {
        if (ConstantUtil.isAppLaunched) {
            if (notificationDateToSynch != null) {
                USBBroadcastReceiver.write(PacketsUrl.getPendingNotification(notificationDateToSynch));
            }
        } else {
            String date = SQLiteHelper.getInstance().getLastNotificationTime(sqLiteDbObj);
            String dateToSynch = "00-00-00-00-00-00";
            if (date != null) {
                if (Logger.isE4) {
                    dateToSynch = Util.convertDateToString(Long.parseLong(date));
                }

                USBBroadcastReceiver.write(PacketsUrl.getPendingNotification(dateToSynch));
            } else {
                if (!Logger.isE4) {
                    USBBroadcastReceiver.write(PacketsUrl.getPendingNotification(dateToSynch));
                }
            }
        }
    }

    /**
     * Returns the first toolbar descendant whose content description matches the logo description,
     * or null when none matches; the toolbar's logo description ends up as it was before the call.
     */
    public static View getToolbarLogoIcon(Toolbar toolbar) {
        //check if contentDescription previously was set
        boolean hadNoContentDescription = TextUtils.isEmpty(toolbar.getLogoDescription());
        // hadNoContentDescription is true when the toolbar has no logo description. In that case a
        // placeholder description is set so findViewsWithText can find the logo view, and it is
        // cleared again afterwards. An existing description is used as it is.
        String contentDescription = String.valueOf(!hadNoContentDescription ? toolbar.getLogoDescription() : "logoContentDescription");
        toolbar.setLogoDescription(contentDescription);
        ArrayList<View> potentialViews = new ArrayList<View>();
        //find the view based on it's content description, set programatically or with android:contentDescription
        toolbar.findViewsWithText(potentialViews, contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View logoIcon = null;
        if (potentialViews.size() > 0) {
            logoIcon = potentialViews.get(0);
        }
        //Clear content description if not previously present
        if (hadNoContentDescription)
            toolbar.setLogoDescription(null);
        return logoIcon;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title returns to the app name on each resume; onTitleChanged can replace it while
        // the screen is in front.
        toolbar.setTitle(R.string.app_name);
        ConstantUtil.isStopCalledUsbReceiver = false;
        AquasmartApplication.getInstance().addUIListener(TitleListner.class, this);

    }

    /**
     * Codes 101 and 1512 are handled the same way. If the first permission is granted, the device
     * identity is loaded from the file as in onCreate. If it is denied, or the result is empty, a
     * dialog is shown whose button ends the task's activities. Any other code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (AquaSmartPreference.getInstance(this).getSerialNo("").equals("")) {
                        try {
                            String aquaData = Logger.readUserDataFromFile();
                            if (aquaData != "") {

                                String[] userData = aquaData.split(",");
                                Log.d("userData", userData[0] + " " + userData[1] + " " + userData[2] + userData[3] + " " + userData[4] + " " + userData[5]);
                                AquaSmartPreference.getInstance(this).setSerialNo(userData[0]);
                                AquaSmartPreference.getInstance(this).setDeviceName(userData[1]);
                                AquaSmartPreference.getInstance(this).setDevicePhone(userData[2]);
                                AquaSmartPreference.getInstance(this).setDeviceRegistrationTime(userData[3]);
                                AquaSmartPreference.getInstance(this).setLicenseNo(userData[4]);
                                if (AquaSmartPreference.getInstance(this).getWirelessMacId("").equals("")) {

                                }
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    allowPermission(getString(R.string.alert));
                }
                return;
            }

            case 1512: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (AquaSmartPreference.getInstance(this).getSerialNo("").equals("")) {
                        try {
                            String aquaData = Logger.readUserDataFromFile();
                            if (aquaData != "") {

                                String[] userData = aquaData.split(",");
                                Log.d("userData", userData[0] + " " + userData[1] + " " + userData[2] + userData[3] + " " + userData[4] + " " + userData[5]);
                                AquaSmartPreference.getInstance(this).setSerialNo(userData[0]);
                                AquaSmartPreference.getInstance(this).setDeviceName(userData[1]);
                                AquaSmartPreference.getInstance(this).setDevicePhone(userData[2]);
                                AquaSmartPreference.getInstance(this).setDeviceRegistrationTime(userData[3]);
                                AquaSmartPreference.getInstance(this).setLicenseNo(userData[4]);
                                if (AquaSmartPreference.getInstance(this).getWirelessMacId("").equals("")) {

                                }
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    allowPermission(getString(R.string.alert));
                }
                return;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set only here by this class and cleared again in onResume.
        ConstantUtil.isStopCalledUsbReceiver = true;
        // Added again in onResume, so titles reach this screen only while it is in front.
        AquasmartApplication.getInstance().removeUIListener(TitleListner.class, this);
    }

    /**
     * The fragment is added under tag "TANK_STATUS" with a back stack entry of the same name.
     * getActiveFragment and onBackPressed read that entry name, and the packet handlers find the
     * fragment by the tag.
     */
    public void callFragmentfor1Tank() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.frame, new FragmentTankStatus(), "TANK_STATUS").addToBackStack("TANK_STATUS");
        fragmentTransaction.commit();

    }

    /**
     * Starts SchedulerActivity; no fragment transaction happens here.
     */
    public void callFragmentforScheduler() {

        Intent schedulerIntent = new Intent( WaterStatusBar.this,SchedulerActivity.class);
        startActivity(schedulerIntent);
    }

    /**
     * Back is decided by the name of the top back stack entry. "TANK_STATUS" finishes the
     * activity. "SCHEDULER", "FORGET_PASSWORD" and "ABOUT" replace the frame with a new tank
     * status fragment and push another "TANK_STATUS" entry. "ScheduleCreateFragment" pops one
     * entry. Any other name does nothing, because super.onBackPressed is never called.
     */
    @Override
    public void onBackPressed() {
        String currentFrag = getActiveFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Log.i("onbackpressed", "currentFrag''''''''''''" + currentFrag);
        if (currentFrag.equals("TANK_STATUS")) {
            finish();
        } else if (currentFrag.equals("SCHEDULER")) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame, new FragmentTankStatus()).addToBackStack("TANK_STATUS").commit();
        } else if (currentFrag.equals("FORGET_PASSWORD")) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame, new FragmentTankStatus()).addToBackStack("TANK_STATUS").commit();
        } else if (currentFrag.equals("ABOUT")) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame, new FragmentTankStatus()).addToBackStack("TANK_STATUS").commit();
        } else if (currentFrag.equals("ScheduleCreateFragment")) {
            getSupportFragmentManager().popBackStack();
        }

    }

    /**
     * Name of the newest back stack entry, or null when the stack is empty. For example, after
     * callFragmentfor1Tank the count is 1, so entry 0, "TANK_STATUS", is returned.
     */
    public String getActiveFragment() {
        return (getSupportFragmentManager().getBackStackEntryCount() == 0) ? null : getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
    }

    /**
     * Keeps the action_power_g item in settingsItem and sets its icon from the current connection
     * type by calling the connection callbacks directly with true. With neither USB nor Wi-Fi as
     * the type, the inflated icon stays.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.global, menu);

        settingsItem = menu.findItem(R.id.action_power_g);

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

    @Override
    public void onPacketReceived(String packets) {

        final String cmd = Util.getJsonDataByField("cmd", packets);
        final String data = Util.getJsonDataByField("data", packets);

        // Data "1" raises the configure prompt, but only if configuration was not cancelled and
        // sendReqCmd still names this command. Clearing sendReqCmd means a repeated reply shows no
        // second prompt. Any other data is the tank configuration itself.
        if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_Setting_configuration)) {

            if (data.equalsIgnoreCase("1")) {
                if ((!AquaSmartPreference.getInstance(USBBroadcastReceiver.context).isConfigCancelled(false))) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sendReqCmd.equalsIgnoreCase(cmd)) {
                                sendReqCmd = "";
                                showAlertConfirmationWithOneButton("Please configure your setting");
                            }
                        }
                    });
                }
            } else {

                // On the calling thread, this marks the pump setting as received and stops any
                // reply timer. It then stores the raw packet and parses the tank fields through
                // setTankSettingData.
                ConstantUtil.isPumpStatusReceived = true;
                closeTimer();
                AquaSmartPreference.getInstance(this).setSettingConfiguration(true);
                AquaSmartPreference.getInstance(getApplicationContext()).setTankConfigurePacket(packets, getApplicationContext());
                setTankSettingData(data);
            }
        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_password_veryfication)) {
            // Handled only when this was the awaited command. The timer is cancelled and
            // isButtonClicked is cleared before the UI work, so even a timer that has already
            // finished shows no failure toast.
            if (cmd.equalsIgnoreCase(sendReqCmd)) {
                sendReqCmd = "";
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                isButtonClicked = false;
                Util.hideLoader();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Data "0" accepts the password: it is saved and Settings opens, in
                        // configure mode when popUp says the prompt came from the configure
                        // dialog. Any other value shows "Invalid Password" and asks again. Once
                        // settings are configured, the two-button password dialog is shown;
                        // otherwise the dialog matching popUp is shown.
                        if (data.equalsIgnoreCase("0")) {
                            countDownTimer = null;
                            closeTimer();

                            AquaSmartPreference.getInstance(WaterStatusBar.this).setAdminPassword(adminPassword);

                            if (popUp.equalsIgnoreCase("configure")) {
                                popUp = "";
                                Intent intent = new Intent(WaterStatusBar.this, Settings.class);
                                intent.putExtra(ConstantUtil.configureSettings, ConstantUtil.configureSettings);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(WaterStatusBar.this, Settings.class);
                                intent.putExtra(ConstantUtil.configureSettings, "");
                                startActivity(intent);
                            }
                        } else {
                            if (AquaSmartPreference.getInstance(WaterStatusBar.this).getSettingConfiguration(false)) {
                                Toast.makeText(WaterStatusBar.this, "Invalid Password", Toast.LENGTH_SHORT).show();
                                showAlertConfirmationWithTwoButton(getString(R.string.adminPassword), getString(R.string.enterAdminPassword));
                            } else {
                                Toast.makeText(WaterStatusBar.this, "Invalid Password", Toast.LENGTH_SHORT).show();
                                if (popUp.equalsIgnoreCase("configure")) {
                                    showAlertConfirmationWithOneButton("Please configure your setting ");
                                } else {
                                    showAlertConfirmationWithTwoButton(getString(R.string.adminPassword), getString(R.string.enterAdminPassword));
                                }
                            }
                        }
                    }

                });
            }

        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_pump_status_error_response8510)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject reader = new JSONObject(data);
                        if (Logger.isE4) {
                            if (reader.getString("02").equalsIgnoreCase("15") || reader.getString("02").equalsIgnoreCase("17")) {
                                USBBroadcastReceiver.write(PacketsUrl.getWaterlevel());
                                USBBroadcastReceiver.write(PacketsUrl.getWaterlevelConsolidated());
                            }
                        }
                        if (!reader.getString("02").equalsIgnoreCase("1")) {
                            AquaSmartPreference.getInstance(WaterStatusBar.this).setTankPumpStatus(false);
                            FragmentTankStatus fragmentTankStatus = (FragmentTankStatus) getSupportFragmentManager().findFragmentByTag("TANK_STATUS");
                            if (fragmentTankStatus != null) {
                                fragmentTankStatus.changePumpState(false);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Each reply starts its own thread for the insert, and every such thread uses the
            // shared sqLiteDbObj.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.e("data", data);
                    SQLiteHelper.getInstance().insertNotifcationInDB(sqLiteDbObj, data, CommandUtil.cmd_pump_status_error_response8510);

                }
            }).start();
        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_pump_status_response)) {
            try {
                JSONObject reader = new JSONObject(data);
                // A "04" value of "5" refreshes both water level readings. A JSON error here is
                // logged; the insert below stores nothing for data that is not JSON.
                if (reader.getString("04").equalsIgnoreCase("5")) {
                    USBBroadcastReceiver.write(PacketsUrl.getWaterlevel());
                    USBBroadcastReceiver.write(PacketsUrl.getWaterlevelConsolidated());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SQLiteHelper.getInstance().insertNotifcationInDB(sqLiteDbObj, data, CommandUtil.cmd_pump_status_response);
                }
            }).start();
        } else if (cmd.equalsIgnoreCase(CommandUtil.Cmd_Get_Pending_Notifications)) {
            Logger.d("", "onPacketReceived in WATERSTATUS  cmd=" + cmd + "    " + packets + "        " + data + " " + sendReqCmd);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SQLiteHelper.getInstance().insertNotifcationInDB(sqLiteDbObj, data, CommandUtil.cmd_pump_status_error_response8510);
                }
            }).start();
        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_water_level_consolidated)) {
            // Posted to the UI thread because the parser refreshes the tank fragment's views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setTankWaterLevelConsolidatedData(data);

                }
            });
        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_water_level)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setTankWaterLevelSettingData(data);
                }
            });
        }

    }

    /**
     * Stores tank 1's level from field "02" and, when present, tank 2's level from "05". A missing
     * "05" is only logged and the fragment still refreshes. Invalid JSON or a missing "02" skips
     * both the storing and the refresh.
     */
    private void setTankWaterLevelSettingData(String data) {
        try {
            JSONObject reader = new JSONObject(data);
            AquaSmartPreference.getInstance(this).setTank1WaterLevel(reader.getString("02"));
            try {
                AquaSmartPreference.getInstance(this).setTank2WaterLevel(reader.getString("05"));
            } catch (Exception e) {
                Logger.d("", "In AquaSmartSharePreference : " + e.toString());
            }
            FragmentTankStatus fragmentTankStatus = (FragmentTankStatus) getSupportFragmentManager().findFragmentByTag("TANK_STATUS");
            if (fragmentTankStatus != null) {
                fragmentTankStatus.updateUI();
            }

        } catch (Exception e) {
            Logger.d("", "In AquaSmartSharePreference : " + e.toString());
        }
    }

    /**
     * Stores the consolidated level from "02" and the pump state from "04", which counts as on
     * only for "1", then refreshes the fragment. A missing "04" throws after "02" was already
     * stored, so the level is saved but the pump state and the UI are not updated.
     */
    private void setTankWaterLevelConsolidatedData(String data) {
        try {
            JSONObject reader = new JSONObject(data);
            AquaSmartPreference.getInstance(this).setTankConsolidatedWaterLevel(reader.getString("02"));
            AquaSmartPreference.getInstance(this).setTankPumpStatus(reader.getString("04").equalsIgnoreCase("1") ? true : false);


            FragmentTankStatus fragmentTankStatus = (FragmentTankStatus) getSupportFragmentManager().findFragmentByTag("TANK_STATUS");
            if (fragmentTankStatus != null) {
                fragmentTankStatus.updateUI();
            }

        } catch (Exception e) {
            Logger.d("", "In AquaSmartSharePreference : " + e.toString());
        }
    }

    /**
     * Shows the loader and starts a countdown whose one-second ticks only log the remaining
     * seconds. When it finishes, it hides the loader and shows a failure toast only if a password
     * submit is still pending. CountDownTimer needs a Looper thread; callers start it from a
     * dialog click on the UI thread.
     */
    private void timerResponseDialog() {
        Util.showLoader(this);
        if (isButtonClicked) {
            REQUEST_TIME_OUT = 15000;
        } else {
            REQUEST_TIME_OUT = 4000;
        }
        countDownTimer = new CountDownTimer(REQUEST_TIME_OUT, 1000) {
            public void onTick(long millisUntilFinished) {

                Logger.d("", "seconds remaining: " + millisUntilFinished / 1000);
            }

            public void onFinish() {
                Logger.d("", "Finish progress bar!");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Util.hideLoader();
                        if (isButtonClicked) {
                            Toast.makeText(WaterStatusBar.this, getString(R.string.somethingWentWrong), Toast.LENGTH_LONG).show();
                            isButtonClicked = false;
                        }
                    }
                });
                // Nulled so later checks see no running timer.
                countDownTimer = null;
            }
        }.start();
    }

    /**
     * Shows the admin password prompt through CustomDialog.showDialogEditText.
     * isSettingPopupShowing stays true until button one is pressed; while isSettingCancelled is
     * false, this makes onSaveInstanceState ask for the prompt again after recreation. The third
     * callback sets isSettingCancelled, and nothing in this class resets it.
     */
    private void showAlertConfirmationWithTwoButton(String msg, String msg2) {
        try {
            isPopupShowing = true;
            isSettingPopupShowing = true;
            popUp = "NotConfigure";
            CustomDialog.getInstance();
            CustomDialog.showDialogEditText(WaterStatusBar.this, msg, msg2, "Cancel", "OK", new AquasmartDialogListener() {
                @Override
                public void onButtonOneClick() {
                    // isButtonClicked selects the 15000 ms timeout and enables the failure toast.
                    // The submitted prompt is no longer to be restored after recreation.
                    isButtonClicked = true;
                    isSettingPopupShowing = false;
                    sendReqCmd = CommandUtil.cmd_password_veryfication;
                    timerResponseDialog();
                    popUp = "NotConfigure";
                }

                @Override
                public void onButtonTwoClick() {

                }

                @Override
                public void onButtonThreeClick(String password) {
                    isSettingCancelled = true;
                }
            }, baseLayout);

        } catch (Exception e) {
            Logger.d("", " alertDialog  " + e.toString());
        }
    }

    /**
     * Configure prompt. Setting popUp to "configure" makes an accepted password open Settings in
     * configure mode. Its button-one callback only records the awaited command; it starts no
     * loader timer and sets no pending flag. The prompt is not saved for recreation, since
     * isSettingPopupShowing is left unchanged.
     */
    private void showAlertConfirmationWithOneButton(String msg) {
        Logger.d("", " showAlertConfirmationWithOneButton  ");
        popUp = "configure";
        try {
            isPopupShowing = true;
            CustomDialog.getInstance();
            CustomDialog.showDialogConfigureSettings(WaterStatusBar.this, msg, "Enter Admin Password", "Cancel", "OK", new AquasmartDialogListener() {
                @Override
                public void onButtonOneClick() {
                    sendReqCmd = CommandUtil.cmd_password_veryfication;
                }

                @Override
                public void onButtonTwoClick() {

                }

                @Override
                public void onButtonThreeClick(String password) {
                }
            }, baseLayout);

        } catch (Exception e) {
            Logger.d("", " alertDialog  " + e.toString());
        }
    }

    /**
     * Cancels without clearing the field; the password handler and onStop set it to null
     * themselves.
     */
    private void closeTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

    }

    private void closeTimerWater() {
        if (countDownTimerWater != null) {
            countDownTimerWater.cancel();
        }

    }

    /**
     * Parses the configuration reply. The tank count starts at "1", with tank 1's name, volume and
     * sensor values from keys "03", "04", "07", "08" and "10". Tank 2 is counted only when both
     * "12" and "13" exist. For example, data without "13" stores tank 2's name from "12" but
     * leaves the count at "1". A missing tank 1 key stops parsing right after the count is set.
     */
    private void setTankSettingData(String data) {
        try {
            JSONObject reader = new JSONObject(data);
            AquaSmartPreference.getInstance(this).setNoOfTank("1");
            AquaSmartPreference.getInstance(this).setTank1Name(reader.getString("03"));
            AquaSmartPreference.getInstance(this).setTank1Volume(reader.getString("04"));
            AquaSmartPreference.getInstance(this).setStarting_Sensor(reader.getString("07"));
            AquaSmartPreference.getInstance(this).setEnd_Sensor(reader.getString("08"));
            AquaSmartPreference.getInstance(this).setSensors_Position(reader.getString("10"));
            try {
                AquaSmartPreference.getInstance(this).setTank2Name(reader.getString("12"));
                AquaSmartPreference.getInstance(this).setTank2Volume(reader.getString("13"));
                AquaSmartPreference.getInstance(this).setNoOfTank("2");
            } catch (Exception e) {
                Logger.d("", "In AquaSmartSharePreference : " + e.toString());
            }

        } catch (Exception e) {
            Logger.d("", "In AquaSmartSharePreference : " + e.toString());
        }
    }

    /**
     * Swaps the toolbar icon between USB on and off; a connection also dismisses the no-connection
     * dialog.
     */
    @Override
    public void onUsbConnectStatus(final boolean isConnected) {

        try {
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

    /**
     * true shows Util's no-connection dialog on this activity, if its context is still set, and
     * false dismisses it. Exceptions from either call are printed and not rethrown.
     */
    private void showNoInterNetScreen(boolean isVisible) {
        try {
            if (isVisible) {
                if (mWaterActivityContext != null)
                    Util.showDialog(mWaterActivityContext);
            } else {
                Log.i("DismissDialog", "showNoInterNetScreen");
                Util.dismissDialog();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * When connected, sets the Wi-Fi icon and the "Connectivity/Wifi" title. When disconnected,
     * shows the same USB-off icon as the USB callback and leaves the title unchanged.
     */
    @Override
    public void onWifiConnectStatus(final boolean isConnected) {

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isConnected) {
                            settingsItem.setIcon(R.drawable.wifi_icon);
                            settingsItem.setTitle("Connectivity/Wifi");
                            Log.e("seting", "wifi water called");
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
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNoInterNetScreen(true);
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int count = 0;
        count = SQLiteHelper.getInstance().getUnseenNotificationCount(sqLiteDbObj);
        if (count <= 0 && ConstantUtil.isAppLaunched) {
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onTitleChanged(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setToolbarTitle(title);
            }
        });
    }

    private void setToolbarTitle(String title) {
        toolbar.setTitle(title);

    }

    /**
     * Cancels the reply timer so its finish cannot run on a hidden screen. It then dismisses
     * Util's dialog, calls Util.removeDialogInstance, and unregisters the ConnectionListener added
     * in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        Log.i("DismissDialogWaterAct", "onStop");
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        Util.dismissDialog();
        Util.removeDialogInstance();
        Log.i("DismissDialog", "onStop");
        AquasmartApplication.getInstance().removeUIListener(ConnectionListener.class, this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(AquasmartApplication.getInstance()).unregisterReceiver(dataBaseChangeListener);
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (isSettingPopupShowing && (!isSettingCancelled)) {
            outState.putBoolean("settingPopup", true);
        }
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
        if (savedInstanceState.getBoolean("settingPopup")) {
            showAlertConfirmationWithTwoButton(getString(R.string.adminPassword), getString(R.string.enterAdminPassword));
        }
        showNoInterNetScreen(savedInstanceState.getBoolean("usbConnected"));
    }

    /**
     * Shown after a storage permission denial; its only button calls finishAffinity, which ends
     * this activity and every activity below it in the same task.
     */
    private void allowPermission(String msg) {
        String msg2 = getString(R.string.allowPermission);
        CustomDialog.getInstance();
        CustomDialog.showDialogOk(WaterStatusBar.this, msg, msg2, "Ok", new AquasmartDialogListener() {
            @Override
            public void onButtonOneClick() {
                finishAffinity();
            }

            @Override
            public void onButtonTwoClick() {
            }

            @Override
            public void onButtonThreeClick(String password) {
            }
        });
    }
}
