package com.lanretro.aquasmart.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.listener.TitleListner;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.Util;

import org.json.JSONObject;

/**
 * Shows the device's clock (8103) next to the phone's and sets the device to the phone's time
 * (8102, in the form WaterStatusBar sends at start).
 */
public class TimeSettingFragment extends Fragment implements IUpdateUiListener {

    private TextView tv_device_time, tv_phone_time;
    private CountDownTimer countDownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_setting, container, false);
        tv_device_time = view.findViewById(R.id.tv_device_time);
        tv_phone_time = view.findViewById(R.id.tv_phone_time);
        Button btn_set_time = view.findViewById(R.id.btn_set_time);
        btn_set_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timerResponseDialog();
                USBBroadcastReceiver.write(PacketsUrl.setTimeSyncSetter(ConstantUtil.getDateByFormat("dd-MM-yy-HH:mm:ss")));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        for (TitleListner titleListner : AquasmartApplication.getInstance().getUIListeners(TitleListner.class)) {
            titleListner.onTitleChanged(getString(R.string.time_settings));
        }
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
        tv_phone_time.setText(ConstantUtil.getDateByFormat("dd-MM-yy HH:mm:ss"));
        USBBroadcastReceiver.write(PacketsUrl.getTimeSyncGetter());
    }

    @Override
    public void onPause() {
        super.onPause();
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);
        cancelTimer();
    }

    @Override
    public void onPacketReceived(String packets) {
        final String cmd = Util.getJsonDataByField("cmd", packets);
        final String data = Util.getJsonDataByField("data", packets);
        if (getActivity() == null || !(cmd.equals(CommandUtil.cmd_get_device_Time) || cmd.equals(CommandUtil.cmd_set_time_sync))) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cmd.equals(CommandUtil.cmd_get_device_Time)) {
                    // "dd-MM-yy-HH-mm-ss" in 01 and the zone in 02.
                    try {
                        JSONObject time = new JSONObject(data);
                        String[] parts = time.getString("01").split("-");
                        tv_device_time.setText(parts[0] + "-" + parts[1] + "-" + parts[2] + " " + parts[3] + ":" + parts[4] + ":" + parts[5] + " " + time.optString("02").trim());
                    } catch (Exception e) {
                        tv_device_time.setText(data);
                    }
                } else if (countDownTimer != null) {
                    cancelTimer();
                    Toast.makeText(getActivity(), data.equals("0") ? R.string.timeUpdated : R.string.timeNotUpdated, Toast.LENGTH_SHORT).show();
                    tv_phone_time.setText(ConstantUtil.getDateByFormat("dd-MM-yy HH:mm:ss"));
                    USBBroadcastReceiver.write(PacketsUrl.getTimeSyncGetter());
                }
            }
        });
    }

    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        Util.hideLoader();
    }

    private void timerResponseDialog() {
        Util.showLoader(getActivity());
        countDownTimer = new CountDownTimer(15000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                countDownTimer = null;
                Util.hideLoader();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.somethingWentWrong, Toast.LENGTH_LONG).show();
                }
            }
        }.start();
    }
}
