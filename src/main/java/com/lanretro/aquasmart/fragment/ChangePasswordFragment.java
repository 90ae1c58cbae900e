package com.lanretro.aquasmart.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.listener.TitleListner;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.utility.Util;

/**
 * Changes the admin password with 8204 (old and new). Data "0" stores the new password and goes
 * back to the settings list; anything else means the old password was wrong.
 */
public class ChangePasswordFragment extends Fragment implements IUpdateUiListener {

    private EditText et_old_password, et_new_password, et_confirm_password;
    private CountDownTimer countDownTimer;
    private String newPassword = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        et_old_password = view.findViewById(R.id.et_old_password);
        et_new_password = view.findViewById(R.id.et_new_password);
        et_confirm_password = view.findViewById(R.id.et_confirm_password);
        Button btn_change_password = view.findViewById(R.id.btn_change_password);
        btn_change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = et_old_password.getText().toString().trim();
                String password = et_new_password.getText().toString().trim();
                int error = checkPasswords(oldPassword, password, et_confirm_password.getText().toString().trim());
                if (error != 0) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    return;
                }
                newPassword = password;
                timerResponseDialog();
                USBBroadcastReceiver.write(PacketsUrl.changeAdminPassword(oldPassword, newPassword));
            }
        });
        return view;
    }

    /**
     * The message for the first thing wrong with the entries, or 0 when they can be sent.
     */
    public static int checkPasswords(String first, String password, String confirmation) {
        if (first.isEmpty() || password.isEmpty() || confirmation.isEmpty()) {
            return R.string.fillAllFields;
        }
        if (!password.equals(confirmation)) {
            return R.string.passwordMismatch;
        }
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        for (TitleListner titleListner : AquasmartApplication.getInstance().getUIListeners(TitleListner.class)) {
            titleListner.onTitleChanged(getString(R.string.change_password));
        }
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);
        cancelTimer();
    }

    @Override
    public void onPacketReceived(String packets) {
        final String data = Util.getJsonDataByField("data", packets);
        if (getActivity() == null || !Util.getJsonDataByField("cmd", packets).equals(CommandUtil.cmd_change_password)) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (countDownTimer == null) {
                    return;
                }
                cancelTimer();
                if (data.equals("0")) {
                    AquaSmartPreference.getInstance(getActivity()).setAdminPassword(newPassword);
                    Toast.makeText(getActivity(), R.string.passwordChanged, Toast.LENGTH_SHORT).show();
                    getFragmentManager().popBackStack();
                } else {
                    Toast.makeText(getActivity(), R.string.invalidPassword, Toast.LENGTH_SHORT).show();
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
