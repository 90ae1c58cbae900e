/*
 * Registration form whose layout depends on regKey from the intent. With 1 the owner fields are
 * shown and checked; otherwise only name and mobile are checked. Each request goes through send,
 * which records the expected reply command in sendReqCmd and starts a 15-second loader.
 * onPacketReceived acts only on a reply with that command. A "0" to buyer registration leads
 * straight into client registration, and a "0" to client registration ends in registered(). The
 * screen receives replies between onStart and onStop.
 */
package com.lanretro.aquasmart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

/**
 * Registers this phone with the device. regKey 1 (the device has no owner): name, mobile, e-mail
 * and admin password, buyer registration 8228, then this phone's registration 8200. regKey 2:
 * name and mobile, 8200. On "0" to 8200 the identity is stored, the user-data line is written and
 * the main screen opens.
 */
public class RegistrationActivity extends AppCompatActivity implements IUpdateUiListener {

    private static final long REQUEST_TIME_OUT = 15000;
    private int regKey;
    /**
     * The command whose reply is awaited. "" means none, so replies are ignored after a timeout or
     * once a reply has been handled.
     */
    private String sendReqCmd = "";
    private EditText et_reg_name, et_reg_mobile, et_reg_email, et_reg_password, et_reg_confirm_password;
    /**
     * Kept from the last register() so that the chained client registration and registered() use
     * the same values.
     */
    private String name, mobile;
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConstantUtil.isStopCalledUsbReceiver = false;
        setContentView(R.layout.activity_registration);
        // A missing extra counts as 2, the phone-only form.
        regKey = getIntent().getIntExtra(ConstantUtil.REG_KEY, 2);
        et_reg_name = findViewById(R.id.et_reg_name);
        et_reg_mobile = findViewById(R.id.et_reg_mobile);
        et_reg_email = findViewById(R.id.et_reg_email);
        et_reg_password = findViewById(R.id.et_reg_password);
        et_reg_confirm_password = findViewById(R.id.et_reg_confirm_password);
        ((TextView) findViewById(R.id.tv_reg_message)).setText(regKey == 1 ? R.string.reg_owner_message : R.string.reg_phone_message);
        findViewById(R.id.ll_reg_owner).setVisibility(regKey == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private void register() {
        name = et_reg_name.getText().toString().trim();
        mobile = et_reg_mobile.getText().toString().trim();
        String email = et_reg_email.getText().toString().trim();
        String password = et_reg_password.getText().toString();
        // E-mail and password are required only for regKey 1. The password, unlike the other
        // fields, is not trimmed.
        if (name.isEmpty() || mobile.isEmpty() || (regKey == 1 && (email.isEmpty() || password.isEmpty()))) {
            Toast.makeText(this, R.string.reg_fill_all, Toast.LENGTH_SHORT).show();
        } else if (regKey == 1 && !email.contains("@")) {
            Toast.makeText(this, R.string.reg_invalid_email, Toast.LENGTH_SHORT).show();
        } else if (regKey == 1 && !password.equals(et_reg_confirm_password.getText().toString())) {
            Toast.makeText(this, R.string.reg_password_mismatch, Toast.LENGTH_SHORT).show();
        } else if (regKey == 1) {
            // Buyer details go to preferences before the device answers, so they stay saved even
            // if the request is refused or times out.
            AquaSmartPreference.getInstance(this).setBuyerName(name);
            AquaSmartPreference.getInstance(this).setBuyerPhone(mobile);
            AquaSmartPreference.getInstance(this).setBuyerEmail(email);
            AquaSmartPreference.getInstance(this).setBuyerPass(password);
            send(CommandUtil.buyer_registration, PacketsUrl.buyerRegistration(name, mobile, email, password));
        } else {
            // regKey goes out as text, which is "2" when the extra was missing.
            send(CommandUtil.client_registration, PacketsUrl.clientRegistration(this, name, mobile, "" + regKey));
        }
    }

    private void send(String cmd, String packet) {
        sendReqCmd = cmd;
        USBBroadcastReceiver.write(packet);
        // Any earlier timer is cancelled so that a chained request gets its own full 15 seconds.
        closeTimer();
        Util.showLoader(this);
        countDownTimer = new CountDownTimer(REQUEST_TIME_OUT, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            // Clearing sendReqCmd on timeout makes a late reply fail the check in
            // onPacketReceived.
            public void onFinish() {
                Util.hideLoader();
                sendReqCmd = "";
                Toast.makeText(RegistrationActivity.this, R.string.somethingWentWrong, Toast.LENGTH_LONG).show();
            }
        }.start();
    }

    private void closeTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onPacketReceived(String packets) {
        final String cmd = Util.getJsonDataByField("cmd", packets);
        final String data = Util.getJsonDataByField("data", packets);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The isEmpty test stops an empty cmd from matching. Without it, an empty cmd
                // would match the "" left after a timeout, since "".equalsIgnoreCase("") is true.
                if (cmd.isEmpty() || !cmd.equalsIgnoreCase(sendReqCmd)) {
                    return;
                }
                closeTimer();
                Util.hideLoader();
                sendReqCmd = "";
                // Any data other than "0" is a refusal for either command and leaves the form open
                // for another try.
                if (!data.equalsIgnoreCase("0")) {
                    Toast.makeText(RegistrationActivity.this, R.string.reg_refused, Toast.LENGTH_LONG).show();
                } else if (cmd.equalsIgnoreCase(CommandUtil.buyer_registration)) {
                    // The admin password is stored only once the device has accepted the buyer
                    // registration.
                    AquaSmartPreference.getInstance(RegistrationActivity.this).setAdminPassword(et_reg_password.getText().toString());
                    // The client registration reuses the same name, mobile and regKey ("1")
                    // through send, which starts a fresh timer.
                    send(CommandUtil.client_registration, PacketsUrl.clientRegistration(RegistrationActivity.this, name, mobile, "" + regKey));
                } else {
                    registered();
                }
            }
        });
    }

    private void registered() {
        AquaSmartPreference preference = AquaSmartPreference.getInstance(this);
        // One timestamp is used for both the preference and the file line, so the two match.
        String time = ConstantUtil.getDateByFormat("yyyy-MM-dd HH:mm:ss");
        preference.setDeviceName(name);
        preference.setDevicePhone(mobile);
        preference.setDeviceRegistrationTime(time);
        // serial no, device name, phone, registration time, license no, wireless MAC id
        Logger.writeUserDataToFile(ConstantUtil.serialNumber + "," + name + "," + mobile + "," + time + ","
                + ConstantUtil.liscenceNumber + "," + ConstantUtil.MAC_ID);
        Toast.makeText(this, R.string.reg_success, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, WaterStatusBar.class));
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered between onStart and onStop only.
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
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled here as well. onStop does not stop it, and onFinish would
        // otherwise show a toast after the screen is gone.
        closeTimer();
        Util.hideLoader();
        super.onDestroy();
    }
}
