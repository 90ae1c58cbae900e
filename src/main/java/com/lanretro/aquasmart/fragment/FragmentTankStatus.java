/*
 * Shows the water level of one or two tanks and lets the user switch the pump, talking to the
 * device through USBBroadcastReceiver.write. A self-rescheduling runnable, started in onStart and
 * removed in onStop, onDestroy, onDestroyView or on a "stopCallback" local broadcast, sends the
 * level and pump-setting requests. Replies reach onPacketReceived only while the fragment is
 * registered as an IUpdateUiListener, between onResume and onPause. It stores the parsed fields in
 * AquaSmartPreference and posts updateUI to the UI thread, so those preferences are the state
 * shared by the packet path, the touch handlers and the view refresh. A pump toggle sends a
 * command and starts a timeout that reverts the switch unless a pump status reply cancels it
 * first.
 */
package com.lanretro.aquasmart.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.kyleduo.switchbutton.SwitchButton;
import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.listener.TitleListner;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives device replies through onPacketReceived only while registered with the application as
 * an IUpdateUiListener, which onResume adds and onPause removes.
 */
public class FragmentTankStatus extends Fragment implements IUpdateUiListener {

    boolean isStopTankRequest;
    /**
     * Holds the layout params of rl_level, whose height is set as a fraction of the water-drop
     * image height to draw the fill.
     */
    RelativeLayout.LayoutParams layoutParams;
    /**
     * Holds the layout params of the water-drop image; its height is the base for the fill height
     * of rl_level.
     */
    RelativeLayout.LayoutParams layoutParams1;
    TextView progressnametank2;
    ProgressBar tank2;
    /**
     * Created in onCreateView, stopped in onStop and shut down in onDestroyView; it speaks the
     * level only when Logger.isE3 is set and the text changed.
     */
    TextToSpeech textToSpeech;
    private ProgressDialog progressDialogsplash;
    LinearLayout fragment_tank_status, fragment_tank_status_alternate;
    private FragmentActivity fragmentActivity;
    /**
     * Timer from timerResponseDialogOnResume that hides the loader after six seconds; set to null
     * when it finishes while attached.
     */
    private CountDownTimer countDownTimerResume;
    View view;
    /**
     * Polling interval of 300000 ms (five minutes) used when Logger.isE4 is set.
     */
    private final static long REQUEST_TIME_OUT_E4 = 300000;
    /**
     * Polling interval of 10000 ms (ten seconds) used otherwise.
     */
    private final static long REQUEST_TIME_OUT_E2 = 10000;
    ToggleButton btn_pump;
    private int requestType;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Holds the opposite of the last pump state applied to the switch: false after the switch is
     * set on, true after it is set off.
     */
    boolean isCheckedOn = false;
    /**
     * Set by a pump toggle and cleared by a pump status or error reply or by the timeout; it
     * selects the 15 s timeout and decides whether the timeout shows an error toast.
     */
    boolean isPumpClicked = false;
    TextView txtcentralprogress, txtTank2TotalVolume, txtTank1Totalvolume;
    /**
     * Pump reply timeout from timerResponseDialog; closeTimer cancels it, and the reply handlers
     * also set it to null on the UI thread.
     */
    private CountDownTimer countDownTimer;
    /**
     * Last spoken level text, such as "40%". Speech happens only when the new text differs, and
     * the initial "0" matches no "%" text, so the first reading is always spoken.
     */
    String checkOldVolPer = "0";
    /**
     * Overwritten before each response timer is built: 6000 ms on resume and 15000 ms after a pump
     * toggle.
     */
    private long REQUEST_TIME_OUT = 4 * 1000;
    ProgressBar tank1, tank1_alternate;
    ProgressBar circularProgressBar;
    /**
     * Tank count as a string, "1" or "2", re-read from preferences by updateUI and
     * setTankSettingData. Each use runs Integer.parseInt on it, so it must stay numeric.
     */
    String numberoftanks = "1";
    private Handler mHandler = new Handler();
    private int mProgressStatus = 0;
    private int mProgressStatustank2 = 0;
    String Averagewaterlevel;
    TextView txtprogressname,
            txtprogressnamealternate, txtprogressvoltank1, txtprogressvoltank2, txtvolprogressalternate;
    float average;
    TextView txtTank1TotalVolumealternate;
    /**
     * waterleveltank1 and waterleveltank2 hold different things at different times. The touch
     * handlers and setTankWaterLevelSettingData store a level percentage in them, while updateUI
     * and setTankSettingData store a capacity in litres.
     */
    String currentleveltank1, currentleveltank2, waterleveltank1, waterleveltank2;
    int filesize = 0;
    int tank1vol, tank2vol, averagetankvol, tank2volume = 0;
    int originalvoltank1 = 0, originalvoltank2 = 0;
    private CountDownTimer countDownTimerLongClick;
    private RelativeLayout rl_level;
    ImageView img;
    int overallaveragevol = 0;
    private boolean isPopupShowing = false;

