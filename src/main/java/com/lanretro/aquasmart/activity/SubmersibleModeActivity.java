/*
 * Reads and toggles the submersible pump mode over the device link. On creation it writes a
 * get-status packet and shows a loader with a 4-second timer; each user flip of the switch asks
 * for confirmation in a CustomDialog, and on confirm writes a set-status packet with "1" or "0"
 * and waits up to 15 seconds. onPacketReceived reads the cmd and data fields of each reply,
 * cancels the timer, hides the loader and sets the switch without firing its listener. If the
 * timer expires after a user request, a failure toast is shown instead. Connection callbacks show
 * or dismiss Util's shared no-connection dialog.
 */
package com.lanretro.aquasmart.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;
import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.listener.AquasmartDialogListener;
import com.lanretro.aquasmart.listener.ConnectionListener;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.service.ConnectionManager;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.CustomDialog;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

public class SubmersibleModeActivity extends AppCompatActivity implements IUpdateUiListener, ConnectionListener {

    SwitchButton sb_Submersiblemode;
    Toolbar toolbar;
    private CountDownTimer countDownTimer;
    /**
     * Chooses the 15-second timeout and enables the failure toast; it is set on confirmation and
     * cleared only when a timer finishes.
     */
    private boolean isButtonClicked = false;
    /**
     * Milliseconds; overwritten on every timerResponseDialog call, so the initial value only
     * matters before the first request.
     */
    private long REQUEST_TIME_OUT = 4000;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConstantUtil.isStopCalledUsbReceiver = false;
        setContentView(R.layout.activity_submersible_mode);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.submersiblemodeTitle));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        sb_Submersiblemode = findViewById(R.id.sb_Submersiblemode);
        addlisterner();
        // The status request goes out first and the loader starts after it. A reply cancels the
        // timer and hides the loader; if no reply comes, the timer hides the loader after the
        // timeout. The listener is registered first so a quick reply is not lost.
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
        getSubmersibleConfiguration();
        timerResponseDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConstantUtil.isStopCalledUsbReceiver = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConstantUtil.isStopCalledUsbReceiver = false;
    }

    private void addlisterner() {
        // Replies and the cancel path change the switch with setCheckedNoEvent, so only user taps
        // reach this listener and open a dialog.
        sb_Submersiblemode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    CustomDialog.showDialog(SubmersibleModeActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.submersibleModeOn), "Cancel", "Yes", new AquasmartDialogListener() {
                        @Override
                        public void onButtonOneClick() {
                            // Set before timerResponseDialog because that method reads it to pick
                            // the 15000 ms timeout.
                            isButtonClicked = true;
                            USBBroadcastReceiver.write(PacketsUrl.setSubmersiblePumpStatus("1"));
                            timerResponseDialog();
                        }

                        @Override
                        public void onButtonTwoClick() {
                            // Reverts the switch to its state before the tap without calling this
                            // listener again, so no second dialog appears.
                            sb_Submersiblemode.setCheckedNoEvent(false);
                        }

                        @Override
                        public void onButtonThreeClick(String fieldname) {

                        }
                    });
                } else {
                    CustomDialog.showDialog(SubmersibleModeActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.submersibleModeOff), "Cancel", "Yes", new AquasmartDialogListener() {
                        @Override
                        public void onButtonOneClick() {
                            isButtonClicked = true;
                            USBBroadcastReceiver.write(PacketsUrl.setSubmersiblePumpStatus("0"));
                            timerResponseDialog();
                        }

                        @Override
                        public void onButtonTwoClick() {
                            // Mirrors the turn-off case: the switch goes back to on without
                            // reopening a dialog.
                            sb_Submersiblemode.setCheckedNoEvent(true);
                        }

                        @Override
                        public void onButtonThreeClick(String fieldname) {

                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Unlike Settings, up here only closes the screen; no other activity is started.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AquasmartApplication.getInstance().addUIListener(ConnectionListener.class, this);
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling on stop keeps onFinish from hiding a loader or showing a toast after the user
        // has left.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        Util.hideLoader();
        Util.removeInstanceLoader();
        AquasmartApplication.getInstance().removeUIListener(ConnectionListener.class, this);
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);

    }

    private void getSubmersibleConfiguration() {
        USBBroadcastReceiver.write(PacketsUrl.getSubmersiblePumpStatus());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores true only when the connection type is neither USB nor WiFi; for example, USB_TYPE
        // stores false.
        if (ConnectionManager.get_instance().getConnectionType() == ConstantUtil.USB_TYPE) {
            outState.putBoolean("usbConnected", false);
        } else if (ConnectionManager.get_instance().getConnectionType() == ConstantUtil.WIFI_TYPE) {
            outState.putBoolean("usbConnected", false);
        } else {
            outState.putBoolean("usbConnected", true);
        }
    }

    @Override
    public void onPacketReceived(String packets) {
        final String cmd = Util.getJsonDataByField("cmd", packets);
        final String data = Util.getJsonDataByField("data", packets);

        // Replies are matched by cmd ignoring case, and any other command is ignored. A data value
        // other than "0" or "1" still hides the loader but leaves the switch as it is.
        if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_submersible_pump_status)) {
            SubmersibleModeActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        Util.hideLoader();
                        countDownTimer = null;
                        if (data.equalsIgnoreCase("0")) {
                            sb_Submersiblemode.setCheckedNoEvent(false);
                        } else if (data.equalsIgnoreCase("1")) {
                            sb_Submersiblemode.setCheckedNoEvent(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_set_submersible_pump_status)) {
            SubmersibleModeActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    Util.hideLoader();
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    if (data.equalsIgnoreCase("0")) {
                        sb_Submersiblemode.setCheckedNoEvent(false);
                        Toast.makeText(SubmersibleModeActivity.this, "Submersible Mode Turned off", Toast.LENGTH_SHORT).show();
                    } else if (data.equalsIgnoreCase("1")) {
                        sb_Submersiblemode.setCheckedNoEvent(true);
                        Toast.makeText(SubmersibleModeActivity.this, "Submersible Mode Turned On", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Called once in onCreate for the status request and again after each confirmation, so the
     * timeout is 4000 ms for the first and 15000 ms for a user request.
     */
    private void timerResponseDialog() {
        Util.showLoader(this);
        if (isButtonClicked) {
            REQUEST_TIME_OUT = 15000;
        } else {
            REQUEST_TIME_OUT = 4000;
        }
        // A request still waiting is superseded, so its timer cannot end the new one's wait.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(REQUEST_TIME_OUT, 1000) {

            // Ticks every 1000 ms; dividing by 1000 logs whole seconds, so 14999 ms left logs 14.
            public void onTick(long millisUntilFinished) {
                Logger.d("", "seconds remaining: " + millisUntilFinished / 1000);
            }

            // A timeout on the initial status request only hides the loader; a user request that
            // times out also resets isButtonClicked and shows the failure toast.
            public void onFinish() {
                Logger.d("", "Finish progress bar!");
                SubmersibleModeActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Util.hideLoader();
                        if (isButtonClicked) {
                            isButtonClicked = false;
                            Toast.makeText(SubmersibleModeActivity.this,getString(R.string.somethingWentWrong),Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Clearing the reference lets a reply that arrives later skip the cancel and just
                // hide the loader.
                countDownTimer = null;
            }
        }.start();
    }

    @Override
    public void onUsbConnectStatus(boolean isConnected) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // As in Settings, a false value leaves the dialog as it is, and only a
                        // connection coming up dismisses it.
                        if (isConnected) {
                            showNoInterNetScreen(false);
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
    public void onWifiConnectStatus(boolean isConnected) {
        try {
            SubmersibleModeActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (isConnected) {
                            Log.e("seting", "wifi water called");
                            showNoInterNetScreen(false);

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
        SubmersibleModeActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                showNoInterNetScreen(true);
            }
        });
    }

    /**
     * Exceptions from showing or dismissing the dialog are printed rather than thrown, so a
     * failure here does not end the posted runnable with an error.
     */
    private void showNoInterNetScreen(boolean isVisible) {
        try {
            if (isVisible) {
                Util.showDialog(SubmersibleModeActivity.this);
            } else {
                Util.dismissDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
