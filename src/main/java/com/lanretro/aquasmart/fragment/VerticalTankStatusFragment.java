/*
 * Shows one or two vertical tank gauges with water levels, configured volumes and pump switches,
 * all driven by packets exchanged with a USB device. From onStart a Handler loop writes
 * water-level requests through USBBroadcastReceiver every 10 s, or every 5 min on E4. It also asks
 * for the pump setting until ConstantUtil.isPumpStatusReceived is true. Between onResume and
 * onPause the fragment is registered as an IUpdateUiListener. Replies reach onPacketReceived, are
 * stored in AquaSmartPreference, and the views are then redrawn from those stored values. Toggling
 * a pump switch sends an on/off command and starts a 10-second timeout that a pump reply cancels.
 */
package com.lanretro.aquasmart.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;
import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.dao.SQLiteHelper;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class VerticalTankStatusFragment extends Fragment implements IUpdateUiListener {


    /**
     * Poll interval for non-E4 devices: 10000 ms, so one level request every 10 seconds.
     */
    private static final long REQUEST_TIME_OUT_E2 = 10000;
    /**
     * Poll interval for E4 devices: 300000 ms, which is 5 minutes.
     */
    private static final long REQUEST_TIME_OUT_E4 = 300000;
    /**
     * Preference values are kept as strings and parsed with Integer.parseInt where needed.
     * waterStatusTank1/2 hold level percentages after getValuesFromPreference and
     * setTankWaterLevelSettingData, but configured volumes after updateUI.
     */
    private String nameTank1, nameTank2, totalVolumeTank1, totalVolumeTank2, waterStatusTank1, waterStatusTank2, numberoftanks;

    private ProgressBar pb_tank2, pb_tank1;
    private SwitchButton sb_Pump_tank1, sb_Pump_tank2;
    private boolean isCheckedOn = false;
    /**
     * Writable database opened in init; the background threads in onPacketReceived use it to
     * insert notification rows.
     */
    public SQLiteDatabase sqLiteDbObj;
    /**
     * countDownTimer is the pending pump-reply timeout and is null when none is pending.
     * countDownTimerLongClick reverts the litres display.
     */
    private CountDownTimer countDownTimer, countDownTimerLongClick;
    private RelativeLayout rel_lay_tank1, rel_lay_tank2;
    private RelativeLayout layout_pump_tank2, rl_level;
    private TextView tv_progressvolume_per_tank1, tv_name_tank1,tv_total_volume_tank1, tv_progressvolume_per_tank2, tv_name_tank2,tv_total_volume_tank2;

    /**
     * Root view inflated in onCreateView; init looks up every child view from it, so init needs
     * onCreateView to have run.
     */
    private View view;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Posting without delay runs the first poll at once; after that the runnable reschedules
     * itself.
     */
    private void timer() {
        handler.post(runnable);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * the poll writes run on that thread.
     */
    Handler handler = new Handler();
    // Polls the water level periodically; the interval depends on the device type
    Runnable runnable = new Runnable() {
        public void run() {
            // The next run is scheduled before the writes, so the period counts from the start of
            // this run and the chain continues until removeCallbacks.
            if (Logger.isE4) {
                handler.postDelayed(this, REQUEST_TIME_OUT_E4);
            } else {
                handler.postDelayed(this, REQUEST_TIME_OUT_E2);
            }

            USBBroadcastReceiver.write(PacketsUrl.getWaterlevel());
            USBBroadcastReceiver.write(PacketsUrl.getWaterlevelConsolidated());
            // The pump setting is requested on every poll until the flag becomes true.
            if (!ConstantUtil.isPumpStatusReceived) {
                USBBroadcastReceiver.write(PacketsUrl.getTankPumpSetting());
            }

        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_vertical_tank_status, container, false);
        // Registered here and unregistered in onDestroyView, so the receiver lives as long as the
        // view does.
        registerLocalReceiver();

        return view;
    }

    private void registerLocalReceiver() {
        // One receiver is registered for two actions; the single unregisterReceiver call in
        // onDestroyView removes both.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("stopCallback"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("startCallback"));
    }


    //----------------------<<Broadcast receiver for handling the messages from other class>>-----------------------------------
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A stopCallback broadcast halts polling until onStart calls timer again.
            String action = intent.getAction();
            if (action.equalsIgnoreCase("stopCallback")) {
                handler.removeCallbacks(runnable);
                Log.d("receiver", "local broadcast received ");
            } else if (action.equalsIgnoreCase("startCallback")) {

            }


        }
    };


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // init must run first, because addListeners and getValuesFromPreference dereference the
        // view fields it assigns.
        super.onActivityCreated(savedInstanceState);
        init();
        addListeners();
        getValuesFromPreference();
    }


    /**
     * Fills the views from stored values when the activity is created, with defaults of one tank,
     * volume "0", level "0" and names "Tank1"/"Tank2". A stored level that is not numeric makes
     * Integer.parseInt throw NumberFormatException.
     */
    private void getValuesFromPreference() {
        numberoftanks = AquaSmartPreference.getInstance(getActivity()).getNoOfTank("1");
        totalVolumeTank1 = AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0");
        totalVolumeTank2 = AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0");

        waterStatusTank1 = AquaSmartPreference.getInstance(getActivity()).getCurrentTank1Volume("0");
        waterStatusTank2 = AquaSmartPreference.getInstance(getActivity()).getCurrentTank2Volume("0");

        nameTank1 = AquaSmartPreference.getInstance(getActivity()).getTank1Name("Tank1").trim();
        nameTank2 = AquaSmartPreference.getInstance(getActivity()).getTank2Name("Tank2").trim();
        // A tank count of "1" hides the second gauge and its pump row; any other value shows the
        // second gauge.
        if (numberoftanks.equalsIgnoreCase("1"))
        {
            // A stored volume of "500" shows "Vol.500" with "Ltrs" on the next line.
            tv_total_volume_tank1.setText("Vol."+ totalVolumeTank1+"\nLtrs");
            pb_tank1.setProgress(Integer.parseInt(waterStatusTank1));
            tv_progressvolume_per_tank1.setText(waterStatusTank1+"%");
            rel_lay_tank2.setVisibility(View.GONE);
            layout_pump_tank2.setVisibility(View.GONE);
        }
        else{
            tv_total_volume_tank1.setText("Vol." + totalVolumeTank1 + "\nLtrs");
            tv_total_volume_tank2.setText("Vol." + totalVolumeTank2 + "\nLtrs");
            pb_tank1.setProgress(Integer.parseInt(waterStatusTank1));
            pb_tank2.setProgress(Integer.parseInt(waterStatusTank2));
            tv_progressvolume_per_tank1.setText(waterStatusTank1+"%");
            tv_progressvolume_per_tank2.setText(waterStatusTank2+"%");
            rel_lay_tank2.setVisibility(View.VISIBLE);
        }

    }

    private void addListeners() {
        tvProgressPercListenerTank1();
        tvProgressPercListenerTank2();
        buttonListenerTank1();
        buttonListenerTank2();
    }

    private void buttonListenerTank2() {
        // Only user toggles reach this listener, because the packet handlers change the switches
        // with setCheckedNoEvent. The tank 2 switch sends the same getPumpOnOff command as tank 1,
        // with no tank index.
        sb_Pump_tank2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The timeout starts before the command is written, so a fast reply still finds a
                // timer to cancel.
                timerResponseDialog();
                if (b) {
                    USBBroadcastReceiver.write(PacketsUrl.getPumpOnOff(true));
                } else {
                    USBBroadcastReceiver.write(PacketsUrl.getPumpOnOff(false));
                }
            }
        });

    }


    /**
     * Each call shows the loader and starts a new 10-second countdown, which a pump reply or the
     * next call cancels. When it finishes while the fragment is attached, the loader is hidden and
     * an error toast is shown.
     */
    private void timerResponseDialog() {
        // Any earlier timeout is cancelled so that only one countdown is pending. closeTimer also
        // hides the loader, which the next line shows again.
        closeTimer();
        Util.showLoader(getActivity());
        // Runs 10000 ms with a tick every 1000 ms; the ticks only log.
        countDownTimer = new CountDownTimer(10000, 1000) {

            public void onTick(long millisUntilFinished) {
                Logger.d("", "seconds remaining: " + millisUntilFinished / 1000);

            }

            public void onFinish() {
                Logger.d("", "Finish progress bar!");
                // Once the fragment is detached, getActivity is null and nothing is shown.
                if (getActivity() != null) {
                    // The loader and toast are routed through the activity's UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Util.hideLoader();
                            Toast.makeText(getActivity(), getString(R.string.somethingWentWrong), Toast.LENGTH_LONG).show();
                        }
                    });
                    countDownTimer = null;
                }
            }
        };
        countDownTimer.start();
    }

    /**
     * A pump reply (2003 or 8510) ends the wait: the timeout is cancelled and the loader hidden.
     */
    private void closeTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        Util.hideLoader();
    }

    private void buttonListenerTank1() {
        sb_Pump_tank1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Same path as tank 2: start the timeout, then write the on or off command for the
                // single pump.
                timerResponseDialog();
                if (b) {
                    USBBroadcastReceiver.write(PacketsUrl.getPumpOnOff(true));
                } else {
                    USBBroadcastReceiver.write(PacketsUrl.getPumpOnOff(false));
                }
            }
        });
    }

    /**
     * On a long press, tank 2's label switches from percent to litres, computed as level times
     * configured volume divided by 100 with integer division.
     */
    private void tvProgressPercListenerTank2() {
        tv_progressvolume_per_tank2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                waterStatusTank2 = AquaSmartPreference.getInstance(getActivity()).getTank2WaterLevel("0");
                int tank2Volume = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0"));
                if (tank2Volume > 0) {
                    tv_progressvolume_per_tank2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tank_volume));
                    // A level of 45 with a volume of 1000 gives 45000 / 100 = 450, shown as "450"
                    // above "Ltrs".
                    tv_progressvolume_per_tank2.setText(String.valueOf(Integer.parseInt(waterStatusTank2) * tank2Volume / 100) + "\nLtrs");
                    tv_progressvolume_per_tank2.setVisibility(View.VISIBLE);

                } else {
                    Toast.makeText(getActivity(), "Please configure the volume", Toast.LENGTH_SHORT).show();
                }
                // The revert timer starts even when no volume is configured, so the percentage
                // text is rewritten after 4 seconds in both cases.
                timerDialogLongClick();
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
    }

    private void tvProgressPercListenerTank1() {
        tv_progressvolume_per_tank1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Both levels are refreshed from preferences, although only tank 1's label changes
                // here.
                waterStatusTank1 = AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0");
                waterStatusTank2 = AquaSmartPreference.getInstance(getActivity()).getTank2WaterLevel("0");
                int tank1Volume = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0"));
                if (tank1Volume > 0) {

                    tv_progressvolume_per_tank1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tank_volume));

                    // The product is divided before rounding, so a level of 33 with a volume of
                    // 250 gives 8250 / 100 = 82 litres.
                    tv_progressvolume_per_tank1.setText(String.valueOf(Math.round(Integer.parseInt(waterStatusTank1) * tank1Volume / 100)) + "\nLtrs");
                    tv_progressvolume_per_tank1.setVisibility(View.VISIBLE);

                } else {
                    Toast.makeText(getActivity(), "Please configure the volume", Toast.LENGTH_SHORT).show();
                }
                timerDialogLongClick();
                return false;
            }
        });
    }


    // Shows the volume in litres for a few seconds, then switches back to the percentage
    private void timerDialogLongClick() {
        // Runs 4000 ms. Each long press starts its own timer; earlier timers keep running, and
        // each one rewrites both labels when it finishes.
        countDownTimerLongClick = new CountDownTimer(4000, 1000) {

            public void onTick(long millisUntilFinished) {
                Logger.d("", "seconds remaining: " + millisUntilFinished / 1000);

            }

            public void onFinish() {
                Logger.d("", "Finish progress bar!");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both labels go back to the stored percentages whichever one was
                            // pressed. The larger text size set on long press stays until updateUI
                            // sets text_large again.
                            tv_progressvolume_per_tank1.setText(Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0")) + "%");
                            tv_progressvolume_per_tank2.setText(Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2WaterLevel("0")) + "%");
                        }
                    });
                    countDownTimerLongClick = null;
                }
            }
        };
        countDownTimerLongClick.start();
    }

    /**
     * Binds every view field from the inflated layout and opens the database handle used for
     * notification inserts.
     */
    private void init() {
        pb_tank2 = view.findViewById(R.id.pb_tank2);
        pb_tank1 = view.findViewById(R.id.pb_tank1);
        sb_Pump_tank1 = view.findViewById(R.id.sb_Pump_tank1);
        sb_Pump_tank2 = view.findViewById(R.id.sb_Pump_tank2);

        tv_progressvolume_per_tank1 = view.findViewById(R.id.tv_progressvolume_per_tank1);
        tv_name_tank1 = view.findViewById(R.id.tv_name_tank1);
        tv_total_volume_tank1 = view.findViewById(R.id.tv_total_volume_tank1);

        tv_progressvolume_per_tank2 = view.findViewById(R.id.tv_progressvolume_per_tank2);
        tv_name_tank2 = view.findViewById(R.id.tv_name_tank2);
        tv_total_volume_tank2 = view.findViewById(R.id.tv_total_volume_tank2);
        sqLiteDbObj = SQLiteHelper.getInstance().getWritableDatabase();

        rel_lay_tank1 = view.findViewById(R.id.rel_lay_tank1);
        rel_lay_tank2 = view.findViewById(R.id.rel_lay_tank2);
        layout_pump_tank2 = view.findViewById(R.id.layout_pump_tank2);
    }


    //-----------------<<Animates the tank 2 progress bar from 0 to 100>>--------------//
    @Override
    public void onResume() {
        super.onResume();

        // Each resume sweeps tank 2's bar from 0 to 100 over 1000 ms; with two tanks, updateUI
        // clears this animation before setting the real level.
        ProgressBarAnimation anim = new ProgressBarAnimation(pb_tank2, 0, 100);
        anim.setDuration(1000);
        pb_tank2.startAnimation(anim);
        // Packet callbacks are received from here until onPause removes the listener.
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
    }
    @Override
    public void onPause() {
        super.onPause();
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Polling starts on every onStart, paired with the removal in onStop.
        timer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops polling while the fragment is not visible; removeCallbacks does nothing when no
        // run is pending.
        handler.removeCallbacks(runnable);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver is unregistered here because onCreateView registers it again if the view is
        // rebuilt.
        handler.removeCallbacks(runnable);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

    }

    //-----------------<<to update the progress bar of tank 1 and tank2>>----------------//
    public class ProgressBarAnimation extends Animation {
        private ProgressBar progressBar;
        private float from;
        private float to;

        public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // interpolatedTime goes from 0 to 1; with from 0 and to 100 at 0.25 the value is 25.
            float value = from + (to - from) * interpolatedTime;
            // The cast truncates, so 37.9 sets progress 37.
            progressBar.setProgress((int) value);
        }

    }


    //-----------------------------<< Overriding Method Section Start >>-------------------------------//
    @Override
    public void onPacketReceived(String packet) {
        // Both fields come back as strings; data is itself a JSON object string that the branches
        // below parse.
        final String cmd = Util.getJsonDataByField("cmd", packet);
        final String data = Util.getJsonDataByField("data", packet);
        Logger.d("", "onPacketReceived in  FRAGMENT  cmd=" + cmd + "    "+ packet);

        // Dispatches on the command. A water-level reply is parsed on the calling thread, which
        // then posts updateUI to the UI thread.
        if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_water_level)) {
            setTankWaterLevelSettingData(data);

        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_pump_status_response)) {
            // Any pump reply ends the pending timeout, even when its data then fails to parse.
            closeTimer();
            try {
                JSONObject jo = new JSONObject(data);
                // A value of "5" under key "04" requests fresh levels at once instead of waiting
                // for the next poll. A missing key throws JSONException, which is caught here.
                String packetType = jo.getString("04");
                if (packetType.equalsIgnoreCase("5")) {
                    USBBroadcastReceiver.write(PacketsUrl.getWaterlevel());
                    USBBroadcastReceiver.write(PacketsUrl.getWaterlevelConsolidated());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The insert does not depend on the try block; it parses "data" again and stores
            // nothing when that is not JSON. The write runs on a new thread, off the caller's
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SQLiteHelper.getInstance().insertNotifcationInDB(sqLiteDbObj, data, CommandUtil.cmd_pump_status_response);

                }
            }).start();
        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_pump_status_error_response8510)) {
            // The timeout is cleared before the attachment check, so it is cancelled even when the
            // fragment is detached.
            closeTimer();
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        JSONObject reader = new JSONObject(data);
                        if (Logger.isE4) {
                            // On E4, a "02" value of "15" or "17" also triggers an immediate level
                            // refresh.
                            if (reader.getString("02").equalsIgnoreCase("15") || reader.getString("02").equalsIgnoreCase("17")) {

                                USBBroadcastReceiver.write(PacketsUrl.getWaterlevel());
                                USBBroadcastReceiver.write(PacketsUrl.getWaterlevelConsolidated());
                            }
                        }
                        // A "02" value of "1" leaves the pump state as it is. Every other value
                        // stores the pump as off and forces both switches off.
                        if (reader.getString("02").equalsIgnoreCase("1")) {

                        } else {
                            AquaSmartPreference.getInstance(getActivity()).setTankPumpStatus(false);
                            sb_Pump_tank1.setCheckedNoEvent(false);
                            sb_Pump_tank2.setCheckedNoEvent(false);
                            isCheckedOn = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Reached only when the fragment is attached, because of the early return above. The
            // raw data string is logged and stored off the calling thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.e("data", data);
                    SQLiteHelper.getInstance().insertNotifcationInDB(sqLiteDbObj, data, CommandUtil.cmd_pump_status_error_response8510);
                }
            }).start();
        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_water_level_consolidated)) {
            // A detached fragment ignores consolidated level replies.
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setTankWaterLevelConsolidatedData(data);
                }
            });
        }


    }


    /**
     * Stores key "02" as the consolidated level, and pump status as true only when "04" equals
     * "1", so "04":"0" stores off. A parse failure stores nothing and leaves the switches as they
     * are.
     */
    private void setTankWaterLevelConsolidatedData(String data) {
        try {
            JSONObject reader = new JSONObject(data);
            AquaSmartPreference.getInstance(getActivity()).setTankConsolidatedWaterLevel(reader.getString("02"));
            AquaSmartPreference.getInstance(getActivity()).setTankPumpStatus(reader.getString("04").equalsIgnoreCase("1"));
            // Called from the UI-thread runnable in onPacketReceived, so runOnUiThread runs
            // updateConsolidatedTank immediately.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateConsolidatedTank();
                }
            });

        } catch (JSONException e1) {
            Logger.d("", "In AquaSmartSharePreference : " + e1.toString());
        }
    }

    private void updateConsolidatedTank() {
        // The stored pump status defaults to off when none is saved.
        boolean isChecked = AquaSmartPreference.getInstance(getActivity()).getTankPumpStatus(false);
        // Both switches drive the same pump, so both show its state.
        sb_Pump_tank2.setCheckedNoEvent(isChecked);
        // isCheckedOn is kept as the opposite of the pump state.
        if (isChecked) {
            sb_Pump_tank1.setCheckedNoEvent(true);
            isCheckedOn = false;
        } else {
            sb_Pump_tank1.setCheckedNoEvent(false);
            isCheckedOn = true;
        }

    }


    /**
     * Stores key "02" as tank 1's level and "05" as tank 2's, then reads both back into the
     * fields. A missing key stops at that point, leaving any level already written stored.
     */
    private void setTankWaterLevelSettingData(String data) {
        try {
            JSONObject reader = new JSONObject(data);
            AquaSmartPreference.getInstance(getActivity()).setTank1WaterLevel(reader.getString("02"));
            waterStatusTank1 = AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0");
            AquaSmartPreference.getInstance(getActivity()).setTank2WaterLevel(reader.getString("05"));
            waterStatusTank2 = AquaSmartPreference.getInstance(getActivity()).getTank2WaterLevel("0");

        } catch (JSONException e1) {
            e1.printStackTrace();

        }
        // updateUI runs even when parsing failed, and then shows whatever levels are already
        // stored.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });

    }

    /**
     * Redraws every gauge and label from preferences. A count of 1 gives the single-tank layout,
     * and 2 gives both tanks when the fragment is added; any other count leaves the views
     * unchanged.
     */
    public void updateUI() {
        numberoftanks = AquaSmartPreference.getInstance(getActivity()).getNoOfTank("1");
        if (Integer.parseInt(numberoftanks) == 1) {
            rel_lay_tank2.setVisibility(View.GONE);
            layout_pump_tank2.setVisibility(View.GONE);
            tv_name_tank1.setText(AquaSmartPreference.getInstance(getActivity()).getTank1Name("Tank").trim());
            // The stored level is trimmed before parsing, so "45 " becomes 45 and is shown as
            // "45%".
            String vol = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0").trim()) + "%";
            tv_progressvolume_per_tank1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_large));
            tv_progressvolume_per_tank1.setText(vol);
           int tank1Progess = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0"));
            // From here the waterStatus fields hold configured volumes, not levels.
            waterStatusTank1 = AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0");
            waterStatusTank2 = AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0");

            // A configured volume of 0 hides the volume label instead of showing "Vol.0".
            if (Integer.parseInt(waterStatusTank1) > 0) {
                tv_total_volume_tank1.setText("Vol."+waterStatusTank1+"\nLtrs");
                tv_total_volume_tank1.setVisibility(View.VISIBLE);
            }
            else {
                tv_total_volume_tank1.setVisibility(View.GONE);
            }
            pb_tank1.setProgress(tank1Progess);
        }
        // The isAdded check keeps getResources from running while the fragment is detached.
        if (Integer.parseInt(numberoftanks) == 2 && this.isAdded()) {
            rel_lay_tank2.setVisibility(View.VISIBLE);
            tv_name_tank1.setText(AquaSmartPreference.getInstance(getActivity()).getTank1Name("Tank1").trim());
            tv_name_tank2.setText(AquaSmartPreference.getInstance(getActivity()).getTank2Name("Tank2").trim());
            int tank1Progess = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0"));
            pb_tank1.setProgress(tank1Progess);
            tv_progressvolume_per_tank1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_large));
            tv_progressvolume_per_tank1.setText(Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0")) + "%");
            int tank2Progess = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2WaterLevel("0"));
            tv_progressvolume_per_tank2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_large));
            tv_progressvolume_per_tank2.setText(Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2WaterLevel("0")) + "%");
            // Cancels the 0-to-100 sweep started in onResume so that it cannot overwrite the real
            // level.
            pb_tank2.clearAnimation();
            pb_tank2.setProgress(tank2Progess);
            waterStatusTank1 = AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0");
            waterStatusTank2 = AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0");

            if (Integer.parseInt(waterStatusTank1) > 0) {
                tv_total_volume_tank1.setText("Vol."+waterStatusTank1.trim()+"\nLtrs");
                tv_total_volume_tank1.setVisibility(View.VISIBLE);
            }
            else{
                tv_total_volume_tank1.setVisibility(View.GONE);
            }

            // Tank 2's volume label follows the same rule: shown when above 0, hidden otherwise.
            if (Integer.parseInt(waterStatusTank2) > 0) {
                tv_total_volume_tank2.setText("Vol."+waterStatusTank2.trim()+"\nLtrs");
                tv_total_volume_tank2.setVisibility(View.VISIBLE);
            }
            else {
                tv_total_volume_tank2.setVisibility(View.GONE);
            }
        }
    }




    //-----------------------------<< Overriding Method Section end >>-------------------------------//
}
