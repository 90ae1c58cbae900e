/*
 * A settings screen that turns a voice interaction mode on or off. The choice is saved in the
 * "Aqua_Logs" preferences under "startVoiceinteraction" and copied into
 * ConstantUtil.voiceInteraction, and the application's voice service is started or stopped to
 * match. The switch is restored from the saved preference when the screen is created. Between
 * onStart and onStop the activity is registered with the application as a ConnectionListener, and
 * each connection callback is posted to the UI thread to show or dismiss a no-connection dialog
 * through Util.
 */
package com.lanretro.aquasmart.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;
import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.listener.AquasmartDialogListener;
import com.lanretro.aquasmart.listener.ConnectionListener;
import com.lanretro.aquasmart.service.ConnectionManager;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.CustomDialog;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

public class VoiceinteractionActivity extends AppCompatActivity implements ConnectionListener {
    Toolbar toolbar;

    SwitchButton sb_voiceinteractionmode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This screen clears the flag here and in onResume and sets it in onPause, so its value
        // follows whether the activity is paused.
        ConstantUtil.isStopCalledUsbReceiver = false;
        setContentView(R.layout.activity_voice_interaction);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.voiceInteractionModeTitle));
        setSupportActionBar(toolbar);
        SharedPreferences voiceinteractionSharedPref = getSharedPreferences("Aqua_Logs", MODE_PRIVATE);

        // Must come after setSupportActionBar above; before that, getSupportActionBar returns null
        // and these calls would throw.
        android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        sb_voiceinteractionmode = findViewById(R.id.sb_voiceinteractionmode);

        // Runs only on user toggles, because the initial state below is applied with
        // setCheckedNoEvent.
        sb_voiceinteractionmode.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean state) {

                if (state == true) {
                    // The dialog is non-blocking, so the preference write, flag and service start
                    // below run at once. Pressing OK later finishes the activity.
                    showAlertConfirmationWithTwoButton(VoiceinteractionActivity.this.getString(R.string.voiceSettings));

                    SharedPreferences voiceinteractionSharedPref = getSharedPreferences("Aqua_Logs", MODE_PRIVATE);
                    SharedPreferences.Editor editorVoiceInnteraction = voiceinteractionSharedPref.edit();
                    editorVoiceInnteraction.putBoolean("startVoiceinteraction", true);
                    // commit writes synchronously, so the stored value is already saved when the
                    // service is started.
                    editorVoiceInnteraction.commit();

                    ConstantUtil.voiceInteraction = true;
                    AquasmartApplication.getInstance().startVoiceService();

                    Toast.makeText(VoiceinteractionActivity.this, "Voice Interaction Service Started", Toast.LENGTH_LONG).show();


                } else {
                    // Switching off reverses each step of the on branch, with no confirmation
                    // dialog.
                    SharedPreferences voiceinteractionSharedPref = getSharedPreferences("Aqua_Logs", MODE_PRIVATE);
                    SharedPreferences.Editor editorVoiceInnteraction = voiceinteractionSharedPref.edit();
                    editorVoiceInnteraction.putBoolean("startVoiceinteraction", false);
                    editorVoiceInnteraction.commit();


                    ConstantUtil.voiceInteraction = false;
                    AquasmartApplication.getInstance().stopVoiceService();
                    Toast.makeText(VoiceinteractionActivity.this,"Voice Interaction Service Stopped",Toast.LENGTH_LONG).show();

                }
            }
        });

        // Defaults to false, so on first launch the switch shows off and no service call is made.
        Boolean voiceinteraction = voiceinteractionSharedPref.getBoolean("startVoiceinteraction", false);

        if (voiceinteraction) {
            sb_voiceinteractionmode.setCheckedNoEvent(true);

        } else {
            sb_voiceinteractionmode.setCheckedNoEvent(false);

        }

    }

    /**
     * Shows the voiceSettings text with a single OK button that closes this screen. Any exception
     * is caught, so the toggle code that follows still runs.
     */
    private void showAlertConfirmationWithTwoButton(String msg) {
        try {
            CustomDialog.getInstance();
            CustomDialog.showDialogOk(this, "Alert!!!", getString(R.string.voiceSettings), "OK", new AquasmartDialogListener() {
                @Override
                public void onButtonOneClick() {
                    finish();
                }

                @Override
                public void onButtonTwoClick() {

                }

                @Override
                public void onButtonThreeClick(String password) {
                }
            });
        } catch (Exception e) {

        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Reuses the pumpconfig menu; its info item is routed to showPumpConfigInfoPopup below.
        inflater.inflate(R.menu.pumpconfig, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two handled ids; any other id takes the value from super.
        boolean retVal = true;

        switch (item.getItemId()) {
            case R.id.info_pump_config:
                showPumpConfigInfoPopup();
                break;

            // The toolbar's up arrow, enabled in onCreate, simply closes this activity.
            case android.R.id.home:
                finish();
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Shows the screen title and the same voiceSettings text; every button callback is empty, so
     * the dialog only informs.
     */
    void showPumpConfigInfoPopup() {

        String title = getString(R.string.voiceInteractionModeTitle);
        String msg = getString(R.string.voiceSettings);
        CustomDialog.getInstance();
        CustomDialog.showDialogInfoOk(this, title, msg, "Ok", new AquasmartDialogListener() {
            @Override
            public void onButtonOneClick() {

            }

            @Override
            public void onButtonTwoClick() {

            }

            @Override
            public void onButtonThreeClick(String msg) {

            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so the application reaches this listener only while
        // the screen is started.
        AquasmartApplication.getInstance().addUIListener(ConnectionListener.class, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConstantUtil.isStopCalledUsbReceiver = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        AquasmartApplication.getInstance().removeUIListener(ConnectionListener.class, this);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // usbConnected is stored false for USB_TYPE or WIFI_TYPE and true for any other type; for
        // example, WIFI_TYPE takes the second branch and stores false.
        if (ConnectionManager.get_instance().getConnectionType() == ConstantUtil.USB_TYPE) {

            outState.putBoolean("usbConnected", false);

        } else if (ConnectionManager.get_instance().getConnectionType() == ConstantUtil.WIFI_TYPE) {

            outState.putBoolean("usbConnected", false);
        } else {

            outState.putBoolean("usbConnected", true);
        }
    }

    @Override
    public void onUsbConnectStatus(boolean isConnected) {
        try {
            // Posted with runOnUiThread because the dialog is touched from here. Only a true
            // status acts, dismissing the dialog; false does nothing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        if (isConnected) {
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

    @Override
    protected void onResume() {
        super.onResume();
        ConstantUtil.isStopCalledUsbReceiver = false;
    }

    @Override
    public void onWifiConnectStatus(boolean isConnected) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isConnected) {
                            // Logs with the "seting" tag before dismissing the no-connection
                            // dialog.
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

    @Override
    public void onConnectionNotAvailable() {
        // Has no try/catch of its own; showNoInterNetScreen catches its errors.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNoInterNetScreen(true);
            }
        });

    }

    /**
     * true shows the Util dialog attached to this activity; false calls the static
     * Util.dismissDialog, which takes no activity. Exceptions are printed and not rethrown.
     */
    private void showNoInterNetScreen(boolean isVisible) {
        try {
            if (isVisible) {
                Util.showDialog(this);
            } else {
                Util.dismissDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
