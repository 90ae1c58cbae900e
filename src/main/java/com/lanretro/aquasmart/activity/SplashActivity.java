/*
 * Runs the launch screen that waits for the water unit to be reachable, walks it through a fixed
 * chain of requests and then opens the screen that the reply selects. onCreate shows a loading
 * dialog, loads saved identifiers from the "Aqua_Logs" preferences, asks for permissions and
 * starts a Wi-Fi scan. A connection report starts a 5-second timer that writes the first request.
 * Each reply reaches showNextScreen through onPacketReceived and is accepted only when its cmd
 * equals the static sendReqCmd. The chain runs wireless MAC id, serial number, license number,
 * firmware version, version check and authentication, and the authentication data picks the next
 * activity.
 */
package com.lanretro.aquasmart.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wifi.ActivityMain;
import com.example.wifi.Network.HostBean;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.constants.AppConstants;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.dao.SQLiteHelper;
import com.lanretro.aquasmart.listener.AquasmartDialogListener;
import com.lanretro.aquasmart.listener.ConnectionListener;
import com.lanretro.aquasmart.listener.INetwork;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.receiver.MyWifiReceiver;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.service.ConnectionManager;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.CustomDialog;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity implements IUpdateUiListener, ConnectionListener, INetwork {
    /**
     * Static handle that deleteAllLogsFromCloudTable sets to the helper's writable database; being
     * static, it is held by the class rather than by one activity instance.
     */
    public static SQLiteDatabase sqLiteDbObj;
    /**
     * Delay in milliseconds (10 seconds) before runnable checks whether any connection exists; it
     * is posted in onCreate and posted again after a station-mode IP is saved in onActivityResult.
     */
    private static final long SPLASH_TIME_OUT = 10000L;
    /**
     * Command name of the request most recently written to the device, or empty when no reply is
     * awaited. showNextScreen ignores any reply whose cmd differs, so each branch sets it just
     * before writing the next request.
     */
    public static String sendReqCmd = "";
    boolean isCalledNextScreen = false;
    boolean isShowPopUp = false;
    /**
     * Set by the first connected Wi-Fi report so later reports do not start another packet timer;
     * nothing in this class sets it back to false.
     */
    private boolean isTimerStartedAlready = false;
    /**
     * countDownTimer is the 20-second reply watchdog started after the first request;
     * countDownTimerPacket is the 5-second delay before that request is written.
     */
    private CountDownTimer countDownTimer, countDownTimerPacket;
    /**
     * firmwareVersion holds the device's reported version with dots and whitespace removed;
     * serverVersion holds the version string resource it is compared against in
     * checkFirmwareVersion.
     */
    private String firmwareVersion, serverVersion;
    private int fwVer, sevVer;
    private ProgressDialog progressDialogsplash;
    /**
     * Set to false whenever a packet timer starts and to true only on an authentication reply; the
     * watchdog shows its error toast while it is still false.
     */
    private boolean isPacketReceived = false;
    private AlertDialog alertDialog;
    private WifiManager wifi;
    private WifiScanReceiver wifiReciever;
    /**
     * SSIDs from the latest scan. WifiScanReceiver replaces the whole list rather than adding to
     * it, so an adapter built on an older list keeps the older entries.
     */
    public static ArrayList<String> wifiList = new ArrayList<>();
    ArrayAdapter<String> adapter;
    Spinner spin_wifi_list_dialog;
    ImageView iv_refresh_wifi_list_dialog;
    Handler splashHandlerTimer;
    /**
     * Built with the activity on the main thread, so runnable posted here runs on that thread;
     * handler.removeCallbacks(runnable) is how several paths cancel the pending 10-second check.
     */
    Handler handler = new Handler();
    private String ssid;
    /**
     * Fires SPLASH_TIME_OUT after being posted; only when ConnectionManager still reports
     * connection type 0 does it show the connect prompt and drop the loading dialog, and any other
     * type leaves the screen as it is.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            if (ConnectionManager.get_instance().getConnectionType() == 0) {
                try {
                    showAlertOk();
                    progressDialogsplash.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared here and in onResume and set in onPause, so the flag is false while this screen
        // is in the foreground.
        ConstantUtil.isStopCalledUsbReceiver = false;
        setContentView(R.layout.activity_splash);
        // INetwork is added here and again in onResume, and removed in onPause.
        AquasmartApplication.getInstance().addUIListener(INetwork.class, this);
        ConstantUtil.getDeviceUuid(this);
        sendBroadcast(new Intent("deviceLogs"));
        progressDialogsplash = new ProgressDialog(this);

        // Default server version; for E3 builds checkFirmwareVersion may replace it based on the
        // firmware series prefix.
        serverVersion = getString(R.string.serverVersion);
        progressDialogsplash = new ProgressDialog(this);
        progressDialogsplash.setMessage("Loading...");
        progressDialogsplash.show();
        // The user cannot dismiss the loading dialog; it is closed by the 10-second check, the
        // reply watchdog, an authentication reply or the Wi-Fi dialog paths.
        progressDialogsplash.setCancelable(false);
        splashHandlerTimer = new Handler();

        // Starts the 10-second connection check; paths that get a usable answer sooner call
        // handler.removeCallbacks(runnable) to stop it.
        handler.postDelayed(runnable, SPLASH_TIME_OUT);

        // Restores identifiers saved by earlier runs. An empty MAC_ID later makes E4 builds ask
        // the device for its wireless MAC id first; "SSID" is the same placeholder the Wi-Fi
        // dialog's cancel button restores.
        SharedPreferences aquaLogsPref = getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE);
        ConstantUtil.MAC_ID = aquaLogsPref.getString("wirelessMacId", "");
        ConstantUtil.SSID = aquaLogsPref.getString("ssid", "SSID");
        ConstantUtil.AP_MODE_SSID = aquaLogsPref.getString("ApModessid", "SSID");
        ConstantUtil.stationModeIP = aquaLogsPref.getString("stationModeIp", "");
        ConstantUtil.stationModeSsid = aquaLogsPref.getString("stationModeSSid", "");
        Log.i("ssid", ConstantUtil.SSID);
        USBBroadcastReceiver.initiateAlreadyConnectedDevice(this);

        // E4 builds do the Wi-Fi selection and permission work only when no USB device is
        // attached; with one attached, onCreate does nothing more and the connection reports drive
        // the flow. Builds with E3 but without E4 only ask for audio.
        if (Logger.isE4) {
            if (!USBBroadcastReceiver.deviceAttached) {

                // When Wi-Fi is connected without an SSID, the user picks the network from the
                // custom list dialog.
                if (MyWifiReceiver.isWifiConnectedWithoutSSID()) {

                    showDialogWifiList(SplashActivity.this, "Please Select Wifi from List", "Cancel", "Ok", wifiList, new AquasmartDialogListener() {
                        @Override
                        public void onButtonOneClick() {
                            // By now the select button has already put the entered name in
                            // ConstantUtil.SSID; it is saved as "ssid" only when
                            // MyWifiReceiver.isWifiConnected confirms the link, otherwise the
                            // mismatch toast is shown and loading stops.
                            progressDialogsplash.show();
                            if (MyWifiReceiver.isWifiConnected(getApplicationContext())) {
                                SharedPreferences pref = getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("ssid", ConstantUtil.SSID);
                                editor.commit();

                            } else {
                                Toast.makeText(SplashActivity.this, getString(R.string.mismatchWifi), Toast.LENGTH_LONG).show();

                                progressDialogsplash.dismiss();
                            }
                        }

                        @Override
                        public void onButtonTwoClick() {
                            // Cancel closes this activity and every activity below it in the same
                            // task.
                            finishAffinity();
                        }

                        @Override
                        public void onButtonThreeClick(String password) {
                            scanWifi(SplashActivity.this);
                        }
                    });
                    // With the picker up, the loading indicator and any prompt are removed and the
                    // 10-second check is cancelled, so the connect popup does not cover the
                    // selection.
                    if (progressDialogsplash != null)
                        progressDialogsplash.dismiss();
                    if (alertDialog != null)
                        alertDialog.dismiss();
                    handler.removeCallbacks(runnable);

                }
                if (Logger.isE3) {
                    int permissionCheckRecord = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
                    int permissionCheck1 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    int permissionCheck2 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                    // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals 0
                    // only when all three permissions are granted; a single denial makes it
                    // negative.
                    if ((permissionCheckRecord + permissionCheck1 + permissionCheck2) != PackageManager.PERMISSION_GRANTED) {
                        if ((ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.RECORD_AUDIO)
                                || (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)))) {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION},
                                    ConstantUtil.recordAudioPermission);
                        } else {
                            // You can directly ask for the permission.
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION},
                                    ConstantUtil.recordAudioPermission);
                        }
                    } else {

                        // Above API 22 the location settings check runs first and its success
                        // triggers the scan; older releases scan right away.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            displayLocationSettingsRequest(this);
                        } else {
                            scanWifi(SplashActivity.this);
                        }
                    }
                    // The saved "startVoiceinteraction" flag decides on every launch whether the
                    // voice service is started or stopped; a missing value counts as false.
                    boolean statHotWors = getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE).getBoolean("startVoiceinteraction", false);

                    if (statHotWors) {
                        AquasmartApplication.getInstance().startVoiceService();
                    } else {
                        AquasmartApplication.getInstance().stopVoiceService();
                    }
                } else {
                    // Non-E3 builds go straight to the location check when both location
                    // permissions are held; otherwise coarse location is requested and the answer
                    // continues in onRequestPermissionsResult under REQUEST_Coarse_Location.
                    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    int permissionCheck2 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

                    if (permissionCheck == PackageManager.PERMISSION_GRANTED && permissionCheck2 == PackageManager.PERMISSION_GRANTED) {

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            displayLocationSettingsRequest(this);
                        } else {
                            scanWifi(SplashActivity.this);
                        }
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    AppConstants.REQUEST_Coarse_Location);
                        } else {
                            // You can directly ask for the permission.
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    AppConstants.REQUEST_Coarse_Location);
                        }
                    }
                }
            }
        } else if (Logger.isE3) {
            // Builds with E3 but not E4 only need audio; the request uses code 1513, and a denial
            // of that code ends the screen through allowPermission.
            int permissionCheckRecord1 = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

            if (permissionCheckRecord1 != PackageManager.PERMISSION_GRANTED) {
                if ((ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECORD_AUDIO))) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            1513);
                } else {
                    // You can directly ask for the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            1513);
                }
            }

            boolean statHotWors = getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE).getBoolean("startVoiceinteraction", false);

            if (statHotWors) {
                AquasmartApplication.getInstance().startVoiceService();
            } else {
                AquasmartApplication.getInstance().stopVoiceService();
            }
        }
    }


    /**
     * Builds the custom Wi-Fi picker: a spinner of SSIDs, an editable name field, and select,
     * cancel and refresh controls. The spinner and refresh icon are kept in fields so
     * WifiScanReceiver can later swap the adapter and clear the animation. An empty title hides
     * the title view. onButtonOneClick runs after the name is stored, onButtonTwoClick runs before
     * the SSID is reset, and this dialog never calls onButtonThreeClick.
     */
    public void showDialogWifiList(Context context, String title,
                                   String btnCnacelText, String btnSelectText, ArrayList<String> arrayList, final AquasmartDialogListener listener) {

        final Dialog dialog = new Dialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_wifi_list);
        TextView tv_dialog_title_wifi_list = dialog.findViewById(R.id.tv_dialog_title_wifi_list);
        tv_dialog_title_wifi_list.setText(title);
        spin_wifi_list_dialog = dialog.findViewById(R.id.spin_wifi_list_dialog);
        final EditText et_wifi_list = dialog.findViewById(R.id.et_wifi_list);
        TextView btn_select_wifi = dialog.findViewById(R.id.tv_select_wifi);
        TextView btn_cancel_wifi = dialog.findViewById(R.id.tv_cancel_wifi);
        iv_refresh_wifi_list_dialog = dialog.findViewById(R.id.iv_refresh_wifi_list_dialog);


        if (title.equals("")) {
            dialog.findViewById(R.id.tv_dialog_title_wifi_list).setVisibility(View.GONE);
        }


        // create a rotate animation
        final RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // set the interpolator
        anim.setInterpolator(new LinearInterpolator());
        // set the number of times the animation will repeat
        anim.setRepeatCount(0);
        // set the duration of each animation run
        anim.setDuration(700);

        // The adapter wraps the list passed in; a later scan builds a new list and a new adapter
        // instead of changing this one.
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, arrayList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spin_wifi_list_dialog.setAdapter(adapter);
        btn_cancel_wifi.setText(btnCnacelText);
        btn_select_wifi.setText(btnSelectText);

        // The select button reads the text field, not the spinner, so a typed name works as well
        // as a picked one. The name goes to ConstantUtil.SSID and is saved under "ApModessid"
        // before the dialog closes and the caller's handler runs.
        btn_select_wifi.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ConstantUtil.SSID = et_wifi_list.getText().toString();
                SharedPreferences aquaLogsPref = getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorSsid = aquaLogsPref.edit();
                editorSsid.putString("ApModessid", ConstantUtil.SSID);
                editorSsid.commit();
                dialog.dismiss();
                listener.onButtonOneClick();
            }
        });
        // Cancel calls the handler first, then restores the "SSID" placeholder, the same default
        // used when preferences are loaded.
        btn_cancel_wifi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                listener.onButtonTwoClick();
                dialog.dismiss();
                ConstantUtil.SSID = "SSID";


            }
        });

        // Choosing an item copies its SSID into the text field and blanks the spinner's own row
        // text, so the name is shown only in the field.
        spin_wifi_list_dialog.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String wifiSelected = parentView.getItemAtPosition(position).toString();
                // Showing selected spinner item
                if (selectedItemView != null)
                    ((TextView) selectedItemView).setText(null);

                et_wifi_list.setText(wifiSelected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Refresh turns the icon once over 700 ms and starts a new scan; the results arrive later
        // in WifiScanReceiver.
        iv_refresh_wifi_list_dialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start animating the image
                iv_refresh_wifi_list_dialog.startAnimation(anim);
                scanWifi(context);
            }
        });

        // The final setCancelable(false) turns off both the back key and outside touches, so the
        // dialog closes only through the select or cancel button.
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(false);
    }

    /**
     * Posts the connection check to run right away instead of waiting for SPLASH_TIME_OUT.
     */
    private void SplashTimer() {
        handler.post(runnable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // These two listener types are registered only between onStart and onStop, matching the
        // removals in onStop.
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
        AquasmartApplication.getInstance().addUIListener(ConnectionListener.class, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConstantUtil.isStopCalledUsbReceiver = false;
        AquasmartApplication.getInstance().addUIListener(INetwork.class, this);
        // In E4 builds with no USB device attached, an existing USB or Wi-Fi connection is passed
        // to the matching handler so the handshake can start again on return; otherwise the
        // fallback only calls MyWifiReceiver.isWifiConnected.
        if (Logger.isE4) {
            if (!USBBroadcastReceiver.deviceAttached) {
                if (ConnectionManager.get_instance().getConnectionType() == ConstantUtil.USB_TYPE) {
                    onUsbConnectStatus(true);
                } else if (ConnectionManager.get_instance().getConnectionType() == ConstantUtil.WIFI_TYPE) {
                    onWifiConnectStatus(true);
                } else if (!MyWifiReceiver.isWifiConnectedWithoutSSID()) {
                    MyWifiReceiver.isWifiConnected(getApplicationContext());
                }
            }
        } else {
            if (ConnectionManager.get_instance().getConnectionType() == ConstantUtil.USB_TYPE) {
                onUsbConnectStatus(true);
            } else if (ConnectionManager.get_instance().getConnectionType() == ConstantUtil.WIFI_TYPE) {
                onWifiConnectStatus(true);
            }
        }
    }


    /**
     * Asks the location settings API whether high-accuracy location with a 10-second interval and
     * a 5-second fastest interval can be met. Success starts the Wi-Fi scan; a fixable failure
     * opens the system dialog, whose answer returns to onActivityResult as
     * REQUEST_LOCATION_SETTINGS; an unfixable one does nothing. The context must be an Activity
     * because of the cast made for the resolution dialog.
     */
    public void displayLocationSettingsRequest(Context context) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                // The client is disconnected as soon as its single result arrives and is not
                // reused.
                googleApiClient.disconnect();
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can
                        // initialize location
                        // requests here.
                        scanWifi(context);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be
                        // fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling
                            // startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult((Activity) context, AppConstants.REQUEST_LOCATION_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have
                        // no way to fix the
                        // settings so we won't show the dialog.
                        break;
                }
            }
        });
    }

    /**
     * Shows a one-button notice whose Ok finishes this activity, so a refused permission ends the
     * launch.
     */
    public void allowPermission(String title, String msg) {

        CustomDialog.getInstance().showDialogOk(this, title, msg, "Ok", new AquasmartDialogListener() {
            @Override
            public void onButtonOneClick() {
                finish();
            }

            @Override
            public void onButtonTwoClick() {

            }

            @Override
            public void onButtonThreeClick(String password) {

            }
        });

    }


    /**
     * Each call replaces the registered WifiScanReceiver with a new one, which unregisters itself
     * after the first result.
     * With Wi-Fi off, only a toast is shown and nothing is registered. Exceptions are printed and
     * dropped.
     */
    public void scanWifi(Context context) {
        try {
            wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifi.isWifiEnabled()) {
                if (wifiReciever != null)
                    unregisterReceiver(wifiReciever);
                wifiReciever = new WifiScanReceiver();
                registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                // startScan only begins the scan; results come back through the
                // SCAN_RESULTS_AVAILABLE_ACTION broadcast to the receiver registered just above.
                wifi.startScan();
            } else {
                Toast.makeText(SplashActivity.this, getString(R.string.enableWifi), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This screen is registered for INetwork only while resumed;
        // ConstantUtil.isStopCalledUsbReceiver is raised at the same moment.
        AquasmartApplication.getInstance().removeUIListener(INetwork.class, this);
        ConstantUtil.isStopCalledUsbReceiver = true;
    }

    /**
     * Runs showPopup on the UI thread; any exception thrown while showing it is dropped.
     */
    private void showAlertOk() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showPopup();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * isShowPopUp stops a second popup while one is open; pressing Ok clears it so a later check
     * can show the popup again.
     */
    private void showPopup() {
        if (!isShowPopUp) {
            isShowPopUp = true;
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle("AquaSmart")
                    .setMessage("Please connect to AquaSmart")
                    .setIcon(R.drawable.alert)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isShowPopUp = false;
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Every device reply cancels the pending 10-second check before it is parsed, even a reply
     * that showNextScreen then ignores.
     */
    @Override
    public void onPacketReceived(final String packets) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(runnable);
                showNextScreen(packets);

            }
        });
    }

    /**
     * Each connected USB report resets isPacketReceived and starts a fresh 5-second packet timer;
     * a disconnect report does nothing.
     */
    @Override
    public void onUsbConnectStatus(final boolean isConnected) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnected) {
                    isPacketReceived = false;
                    timerPackets();
                }
            }
        });
    }

    /**
     * Cancels the reply watchdog but leaves the field set; the authentication and six-digit
     * branches null it themselves.
     */
    private void closeTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void closeTimerPacket() {
        if (countDownTimerPacket != null) {
            countDownTimerPacket.cancel();
        }
    }

    /**
     * Reply watchdog: 20 seconds after the first request it hides the loading dialog and, unless
     * an authentication reply set isPacketReceived, shows the error toast. The UI work is posted
     * with runOnUiThread, and the field is nulled so later closeTimer calls find nothing to
     * cancel.
     */
    private void timer() {

        countDownTimer = new CountDownTimer(20000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialogsplash != null && progressDialogsplash.isShowing()) {
                            progressDialogsplash.dismiss();
                        }
                        if (!isPacketReceived)
                            Toast.makeText(SplashActivity.this, getString(R.string.somethingWentWrong), Toast.LENGTH_SHORT).show();
                    }
                });
                countDownTimer = null;
            }
        }.start();

    }

    /**
     * Waits 5 seconds after a connection report, then writes the first request and starts the
     * 20-second watchdog. E4 builds without a saved MAC id ask for it first; every other path asks
     * for the serial number. sendReqCmd is set before each write so the reply can be matched.
     */
    private void timerPackets() {
        countDownTimerPacket = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (Logger.isE4) {

                    if ("".equals(ConstantUtil.MAC_ID)) {
                        sendReqCmd = CommandUtil.cmd_get_wireless_mac_id;
                        USBBroadcastReceiver.write(PacketsUrl.getWirelessMacId());
                    } else {

                        sendReqCmd = CommandUtil.cmd_get_serial_number;
                        USBBroadcastReceiver.write(PacketsUrl.getSerialNumber());
                        // Marks the handshake as started from this screen; the firmware-version
                        // reply clears the flag again.
                        ConstantUtil.isFromSplash = true;
                    }
                } else {
                    sendReqCmd = CommandUtil.cmd_get_serial_number;
                    USBBroadcastReceiver.write(PacketsUrl.getSerialNumber());


                }
                timer();
                countDownTimerPacket = null;
            }
        }.start();
    }

    @Override
    public void onWifiConnectStatus(final boolean isConnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike USB, Wi-Fi starts the packet timer only on the first connected report
                // received by this activity instance.
                if (!isTimerStartedAlready && isConnected) {
                    isTimerStartedAlready = true;
                    isPacketReceived = false;
                    timerPackets();
                }
            }
        });
    }

    @Override
    public void onConnectionNotAvailable() {

    }

    /**
     * Splits one device reply into cmd and data with Util.getJsonDataByField. With no cmd, a bare
     * six-digit packet sends the user to Settings; otherwise the reply is handled only if its cmd
     * matches sendReqCmd. A matching reply either saves a value and writes the next request or,
     * for firmware version and authentication, ends the chain.
     */
    private void showNextScreen(String packets) {
        CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
        asciiEncoder.canEncode(packets);

        String cmd = Util.getJsonDataByField("cmd", packets);
        String data = Util.getJsonDataByField("data", packets);
        // Example: the packet "123456" has no cmd, is six characters long and holds only digits,
        // so the timers stop, "Aqua_smart_sp" is cleared and Settings opens with REG_KEY 8;
        // "12345" or "12a456" is ignored.
        if (cmd.equalsIgnoreCase("")) {
            if (packets.length() == 6) {
                if (TextUtils.isDigitsOnly(packets)) {

                    if (!packets.contains("sid") && !packets.contains("sad") && !packets.contains("cmd") &&
                            !packets.contains("{") && !packets.contains("}")) {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        closeTimerPacket();

                        SharedPreferences settings = getSharedPreferences("Aqua_smart_sp", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.clear();
                        editor.apply();
                        Intent i = new Intent(SplashActivity.this, Settings.class);
                        i.putExtra(ConstantUtil.REG_KEY, 8);
                        startActivity(i);
                        finish();
                    }
                }
            }
        } else {
            // Authentication reply: stops both timers and clears sendReqCmd so later replies are
            // ignored, then routes on data.
            if (cmd.equalsIgnoreCase(CommandUtil.authentication) && cmd.equalsIgnoreCase(sendReqCmd)) {
                isPacketReceived = true;
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                ConstantUtil.isAppLaunched = true;
                closeTimerPacket();
                sendReqCmd = "";
                isCalledNextScreen = true;
                // contains is tested before the exact matches, so any data holding a 0, such as
                // "10", leads to WaterStatusBar; "1" alone opens registration with REG_KEY 1, and
                // "2" or "3" with REG_KEY 2. Any other value starts no activity.
                if (data.contains("0")) {
                    if (progressDialogsplash != null) {
                        progressDialogsplash.dismiss();
                    }
                    closeDialog();
                    SharedPreferences settings = getSharedPreferences("Aqua_smart_sp", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.clear();
                    editor.apply();
                    Intent i = new Intent(SplashActivity.this, WaterStatusBar.class);
                    startActivity(i);
                    finish();

                } else if (data.equalsIgnoreCase("1")) {
                    // The registration paths also mark the device as not registered on the
                    // internet server and delete the stored cloud logs before leaving.
                    closeDialog();
                    AquaSmartPreference.getInstance(SplashActivity.this).setRegisteredOnInternetServer(false);
                    SharedPreferences settings = getSharedPreferences("Aqua_smart_sp", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.clear();
                    editor.apply();
                    deleteAllLogsFromCloudTable();
                    Intent i = new Intent(SplashActivity.this, RegistrationActivity.class);
                    i.putExtra(ConstantUtil.REG_KEY, 1);
                    startActivity(i);
                    finish();

                } else if (data.equalsIgnoreCase("2")) {
                    closeDialog();
                    AquaSmartPreference.getInstance(SplashActivity.this).setRegisteredOnInternetServer(false);
                    SharedPreferences settings = getSharedPreferences("Aqua_smart_sp", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.clear();
                    editor.apply();
                    deleteAllLogsFromCloudTable();
                    Intent i = new Intent(SplashActivity.this, RegistrationActivity.class);
                    i.putExtra(ConstantUtil.REG_KEY, 2);
                    startActivity(i);
                    finish();

                } else if (data.equalsIgnoreCase("3")) {
                    closeDialog();
                    AquaSmartPreference.getInstance(SplashActivity.this).setRegisteredOnInternetServer(false);
                    SharedPreferences settings = getSharedPreferences("Aqua_smart_sp", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.clear();
                    editor.apply();
                    deleteAllLogsFromCloudTable();
                    Intent i = new Intent(SplashActivity.this, RegistrationActivity.class);
                    i.putExtra(ConstantUtil.REG_KEY, 2);
                    startActivity(i);
                    finish();
                }
            } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_fw_version) && cmd.equalsIgnoreCase(sendReqCmd)) {
                closeTimerPacket();
                closeTimer();
                sendReqCmd = "";
                ConstantUtil.isFromSplash = false;
                AquasmartApplication.getInstance().IOT_FIRMWARE_VERSION = data;
                SharedPreferences aquaLogsPref = getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = aquaLogsPref.edit();
                editor.putString("Firmware_Version", data);
                editor.commit();
                AquaSmartPreference.getInstance(SplashActivity.this).SET_IOT_FIRMWARE_VERSION(data);
                // Example: "01.05" becomes "0105", which parses as the int 105.
                firmwareVersion = data.replaceAll("[\\s.]", "");
                checkFirmwareVersion();

            } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_wireless_mac_id) && cmd.equalsIgnoreCase(sendReqCmd)) {
                closeTimerPacket();
                closeTimer();
                sendReqCmd = "";
                String wireless_mac_id = Util.DecimalToHex(data);

                SharedPreferences aquaLogsPref = getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = aquaLogsPref.edit();
                editor.putString("wirelessMacId", wireless_mac_id.toUpperCase());
                editor.commit();

                AquaSmartPreference.getInstance(SplashActivity.this).setWirelessMacId(wireless_mac_id.toUpperCase());
                ConstantUtil.MAC_ID = wireless_mac_id.trim();
                sendReqCmd = CommandUtil.cmd_get_serial_number;
                USBBroadcastReceiver.write(PacketsUrl.getSerialNumber());
            } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_serial_number) && cmd.equalsIgnoreCase(sendReqCmd)) {

                // Serial and license replies are stored in ConstantUtil and AquaSmartPreference,
                // and each is followed by the next request: license number after the serial,
                // firmware version after the license.
                ConstantUtil.serialNumber = data;
                AquaSmartPreference.getInstance(SplashActivity.this).setSerialNo(data.toString());
                sendReqCmd = CommandUtil.cmd_get_liscence_number;
                USBBroadcastReceiver.write(PacketsUrl.getLiscenseNumber());
            } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_liscence_number) && cmd.equalsIgnoreCase(sendReqCmd)) {
                ConstantUtil.liscenceNumber = data;
                AquaSmartPreference.getInstance(SplashActivity.this).setLicenseNo(data.toString());
                sendReqCmd = CommandUtil.cmd_get_fw_version;
                USBBroadcastReceiver.write(PacketsUrl.firmwareVersion());
            }
        }
    }

    private void broadcastpacket(String wirelessMacId, String macId) {
    }

    /**
     * For E3 builds the firmware's leading "01" or "02" picks the matching server version resource
     * and saves the series; other prefixes keep the current serverVersion. Both strings are parsed
     * as int: firmware newer than the app asks for an app update, older firmware asks for a
     * firmware upgrade, and only equal numbers send the authentication request. A value that is
     * not all digits after stripping makes parseInt throw NumberFormatException.
     */
    private void checkFirmwareVersion() {
        SharedPreferences firmwareDetailsPref = getSharedPreferences(getString(R.string.Aqua_Firmware_Details), Context.MODE_PRIVATE);
        SharedPreferences.Editor firmwareDetailsEditor = firmwareDetailsPref.edit();
        if (Logger.isE3) {
            if (firmwareVersion.startsWith("01")) {
                serverVersion = getString(R.string.serverVersion);
                firmwareDetailsEditor.putString(getString(R.string.firmareSeries), "1");
                firmwareDetailsEditor.commit();
            } else if (firmwareVersion.startsWith("02")) {
                serverVersion = getString(R.string.serverVersionSeries2);
                firmwareDetailsEditor.putString(getString(R.string.firmareSeries), "2");
                firmwareDetailsEditor.commit();
            }
        }

        if (serverVersion != null && firmwareVersion != null) {
            fwVer = Integer.parseInt(firmwareVersion);
            sevVer = Integer.parseInt(serverVersion);
            // Example: firmware 105 against server 104 gives sevVer < fwVer, so the app update
            // prompt appears; against server 106 the firmware prompt appears.
            if (sevVer < fwVer) {
                updateApp("Please Update your AquaSmart App");
            } else if (sevVer > fwVer) {
                updateFirmware("Please Upgrade your Software");
            } else {
                sendReqCmd = CommandUtil.authentication;
                USBBroadcastReceiver.write(PacketsUrl.deviceAuthentication(SplashActivity.this));
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The reply watchdog is cancelled when the screen stops; the packet timer, dialogs and
        // scan receiver are cleaned up in onDestroy.
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);
        AquasmartApplication.getInstance().removeUIListener(ConnectionListener.class, this);
        closeTimer();
    }

    /**
     * Yes opens Settings with REG_KEY FIRMWARE_To_Be_Upgrade and closes this screen; No closes the
     * whole task. Any exception thrown while showing the dialog is dropped.
     */
    private void updateFirmware(String updateFirmwareMsg) {
        try {
            CustomDialog.getInstance().showYesNoAlert(this, "", updateFirmwareMsg, "Yes", "No", new AquasmartDialogListener() {

                @Override
                public void onButtonOneClick() {
                    Intent i = new Intent(SplashActivity.this, Settings.class);
                    i.putExtra(ConstantUtil.REG_KEY, ConstantUtil.FIRMWARE_To_Be_Upgrade);
                    startActivity(i);
                    finish();
                }

                @Override
                public void onButtonTwoClick() {
                    finishAffinity();
                }


                @Override
                public void onButtonThreeClick(String s) {

                }
            });

        } catch (Exception e) {
        }
    }


    /**
     * Yes opens the store page for this app's own package through a market: URI and keeps this
     * screen open; No closes the whole task.
     */
    private void updateApp(String updateAppMsg) {

        try {
            CustomDialog.getInstance().showYesNoAlert(this, "", updateAppMsg, "Yes", "No", new AquasmartDialogListener() {
                @Override
                public void onButtonOneClick() {
                    final String appPackageName = getPackageName();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    startActivity(intent);
                }

                @Override
                public void onButtonTwoClick() {
                    finishAffinity();
                }


                @Override
                public void onButtonThreeClick(String s) {

                }
            });

        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels both timers and the dialogs, and unregisters a scan receiver still waiting for
        // results; WifiScanReceiver nulls the field after unregistering itself, so it is not
        // unregistered twice.
        closeDialog();
        closeTimer();
        closeTimerPacket();
        if (progressDialogsplash != null)
            progressDialogsplash.dismiss();
        if (wifiReciever != null)
            unregisterReceiver(wifiReciever);
        super.onDestroy();
    }

    private void closeDialog() {
        // Only a showing popup is dismissed and nulled; a popup that is not showing stays
        // referenced.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    public void getStationIp(String ssid) {
        // E4 only: cancels the 10-second check, keeps the SSID for onActivityResult and starts
        // ActivityMain with request code 101, passing the saved wireless MAC id upper-cased and
        // the hostname "MT7681" to look for.
        if (Logger.isE4) {
            handler.removeCallbacks(runnable);
            this.ssid = ssid;
            Intent i = new Intent(SplashActivity.this, ActivityMain.class);

            String wirelessMacId = getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE).getString("wirelessMacId", "");
            i.putExtra("toCheckedMacID", wirelessMacId.toUpperCase());
            i.putExtra("toCheckedHostname", "MT7681");
            i.putExtra("toCheckedIpAddress", "");

            startActivityForResult(i, 101);
        }
    }

    @Override
    public void getMobileDataOn() {
        // Mobile data being on stops the launch: the check and the loading dialog are cancelled,
        // and the notice's OK finishes the activity.
        handler.removeCallbacks(runnable);
        if (progressDialogsplash != null)
            progressDialogsplash.dismiss();
        CustomDialog.getInstance().showDialogOk(this, "Alert!!!", getString(R.string.switch_off_data_message), "OK", new AquasmartDialogListener() {
            @Override
            public void onButtonOneClick() {
                finish();
            }

            @Override
            public void onButtonTwoClick() {

            }

            @Override
            public void onButtonThreeClick(String s) {

            }
        });
    }


    @Override
    public void checkStationIp(String checkIP, String ssid) {
        // E4 only: like getStationIp, but passes the IP to check and an empty MAC id to
        // ActivityMain under request code 101.
        if (Logger.isE4) {
            this.ssid = ssid;
            handler.removeCallbacks(runnable);
            Intent i = new Intent(SplashActivity.this, ActivityMain.class);
            i.putExtra("toCheckedIpAddress", checkIP);
            i.putExtra("toCheckedMacID", "");
            startActivityForResult(i, 101);
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected; with no active
     * network it returns false.
     */
    public boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) this
                .getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public void deleteAllLogsFromCloudTable() {
        // Stores the writable database in the static sqLiteDbObj and asks SQLiteHelper to delete
        // all cloud logs through it; the returned boolean does not change anything here.
        sqLiteDbObj = SQLiteHelper.getInstance().getWritableDatabase();
        sqLiteDbObj = SQLiteHelper.getInstance().getWritableDatabase();
        if (SQLiteHelper.getInstance().deleteAllLogsFromCloudBy(sqLiteDbObj)) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 101 returns the host list from ActivityMain. The first host whose hostname
        // contains "MT7681" wins; failing that, the first host whose hardware address contains the
        // saved wireless MAC id, if one is saved. Any other request code or a non-OK result falls
        // through to the location settings handling below.
        if (resultCode == RESULT_OK && requestCode == 101) {
            String foundedIP = "";
            SharedPreferences aquaLogsPref = getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE);
            if (data != null) {

                List<HostBean> hostList = data.getExtras().getParcelableArrayList("hosts");

                for (int i = 0; i < hostList.size(); i++) {
                    if (hostList.get(i).hostname.contains("MT7681")) {
                        foundedIP = hostList.get(i).ipAddress;
                        break;
                    } else if (!aquaLogsPref.getString("wirelessMacId", "").toUpperCase().equalsIgnoreCase("")) {
                        if (hostList.get(i).hardwareAddress.toUpperCase().trim().
                                contains(aquaLogsPref.getString("wirelessMacId", "").
                                        toUpperCase())) {
                            foundedIP = hostList.get(i).ipAddress;
                            break;
                        }
                    }
                }
                // An empty foundedIP means no host matched. A match becomes the station-mode IP
                // and SSID, and an IP equal to IBuildConstant.IP marks AP mode.
                if (foundedIP.length() > 1) {
                    ConstantUtil.stationModeIP = foundedIP;
                    ConstantUtil.stationModeSsid = ssid;
                    ConstantUtil.SSID = ssid;
                    if (foundedIP.equalsIgnoreCase(ConstantUtil.IBuildConstant.IP)) {
                        ConstantUtil.CONNECTED_NETWORK_MODE = ConstantUtil.CONNECTED_NETWORK_AP_MODE;
                    }
                    // When no connection exists yet and Wi-Fi is up, the IP and SSID are saved for
                    // the next launch and the 10-second check is posted again; if Wi-Fi is down,
                    // the loading dialog goes away and a toast is shown.
                    if (!MyWifiReceiver.connectionCreated) {
                        Log.i("SocketSplash", "SocketSplash");
                        if (MyWifiReceiver.isWifiConnected(getApplicationContext())) {
                            Log.i("SocketSplash", "SocketSplash");
                            SharedPreferences pref = getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editorStationModeSsid = pref.edit();
                            editorStationModeSsid.putString("stationModeIp", foundedIP);
                            editorStationModeSsid.putString("stationModeSSid", ssid);
                            editorStationModeSsid.putString("ssid", ssid);
                            editorStationModeSsid.commit();
                            handler.postDelayed(runnable, SPLASH_TIME_OUT);
                        } else {
                            progressDialogsplash.dismiss();
                            Toast.makeText(this, getString(R.string.toast_msg_power_app_disconnect), Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    // No matching host: the notice's Ok closes the whole task.
                    progressDialogsplash.dismiss();
                    CustomDialog.getInstance().showDialogOk(this, getString(R.string.alert), getString(R.string.toast_msg_not_found_any_ip), "Ok", new AquasmartDialogListener() {
                        @Override
                        public void onButtonOneClick() {
                            finishAffinity();
                        }

                        @Override
                        public void onButtonTwoClick() {
                        }


                        @Override
                        public void onButtonThreeClick(String s) {

                        }
                    });
                }
            }
        } else {
            // Answer from the location settings dialog: acceptance rescans, refusal finishes the
            // screen.
            if (requestCode == AppConstants.REQUEST_LOCATION_SETTINGS) {
                if (resultCode == RESULT_OK) {

                    // User enabled location providers -> refresh the WIFI scan result
                    scanWifi(SplashActivity.this);

                } else {
                    // User did not enable location providers
                    finish();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location grants under REQUEST_Coarse_Location or 1512 go to the location check on API 23
        // and above, or scan directly below it; 1513 only reacts to a denial. A denial shows
        // allowPermission, whose Ok finishes the screen.
        switch (requestCode) {
            case AppConstants.REQUEST_Coarse_Location:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        displayLocationSettingsRequest(this);
                    } else {
                        scanWifi(SplashActivity.this);
                    }

                } else {
                    allowPermission(getString(R.string.alert),getString(R.string.allowLocationPermission));
                }
                break;
            case 1513:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    allowPermission(getString(R.string.alert),getString(R.string.allowAudioPermission));
                }
                return;
            case 1512:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        displayLocationSettingsRequest(this);
                    } else {
                        scanWifi(SplashActivity.this);
                    }
                } else {
                    allowPermission(getString(R.string.alert),getString(R.string.allowLocationPermission));
                }
                return;
            // Request_External_Storage, like REQUEST_Coarse_Location above, breaks rather than
            // returns, so both continue to the restore block after the switch; every other code
            // returns first.
            case AppConstants.Request_External_Storage:
                break;
            default:
                return;
        }

        // Results for 1041 and 1042 continue with restoring the stored user data
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // Restoring runs only while no serial number is saved. The file line is split on
            // commas and needs at least six fields, since the log reads indexes 0 to 5; a shorter
            // line throws and the exception is printed. Fields 0 to 4 are saved, then ActivityMain
            // is started for request 101 with ConstantUtil.MAC_ID and the hostname "MT7681".
            if (AquaSmartPreference.getInstance(SplashActivity.this).getSerialNo("").equals("")) {
                try {
                    String inputLine = Logger.readUserDataFromFile();
                    if (inputLine != "") {
                        // serial no, device name, phone, registration time, license no, wireless MAC id
                        String strArray[] = inputLine.split(",");
                        Log.d("userData", strArray[0] + " " + strArray[1] + " " + strArray[2] + strArray[3] + " " + strArray[4] + " " + strArray[5]);
                        AquaSmartPreference.getInstance(SplashActivity.this).setSerialNo(strArray[0]);
                        AquaSmartPreference.getInstance(SplashActivity.this).setDeviceName(strArray[1]);
                        AquaSmartPreference.getInstance(SplashActivity.this).setDevicePhone(strArray[2]);
                        AquaSmartPreference.getInstance(SplashActivity.this).setDeviceRegistrationTime(strArray[3]);
                        AquaSmartPreference.getInstance(SplashActivity.this).setLicenseNo(strArray[4]);

                        if (AquaSmartPreference.getInstance(SplashActivity.this).getWirelessMacId("").equals("")) {
                        }
                        handler.removeCallbacks(runnable);
                        // The current Wi-Fi SSID is kept so onActivityResult can save it together
                        // with the found IP.
                        this.ssid = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
                        Intent i = new Intent(SplashActivity.this, ActivityMain.class);
                        i.putExtra("toCheckedMacID", ConstantUtil.MAC_ID);
                        i.putExtra("toCheckedHostname", "MT7681");

                        startActivityForResult(i, 101);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A refused grant for either code that reaches this block shows the storage notice,
            // which finishes the screen on Ok.
            allowPermission(getString(R.string.alert), getString(R.string.allowStoragePermission));
        }
    }


    /**
     * Handles one scan-complete broadcast: rebuilds wifiList from getScanResults, gives the picker
     * a new adapter if the picker was built, stops the refresh animation and unregisters itself.
     * It reads the wifi field that scanWifi set before registering.
     */
    public class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            try {
                List<ScanResult> wifiScanList = wifi.getScanResults();
                wifiList = new ArrayList<String>();
                // Every SSID is added in scan order with no filtering, so repeated or empty names
                // appear as given.
                for (int i = 0; i < wifiScanList.size(); i++) {
                    if (wifiScanList.get(i).SSID.equalsIgnoreCase(ConstantUtil.IBuildConstant.AP_MODE_SSID)) {

                    }
                    wifiList.add(wifiScanList.get(i).SSID);

                }
                adapter = new ArrayAdapter<String>(SplashActivity.this, android.R.layout.simple_spinner_item, wifiList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                if (spin_wifi_list_dialog != null)
                    spin_wifi_list_dialog.setAdapter(adapter);
                if (iv_refresh_wifi_list_dialog != null)
                    iv_refresh_wifi_list_dialog.setAnimation(null);
                // Nulling the field after unregistering keeps scanWifi and onDestroy from
                // unregistering the same receiver again.
                if (wifiReciever != null) {
                    unregisterReceiver(wifiReciever);
                    wifiReciever = null;
                }
            } catch (Exception e) {
            }
        }

    }

}