    /**
     * Captured at attach; the loader calls and the timeout toast use it instead of getActivity().
     */
    private Activity mActivity;
    private SwitchButton sb_Pump;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both references come from getActivity() at attach time, when it is non-null.
        fragmentActivity = getActivity();
        mActivity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_tank_status, container, false);

        // The engine initialises asynchronously. The UK locale is applied only once onInit reports
        // a status other than ERROR.
        textToSpeech = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(Locale.UK);
                }
            }
        });

        txtcentralprogress = view.findViewById(R.id.txtcentralprogress);
        txtvolprogressalternate = view.findViewById(R.id.txtvolprogressalternatee);
        txtprogressvoltank2 = view.findViewById(R.id.txtprogressvoltank2);
        // The first text is built from the stored tank 2 volume value; in two-tank mode updateUI
        // later replaces it with the level percentage.
        txtprogressvoltank2.setText(AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0") + "%");
        progressnametank2 = view.findViewById(R.id.progressnametank2);
        txtprogressname = view.findViewById(R.id.txtprogressname);
        txtprogressvoltank1 = view.findViewById(R.id.txtprogressvolumetank1);
        txtprogressvoltank1.setText(AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0") + "%");
        tank1 = view.findViewById(R.id.tank1);
        tank2 = view.findViewById(R.id.tank2);
        rl_level = view.findViewById(R.id.rl_level);

        img = view.findViewById(R.id.water_drop);
        // Cached once here; updateCircularTank fetches them again each time it runs.
        layoutParams1 = (RelativeLayout.LayoutParams) img.getLayoutParams();
        layoutParams = (RelativeLayout.LayoutParams) rl_level.getLayoutParams();


        tank1_alternate = view.findViewById(R.id.tank1_alternate);
        circularProgressBar = view.findViewById(R.id.circularProgressBar);

        fragment_tank_status = view.findViewById(R.id.fragment_tank_status);
        fragment_tank_status_alternate = view.findViewById(R.id.fragment_tank_status_alternate);


        sharedPreferences = getActivity().getSharedPreferences("HomeTankData", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Defaults to a single tank when nothing is stored.
        numberoftanks = AquaSmartPreference.getInstance(getActivity()).getNoOfTank("1");

        waterleveltank1 = AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0");
        waterleveltank2 = AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0");
        currentleveltank1 = AquaSmartPreference.getInstance(getActivity()).getCurrentTank1Volume("0");
        currentleveltank2 = AquaSmartPreference.getInstance(getActivity()).getCurrentTank2Volume("0");

        txtprogressname.setText(AquaSmartPreference.getInstance(getActivity()).getTank1Name("Tank1").trim());
        progressnametank2.setText(AquaSmartPreference.getInstance(getActivity()).getTank2Name("Tank2"));

        txtTank1Totalvolume = view.findViewById(R.id.txtTank1Totalvolume);
        txtTank2TotalVolume = view.findViewById(R.id.txtTank2Totalvol);

        txtTank1TotalVolumealternate = view.findViewById(R.id.txtTank1Totalvolumealternate);
        sb_Pump = view.findViewById(R.id.sb_Pump);

        txtprogressvoltank1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {


                // ACTION_DOWN shows the litres in tank 1, and ACTION_UP puts back the percentage
                // read at the time of the press. Returning true takes the press, so its ACTION_UP
                // comes here too.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    waterleveltank1 = AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0");
                    waterleveltank2 = AquaSmartPreference.getInstance(getActivity()).getTank2WaterLevel("0");
                    // A capacity of zero or less counts as not configured, and a toast is shown
                    // instead of litres.
                    int volume1 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0"));
                    if (volume1 > 0) {
                        // Integer division truncates before Math.round sees the value. For
                        // example, 45% of 1000 L gives 45000 / 100 = 450, and 33% of 250 L gives
                        // 8250 / 100 = 82.
                        tank1vol = Math.round((Integer.parseInt(waterleveltank1) * volume1) / 100);
                        txtprogressvoltank1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tank_volume));
                        txtprogressvoltank1.setText(String.valueOf(tank1vol) + "\nLtrs");
                        txtprogressvoltank1.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(getActivity(), "Please configure the volume", Toast.LENGTH_SHORT).show();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    txtprogressvoltank1.setText(waterleveltank1 + "%");
                }

                return true;
            }
        });
        // A long press swaps the tank 2 percentage for litres, for example 60% of 500 L gives 300
        // L. Nothing here restores the text; it stays until updateUI rewrites it.
        txtprogressvoltank2.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                waterleveltank1 = AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0");
                waterleveltank2 = AquaSmartPreference.getInstance(getActivity()).getTank2WaterLevel("0");
                int volume2 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0"));

                if (volume2 > 0) {
                    tank2vol = (Integer.parseInt(waterleveltank2) * volume2) / 100;
                    txtprogressvoltank2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tank_volume));
                    txtprogressvoltank2.setText(String.valueOf(tank2vol) + "\nLtrs");
                    txtprogressvoltank2.setVisibility(View.VISIBLE);

                } else {

                    Toast.makeText(getActivity(), "Please configure the volume", Toast.LENGTH_SHORT).show();
                }


                // Returning false leaves the long press unconsumed.
                return false;
            }

        });


        // Long-pressing the centre text shows litres instead of the average percentage: tank 1
        // alone in single-tank mode, or the sum of both tanks in two-tank mode.
        txtcentralprogress.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                boolean returnValue = false;
                // The four-second restore timer starts before any check, so it also runs when the
                // capacity is not configured.
                timerDialogLongClick();
                // Uses the cached tank count, which is refreshed by updateUI and
                // setTankSettingData.
                if (Integer.parseInt(numberoftanks) == 1) {
                    int volume1 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0"));
                    int averageleve = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTankConsolidatedWaterLevel("0"));


                    if (volume1 > 0) {
                        int perc = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0"));
                        int cap1 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0"));


                        // Computed in float and truncated, for example 37% of 1200 L gives 0.37 *
                        // 1200 = 444 L.
                        int ltrs = (int) (perc * 1f / 100 * cap1);


                        txtcentralprogress.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tank_volume));
                        txtcentralprogress.setText(ltrs + " \nLtrs");
                        returnValue = true;

                    } else {
                        Toast.makeText(getActivity(), "Please configure the volume", Toast.LENGTH_SHORT).show();
                    }

                } else if (Integer.parseInt(numberoftanks) == 2) {


                    int perc = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0"));
                    int cap1 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0"));


                    int ltrs = (int) (perc * 1f / 100 * cap1);
                    Log.i("main_capacity", "................tank1..capacity........." + ltrs);


                    int perc1 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2WaterLevel("0"));
                    // Only this read trims the tank 2 capacity before parsing; the read at 269
                    // does not.
                    int cap2 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0").trim());


                    int ltrs1 = (int) (perc1 * 1f / 100 * cap2);
                    Log.i("main_capacity", "................tank1..capacity........." + ltrs1);


                    // For example, 444 L in tank 1 and 150 L in tank 2 show as "594 Ltrs".
                    int totalLtrs = ltrs + ltrs1;

                    int volume1 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0"));
                    int volume2 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0"));
                    int averageleve = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTankConsolidatedWaterLevel("0"));

                    // The total is shown only when both capacities are configured; otherwise a
                    // toast asks for configuration.
                    if (volume1 > 0 && volume2 > 0) {
                        txtcentralprogress.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tank_volume));
                        txtcentralprogress.setText(totalLtrs + " Ltrs");
                        returnValue = true;

                    } else {
                        Toast.makeText(getActivity(), "Please configure the volume", Toast.LENGTH_SHORT).show();
                    }

                }
                // Reports the press as consumed only when litres were shown.
                return returnValue;
            }
        });

        // Single-tank view: pressing shows tank 1 litres, and releasing shows the percentage
        // again.
        txtvolprogressalternate.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean returnValue = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    waterleveltank1 = AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0");

                    int volume1 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0"));
                    if (volume1 > 0) {
                        // The litre value goes into tank2vol even though it is computed from the
                        // tank 1 level and capacity.
                        tank2vol = (Integer.parseInt(waterleveltank1) * volume1) / 100;
                        txtvolprogressalternate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tank_volume));
                        txtvolprogressalternate.setText(String.valueOf(tank2vol) + " \nLtrs");
                        returnValue = true;
                    } else {
                        Toast.makeText(getActivity(), "Please configure the volume", Toast.LENGTH_SHORT).show();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Release re-reads the level from preferences rather than reusing the string
                    // read on press, so a level stored in between is shown.
                    txtvolprogressalternate.setText(Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0")) + "%");
                    returnValue = true;
                }

                return returnValue;
            }
        });


        // Programmatic switch updates elsewhere go through setCheckedNoEvent, so only user toggles
        // reach this listener and send a command.
        sb_Pump.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                // Must be set before timerResponseDialog, which picks the 15 s timeout and the
                // failure toast from this flag.
                isPumpClicked = true;
                timerResponseDialog();
                if (b) {
                    // The command is sent at once. The stored pump status changes only when the
                    // device's pump status reply arrives.
                    USBBroadcastReceiver.write(PacketsUrl.getPumpOnOff(true));
                } else {
                    USBBroadcastReceiver.write(PacketsUrl.getPumpOnOff(false));
                }
            }
        });


        // For either tank count both container layouts are hidden; any other count leaves them as
        // inflated.
        if (Integer.parseInt(numberoftanks) == 1) {
            fragment_tank_status_alternate.setVisibility(View.GONE);
            fragment_tank_status.setVisibility(View.GONE);
        }

        if (Integer.parseInt(numberoftanks) == 2) {
            fragment_tank_status_alternate.setVisibility(View.GONE);
            fragment_tank_status.setVisibility(View.GONE);
        }

        // One receiver is registered for two actions; the single unregisterReceiver call in
        // onDestroyView removes both registrations.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((mMessageReceiver),
                new IntentFilter("stopCallback")
        );
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((mMessageReceiver),
                new IntentFilter("startCallback")
        );

        return view;
    }


    /**
     * Restores the centre text to its percentage four seconds after a long press; the tick
     * only logs. The restore is skipped once the fragment is detached, because getActivity() is
     * then null.
     */
    private void timerDialogLongClick() {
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
                            updateUI();

                        }
                    });
                    countDownTimerLongClick = null;
                }
            }

        }.start();

    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Dispatches on the packet's "cmd" field. Level and setting replies are stored in preferences
     * and then drawn through updateUI or updateConsolidatedTank. Pump replies end the pending
     * toggle. Views are only touched inside runOnUiThread.
     */
    @Override
    public void onPacketReceived(String packets) {

        String cmd = Util.getJsonDataByField("cmd", packets);
        String data = Util.getJsonDataByField("data", packets);

        Logger.d("", "onPacketReceived in  FRAGMENT  cmd=" + cmd + "    " + packets);


        if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_water_level)) {
            setTankWaterLevelSettingData(data);
        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_water_level_consolidated)) {
            setTankWaterLevelConsolidatedData(data);
        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_set_tank_pump_setting)) {
            // A data value of "1" is only an acknowledgement and is not parsed as settings.
            if(!data.equalsIgnoreCase("1")) {
                setTankSettingData(data);
            }
        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_Setting_configuration)) {
            if(!data.equalsIgnoreCase("1")) {
                setTankSettingData(data);
            }
        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_pump_status_response)) {


            // The timer is cancelled here, but the field is cleared on the UI thread.
            // isPumpClicked is cleared there too, so a timeout runnable already queued skips its
            // error toast.
            closeTimer();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    isPumpClicked = false;
                    Util.hideLoader();
                }
            });
            try {
                JSONObject reader = new JSONObject(data);

                // Field "02" equal to "1" means the pump is on.
                final boolean isPumpStatus = reader.getString("02").equalsIgnoreCase("1");

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isPumpStatus) {
                            AquaSmartPreference.getInstance(getActivity()).setTankPumpStatus(true);
                            // Stored status and switch are updated together without firing the
                            // toggle listener, so the reply does not send another command.
                            sb_Pump.setCheckedNoEvent(true);
                            isCheckedOn = false;
                        } else {
                            AquaSmartPreference.getInstance(getActivity()).setTankPumpStatus(false);
                            sb_Pump.setCheckedNoEvent(false);
                            isCheckedOn = true;
                        }
                    }
                });
            } catch (JSONException e) {
                Logger.d("", "In AquaSmartSharePreference : " + e.toString());
            }
        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_pump_status_error_response8510)) {
            closeTimer();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    isPumpClicked = false;
                    Util.hideLoader();
                }
            });

        }
    }

    /**
     * Sets the switch to the given state without firing the toggle listener. Unlike the reply
     * handler, it does not store the status.
     */
    public void changePumpState(boolean isPumpStatus) {
        if (isPumpStatus) {
            sb_Pump.setCheckedNoEvent(true);
            isCheckedOn = false;
        } else {
            sb_Pump.setCheckedNoEvent(false);
            isCheckedOn = true;
        }
    }


    @Override
    public void onStart() {
        super.onStart();


        // Posts the polling runnable to run at once; onStop removes it, so each start leaves one
        // chain running.
        timer();


    }


    /**
     * Stores the consolidated level from field "02" and the pump flag from field "04" ("1" means
     * on), then refreshes the switch on the UI thread.
     */
    private void setTankWaterLevelConsolidatedData(String data) {
        try {
            JSONObject reader = new JSONObject(data);
            AquaSmartPreference.getInstance(getActivity()).setTankConsolidatedWaterLevel(reader.getString("02"));
            boolean isPumpON = reader.getString("04").equalsIgnoreCase("1");
            AquaSmartPreference.getInstance(getActivity()).setTankPumpStatus(isPumpON);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateConsolidatedTank();
                }
            });

        } catch (JSONException e) {
            Logger.d("", "In AquaSmartSharePreference : " + e.toString());
        }
    }

    /**
     * Shows the capacity-weighted average level of both tanks. Example: tank 1 at 50% of 1000 L
     * gives 500 L and tank 2 at 20% of 500 L gives 100 L, so 600 / 1500 = 40%. Unless both
     * capacities are set, the result is the mean of the two percentages, e.g. (50 + 20) / 2 = 35%.
     */
    private void updateCircularTank() {

        int averageleve = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTankConsolidatedWaterLevel("0"));

        int perc = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0"));
        int cap1 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0"));
        int ltrs;
        // With no tank 1 capacity the percentage itself is used, but the average then falls back
        // to the mean of percentages anyway.
        if (cap1 > 0)
            ltrs = (int) (perc * 1f / 100 * cap1);
        else
            ltrs = perc;

        Log.i("main_capacity", "................tank1..capacity........." + ltrs);


        int perc1 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2WaterLevel("0"));
        int cap2 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0"));
        int ltrs1;
        if (cap2 > 0)
            ltrs1 = (int) (perc1 * 1f / 100 * cap2);
        else
            ltrs1 = perc1;

        Log.i("main_capacity", "................tank1..capacity........." + ltrs1);


        int totalLtrs = ltrs + ltrs1;
        int totalCapacity = cap1 + cap2;
        // unless both capacities are configured the percentages are averaged directly
        int averagePerc;
        if (cap1 > 0 && cap2 > 0)
            averagePerc = (int) ((float) totalLtrs / totalCapacity * 100);
        else
            averagePerc = (perc + perc1) / 2;


        txtcentralprogress.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_large));
        txtcentralprogress.setText(averagePerc + "%");

        // Speaks only in E3 mode and only when the shown percentage text changed since the last
        // speech.
        if (Logger.isE3 && !checkOldVolPer.equalsIgnoreCase(String.valueOf(averagePerc) + "%")) {

            // API 21 and above need the four-argument speak with an utterance id, here taken from
            // the fragment's hash code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textToSpeech.speak("Water level" + String.valueOf(averagePerc) + "%", TextToSpeech.QUEUE_FLUSH, null, "" + this.hashCode());
                checkOldVolPer = String.valueOf(averagePerc) + "%";
            } else {
                textToSpeech.speak("Water level" + String.valueOf(averagePerc) + "%", TextToSpeech.QUEUE_FLUSH, null);
                checkOldVolPer = String.valueOf(averagePerc) + "%";
            }
        }

        Log.i("erro%", "" + averageleve);
        circularProgressBar.setProgress(averagePerc);

        img = view.findViewById(R.id.water_drop);
        layoutParams1 = (RelativeLayout.LayoutParams) img.getLayoutParams();
        layoutParams = (RelativeLayout.LayoutParams) rl_level.getLayoutParams();

        // Fill height is 66% of the drop height scaled by the level, for example a 300 px drop at
        // 40% gives 300 * 0.66 * 0.40 = 79 px.
        layoutParams.height = (int) ((layoutParams1.height * 0.66) * (averagePerc / 100F));
        rl_level.setLayoutParams(layoutParams);
        rl_level.invalidate();


    }

    /**
     * "stopCallback" removes the pending poll. "startCallback" is received but starts nothing
     * here; polling resumes through onStart.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equalsIgnoreCase("stopCallback")) {
                handler.removeCallbacks(runnable);
                Log.d("receiver", "local broadcast received ");
            }
            else if(action.equalsIgnoreCase("startCallback")){

            }

        }
    };

    Handler handler = new Handler();


    /**
     * Poll loop body: it reschedules itself, then requests the per-tank levels and the
     * consolidated level.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // reschedule itself until removeCallbacks() is called
            if (Logger.isE4)
                handler.postDelayed(this, REQUEST_TIME_OUT_E4);
            else
                handler.postDelayed(this, REQUEST_TIME_OUT_E2);


            USBBroadcastReceiver.write(PacketsUrl.getWaterlevel());
            USBBroadcastReceiver.write(PacketsUrl.getWaterlevelConsolidated());


            // The pump setting is requested on each poll only until
            // ConstantUtil.isPumpStatusReceived becomes true.
            if (!ConstantUtil.isPumpStatusReceived) {
                USBBroadcastReceiver.write(PacketsUrl.getTankPumpSetting());
            }
        }
    };

    /**
     * Recomputes and logs the tank figures the same way as updateCircularTank, then sets the pump
     * switch from the stored pump status without firing the toggle listener.
     */
    private void updateConsolidatedTank() {

        int averageleve = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTankConsolidatedWaterLevel("0"));

        int perc = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0"));
        int cap1 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0"));
        int ltrs;
        if (cap1 > 0)
            ltrs = (int) (perc * 1f / 100 * cap1);
        else
            ltrs = perc;

        Log.i("main_capacity", "................tank1..capacity........." + ltrs);


        int perc1 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2WaterLevel("0"));
        int cap2;
        // An empty or blank tank 2 capacity is treated as 0 instead of being parsed.
        if (AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0").trim().isEmpty())
            cap2 = 0;
        else
            cap2 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0").trim());
        int ltrs1;
        if (cap2 > 0)
            ltrs1 = (int) (perc1 * 1f / 100 * cap2);
        else
            ltrs1 = perc1;

        Log.i("main_capacity", "................tank1..capacity........." + ltrs1);


        int totalLtrs = ltrs + ltrs1;
        int totalCapacity = cap1 + cap2;
        int averagePerc;
        if (cap1 > 0 && cap2 > 0)
            averagePerc = (int) ((float) totalLtrs / totalCapacity * 100);
        else
            averagePerc = (perc + perc1) / 2;


        Log.i("erro%", "" + averageleve);


        ImageView img = view.findViewById(R.id.water_drop);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) img.getLayoutParams();
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) rl_level.getLayoutParams();

        if (AquaSmartPreference.getInstance(getActivity()).getTankPumpStatus(false)) {
            sb_Pump.setCheckedNoEvent(true);
            isCheckedOn = false;
        } else {
            sb_Pump.setCheckedNoEvent(false);
            isCheckedOn = true;
        }

    }


    /**
     * Stores tank 1's level from field "02" and tank 2's from field "05". updateUI runs after the
     * try block, so a malformed reply still redraws with the previously stored levels.
     */
    private void setTankWaterLevelSettingData(String data) {
        try {

            JSONObject reader = new JSONObject(data);
            AquaSmartPreference.getInstance(getActivity()).setTank1WaterLevel(reader.getString("02"));
            waterleveltank1 = AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0");
            AquaSmartPreference.getInstance(getActivity()).setTank2WaterLevel(reader.getString("05"));
            waterleveltank2 = AquaSmartPreference.getInstance(getActivity()).getTank2WaterLevel("0");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });
    }

    /**
     * Stores names, capacities and sensor settings, then sets the tank count to "2" after the tank
     * 2 fields. A missing key throws at that key: fields before it stay stored, and if that
     * happens after 694 the count stays "1".
     */
    private void setTankSettingData(String data) {
        try {

            JSONObject reader = new JSONObject(data);
            AquaSmartPreference.getInstance(getActivity()).setNoOfTank("1");
            AquaSmartPreference.getInstance(getActivity()).setTank1Name(reader.getString("03"));
            AquaSmartPreference.getInstance(getActivity()).setTank1Volume(reader.getString("04"));

            AquaSmartPreference.getInstance(getActivity()).setStarting_Sensor(reader.getString("07"));
            AquaSmartPreference.getInstance(getActivity()).setEnd_Sensor(reader.getString("08"));
            AquaSmartPreference.getInstance(getActivity()).setSensors_Position(reader.getString("10"));

            AquaSmartPreference.getInstance(getActivity()).setTank2Name(reader.getString("12"));
            AquaSmartPreference.getInstance(getActivity()).setTank2Volume(reader.getString("13"));
            AquaSmartPreference.getInstance(getActivity()).setNoOfTank("2");

            numberoftanks = AquaSmartPreference.getInstance(getActivity()).getNoOfTank("1");
            // Here the capacities, not the levels, go into these fields.
            waterleveltank1 = AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0");
            waterleveltank2 = AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0");
            currentleveltank1 = AquaSmartPreference.getInstance(getActivity()).getCurrentTank1Volume("0");
            currentleveltank2 = AquaSmartPreference.getInstance(getActivity()).getCurrentTank2Volume("0");
            // Sets the tank names directly on the calling thread; only updateUI is posted to the
            // UI thread.
            txtprogressname.setText(AquaSmartPreference.getInstance(getActivity()).getTank1Name("Tank1").trim());
            progressnametank2.setText(AquaSmartPreference.getInstance(getActivity()).getTank2Name("Tank2").trim());

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUI();
                }
            });

        } catch (JSONException e) {
            Logger.d("", "In AquaSmartSharePreference : " + e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every registered title listener gets the app name as the title.
        for (TitleListner tl : AquasmartApplication.getInstance().getUIListeners(TitleListner.class)) {

            tl.onTitleChanged(getString(R.string.app_name));
        }


        //Add this fragment to listener queue
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
        // The screen and the pump switch are drawn from stored preferences before any new reply
        // arrives.
        updateUI();
        updateTankStatus();


        // Runs updateUI a second time when the stored settings-configuration flag is set.
        if (AquaSmartPreference.getInstance(getActivity()).getSettingConfiguration(false)) {

            updateUI();
        }

        ConstantUtil.isStopCalledUsbReceiver = false;

        // Shows the loader for six seconds; no reply cancels this timer, it only hides the loader.
        timerResponseDialogOnResume();


    }

    /**
     * Sets the switch to the stored pump status without firing the listener. On a pump timeout
     * this reverts a toggle the device never confirmed.
     */
    private void updateTankStatus() {
        if (AquaSmartPreference.getInstance(getActivity()).getTankPumpStatus(false)) {
            sb_Pump.setCheckedNoEvent(true);
        } else {
            sb_Pump.setCheckedNoEvent(false);
        }
    }


    @Override
    public void onPause() {
        super.onPause();


        //removing listener from listener queue, when fragment paused
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);

        // A pending pump timeout is cancelled so it cannot toast or revert the switch while
        // paused.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        Util.hideLoader();
        Util.removeInstanceLoader();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
    }


    /**
     * Redraws from preferences for the stored tank count. One tank fills the single-tank bar, the
     * centre text and circle, and the drop height. Two tanks fill both bars and labels, then call
     * updateCircularTank for the weighted centre figure. Capacity labels show only when the
     * capacity is above zero.
     */
    public void updateUI() {

        numberoftanks = AquaSmartPreference.getInstance(getActivity()).getNoOfTank("1");

        // For one or two tanks both containers are hidden, here and again inside each branch
        // below.
        if (Integer.parseInt(numberoftanks) == 1) {
            fragment_tank_status_alternate.setVisibility(View.GONE);
            fragment_tank_status.setVisibility(View.GONE);
        }

        if (Integer.parseInt(numberoftanks) == 2) {
            fragment_tank_status_alternate.setVisibility(View.GONE);
            fragment_tank_status.setVisibility(View.GONE);
        }


        if (Integer.parseInt(numberoftanks) == 1) {


            fragment_tank_status_alternate.setVisibility(View.GONE);
            fragment_tank_status.setVisibility(View.GONE);


            TextView nametank1 = view.findViewById(R.id.txtprogressnamealternate);
            nametank1.setText(AquaSmartPreference.getInstance(getActivity()).getTank1Name("Tank").trim());

            Logger.e("", "" + Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0")));
            // Parsing normalises the stored level, for example "045" is shown as "45%".
            String vol = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0").trim()) + "%";

            TextView txtvolprogress = view.findViewById(R.id.txtvolprogressalternatee);
            txtvolprogress.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_large));
            txtvolprogress.setText(vol);


            int tank1Progess = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0"));


            // From here the two fields hold capacities in litres, read for the "Vol." label.
            waterleveltank1 = AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0");

            waterleveltank2 = AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0");


            // A capacity of zero or less hides the label; for example 1000 shows as "Vol.1000"
            // over "Ltrs".
            if (Integer.parseInt(waterleveltank1) > 0) {
                txtTank1TotalVolumealternate.setText("Vol." + waterleveltank1 + "\nLtrs");
                txtTank1TotalVolumealternate.setVisibility(View.VISIBLE);

            } else {
                txtTank1TotalVolumealternate.setVisibility(View.GONE);
            }


            tank1_alternate.setProgress(tank1Progess);


            // In single-tank mode the circle and centre text show tank 1's level directly.
            circularProgressBar.setProgress(tank1Progess);
            txtcentralprogress.setText(vol);


            if (Logger.isE3 && !checkOldVolPer.equalsIgnoreCase(vol)) {


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textToSpeech.speak("Water level" + vol, TextToSpeech.QUEUE_FLUSH, null, "" + this.hashCode());
                    checkOldVolPer = vol;
                } else {
                    textToSpeech.speak("Water level" + vol, TextToSpeech.QUEUE_FLUSH, null);
                    checkOldVolPer = vol;
                }
            }

            // Same fill formula as updateCircularTank, using tank 1's level alone.
            layoutParams.height = (int) ((layoutParams1.height * 0.66) * (Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0").trim()) / 100F));
            rl_level.setLayoutParams(layoutParams);
            rl_level.invalidate();
        }
        // isAdded() guards the getResources() calls below, which need an attached fragment.
        if (Integer.parseInt(numberoftanks) == 2 && isAdded()) {
            fragment_tank_status_alternate.setVisibility(View.GONE);
            fragment_tank_status.setVisibility(View.GONE);
            TextView name = view.findViewById(R.id.txtprogressname);
            name.setText(AquaSmartPreference.getInstance(getActivity()).getTank1Name("Tank1").trim());


            TextView progressnametank2 = view.findViewById(R.id.progressnametank2);
            progressnametank2.setText(AquaSmartPreference.getInstance(getActivity()).getTank2Name("Tank2").trim());

            ProgressBar tank1 = view.findViewById(R.id.tank1);
            int tank1Progess = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0"));

            tank1.setProgress(tank1Progess);


            TextView txtvolprogress = view.findViewById(R.id.txtprogressvolumetank1);
            txtvolprogress.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_large));
            txtvolprogress.setText(Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0")) + "%");


            TextView txtvolprogresstank2 = view.findViewById(R.id.txtprogressvoltank2);
            int tank2Progess = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2WaterLevel("0"));
            txtvolprogresstank2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_large));
            txtvolprogresstank2.setText(Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2WaterLevel("0")) + "%");
            tank2.setProgress(tank2Progess);
            // Runs after the per-tank bars so the centre shows the capacity-weighted average.
            updateCircularTank();

            waterleveltank1 = AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0");
            waterleveltank2 = AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0");
            if (Integer.parseInt(waterleveltank1) > 0) {
                txtTank1Totalvolume.setText("Vol." + waterleveltank1.trim() + "\nLtrs");
                txtTank1Totalvolume.setVisibility(View.VISIBLE);
            } else {
                txtTank1Totalvolume.setVisibility(View.GONE);
            }

            // Same rule as tank 1: the label is shown only for a capacity above zero.
            if (Integer.parseInt(waterleveltank2) > 0) {
                txtTank2TotalVolume.setText("Vol." + waterleveltank2.trim() + "\nLtrs");
                txtTank2TotalVolume.setVisibility(View.VISIBLE);
            } else {
                txtTank2TotalVolume.setVisibility(View.GONE);
            }

        }
    }


    private void timer() {
        // Posts without delay, so the first requests go out at once and the runnable then
        // schedules the next.
        handler.post(runnable);
    }

    /**
     * Cancels without clearing the field; callers set it to null on the UI thread.
     */
    private void closeTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Shows the loader and hides it after six seconds. If the fragment is detached by then, the
     * loader is left to onPause, which hides it.
     */
    private void timerResponseDialogOnResume() {

        Util.showLoader(mActivity);
        REQUEST_TIME_OUT = 6000;

        countDownTimerResume = new CountDownTimer(REQUEST_TIME_OUT, 1000) {

            public void onTick(long millisUntilFinished) {

                Logger.d("", "seconds remaining: " + millisUntilFinished / 1000);
            }

            public void onFinish() {
                Logger.d("", "Finish progress bar!");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Util.hideLoader();
                        }
                    });
                    countDownTimerResume = null;
                }
            }

        }.

                start();

    }


    private void timerResponseDialog() {

        // A timer still running from an earlier toggle is replaced, not left to fire.
        closeTimer();
        Util.showLoader(mActivity);
        // In the shown call path isPumpClicked is already true, so the pump timeout is 15 seconds.
        if (isPumpClicked) {
            REQUEST_TIME_OUT = 15000;
        } else {
            REQUEST_TIME_OUT = 6000;
        }
        countDownTimer = new CountDownTimer(REQUEST_TIME_OUT, 1000) {

            public void onTick(long millisUntilFinished) {

                Logger.d("", "seconds remaining: " + millisUntilFinished / 1000);
            }

            public void onFinish() {
                Logger.d("", "Finish progress bar!");
                // Nothing runs once the fragment is detached; the field is then left pointing at
                // the finished timer.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Util.hideLoader();

                            // Without a pump reply: show an error, clear the flag and put the
                            // switch back to the stored status, which the toggle did not change.
                            if (isPumpClicked) {
                                Toast.makeText(mActivity, getString(R.string.somethingWentWrong), Toast.LENGTH_LONG).show();
                                isPumpClicked = false;
                                updateTankStatus();
                            }
                        }
                    });
                    countDownTimer = null;
                }
            }

        }.

                start();

    }

    /**
     * Polling and speech stop while not visible; onStart restarts the polling. The speech engine
     * is kept for the next start and released with the view.
     */
    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(runnable);
        if (textToSpeech != null) {
            textToSpeech.stop();
        }


    }

    /**
     * Stops polling again, unregisters the broadcast receiver registered in onCreateView and
     * releases the speech engine created there.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(runnable);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        textToSpeech.shutdown();

    }
}
