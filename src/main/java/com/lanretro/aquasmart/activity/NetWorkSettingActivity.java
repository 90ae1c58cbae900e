/*
 * Network settings form. Each onResume registers the screen and asks the device for its current
 * settings. The reply fills the mode radio, SSID, password and encryption spinner, and the whole
 * reply is kept in settings. Save checks the form, starts a 15-second loader and sends a packet
 * built from the form plus the second and third slots taken unchanged from settings. The save
 * reply is accepted only while that timer runs. Both replies are handled on the UI thread.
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
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.Util;

import org.json.JSONObject;

/**
 * Reads the device's network settings (8020) and saves the edited mode, SSID, password and
 * encryption of the first access point with the three-slot 8019 packet of this flavour; the other
 * two slots go back as they were read. In station mode the SSID and password are also kept in the
 * preferences.
 */
public class NetWorkSettingActivity extends AppCompatActivity implements IUpdateUiListener {

    private RadioGroup rg_mode;
    private EditText et_ssid, et_password;
    private Spinner sp_encryption;
    private CountDownTimer countDownTimer;
    /**
     * Starts empty, so field() returns "" for every key until the read reply arrives. Saving
     * before then sends empty second and third slots.
     */
    private JSONObject settings = new JSONObject();
    /**
     * Read when the save reply is "0". stationSsid is null when AP mode was chosen, and then the
     * preferences are left untouched.
     */
    private String stationSsid, stationPassword;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConstantUtil.isStopCalledUsbReceiver = false;
        setContentView(R.layout.activity_network_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.network_settings));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rg_mode = findViewById(R.id.rg_mode);
        et_ssid = findViewById(R.id.et_ssid);
        et_password = findViewById(R.id.et_password);
        sp_encryption = findViewById(R.id.sp_encryption);
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNetworkSettings();
            }
        });
    }

    private void saveNetworkSettings() {
        String ssid = et_ssid.getText().toString().trim();
        // Not trimmed, unlike the SSID, so spaces in a password are kept.
        String password = et_password.getText().toString();
        // The spinner position itself is the encryption code sent: position 2 sends "2". The read
        // side maps the code back to the same position.
        String encryption = String.valueOf(sp_encryption.getSelectedItemPosition());
        if (ssid.isEmpty()) {
            Toast.makeText(this, R.string.enterSsid, Toast.LENGTH_SHORT).show();
            return;
        }
        // Position 0 is an open network, the only one without a password.
        if (password.isEmpty() && !encryption.equals("0")) {
            Toast.makeText(this, R.string.enterPassword, Toast.LENGTH_SHORT).show();
            return;
        }
        // Any selection other than the station button, including none, is sent as AP mode.
        boolean station = rg_mode.getCheckedRadioButtonId() == R.id.rb_station_mode;
        String mode = String.valueOf(station ? ConstantUtil.INetworkMode.CONNECTED_NETWORK_STATION_MODE : ConstantUtil.INetworkMode.CONNECTED_NETWORK_AP_MODE);
        // The values under keys 07/08 and 12/13 go back as the second and third slots' SSID and
        // password. Keys 09 and 14 fill the matching third position of each slot.
        String ssid2 = field("07"), password2 = field("08"), ssid3 = field("12"), password3 = field("13");
        timerResponseDialog();
        // Each slot's lengths come from the stripped text. An SSID read as "home####" is sent as
        // "home" with length "4".
        USBBroadcastReceiver.write(PacketsUrl.setNetWorkSettingPacketE3(mode, ssid, password, encryption, ssid.length() + "", password.length() + "",
                ssid2, password2, field("09"), ssid2.length() + "", password2.length() + "",
                ssid3, password3, field("14"), ssid3.length() + "", password3.length() + "",
                station ? "0" : "1", station ? "1" : "0"));
        // These are set after the write. The reply runnable also runs on the UI thread, so it
        // cannot run before this method returns.
        stationSsid = station ? ssid : null;
        stationPassword = password;
    }

    /**
     * A field of the settings read with 8020, without the '#' fill.
     */
    private String field(String key) {
        // optString gives "" for a missing key. The regex strips only a trailing run of '#':
        // "ab##" becomes "ab", while "a#b" stays as it is.
        return settings.optString(key).replaceAll("#+$", "");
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
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
        // Sent on every resume, so coming back to the screen reloads the form from the device.
        // When the reply arrives it replaces unsaved edits.
        USBBroadcastReceiver.write(PacketsUrl.getNetworkSettingsConfiguration());
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConstantUtil.isStopCalledUsbReceiver = true;
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);
        cancelTimer();
    }

    @Override
    public void onPacketReceived(String packets) {
        final String cmd = Util.getJsonDataByField("cmd", packets);
        final String data = Util.getJsonDataByField("data", packets);
        // All handling runs on the UI thread, so the fields, settings and timer are touched only
        // there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cmd.equals(CommandUtil.cmd_get_network_setting_configuration)) {
                    try {
                        // Data that is not a JSON object leaves the previous settings and the form
                        // unchanged.
                        settings = new JSONObject(data);
                    } catch (Exception e) {
                        return;
                    }
                    // Key "01" equal to "2" selects station mode; any other value shows AP mode.
                    rg_mode.check(field("01").equals("2") ? R.id.rb_station_mode : R.id.rb_ap_mode);
                    et_ssid.setText(field("02"));
                    et_password.setText(field("03"));
                    String encryption = field("04");
                    // Only a single digit is used as a position. "3" selects position 3, while ""
                    // or "12" fall back to 0.
                    sp_encryption.setSelection(encryption.matches("\\d") ? Integer.parseInt(encryption) : 0);
                } else if (cmd.equals(CommandUtil.COMMAND_SAVE_NETWORK_SETTING) && countDownTimer != null) {
                    cancelTimer();
                    if (data.equals("0")) {
                        if (stationSsid != null) {
                            // Saved only after the device accepted the settings, and only for
                            // station mode.
                            AquaSmartPreference.getInstance(NetWorkSettingActivity.this).setstaionModeSsid(stationSsid);
                            AquaSmartPreference.getInstance(NetWorkSettingActivity.this).setStationModePass(stationPassword);
                        }
                        Toast.makeText(NetWorkSettingActivity.this, R.string.networkSaved, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(NetWorkSettingActivity.this, R.string.networkNotSaved, Toast.LENGTH_SHORT).show();
                    }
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
        countDownTimer = new CountDownTimer(15000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                countDownTimer = null;
                Util.hideLoader();
                Toast.makeText(NetWorkSettingActivity.this, R.string.somethingWentWrong, Toast.LENGTH_LONG).show();
            }
        }.start();
    }
}
