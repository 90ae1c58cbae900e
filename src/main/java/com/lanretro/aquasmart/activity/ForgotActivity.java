/*
 * Password reset form. The submit button checks the licence number and the two passwords with
 * ChangePasswordFragment.checkPasswords, then starts a 15-second loader and sends the reset
 * packet. The reply arrives through onPacketReceived while the screen is resumed, and it is acted
 * on only while the timer still runs. Success closes the screen; any other data reports an invalid
 * licence.
 */
package com.lanretro.aquasmart.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.fragment.ChangePasswordFragment;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.Util;

/**
 * Sets a new admin password with the device's licence number (8213). Data "0" confirms it.
 */
public class ForgotActivity extends AppCompatActivity implements IUpdateUiListener {

    private EditText et_licence_number, et_new_password, et_confirm_password;
    /**
     * Set only while a reset request waits. onPacketReceived uses it as the sign that a reply is
     * expected.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConstantUtil.isStopCalledUsbReceiver = false;
        setContentView(R.layout.activity_forgot);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.forgot_password));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        et_licence_number = findViewById(R.id.et_licence_number);
        et_new_password = findViewById(R.id.et_new_password);
        et_confirm_password = findViewById(R.id.et_confirm_password);
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String licence = et_licence_number.getText().toString().trim();
                String password = et_new_password.getText().toString().trim();
                // Returns 0 when all checks pass; otherwise it returns a string resource id that
                // goes straight into the toast.
                int error = ChangePasswordFragment.checkPasswords(licence, password, et_confirm_password.getText().toString().trim());
                if (error != 0) {
                    Toast.makeText(ForgotActivity.this, error, Toast.LENGTH_SHORT).show();
                    return;
                }
                timerResponseDialog();
                // The licence and password are sent trimmed, the same form that was checked above.
                USBBroadcastReceiver.write(PacketsUrl.forgetAdminPassword(licence, password));
            }
        });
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
    protected void onResume() {
        super.onResume();
        ConstantUtil.isStopCalledUsbReceiver = false;
        // Registered only while resumed, paired with the removal in onPause.
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConstantUtil.isStopCalledUsbReceiver = true;
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);
        // Cancelling also nulls the timer and hides the loader, so a reply that comes after a
        // pause is ignored.
        cancelTimer();
    }

    @Override
    public void onPacketReceived(String packets) {
        final String data = Util.getJsonDataByField("data", packets);
        // Replies to other commands are dropped on the arriving thread, before any UI work.
        if (!Util.getJsonDataByField("cmd", packets).equals(CommandUtil.cmd_forget_password)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No request is pending because it timed out or was already answered, so the reply
                // is ignored.
                if (countDownTimer == null) {
                    return;
                }
                cancelTimer();
                // Only the exact data "0" counts as success. Anything else, including "", is
                // reported as a bad licence.
                if (data.equals("0")) {
                    Toast.makeText(ForgotActivity.this, R.string.passwordReset, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(ForgotActivity.this, R.string.invalidLicence, Toast.LENGTH_SHORT).show();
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
        Util.showLoader(this);
        // Waits 15000 ms for the reply; the ticks are unused.
        countDownTimer = new CountDownTimer(15000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Nulled first so that a reply arriving after the timeout is ignored.
                countDownTimer = null;
                Util.hideLoader();
                Toast.makeText(ForgotActivity.this, R.string.somethingWentWrong, Toast.LENGTH_LONG).show();
            }
        }.start();
    }
}
