/*
 * Shows the stored fill level of one or two tanks as a percentage in a circular progress bar, a
 * text label and a level view that grows inside a water-drop image. It also shows the configured
 * capacity in a second label. After the activity is created, views are looked up, a long-click
 * handler is attached and preferences are read, in that order, since the later steps use the
 * views. While resumed, the fragment is registered with the application as a UI listener:
 * water-level packets are stored in AquaSmartPreference and then redrawn on the UI thread. A long
 * click shows litres for four seconds, after which updateUI restores the percentage.
 */
package com.lanretro.aquasmart.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class CircularTankStatusFragment extends Fragment implements IUpdateUiListener {

    private View view;
    private TextView tv_total_vol_per_circular_progress, tv_total_tank_volume_circular_progress;
    private RelativeLayout rl_level;
    private ImageView img;
    /**
     * layoutParams1 belongs to the drop image and its height sets the scale, while layoutParams
     * belongs to rl_level and has its height rewritten to match the fill level.
     */
    private RelativeLayout.LayoutParams layoutParams1, layoutParams;
    private CountDownTimer countDownTimerLongClick;
    /**
     * Preference values are kept as text and parsed with Integer.parseInt wherever arithmetic or a
     * tank-count check is needed.
     */
    private String numberoftanks, totalVolumeTank1, totalVolumeTank2, waterStatusTank1, waterStatusTank2;

    private ProgressBar circularProgressBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_circular_tank_status,
                container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init must run first, because addListeners and getValuesFromPreference dereference the
        // views it finds.
        init();
        addListeners();
        getValuesFromPreference();


    }

    /**
     * Missing preferences fall back to one tank and zero volumes. Any tank count other than "1"
     * shows the sum of both capacities, so 500 and 300 give "Vol.800" over "Ltrs".
     */
    private void getValuesFromPreference() {
        numberoftanks = AquaSmartPreference.getInstance(getActivity()).getNoOfTank("1");
        totalVolumeTank1 = AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0");
        totalVolumeTank2 = AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0");
        waterStatusTank1 = AquaSmartPreference.getInstance(getActivity()).getCurrentTank1Volume("0");
        waterStatusTank2 = AquaSmartPreference.getInstance(getActivity()).getCurrentTank2Volume("0");

        if (numberoftanks.equalsIgnoreCase("1")) {
            tv_total_tank_volume_circular_progress.setText("Vol." + totalVolumeTank1 + "\nLtrs");
        } else {
            tv_total_tank_volume_circular_progress.setText("Vol." + (Integer.parseInt(totalVolumeTank1) + Integer.parseInt(totalVolumeTank2)) + "\nLtrs");
        }
    }

    private void addListeners() {
        // The timer starts before any check, so updateUI runs four seconds later even when only
        // the toast was shown. Returning false when nothing was displayed leaves the event
        // unconsumed.
        tv_total_vol_per_circular_progress.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                boolean consumed = false;
                timerDialogLongClick();
                if (Integer.parseInt(numberoftanks) == 1) {
                    int cap1 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0"));
                    if (cap1 > 0) {
                        int ltrs;
                        int perc = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0"));
                        cap1 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0"));
                        // Litres are truncated toward zero. For example, a level of 37 with a
                        // capacity of 250 gives 92.5, shown as 92.
                        ltrs = (int) ((perc / 100.0f) * cap1);
                        tv_total_vol_per_circular_progress.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tank_volume));
                        tv_total_vol_per_circular_progress.setText(ltrs + " \nLtrs");
                        consumed = true;
                    } else {
                        Toast.makeText(getActivity(), "Please configure the volume", Toast.LENGTH_SHORT).show();
                    }
                } else if (Integer.parseInt(numberoftanks) == 2) {
                    // Litres for each tank are computed and summed. For example, 50% of 400 is 200
                    // and 25% of 600 is 150, so "350 Ltrs" is shown, but only when both capacities
                    // are positive.
                    int ltrs, result, cap1, cap2, perc, ltrs1, perc1;
                    perc = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0"));
                    cap1 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0"));
                    ltrs = (int) ((perc / 100.0f) * cap1);

                    perc1 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2WaterLevel("0"));
                    cap2 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0").trim());
                    ltrs1 = (int) ((perc1 / 100.0f) * cap2);

                    result = ltrs + ltrs1;
                    cap1 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0"));
                    cap2 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0"));
                    if (cap1 > 0 && cap2 > 0) {
                        tv_total_vol_per_circular_progress.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tank_volume));
                        tv_total_vol_per_circular_progress.setText(result + " Ltrs");
                        consumed = true;
                    } else {
                        Toast.makeText(getActivity(), "Please configure the volume", Toast.LENGTH_SHORT).show();
                    }

                }
                return consumed;
            }
        });
    }

    /**
     * The layout params are cast to RelativeLayout.LayoutParams, so both the drop image and
     * rl_level must sit inside a RelativeLayout.
     */
    private void init() {
        circularProgressBar = view.findViewById(R.id.circularProgressBar);
        tv_total_vol_per_circular_progress = view.findViewById(R.id.tv_total_vol_per_circular_progress);
        tv_total_tank_volume_circular_progress = view.findViewById(R.id.tv_total_tank_volume_circular_progress);
        tv_total_vol_per_circular_progress = view.findViewById(R.id.tv_total_vol_per_circular_progress);
        tv_total_tank_volume_circular_progress = view.findViewById(R.id.tv_total_tank_volume_circular_progress);

        rl_level = view.findViewById(R.id.rl_level);
        img = view.findViewById(R.id.water_drop);
        layoutParams1 = (RelativeLayout.LayoutParams) img.getLayoutParams();
        layoutParams = (RelativeLayout.LayoutParams) rl_level.getLayoutParams();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and removing in onPause, with the same key and instance, means
        // packets update the views only while the fragment is resumed.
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
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPacketReceived(String packets) {
        // The packet is JSON text whose "cmd" and "data" fields are pulled out by Util. Any
        // command other than the water-level one is ignored.
        String cmd = Util.getJsonDataByField("cmd", packets);
        String data = Util.getJsonDataByField("data", packets);
        Logger.d("", "onPacketReceived in  FRAGMENT  cmd=" + cmd + "    " + packets);
        if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_water_level)) {
            setTankWaterLevelSettingData(data);
        }
    }

    private void setTankWaterLevelSettingData(String data) {
        try {
            // Keys "02" and "05" of the data object are stored as the tank 1 and tank 2 levels. If
            // parsing fails, the stack trace is printed and the UI is still redrawn from the
            // previously stored values.
            JSONObject reader = new JSONObject(data);
            AquaSmartPreference.getInstance(getActivity()).setTank1WaterLevel(reader.getString("02"));
            AquaSmartPreference.getInstance(getActivity()).setTank2WaterLevel(reader.getString("05"));
            waterStatusTank1 = AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0");
            waterStatusTank2 = AquaSmartPreference.getInstance(getActivity()).getTank2WaterLevel("0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // runOnUiThread makes sure the views are touched on the main thread, whichever thread
        // delivered the packet.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });
    }

    /**
     * For one tank the level drives the percentage text, the progress bar and the level view's
     * height, and the capacity label is refreshed when it is positive. The two-tank path runs only
     * while the fragment is attached.
     */
    public void updateUI() {
        numberoftanks = AquaSmartPreference.getInstance(getActivity()).getNoOfTank("1");
        if (Integer.parseInt(numberoftanks) == 1) {
            Logger.e("", "" + Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0")));
            String vol = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0").trim()) + "%";
            int tank1Progess = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0"));
            tv_total_vol_per_circular_progress.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_large));
            tv_total_vol_per_circular_progress.setText(vol);
            // Here the waterStatus fields receive the tank capacities, not the levels.
            waterStatusTank1 = AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0");
            waterStatusTank2 = AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0");
            if (Integer.parseInt(waterStatusTank1) > 0) {
                tv_total_tank_volume_circular_progress.setText("Vol." + waterStatusTank1 + "\nLtrs");
            }
            circularProgressBar.setProgress(tank1Progess);
            // The level view reaches at most 0.66 of the drop's height. For example, a 300 px drop
            // at 50% gives 300 × 0.66 × 0.5 = 99 px.
            layoutParams.height = (int) (layoutParams1.height * .66 * (Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0").trim()) / 100.0f));
            rl_level.setLayoutParams(layoutParams);
            rl_level.invalidate();
        }
        if (Integer.parseInt(numberoftanks) == 2) {
            if (isAdded()) {
                updateCircularTank();
            }
        }
    }

    /**
     * The combined percentage is weighted by capacity when both capacities are configured. For
     * example, 200 litres plus 150 litres out of 400 + 600 gives 35%.
     */
    private void updateCircularTank() {

        int cap1, cap2, perc, perc1;
        Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTankConsolidatedWaterLevel("0"));
        int ltrs, ltrs1;
        perc = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1WaterLevel("0"));
        cap1 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0"));
        if (cap1 > 0) {
            ltrs = (int) ((perc / 100.0f) * cap1);
        } else {
            ltrs = perc;
        }

        perc1 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2WaterLevel("0"));
        cap2 = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0"));
        if (cap2 > 0) {
            ltrs1 = (int) ((perc1 / 100.0f) * cap2);
        } else {
            ltrs1 = perc1;
        }

        // Combined fill percentage across both tanks; unless both capacities are configured, average the two levels
        int result = ltrs + ltrs1;
        if (cap1 > 0 && cap2 > 0) {
            cap1 = cap1 + cap2;
            // The float division avoids integer truncation before the multiply: 350 / 1000 becomes
            // 0.35, then 35.
            result = (int) (((float) result / cap1) * 100f);
        } else {
            // A capacity is zero, so the raw percentages are averaged. For example, 40 and 80 give
            // 60, with integer division truncating.
            result = (perc + perc1) / 2;
        }

        tv_total_vol_per_circular_progress.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_large));
        tv_total_vol_per_circular_progress.setText(result + "%");
        circularProgressBar.setProgress(result);
        // The params are fetched again on each redraw, so the height is computed from the drop
        // image's current layout height.
        img = view.findViewById(R.id.water_drop);
        layoutParams1 = (RelativeLayout.LayoutParams) img.getLayoutParams();
        layoutParams = (RelativeLayout.LayoutParams) rl_level.getLayoutParams();
        // The same 0.66 scale as the one-tank path applies. A 300 px drop at 35% gives 69.3,
        // truncated to 69 px.
        layoutParams.height = (int) (layoutParams1.height * .66 * ((float) result / 100));
        rl_level.setLayoutParams(layoutParams);
        rl_level.invalidate();
    }

    /**
     * Each long click creates and starts a new timer and stores it in countDownTimerLongClick.
     */
    private void timerDialogLongClick() {
        // Runs 4 s in total and ticks once a second. Ticks only log. On finish, the level is
        // shown again as a percentage.
        countDownTimerLongClick = new CountDownTimer(4000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Logger.d("", "seconds remaining: " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                Logger.d("", "Finish progress bar!");
                // When the fragment is no longer attached to an activity, getActivity is null, and
                // the redraw and the clearing of the field are both skipped.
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

}
