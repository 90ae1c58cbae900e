/*
 * Water presence mode screen: a switch that shows the device's mode and asks for confirmation
 * before changing it. Each request goes out through USBBroadcastReceiver.write and starts a
 * 4-second loader. The reply comes in through onPacketReceived on another thread, which stops the
 * timer and loader on the UI thread and moves the switch to the reported value. The screen stays
 * in the application's listener registry from onCreate until onStop. The shared
 * isStopCalledUsbReceiver flag is false while it is resumed and true once paused. Connection loss
 * shows a dialog, which a USB or Wi-Fi reconnect dismisses.
 */
package com.lanretro.aquasmart.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.CustomDialog;
import com.lanretro.aquasmart.utility.Util;

/**
 * Water Presence Mode: reads the mode with 8541 on open and, after a confirmation, sets it with
 * 8540 "1" or "0". Replies "0"/"1" move the switch without events; 8540 also shows a toast.
 */
public class AutoMode extends AppCompatActivity implements IUpdateUiListener, ConnectionListener {

    /**
     * Code changes it only through setCheckedNoEvent, so programmatic changes never reopen the
     * confirmation dialog.
     */
    SwitchButton sb_Automode;
    /**
     * Set while a request waits for its reply. It is cleared by the reply, by onFinish and by
     * onStop.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConstantUtil.isStopCalledUsbReceiver = false;
        setContentView(R.layout.activity_auto_mode);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.waterPresenceModeTitle));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        sb_Automode = findViewById(R.id.sb_Automode);
        sb_Automode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // The switch has already moved when this runs. The dialog decides whether the
                // device follows or the switch goes back.
                CustomDialog.showDialog(AutoMode.this, getString(R.string.alert),
                        getString(isChecked ? R.string.autoModeOn : R.string.autoModeOff), "Cancel", "Yes",
                        new AquasmartDialogListener() {
                            @Override
                            public void onButtonOneClick() {
                                // isChecked is the new position the user chose, so "1" turns the
                                // mode on and "0" turns it off.
                                USBBroadcastReceiver.write(PacketsUrl.setAutoMode(isChecked ? "1" : "0"));
                                timerResponseDialog();
                            }

                            @Override
                            public void onButtonTwoClick() {
                                // Reverts without an event so that the listener does not open
                                // another dialog for the undo.
                                sb_Automode.setCheckedNoEvent(!isChecked);
                            }

                            @Override
                            public void onButtonThreeClick(String data) {
                            }
                        });
            }
        });

        // Registered before the first request so that its reply can reach this screen. onStart
        // adds it again, and the registry's set keeps only one entry.
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
        USBBroadcastReceiver.write(PacketsUrl.getAutoMode());
        timerResponseDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both listener types stay registered until onStop removes them.
        AquasmartApplication.getInstance().addUIListener(ConnectionListener.class, this);
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConstantUtil.isStopCalledUsbReceiver = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConstantUtil.isStopCalledUsbReceiver = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelled here so that onFinish does not run for a screen that is no longer shown.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        Util.hideLoader();
        Util.removeInstanceLoader();
        AquasmartApplication.getInstance().removeUIListener(ConnectionListener.class, this);
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPacketReceived(String packets) {
        final String cmd = Util.getJsonDataByField("cmd", packets);
        final String data = Util.getJsonDataByField("data", packets);
        // Replies to the get request and the set request are handled the same way. Other commands
        // are ignored.
        if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_auto_mode) || cmd.equalsIgnoreCase(CommandUtil.cmd_set_auto_mode)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any matching reply ends the wait. A reply whose data is neither "0" nor "1"
                    // leaves the switch as it is.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    Util.hideLoader();
                    if (data.equalsIgnoreCase("0") || data.equalsIgnoreCase("1")) {
                        sb_Automode.setCheckedNoEvent(data.equalsIgnoreCase("1"));
                        if (cmd.equalsIgnoreCase(CommandUtil.cmd_set_auto_mode)) {
                            // Only the set reply shows a toast, so opening the screen updates the
                            // switch silently.
                            Toast.makeText(AutoMode.this, data.equalsIgnoreCase("1") ? "Water Presence Mode Turned On"
                                    : "Water Presence Mode Turned off", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the loader until a reply comes or 4 s pass.
     */
    private void timerResponseDialog() {
        Util.showLoader(this);
        // Only the end after 4000 ms matters; the 1000 ms ticks do nothing.
        countDownTimer = new CountDownTimer(4000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            // Hides the loader when no reply came. The switch keeps whatever position it had.
            public void onFinish() {
                Util.hideLoader();
                countDownTimer = null;
            }
        }.start();
    }

    @Override
    public void onUsbConnectStatus(final boolean isConnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnected) {
                    // A restored connection only closes the dialog; no request is sent again.
                    Util.dismissDialog();
                }
            }
        });
    }

    @Override
    public void onWifiConnectStatus(boolean isConnected) {
        // Wi-Fi status is handled the same way as USB status.
        onUsbConnectStatus(isConnected);
    }

    @Override
    public void onConnectionNotAvailable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Util.showDialog(AutoMode.this);
            }
        });
    }
}
