/*
 * Lets the user view and change two pump timings on a connected device, plus an auto-mode switch:
 * a dry-run time chosen as hours and minutes on a 24-hour TimePicker, and a re-run time of 15 to
 * 120 minutes on a NumberPicker. On creation it writes read requests through
 * USBBroadcastReceiver.write and calls timerResponseDialog, which shows a loader and starts a
 * countdown. Replies arrive in onPacketReceived, which matches the packet's cmd field, cancels the
 * countdown, hides the loader, and then fills the controls or confirms a save. The countDownTimer
 * and isButtonClicked fields are shared by the save button, the timer and the packet handler, and
 * together they decide whether a timeout shows an error. Listener registration follows onStart and
 * onStop, and the connection callbacks show or dismiss a no-connection dialog.
 */
package com.lanretro.aquasmart.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is used to set pump configuration
 *
 */

public class PumpConfiguration extends AppCompatActivity implements IUpdateUiListener,
        ConnectionListener {

    NumberPicker numberPickerDryRun, numberPickerReRun;
    TextView tv_test, tv_total_re_run_minutes;
    Button btn_save;
    SwitchButton sb_Automode;
    /**
     * Hours and minutes together give the dry-run time in minutes (hour * 60 + minute). Its change
     * listener snaps the value to a coarse grid running from 0:05 to 15:00.
     */
    private TimePicker timePickerDryRun;
    TimePicker timePickerReRunTime;
    /**
     * Dry-run time in minutes, sent on save; for example 1:30 on the picker gives 90.
     */
    private int dryRunTime;
    /**
     * reRunTime holds the NumberPicker value sent on save, which lies between 15 and 120.
     */
    private int reRunTimeHour, reRunTimeMinutes, reRunTime;
    Toolbar toolbar;
    /**
     * Countdown for the pending request, or null when none is running. Reply handlers cancel and
     * clear it, onStop cancels it, and its own onFinish sets it back to null.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set by the save button so that timerResponseDialog waits 15 s instead of 4 s and a timeout
     * shows an error toast. onFinish resets it, while read requests and auto-mode writes leave it
     * unchanged.
     */
    private boolean isButtonClicked = false;
    LinearLayout len_lay_auto_mode;

    // default waiting time while countdown timer will get finish
    private long REQUEST_TIME_OUT = 4000;


    /**
     * Builds the toolbar and pickers and wires the listeners, then asks the device for its stored
     * settings. The pickers show their defaults until a reply fills them.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In this class the flag is cleared here and in onResume and set in onPause, so it is true
        // only between a pause and the next resume.
        ConstantUtil.isStopCalledUsbReceiver = false;
        setContentView(R.layout.activity_pump_configuration);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.SuctionModeTiming));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which closes the
        // activity.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);


        len_lay_auto_mode = findViewById(R.id.len_lay_auto_mode);
        numberPickerReRun = findViewById(R.id.numberPickerReRun);
        timePickerDryRun = findViewById(R.id.timePickerDryRun);
        // The 24-hour view makes the hour field run from 0 to 23. The hour read on save is
        // therefore whole hours of dry run, and the change listener's cases for 23 and for hours
        // above 15 catch wraparound.
        timePickerDryRun.setIs24HourView(true);
        // Keeps the picker's child fields from taking focus, so values are changed by scrolling
        // rather than typed in.
        timePickerDryRun.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        timePickerDryRun.setClipChildren(false);
        // setHour and setMinute exist from API 23; older releases use the deprecated
        // setCurrentHour and setCurrentMinute, and every picker access below splits the same way.
        // The default of 0:30 means 30 minutes.
        if (Build.VERSION.SDK_INT >= 23) {
            timePickerDryRun.setHour(0);
            timePickerDryRun.setMinute(30);
        } else {
            timePickerDryRun.setCurrentMinute(30);
            timePickerDryRun.setCurrentHour(0);
        }

        if (Logger.isE3) {
            len_lay_auto_mode.setVisibility(View.GONE);
        } else {
            len_lay_auto_mode.setVisibility(View.GONE);
        }

        btn_save = findViewById(R.id.btn_save);
        sb_Automode = findViewById(R.id.sb_Automode);

        // Each toggle asks for confirmation after the switch has already moved. Declining puts it
        // back with setCheckedNoEvent, which does not call this listener again, so no second
        // dialog appears.
        sb_Automode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    CustomDialog.showDialog(PumpConfiguration.this, getResources().getString(R.string.alert),
                            getResources().getString(R.string.autoModeOn), "Cancel",
                            "Yes",
                            new AquasmartDialogListener() {
                                @Override
                                public void onButtonOneClick() {

                                    // Sends auto mode on and starts the wait; the
                                    // cmd_set_auto_mode reply then sets the switch and shows a
                                    // toast.
                                    USBBroadcastReceiver.write(PacketsUrl.setAutoMode
                                            ("1"));
                                    timerResponseDialog();
                                }

                                @Override
                                public void onButtonTwoClick() {
                                    sb_Automode.setCheckedNoEvent(false);
                                }

                                @Override
                                public void onButtonThreeClick(String data) {

                                }
                            });


                } else {
                    CustomDialog.showDialog(PumpConfiguration.this, getResources().getString(R.string.alert),
                            getResources().getString(R.string.autoModeOff), "Cancel",
                            "Yes",
                            new AquasmartDialogListener() {
                                @Override
                                public void onButtonOneClick() {

                                    // Same request with "0", which turns auto mode off.
                                    USBBroadcastReceiver.write(PacketsUrl.setAutoMode
                                            ("0"));
                                    timerResponseDialog();
                                }

                                @Override
                                public void onButtonTwoClick() {
                                    sb_Automode.setCheckedNoEvent(true);
                                }

                                @Override
                                public void onButtonThreeClick(String data) {

                                }
                            });

                }
            }
        });

        // Snaps the dry-run time to a coarse grid. Each set call re-enters this listener with the
        // new time, so every target must be a value that no branch changes again. Single steps
        // move around the grid: 1:00 up gives 1:01, which becomes 1:05; 1:05 up gives 1:06, which
        // becomes 1:15; 1:15 down gives 1:14, which becomes 1:05; and 1:00 down gives 1:59, which
        // becomes 1:45.
        timePickerDryRun.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

                // Hours 1 to 15 allow minutes 0, 5, 15, 30 and 45, and hour 15 is further held at
                // 15:00.
                if (hourOfDay > 0 && hourOfDay <= 15) {

                    if (minute == 1) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(5);
                        } else {
                            timePickerDryRun.setCurrentMinute(5);
                        }
                    } else if (minute == 4) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(0);
                        } else {
                            timePickerDryRun.setCurrentMinute(0);
                        }
                    } else if (minute > 5 && minute <= 13) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(15);
                        } else {
                            timePickerDryRun.setCurrentMinute(15);
                        }
                    } else if (minute > 15 && minute <= 28) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(30);
                        } else {
                            timePickerDryRun.setCurrentMinute(30);
                        }
                    } else if (minute > 30 && minute <= 43) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(45);
                        } else {
                            timePickerDryRun.setCurrentMinute(45);
                        }
                    } else if (minute > 45 && minute < 59) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(0);
                            // Stepping up past 45 carries into the next hour, so 2:46 becomes
                            // 3:00. Setting the minute first leaves 2:00 in between, which passes
                            // the listener unchanged.
                            timePickerDryRun.setHour(hourOfDay + 1);
                        } else {
                            timePickerDryRun.setCurrentMinute(0);
                            timePickerDryRun.setCurrentHour(hourOfDay + 1);
                        }
                    } else if (minute == 59) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(45);
                        } else {
                            timePickerDryRun.setCurrentMinute(45);
                        }
                    } else if (minute == 14) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(5);
                        } else {
                            timePickerDryRun.setCurrentMinute(5);
                        }
                    } else if (hourOfDay == 15) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(0);
                        } else {
                            timePickerDryRun.setCurrentMinute(0);
                        }
                    } else if (minute == 29) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(15);
                        } else {
                            timePickerDryRun.setCurrentMinute(15);
                        }
                    } else if (minute == 44) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(30);
                        } else {
                            timePickerDryRun.setCurrentMinute(30);
                        }
                    }

                } else if (hourOfDay == 0) {
                    if (minute < 5) {

                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(45);
                        } else {
                            timePickerDryRun.setCurrentMinute(45);
                        }
                    } else if (minute > 5 && minute <= 13) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(15);
                        } else {
                            timePickerDryRun.setCurrentMinute(15);
                        }
                    } else if (minute > 15 && minute <= 28) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(30);
                        } else {
                            timePickerDryRun.setCurrentMinute(30);
                        }
                    } else if (minute > 30 && minute <= 43) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(45);
                        } else {
                            timePickerDryRun.setCurrentMinute(45);
                        }
                    } else if (minute > 45 && minute < 59) {
                        // Each set runs this listener again, so the time passes only through
                        // values it leaves alone: 0:45, 1:45, then 1:00.
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(45);
                            timePickerDryRun.setHour(1);
                            timePickerDryRun.setMinute(0);
                        } else {
                            timePickerDryRun.setCurrentMinute(45);
                            timePickerDryRun.setCurrentHour(1);
                            timePickerDryRun.setCurrentMinute(0);
                        }
                    } else if (minute == 59) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(45);
                            timePickerDryRun.setHour(0);
                        } else {
                            timePickerDryRun.setCurrentHour(0);
                            timePickerDryRun.setCurrentMinute(45);
                        }
                    } else if (minute == 14) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(5);
                        } else {
                            timePickerDryRun.setCurrentMinute(5);
                        }
                    } else if (minute == 29) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(15);
                        } else {
                            timePickerDryRun.setCurrentMinute(15);
                        }
                    } else if (minute == 44) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setMinute(30);
                        } else {
                            timePickerDryRun.setCurrentMinute(30);
                        }
                    }
                } else if (hourOfDay == 23) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        timePickerDryRun.setHour(15);
                        timePickerDryRun.setMinute(0);
                    } else {
                        timePickerDryRun.setCurrentHour(15);
                        timePickerDryRun.setCurrentMinute(0);
                    }
                } else if (hourOfDay > 15) {
                    // Hours 16 to 22, such as 15 scrolled up to 16, wrap to the bottom value 0:05.
                    if (Build.VERSION.SDK_INT >= 23) {
                        timePickerDryRun.setHour(0);
                        timePickerDryRun.setMinute(5);
                    } else {
                        timePickerDryRun.setCurrentHour(0);
                        timePickerDryRun.setCurrentMinute(5);
                    }
                }
            }
        });

        // Re-run time range in minutes; the picker offers no value outside it.
        numberPickerReRun.setMinValue(15);
        numberPickerReRun.setMaxValue(120);

        numberPickerReRun.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // Requests the stored values; timerResponseDialog then shows the loader and gives the
        // device 4 s, since isButtonClicked is still false here. The listener is registered
        // first so a quick reply is not lost.
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
        getPumpConfiguration();
        timerResponseDialog();

        /* set pump configuration*/
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isButtonClicked = true;

                if (Build.VERSION.SDK_INT >= 23) {
                    // Converts the picker to minutes; for example 2:15 gives 2 * 60 + 15 = 135,
                    // the same unit the device returns in field "01".
                    dryRunTime = timePickerDryRun.getHour() * 60 +
                            timePickerDryRun.getMinute();
                } else {
                    dryRunTime = timePickerDryRun.getCurrentHour() * 60 +
                            timePickerDryRun.getCurrentMinute();
                }

                reRunTime = numberPickerReRun.getValue();

                // Both values are sent as decimal strings. A cmd_pump_configuration reply shows a
                // toast and closes the activity, and no reply within 15 s gives the error toast.
                USBBroadcastReceiver.write(PacketsUrl.setPumpConfiguration(String.valueOf(dryRunTime),
                        String.valueOf(reRunTime)));

                timerResponseDialog();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the info item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.pumpconfig, menu);


        return super.onCreateOptionsMenu(menu);
    }

    /**
     * This method is used to display the pump configuration info popup through a dialog
     */
    void showPumpConfigInfoPopup() {
        // Shows a single-button help dialog whose listener methods are empty, so no extra action
        // follows any button.
        String title = getString(R.string.infoPumpConfigtitle);
        String message = getString(R.string.infoPumpConfigLevel);
        String okButton = "Ok";

        CustomDialog.getInstance();
        CustomDialog.showDialogInfoOk(this, title, message, okButton,
                new AquasmartDialogListener() {

                    @Override
                    public void onButtonOneClick() {

                    }

                    @Override
                    public void onButtonTwoClick() {

                    }

                    @Override
                    public void onButtonThreeClick(String password) {

                    }

                });
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registers for connection and packet callbacks each time the activity becomes visible.
        // onStop removes both, so packets arriving while stopped do not reach onPacketReceived.
        AquasmartApplication.getInstance().addUIListener(ConnectionListener
                .class, this);
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener
                .class, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConstantUtil.isStopCalledUsbReceiver = true;

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels the pending timeout so its onFinish cannot run after the activity has stopped,
        // then hides the loader and clears its instance.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        Util.hideLoader();
        Util.removeInstanceLoader();

        AquasmartApplication.getInstance().removeUIListener(ConnectionListener
                .class, this);
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener
                .class, this);
    }

    /**
     * This method is used to request setting value on app open
     */
    private void getPumpConfiguration() {
        // The replies return as cmd_get_pump_configuration and, when Logger.isE3 is set,
        // cmd_get_auto_mode, and onPacketReceived handles both. Both requests share the single
        // timer started by the caller.
        USBBroadcastReceiver.write(PacketsUrl.getPumpConfiguration());
        if (Logger.isE3) {
            USBBroadcastReceiver.write(PacketsUrl.getAutoMode());
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for the two handled items and passes any other item to the superclass.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            case R.id.info_pump_config:
                showPumpConfigInfoPopup();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    public void onPacketReceived(String packets) {

        String cmd, data;

        // Both fields are read from the packet as strings. cmd selects one of four replies, and
        // packets with any other cmd are ignored here.
        cmd = Util.getJsonDataByField("cmd", packets);
        data = Util.getJsonDataByField("data", packets);

        if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_pump_configuration)) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {

                        /* hide loader if it's showing */
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        Util.hideLoader();


                        countDownTimer = null;
                        JSONObject reader = new JSONObject(data);

                        // Field "01" is the dry-run time in minutes, split back into hours and
                        // minutes; for example 135 gives 2 and 15. Setting the picker fires its
                        // change listener, so a stored value off the grid is snapped, and 130
                        // minutes (2:10) shows as 2:15.
                        int resultDryRunTime = Integer.parseInt(reader.getString("01"));
                        int dryRunHours = resultDryRunTime / 60;
                        int dryRunMinutes = resultDryRunTime % 60;

                        if (Build.VERSION.SDK_INT >= 23) {
                            timePickerDryRun.setHour(dryRunHours);
                            timePickerDryRun.setMinute(dryRunMinutes);
                        } else {
                            timePickerDryRun.setCurrentHour(dryRunHours);
                            timePickerDryRun.setCurrentMinute(dryRunMinutes);
                        }
                        // Field "02" is the re-run time in minutes shown on the NumberPicker.
                        int timeReRun = Integer.parseInt(reader.getString("02"));
                        numberPickerReRun.setValue(timeReRun);

                    } catch (JSONException e) {
                        // Malformed JSON leaves the controls as they were, since the loader and
                        // timer were already cleared above.
                        e.printStackTrace();
                    }

                }
            });


        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_pump_configuration)) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any reply with this cmd counts as a successful save; its data is not read.
                    Util.hideLoader();

                    /* hide loader if it's showing */
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    Toast.makeText(PumpConfiguration.this, "Suction Mode Timings Saved " +
                            "Successfully", Toast.LENGTH_SHORT).show();

                    finish();
                }
            });


        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_auto_mode)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        /* hide loader if it's showing */
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        Util.hideLoader();


                        countDownTimer = null;
                        // Only "0" and "1" change the switch, and setCheckedNoEvent keeps the
                        // confirmation dialog from opening. Any other value leaves the switch as
                        // it was.
                        if (data.equalsIgnoreCase("0")) {
                            sb_Automode.setCheckedNoEvent(false);

                        } else if (data.equalsIgnoreCase("1")) {
                            sb_Automode.setCheckedNoEvent(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            });
        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_set_auto_mode)) {
            Util.hideLoader();

            /*hide loader if it's showing*/
            if (countDownTimer != null) {

                countDownTimer.cancel();
                countDownTimer = null;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The switch follows the state the device reports back rather than the user's
                    // tap, and the toast names the resulting mode.
                    if (data.equalsIgnoreCase("0")) {
                        sb_Automode.setCheckedNoEvent(false);
                        Toast.makeText(PumpConfiguration.this, "Water Presence Mode Turned " +
                                "off", Toast.LENGTH_SHORT).show();

                    } else if (data.equalsIgnoreCase("1")) {
                        sb_Automode.setCheckedNoEvent(true);
                        Toast.makeText(PumpConfiguration.this, "Water Presence Mode Turned " +
                                "On", Toast.LENGTH_SHORT).show();

                    }
                }
            });
        }
    }


    /**
     * Shows the loader and starts the timer that waits for the device response
     */
    private void timerResponseDialog() {


        // All requests share this one loader and timer. A reply handler cancels the timer;
        // otherwise onFinish runs after REQUEST_TIME_OUT.
        Util.showLoader(this);

        // Waits 15 s after a save, and 4 s for reads and auto-mode writes.
        if (isButtonClicked) {
            REQUEST_TIME_OUT = 15000;
        } else {
            REQUEST_TIME_OUT = 4000;
        }
        countDownTimer = new CountDownTimer(REQUEST_TIME_OUT, 1000) {
            // Ticks once a second, only to log the seconds remaining.
            public void onTick(long millisUntilFinished) {

                Logger.d("", "seconds remaining: " + millisUntilFinished / 1000);
            }

            public void onFinish() {
                Logger.d("", "Finish progress bar!");

                PumpConfiguration.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Util.hideLoader();
                        // Only a timed-out save shows the error; a timed-out read just hides the
                        // loader and leaves the defaults in place.
                        if (isButtonClicked) {
                            isButtonClicked = false;
                            Toast.makeText(PumpConfiguration.this, getString(R.string.somethingWentWrong), Toast.LENGTH_LONG).show();
                        }

                    }
                });
                countDownTimer = null;
            }

        }.start();
    }

    /**
     * This method is used getting connected device's status.
     *
     * @param isConnected use true if connected, false otherwise
     */
    @Override
    public void onUsbConnectStatus(final boolean isConnected) {

        try {
            // Only a connect event acts here, by dismissing the no-connection dialog; when
            // isConnected is false nothing happens.
            PumpConfiguration.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (isConnected)
                            showNoInterNetScreen(false);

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
    public void onWifiConnectStatus(final boolean isConnected) {
        try {
            // Same handling as the USB callback, for a Wi-Fi link.
            PumpConfiguration.this.runOnUiThread(new Runnable() {
                @Override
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

    /**
     * If no internet available, display internet not available window
     *
     * @param val If value is true then display screen else hide
     */
    private void showNoInterNetScreen(boolean val) {
        // Util owns the dialog; any exception from showing or dismissing it is printed and
        // otherwise ignored.
        try {
            if (val) {
                Util.showDialog(this);
            } else {
                Util.dismissDialog();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * if no connectivity available then it will call
     */
    @Override
    public void onConnectionNotAvailable() {

        // Posted to the UI thread like the other connection callbacks, since showing the dialog
        // touches views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNoInterNetScreen(true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared again once the activity is back in the foreground.
        ConstantUtil.isStopCalledUsbReceiver = false;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        // Stores "usbConnected" as false when the connection type is USB or Wi-Fi, and as true for
        // any other type.
        if (ConnectionManager.get_instance().getConnectionType()
                == ConstantUtil.USB_TYPE) {
            outState.putBoolean("usbConnected", false);
        } else if (ConnectionManager.get_instance().getConnectionType()
                == ConstantUtil.WIFI_TYPE) {
            outState.putBoolean("usbConnected", false);
        } else {
            outState.putBoolean("usbConnected", true);
        }
    }
}
