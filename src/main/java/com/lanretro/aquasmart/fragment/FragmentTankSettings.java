/*
 * Edits a USB-connected device's tank setup: one or two tank names with optional volumes, 3 or 4
 * level sensors placed with seek bars, and the sensors used for water suction mode and water
 * presence mode. onActivityCreated requests the current mode sensors, fills the form from
 * AquaSmartPreference and wires listeners that keep sensor levels falling in steps of 5. A
 * confirmed save validates the form, derives a position string and two sensor indices, starts a
 * progress timer and writes two packets. onPacketReceived checks the echoed replies through the
 * shared tankResult and sensorResult flags and pops the screen only once both match.
 */
package com.lanretro.aquasmart.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.listener.AquasmartDialogListener;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.listener.TitleListner;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.CustomDialog;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IUpdateUiListener so the application can hand it device replies. It is registered in
 * onActivityCreated and onResume and removed in onPause, so replies that arrive while the screen
 * is paused never reach onPacketReceived.
 */
public class FragmentTankSettings extends Fragment implements IUpdateUiListener {
    View mRoot;
    Bundle bundleTank;
    /**
     * Copied from the volume checkbox by tank_setting_validation and removeTank; the save path
     * sends it as the volume flag of the tank setting packet.
     */
    boolean isEnableVolume;
    EditText et_tank1_name, et_tank2_name;
    private CountDownTimer countDownTimer;
    /**
     * Set when Save is pressed. It picks the 15-second timeout in timerResponseDialog and makes an
     * expiring timer show the error toast, after which onFinish clears it. During the initial load
     * it is false, so the 4-second timer closes its dialog without a message.
     */
    private boolean isButtonClicked = false;
    /**
     * Rewritten by every timerResponseDialog call, so this starting value matters only until the
     * first call.
     */
    private long REQUEST_TIME_OUT = 4000;
    EditText et_tank1_vol, et_tank2_vol;
    Button btn_save;
    Button btn_tank_remove;
    private ProgressDialog progressDialogSettings;
    /**
     * Either 1 or 2, equal to the tank-count spinner position plus one; loaded from preferences
     * and changed only by that spinner's listener, including the switch back to one tank that the
     * remove button causes.
     */
    int noOfTanks = 1;
    /**
     * Filled by tank_setting_validation from the fields, or by removeTank from stored values,
     * right before the save writes them. The tank setting reply is compared with tank1Name and
     * tank1Volume, so they must still hold exactly what was sent when the reply arrives.
     */
    String tank1Name, tank2Name, tank1Volume, tank2Volume, configureSettingsExtra;
    CheckBox cb_tank_vol;
    Spinner sp_no_of_sensors;
    ArrayAdapter<String> arrayAdapter;
    Spinner spin_no_tanks;
    /**
     * True after the remove button until two tanks are chosen again. It sends validation down the
     * removeTank path, makes a matching reply clear the stored tank 2 values, and picks the
     * wording of the success toast.
     */
    private boolean isRemoved = false;
    RelativeLayout rel_lay_tank2_setting;
    /**
     * Mirror of the four seek bars in screen row order: value1 is the top row, labelled as the
     * highest sensor, and each lower row holds a lower level. Save builds sensorPostion from these
     * fields rather than from the bars, so every handler that moves a bar also writes its field.
     */
    private int discrete_sensor_value1 = 0, discrete_sensor_value2 = 0, discrete_sensor_value3 = 0, discrete_sensor_value4 = 0;
    /**
     * Sensor-count choices; adapter position 0 means 3 sensors and position 1 means 4, which the
     * restore code and the spinner listener both rely on.
     */
    String[] SPINNERLIST = {"3", "4"};
    /**
     * Current sensor count, which every seek bar handler and both index mappings switch on; save
     * refuses to send while it is 0.
     */
    private int quantity = 0;
    /**
     * Sensor levels joined by '-' from the lowest sensor up, so '25-50-75-100' puts 25 on the
     * bottom row and 100 on the top row. This value is the fallback when nothing is stored, and
     * save rebuilds it in the same order.
     */
    String sensorPostion = "25-50-75-100";
    /**
     * Device indices of the mode sensors, counted from the bottom. They are set from the radios at
     * save and from the configuration reply on load. The row-to-index rule is 4 minus the row
     * number for 3 sensors and 5 minus the row number otherwise, so the top row of four is index 4
     * and the bottom row of three is index 1.
     */
    int suctionSensor;
    int presenceSensor;

    /**
     * Cleared on each confirmed save and set by the matching reply branch of onPacketReceived;
     * success needs both to be true.
     */
    private boolean tankResult = false, sensorResult = false;
    /**
     * False only between restoring the stored sensor count and the spinner's next selection
     * callback, so that callback keeps the stored positions instead of loading defaults. Every
     * later selection resets the bars.
     */
    private boolean showDefault = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_tank_settings, container, false);
        for (TitleListner titleListner : AquasmartApplication.getInstance().getUIListeners(TitleListner.class)) {
            titleListner.onTitleChanged(getString(R.string.tanksettings));
        }
        bundleTank = getArguments();
        if (bundleTank != null) {
            configureSettingsExtra = bundleTank.getString(ConstantUtil.configureSettings);
        }
        return mRoot;
    }

    private TextView tv_save;
    private LinearLayout ll_sensor1, ll_sensor2, ll_sensor3, ll_sensor4;
    private TextView tv_sensor1_name, tv_sensor2_name, tv_sensor3_name, tv_sensor4_name;
    private TextView tv_sensor1, tv_sensor2, tv_sensor3, tv_sensor4;
    private DiscreteSeekBar discrete_sensor1, discrete_sensor2, discrete_sensor3, discrete_sensor4;
    RadioButton ch_sensor1, ch_sensor2, ch_sensor3, ch_sensor4;
    RadioButton ch_sensor1_presence, ch_sensor2_presence, ch_sensor3_presence, ch_sensor4_presence;
    TextView tv_reserve_water_level_sensors;
    TableRow tr_sensor1, tr_sensor2, tr_sensor3, tr_sensor4;

    /**
     * Looks up the sensor views from mRoot. onActivityCreated calls it before anything else
     * because show_seekBar, the stored-position loop, the reply handler and every sensor listener
     * use these fields. Rows 1 to 4 run from the top of the screen down, so row 1 carries the
     * highest sensor.
     */
    void sensor_init() {
        tv_save = mRoot.findViewById(R.id.tv_save);
        sp_no_of_sensors = mRoot.findViewById(R.id.sp_no_of_sensors);

        ll_sensor1 = mRoot.findViewById(R.id.ll_sensor1);
        ll_sensor2 = mRoot.findViewById(R.id.ll_sensor2);
        ll_sensor3 = mRoot.findViewById(R.id.ll_sensor3);
        ll_sensor4 = mRoot.findViewById(R.id.ll_sensor4);

        tv_sensor1_name = mRoot.findViewById(R.id.tv_sensor1_name);
        tv_sensor2_name = mRoot.findViewById(R.id.tv_sensor2_name);
        tv_sensor3_name = mRoot.findViewById(R.id.tv_sensor3_name);
        tv_sensor4_name = mRoot.findViewById(R.id.tv_sensor4_name);

        tv_sensor1 = mRoot.findViewById(R.id.tv_sensor1);
        tv_sensor2 = mRoot.findViewById(R.id.tv_sensor2);
        tv_sensor3 = mRoot.findViewById(R.id.tv_sensor3);
        tv_sensor4 = mRoot.findViewById(R.id.tv_sensor4);

        discrete_sensor1 = mRoot.findViewById(R.id.discrete_sensor1);
        discrete_sensor4 = mRoot.findViewById(R.id.discrete_sensor4);
        discrete_sensor3 = mRoot.findViewById(R.id.discrete_sensor3);
        discrete_sensor2 = mRoot.findViewById(R.id.discrete_sensor2);
        ch_sensor1 = mRoot.findViewById(R.id.checkbox_sensor1);
        ch_sensor2 = mRoot.findViewById(R.id.checkbox_sensor2);
        ch_sensor3 = mRoot.findViewById(R.id.checkbox_sensor3);
        ch_sensor4 = mRoot.findViewById(R.id.checkbox_sensor4);

        ch_sensor1_presence = mRoot.findViewById(R.id.checkbox_sensor1_presence);
        ch_sensor2_presence = mRoot.findViewById(R.id.checkbox_sensor2_presence);
        ch_sensor3_presence = mRoot.findViewById(R.id.checkbox_sensor3_presence);
        ch_sensor4_presence = mRoot.findViewById(R.id.checkbox_sensor4_presence);

        tv_reserve_water_level_sensors = mRoot.findViewById(R.id.tv_reserve_water_level_sensors);

        tr_sensor1 = mRoot.findViewById(R.id.tr_sensor1);
        tr_sensor2 = mRoot.findViewById(R.id.tr_sensor2);
        tr_sensor3 = mRoot.findViewById(R.id.tr_sensor3);
        tr_sensor4 = mRoot.findViewById(R.id.tr_sensor4);
    }

    /**
     * Shows the sensor position rows with default positions for the selected number of sensors.
     *
     * @param no_of_sensors number of sensors
     */
    void show_seekBar(int no_of_sensors) {
        switch (no_of_sensors) {
            case 2:
                tr_sensor1.setVisibility(View.VISIBLE);
                tr_sensor2.setVisibility(View.VISIBLE);
                tr_sensor3.setVisibility(View.GONE);
                tr_sensor4.setVisibility(View.GONE);

                ll_sensor1.setVisibility(View.VISIBLE);
                ll_sensor2.setVisibility(View.VISIBLE);
                ll_sensor3.setVisibility(View.GONE);
                ll_sensor4.setVisibility(View.GONE);

                // Labels count from the bottom, so row 1, which holds the highest level, is named
                // as the last sensor.
                tv_sensor1_name.setText("2nd");
                tv_sensor2_name.setText("1st");

                discrete_sensor1.setProgress(100);
                discrete_sensor2.setProgress(50);

                tv_sensor1.setText("100" + "%");
                tv_sensor2.setText("50" + "%");

                // The fields are set along with the bars because save reads the fields, not the
                // bars.
                discrete_sensor_value1 = 100;
                discrete_sensor_value2 = 50;
                discrete_sensor_value3 = 0;
                discrete_sensor_value4 = 0;

                ch_sensor1.setChecked(false);
                ch_sensor2.setChecked(false);
                ch_sensor3.setChecked(false);
                ch_sensor4.setChecked(false);

                ch_sensor1_presence.setChecked(false);
                ch_sensor2_presence.setChecked(false);
                ch_sensor3_presence.setChecked(false);
                ch_sensor4_presence.setChecked(false);
                break;

            case 3:
                tr_sensor1.setVisibility(View.VISIBLE);
                tr_sensor2.setVisibility(View.VISIBLE);
                tr_sensor3.setVisibility(View.VISIBLE);
                tr_sensor4.setVisibility(View.GONE);

                ll_sensor1.setVisibility(View.VISIBLE);
                ll_sensor2.setVisibility(View.VISIBLE);
                ll_sensor3.setVisibility(View.VISIBLE);
                ll_sensor4.setVisibility(View.GONE);

                // With three sensors the top row's radios are hidden and then disabled below, so
                // the top sensor can't be chosen for either mode; row 4's radios are hidden along
                // with its row.
                ch_sensor1.setVisibility(View.INVISIBLE);
                ch_sensor1_presence.setVisibility(View.INVISIBLE);
                ch_sensor4.setVisibility(View.INVISIBLE);
                ch_sensor4_presence.setVisibility(View.INVISIBLE);

                tv_sensor1_name.setText("3rd");
                tv_sensor2_name.setText("2nd");
                tv_sensor3_name.setText("1st");

                discrete_sensor1.setProgress(100);
                discrete_sensor2.setProgress(70);
                discrete_sensor3.setProgress(35);

                tv_sensor1.setText("100" + "%");
                tv_sensor2.setText("70" + "%");
                tv_sensor3.setText("35" + "%");

                // 100, 70 and 35 leave each row more than 5 below the one above, the gap every
                // seek bar handler maintains.
                discrete_sensor_value1 = 100;
                discrete_sensor_value2 = 70;
                discrete_sensor_value3 = 35;
                discrete_sensor_value4 = 0;

                // Changing the count clears both mode choices, so the user must pick a suction and
                // a presence sensor again before save accepts the form.
                ch_sensor1.setChecked(false);
                ch_sensor2.setChecked(false);
                ch_sensor3.setChecked(false);
                ch_sensor4.setChecked(false);
                ch_sensor1.setEnabled(false);

                ch_sensor1_presence.setChecked(false);
                ch_sensor2_presence.setChecked(false);
                ch_sensor3_presence.setChecked(false);
                ch_sensor4_presence.setChecked(false);
                ch_sensor1_presence.setEnabled(false);

                break;

            case 4:
                tr_sensor1.setVisibility(View.VISIBLE);
                tr_sensor2.setVisibility(View.VISIBLE);
                tr_sensor3.setVisibility(View.VISIBLE);
                tr_sensor4.setVisibility(View.VISIBLE);

                ll_sensor1.setVisibility(View.VISIBLE);
                ll_sensor2.setVisibility(View.VISIBLE);
                ll_sensor3.setVisibility(View.VISIBLE);
                ll_sensor4.setVisibility(View.VISIBLE);

                // Rows 3 and 4 may have been hidden by an earlier three-sensor layout or by the
                // configuration reply, so their radios are shown again; only row 1 stays hidden.
                ch_sensor3.setVisibility(View.VISIBLE);
                ch_sensor3_presence.setVisibility(View.VISIBLE);

                ch_sensor4.setVisibility(View.VISIBLE);
                ch_sensor4_presence.setVisibility(View.VISIBLE);

                ch_sensor1.setVisibility(View.INVISIBLE);
                ch_sensor1_presence.setVisibility(View.INVISIBLE);

                tv_sensor1_name.setText("4th");
                tv_sensor2_name.setText("3rd");
                tv_sensor3_name.setText("2nd");
                tv_sensor4_name.setText("1st");

                discrete_sensor1.setProgress(100);
                discrete_sensor2.setProgress(75);
                discrete_sensor3.setProgress(50);
                discrete_sensor4.setProgress(25);

                tv_sensor1.setText("100" + "%");
                tv_sensor2.setText("75" + "%");
                tv_sensor3.setText("50" + "%");
                tv_sensor4.setText("25" + "%");

                discrete_sensor_value1 = 100;
                discrete_sensor_value2 = 75;
                discrete_sensor_value3 = 50;
                discrete_sensor_value4 = 25;

                ch_sensor1.setChecked(false);
                ch_sensor2.setChecked(false);
                ch_sensor3.setChecked(false);
                ch_sensor4.setChecked(false);
                ch_sensor3.setEnabled(true);
                ch_sensor1.setEnabled(false);

                ch_sensor1_presence.setChecked(false);
                ch_sensor2_presence.setChecked(false);
                ch_sensor3_presence.setChecked(false);
                ch_sensor4_presence.setChecked(false);
                ch_sensor3_presence.setEnabled(true);
                ch_sensor1_presence.setEnabled(false);

                break;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sensor_init();
        // Asks the device for the current suction and presence sensors; the 8533 reply selects the
        // mode radios. No save is pending yet, so the progress dialog uses the 4-second timeout.
        // The listener is registered before the request so a quick reply is not lost.
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
        USBBroadcastReceiver.write(PacketsUrl.getSensorRerunConfiguration());
        timerResponseDialog();
        // These lookups must come before the stored names and volumes are written into the fields
        // below.
        et_tank1_name = mRoot.findViewById(R.id.et_tank1_name);
        et_tank2_name = mRoot.findViewById(R.id.et_tank2_name);
        et_tank1_vol = mRoot.findViewById(R.id.et_tank1_vol);
        et_tank2_vol = mRoot.findViewById(R.id.et_tank2_vol);
        btn_save = mRoot.findViewById(R.id.btn_save);
        rel_lay_tank2_setting = mRoot.findViewById(R.id.rel_lay_tank2_setting);
        btn_tank_remove = mRoot.findViewById(R.id.btn_tank_remove);
        cb_tank_vol = mRoot.findViewById(R.id.cb_tank_vol);
        spin_no_tanks = mRoot.findViewById(R.id.spin_no_tanks);
        spin_no_tanks.setEnabled(true);


        // getPosition below relies on the entries being exactly the text '3' and '4'.
        arrayAdapter = new ArrayAdapter<String>
                (getActivity(), android.R.layout.simple_dropdown_item_1line, SPINNERLIST);
        sp_no_of_sensors.setAdapter(arrayAdapter);

        // Names are trimmed before display; volumes are shown as stored and blanked further down
        // when they are zero.
        et_tank1_name.setText(AquaSmartPreference.getInstance(getActivity()).getTank1Name("").trim());
        et_tank2_name.setText(AquaSmartPreference.getInstance(getActivity()).getTank2Name("").trim());
        et_tank1_vol.setText(AquaSmartPreference.getInstance(getActivity()).getTank1Volume(""));
        et_tank2_vol.setText(AquaSmartPreference.getInstance(getActivity()).getTank2Volume(""));
        // Stored tank count, default '1'; it becomes the tank spinner's selection further down,
        // and Integer.parseInt requires it to be a number.
        noOfTanks = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getNoOfTank("1"));

        // Restores the sensor count, default 4. getPosition finds '3' at 0 and '4' at 1 and
        // returns -1 otherwise. Only a match selects that entry and sets showDefault false, so a
        // stored 4 keeps its stored positions when the spinner reports the selection; a value with
        // no entry leaves position 0, and the spinner's selection callback then loads the 3-sensor
        // defaults.
        quantity = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getEnd_Sensor("4"));
        try {
            int spinnerPosition = arrayAdapter.getPosition(String.valueOf(quantity));
            if (spinnerPosition == 0 || spinnerPosition == 1) {
                sp_no_of_sensors.setSelection(spinnerPosition);
                showDefault = false;
            }
        } catch (Exception e) {
            quantity = Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getEnd_Sensor("4"));
        }

        // Restores sensor levels. The loop reads the array from its end, so entry i lands on row
        // i+1: for '25-50-75-100', i=0 puts 100 on row 1, i=1 puts 75 on row 2, i=2 puts 50 on row
        // 3 and i=3 puts 25 on row 4. Each case shows the rows up to its own, so the last case run
        // leaves exactly as many rows visible as there are entries.
        sensorPostion = AquaSmartPreference.getInstance(getActivity()).getSensors_Position(sensorPostion);
        String[] sensorPositionArray = sensorPostion.split("-");
        if (sensorPositionArray != null && sensorPositionArray.length > 0) {
            for (int i = 0; i < sensorPositionArray.length; i++) {
                switch (i) {
                    case 0:
                        tr_sensor1.setVisibility(View.VISIBLE);
                        tr_sensor2.setVisibility(View.GONE);
                        tr_sensor3.setVisibility(View.GONE);
                        tr_sensor4.setVisibility(View.GONE);

                        ll_sensor1.setVisibility(View.VISIBLE);
                        ll_sensor2.setVisibility(View.GONE);
                        ll_sensor3.setVisibility(View.GONE);
                        ll_sensor4.setVisibility(View.GONE);


                        // The labels set in cases 0 and 1 are overwritten by case 2 or 3 whenever
                        // more entries follow.
                        tv_sensor1_name.setText("4th");

                        // Every entry goes through Integer.parseInt, so a stored level that isn't
                        // a whole number throws here.
                        discrete_sensor1.setProgress(Integer.parseInt(sensorPositionArray[sensorPositionArray.length - (i + 1)]));
                        tv_sensor1.setText(sensorPositionArray[sensorPositionArray.length - (i + 1)] + "%");
                        discrete_sensor_value1 = Integer.parseInt(sensorPositionArray[sensorPositionArray.length - (i + 1)]);
                        break;
                    case 1:
                        tr_sensor2.setVisibility(View.VISIBLE);
                        tr_sensor3.setVisibility(View.GONE);
                        tr_sensor4.setVisibility(View.GONE);

                        ll_sensor2.setVisibility(View.VISIBLE);
                        ll_sensor3.setVisibility(View.GONE);
                        ll_sensor4.setVisibility(View.GONE);


                        tv_sensor1_name.setText("4th");
                        tv_sensor2_name.setText("3rd");

                        discrete_sensor2.setProgress(Integer.parseInt(sensorPositionArray[sensorPositionArray.length - (i + 1)]));
                        tv_sensor2.setText(sensorPositionArray[sensorPositionArray.length - (i + 1)] + "%");
                        discrete_sensor_value2 = Integer.parseInt(sensorPositionArray[sensorPositionArray.length - (i + 1)]);

                        break;
                    case 2:

                        tr_sensor1.setVisibility(View.VISIBLE);
                        tr_sensor2.setVisibility(View.VISIBLE);
                        tr_sensor3.setVisibility(View.VISIBLE);
                        tr_sensor4.setVisibility(View.GONE);

                        ll_sensor1.setVisibility(View.VISIBLE);
                        ll_sensor2.setVisibility(View.VISIBLE);
                        ll_sensor3.setVisibility(View.VISIBLE);
                        ll_sensor4.setVisibility(View.GONE);

                        tv_sensor1_name.setText("3rd");
                        tv_sensor2_name.setText("2nd");
                        tv_sensor3_name.setText("1st");

                        discrete_sensor3.setProgress(Integer.parseInt(sensorPositionArray[sensorPositionArray.length - (i + 1)]));
                        tv_sensor3.setText(sensorPositionArray[sensorPositionArray.length - (i + 1)] + "%");
                        discrete_sensor_value3 = Integer.parseInt(sensorPositionArray[sensorPositionArray.length - (i + 1)]);

                        break;
                    case 3:

                        tr_sensor1.setVisibility(View.VISIBLE);
                        tr_sensor2.setVisibility(View.VISIBLE);
                        tr_sensor3.setVisibility(View.VISIBLE);
                        tr_sensor4.setVisibility(View.VISIBLE);

                        ll_sensor1.setVisibility(View.VISIBLE);
                        ll_sensor2.setVisibility(View.VISIBLE);
                        ll_sensor3.setVisibility(View.VISIBLE);
                        ll_sensor4.setVisibility(View.VISIBLE);

                        tv_sensor1_name.setText("4th");
                        tv_sensor2_name.setText("3rd");
                        tv_sensor3_name.setText("2nd");
                        tv_sensor4_name.setText("1st");

                        discrete_sensor4.setProgress(Integer.parseInt(sensorPositionArray[sensorPositionArray.length - (i + 1)]));
                        tv_sensor4.setText(sensorPositionArray[sensorPositionArray.length - (i + 1)] + "%");
                        discrete_sensor_value4 = Integer.parseInt(sensorPositionArray[sensorPositionArray.length - (i + 1)]);

                        break;
                }
            }
        }
        // Tank-count spinner from the TankNumbers array. The selection is count minus one, so a
        // stored '2' selects position 1 and the listener below then shows the tank 2 section.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.TankNumbers, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin_no_tanks.setAdapter(adapter);
        spin_no_tanks.setPopupBackgroundResource(R.color.white);
        spin_no_tanks.setSelection(noOfTanks - 1);
        spin_no_tanks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 hides tank 2 but keeps its text; validation checks the tank 2 fields
                // only when two tanks are set.
                if (position == 0) {
                    noOfTanks = 1;
                    rel_lay_tank2_setting.setVisibility(View.GONE);
                }
                // Choosing two tanks cancels a pending removal. The tank 2 fields are blanked when
                // the stored name is '0' or the stored volume is not positive, which is how a
                // confirmed removal leaves them, so those markers never appear as text.
                if (position == 1) {
                    noOfTanks = 2;
                    isRemoved = false;
                    rel_lay_tank2_setting.setVisibility(View.VISIBLE);
                    if ("0".equals(AquaSmartPreference.getInstance(getActivity()).getTank2Name(""))) {
                        et_tank2_name.setText("");
                    }

                    if (Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0")) <= 0) {
                        et_tank2_vol.setText("");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Every edit re-applies the no-suggestions input type to the tank 1 name field; the tank 2
        // watcher below does the same for its field.
        et_tank1_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                et_tank1_name.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                et_tank1_name.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
        });
        et_tank2_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                et_tank2_name.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                et_tank2_name.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
        });


        // Shows or hides both volume fields together and moves focus to tank 1 when they appear.
        // Only visibility changes here; the checkbox state itself is read at validation.
        cb_tank_vol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    et_tank2_vol.setVisibility(View.VISIBLE);
                    et_tank1_vol.setVisibility(View.VISIBLE);
                    et_tank1_vol.requestFocus();
                } else {
                    et_tank2_vol.setVisibility(View.GONE);
                    et_tank1_vol.setVisibility(View.GONE);
                }
            }
        });

        // Restores the checkbox from the stored tank 1 volume. Checking it fires the listener
        // above, which shows both fields; a stored volume of 0 leaves it unchecked and blanks the
        // tank 1 field rather than showing '0'. Integer.parseInt requires the stored volume to be
        // a number.
        if (Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank1Volume("0")) > 0) {
            cb_tank_vol.setChecked(true);
        } else {
            et_tank1_vol.setText("");
        }

        // Tank 2's field is blanked the same way when its stored volume is 0 or less.
        if (Integer.parseInt(AquaSmartPreference.getInstance(getActivity()).getTank2Volume("0")) <= 0) {
            et_tank2_vol.setText("");
        }

        // Remove only marks the removal, hides the section and switches the spinner to one tank,
        // whose callback sets noOfTanks to 1; nothing reaches the device until Save is confirmed.
        btn_tank_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRemoved = true;
                rel_lay_tank2_setting.setVisibility(View.GONE);
                spin_no_tanks.setSelection(0);
            }
        });

        // When showDefault is true the choice is parsed into quantity, the mode labels are shown,
        // and show_seekBar loads default levels and clears both mode groups. When it is false
        // quantity keeps the restored count.
        sp_no_of_sensors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item != null) {
                    if (showDefault) {
                        try {
                            quantity = Integer.parseInt(item.toString());
                            TextView tv_water_suction_mode = mRoot.findViewById(R.id.tv_water_suction_mode);
                            TextView tv_water_presence_mode = mRoot.findViewById(R.id.tv_water_presence_mode);
                            tv_water_suction_mode.setVisibility(View.VISIBLE);
                            tv_water_presence_mode.setVisibility(View.VISIBLE);
                            show_seekBar(quantity);
                        } catch (NumberFormatException e) {
                        }
                    }
                    // Either way showDefault ends true, so only the first callback after a
                    // restored count is skipped.
                    showDefault = true;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        // Save asks for confirmation first and does nothing more until OK is pressed.
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isButtonClicked = true;
                showConfirmation(getActivity(), getString(R.string.save_configuration_dialog),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        dialog.dismiss();
                                        // Both result flags start false for this attempt, so
                                        // success needs two matching replies after this point.
                                        tankResult = sensorResult = false;
                                        // Validation fills the tank fields or, when a removal is
                                        // pending, writes a one-tank packet through removeTank.
                                        // The checks below then require a sensor count and one
                                        // checked radio in each mode group before anything else is
                                        // sent.
                                        if (tank_setting_validation()) {

                                            if (quantity == 0) {
                                                Toast.makeText(getActivity(), "Please Specify No. of Sensors", Toast.LENGTH_SHORT).show();
                                                return;
                                            }

                                            if (!ch_sensor1.isChecked() && !ch_sensor2.isChecked() && !ch_sensor3.isChecked() && !ch_sensor4.isChecked()) {
                                                Toast.makeText(getActivity(), "Please Select Sensor for Water Suction Mode", Toast.LENGTH_SHORT).show();
                                                return;
                                            }

                                            if (!ch_sensor1_presence.isChecked() && !ch_sensor2_presence.isChecked() && !ch_sensor3_presence.isChecked() && !ch_sensor4_presence.isChecked()) {
                                                Toast.makeText(getActivity(), "Please Select Sensor for Water Presence Mode", Toast.LENGTH_SHORT).show();
                                                return;
                                            }

                                            // Builds the level string from the bottom row up, the
                                            // same order the load loop reads: four sensors at 100,
                                            // 75, 50 and 25 on rows 1 to 4 give '25-50-75-100',
                                            // and three at 100, 70, 35 give '35-70-100'. Any other
                                            // count keeps the loaded string.
                                            switch (quantity) {
                                                case 2:
                                                    sensorPostion = discrete_sensor_value2 + "-" + discrete_sensor_value1;
                                                    break;
                                                case 3:
                                                    sensorPostion = discrete_sensor_value3 + "-" + discrete_sensor_value2 + "-" + discrete_sensor_value1;
                                                    break;
                                                case 4:
                                                    sensorPostion = discrete_sensor_value4 + "-" + discrete_sensor_value3 + "-" + discrete_sensor_value2 + "-" + discrete_sensor_value1;
                                                    break;
                                            }

                                            // Converts the checked suction radio to a device index
                                            // counted from the bottom: with 3 sensors rows 1, 2, 3
                                            // give 3, 2, 1; otherwise rows 1 to 4 give 4, 3, 2, 1.
                                            // The first checked row in this order wins.
                                            if (ch_sensor1.isChecked()) {
                                                if (quantity == 3) {
                                                    suctionSensor = 3;
                                                } else {
                                                    suctionSensor = 4;
                                                }
                                            } else if (ch_sensor2.isChecked()) {
                                                if (quantity == 3) {
                                                    suctionSensor = 2;
                                                } else {
                                                    suctionSensor = 3;
                                                }
                                            } else if (ch_sensor3.isChecked()) {
                                                if (quantity == 3) {
                                                    suctionSensor = 1;
                                                } else {
                                                    suctionSensor = 2;
                                                }
                                            } else if (ch_sensor4.isChecked()) {
                                                if (quantity == 3) {
                                                    suctionSensor = 0;
                                                } else {
                                                    suctionSensor = 1;
                                                }
                                            }

                                            // Presence index, by the same rule as suction: with
                                            // four sensors, checking row 2 gives 3, and with three
                                            // sensors it gives 2.
                                            if (ch_sensor1_presence.isChecked()) {
                                                if (quantity == 3) {
                                                    presenceSensor = 3;
                                                } else {
                                                    presenceSensor = 4;
                                                }
                                            } else if (ch_sensor2_presence.isChecked()) {
                                                if (quantity == 3) {
                                                    presenceSensor = 2;
                                                } else {
                                                    presenceSensor = 3;
                                                }
                                            } else if (ch_sensor3_presence.isChecked()) {
                                                if (quantity == 3) {
                                                    presenceSensor = 1;
                                                } else {
                                                    presenceSensor = 2;
                                                }
                                            } else if (ch_sensor4_presence.isChecked()) {
                                                if (quantity == 3) {
                                                    presenceSensor = 0;
                                                } else {
                                                    presenceSensor = 1;
                                                }
                                            }
                                            // The timer starts before the writes, and because
                                            // isButtonClicked is set it waits 15 seconds and shows
                                            // the error toast if the replies haven't completed the
                                            // save by then.
                                            timerResponseDialog();

                                            // Tank setting packet: tank count, volume flag, both
                                            // tanks' names and volumes, then starting sensor '1',
                                            // the sensor count, '0' and the level string. The
                                            // reply check compares the echoed tank 1 name, volume,
                                            // starting sensor and count with these same values.
                                            USBBroadcastReceiver.write(PacketsUrl.SetTankSetting
                                                    (noOfTanks, isEnableVolume, tank1Name, tank1Volume, tank2Name, tank2Volume,
                                                            String.valueOf(1), String.valueOf(quantity), String.valueOf(0), sensorPostion));

                                            // Sensor configuration packet with the two indices;
                                            // its reply sets sensorResult when both come back
                                            // unchanged.
                                            USBBroadcastReceiver.write(PacketsUrl.setSensorRerunConfiguration(
                                                    String.valueOf(suctionSensor), String.valueOf(presenceSensor)));
                                        }
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });
            }
        });

        // The bars act only when a drag ends. Every handler snaps the value down to a multiple of
        // 5 with integer division, so 73 becomes 70, and then moves neighbouring bars so each row
        // stays at least 5 below the row above it.
        discrete_sensor1.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                // Row 1 is first capped at 100 for any sensor count.
                if (seekBar.getProgress() >= 100) {
                    tv_sensor1.setText(String.valueOf(100) + "%");
                    discrete_sensor_value1 = 100;
                    discrete_sensor1.setProgress(100);
                }

                switch (quantity) {
                    case 3:
                        // Three sensors: a top level of 10 or less resets the rows to 10, 5 and 0,
                        // the lowest levels that keep the 5-step gaps. A level at or below row 2
                        // keeps the new top and drags the lower rows down: with row 2 at 70 and
                        // row 3 at 65, dropping row 1 to 62 snaps to 60 and gives 55 and 50.
                        if (seekBar.getProgress() / 5 * 5 <= 10) {
                            Toast.makeText(getActivity(), "Can't set Sensor 3 less than 10%", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value1 = 10;
                            discrete_sensor1.setProgress(10);
                            tv_sensor1.setText(String.valueOf(10) + "%");

                            discrete_sensor_value2 = 5;
                            discrete_sensor2.setProgress(5);
                            tv_sensor2.setText(String.valueOf(5) + "%");

                            discrete_sensor_value3 = 0;
                            discrete_sensor3.setProgress(0);
                            tv_sensor3.setText(String.valueOf(0) + "%");
                        } else if (seekBar.getProgress() / 5 * 5 <= discrete_sensor_value2) {
                            Toast.makeText(getActivity(), "Sensor 3 should be greater than Sensor 2", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value1 = seekBar.getProgress() / 5 * 5;
                            tv_sensor1.setText(String.valueOf((seekBar.getProgress() / 5 * 5)) + "%");
                            discrete_sensor1.setProgress(seekBar.getProgress() / 5 * 5);

                            discrete_sensor_value2 = (seekBar.getProgress() / 5 * 5) - 5;
                            tv_sensor2.setText(String.valueOf((seekBar.getProgress() / 5 * 5) - 5) + "%");
                            discrete_sensor2.setProgress((seekBar.getProgress() / 5 * 5) - 5);

                            if (discrete_sensor_value2 <= discrete_sensor_value3) {
                                discrete_sensor_value3 = discrete_sensor_value2 - 5;
                                tv_sensor3.setText(String.valueOf(discrete_sensor_value2 - 5) + "%");
                                discrete_sensor3.setProgress(discrete_sensor_value2 - 5);
                            }
                        } else {
                            // Otherwise the snapped level is kept as is; the two checks below cap
                            // it at 100 again.
                            discrete_sensor_value1 = (seekBar.getProgress() / 5 * 5);
                            discrete_sensor1.setProgress(seekBar.getProgress() / 5 * 5);
                            tv_sensor1.setText(String.valueOf((seekBar.getProgress() / 5 * 5)) + "%");

                            if (seekBar.getProgress() >= 100) {
                                tv_sensor1.setText(String.valueOf(100) + "%");
                                discrete_sensor_value1 = 100;
                                discrete_sensor1.setProgress(100);
                            }

                            if (discrete_sensor_value1 >= 100) {
                                tv_sensor1.setText(String.valueOf(100) + "%");
                                discrete_sensor_value1 = 100;
                                discrete_sensor1.setProgress(100);
                            }
                        }
                        break;


                    case 4:
                        // Four sensors follow the same rule with a floor of 15, resetting to 15,
                        // 10, 5 and 0, and the drag-down cascades through rows 3 and 4: with rows
                        // 2 to 4 at 75, 50 and 25, dropping row 1 to 40 gives 35 for row 2 and 30
                        // for row 3, and leaves row 4 at 25.
                        if (seekBar.getProgress() / 5 * 5 <= 15) {
                            Toast.makeText(getActivity(), "Can't set Sensor 4 less than 15%", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value1 = 15;
                            discrete_sensor1.setProgress(15);
                            tv_sensor1.setText(String.valueOf(15) + "%");

                            discrete_sensor_value2 = 10;
                            discrete_sensor2.setProgress(10);
                            tv_sensor2.setText(String.valueOf(10) + "%");

                            discrete_sensor_value3 = 5;
                            discrete_sensor3.setProgress(5);
                            tv_sensor3.setText(String.valueOf(5) + "%");

                            discrete_sensor_value4 = 0;
                            discrete_sensor4.setProgress(0);
                            tv_sensor4.setText(String.valueOf(0) + "%");
                        } else if (seekBar.getProgress() / 5 * 5 <= discrete_sensor_value2) {
                            Toast.makeText(getActivity(), "Sensor 4 should be greater than Sensor 3", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value1 = seekBar.getProgress() / 5 * 5;
                            tv_sensor1.setText(String.valueOf((seekBar.getProgress() / 5 * 5)) + "%");
                            discrete_sensor1.setProgress(seekBar.getProgress() / 5 * 5);

                            discrete_sensor_value2 = (seekBar.getProgress() / 5 * 5) - 5;
                            tv_sensor2.setText(String.valueOf((seekBar.getProgress() / 5 * 5) - 5) + "%");
                            discrete_sensor2.setProgress((seekBar.getProgress() / 5 * 5) - 5);

                            if (discrete_sensor_value2 <= discrete_sensor_value3) {
                                discrete_sensor_value3 = discrete_sensor_value2 - 5;
                                tv_sensor3.setText(String.valueOf(discrete_sensor_value2 - 5) + "%");
                                discrete_sensor3.setProgress(discrete_sensor_value2 - 5);
                                if (discrete_sensor_value3 <= discrete_sensor_value4) {
                                    discrete_sensor_value4 = discrete_sensor_value3 - 5;
                                    tv_sensor4.setText(String.valueOf(discrete_sensor_value3 - 5) + "%");
                                    discrete_sensor4.setProgress(discrete_sensor_value3 - 5);
                                }
                            }
                        } else {
                            discrete_sensor_value1 = (seekBar.getProgress() / 5 * 5);
                            discrete_sensor1.setProgress(seekBar.getProgress() / 5 * 5);
                            tv_sensor1.setText(String.valueOf((seekBar.getProgress() / 5 * 5)) + "%");

                            if (seekBar.getProgress() >= 100) {
                                tv_sensor1.setText(String.valueOf(100) + "%");
                                discrete_sensor_value1 = 100;
                                discrete_sensor1.setProgress(100);
                            }

                            if (discrete_sensor_value1 >= 100) {
                                tv_sensor1.setText(String.valueOf(100) + "%");
                                discrete_sensor_value1 = 100;
                                discrete_sensor1.setProgress(100);
                            }
                        }
                        break;
                }
            }
        });


        discrete_sensor2.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                // Row 2 with three sensors: 5 or less resets rows 2 and 3 to 5 and 0; reaching row
                // 1 pulls it back to 5 below row 1; falling to row 3 pushes row 3 to 5 under it; a
                // raw 95 or more sets 95 and raises row 1 to 100. With row 1 at 80, dragging row 2
                // to 90 leaves it at 75.
                switch (quantity) {
                    case 3:
                        if (seekBar.getProgress() / 5 * 5 <= 5) {
                            Toast.makeText(getActivity(), "Can't set Sensor 2 less than 5%", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value2 = 5;
                            discrete_sensor2.setProgress(5);
                            tv_sensor2.setText(String.valueOf(5) + "%");
                            discrete_sensor_value3 = 0;
                            discrete_sensor3.setProgress(0);
                            tv_sensor3.setText(String.valueOf(0) + "%");
                        } else if (seekBar.getProgress() / 5 * 5 >= discrete_sensor_value1) {
                            Toast.makeText(getActivity(), "Sensor 2 should not be greater than Sensor 3", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value2 = discrete_sensor_value1 - 5;
                            tv_sensor2.setText(String.valueOf(discrete_sensor_value1 - 5) + "%");
                            discrete_sensor2.setProgress(discrete_sensor_value1 - 5);
                        } else if (seekBar.getProgress() / 5 * 5 <= discrete_sensor_value3) {
                            Toast.makeText(getActivity(), "Sensor 2 should be greater than Sensor 1", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value2 = seekBar.getProgress() / 5 * 5;
                            tv_sensor2.setText(String.valueOf((seekBar.getProgress() / 5 * 5)) + "%");
                            discrete_sensor2.setProgress(seekBar.getProgress() / 5 * 5);
                            discrete_sensor_value3 = (seekBar.getProgress() / 5 * 5) - 5;
                            tv_sensor3.setText(String.valueOf((seekBar.getProgress() / 5 * 5) - 5) + "%");
                            discrete_sensor3.setProgress((seekBar.getProgress() / 5 * 5) - 5);
                        } else if (seekBar.getProgress() >= 95) {
                            Toast.makeText(getActivity(), "Can't set Sensor 2 greater than 95%", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value2 = 95;
                            tv_sensor2.setText(String.valueOf(95) + "%");
                            discrete_sensor2.setProgress(95);

                            discrete_sensor_value1 = 100;
                            tv_sensor1.setText(String.valueOf(100) + "%");
                            discrete_sensor1.setProgress(100);
                        } else {
                            tv_sensor2.setText(String.valueOf((seekBar.getProgress() / 5 * 5)) + "%");
                            discrete_sensor_value2 = seekBar.getProgress() / 5 * 5;
                            discrete_sensor2.setProgress(seekBar.getProgress() / 5 * 5);
                        }
                        break;
                    case 4:
                        // With four sensors row 2 has a floor of 10 that resets rows 2 to 4 to 10,
                        // 5 and 0, and pushing row 3 down may push row 4 as well: with rows 3 and
                        // 4 at 50 and 45, dropping row 2 to 50 gives 45 for row 3 and 40 for row
                        // 4.
                        if (seekBar.getProgress() / 5 * 5 <= 10) {
                            Toast.makeText(getActivity(), "Can't set Sensor 3 less than 10%", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value2 = 10;
                            discrete_sensor2.setProgress(10);
                            tv_sensor2.setText(String.valueOf(10) + "%");
                            discrete_sensor_value3 = 5;
                            discrete_sensor3.setProgress(5);
                            tv_sensor3.setText(String.valueOf(5) + "%");
                            discrete_sensor_value4 = 0;
                            discrete_sensor4.setProgress(0);
                            tv_sensor4.setText(String.valueOf(0) + "%");
                        } else if (seekBar.getProgress() / 5 * 5 >= discrete_sensor_value1) {
                            Toast.makeText(getActivity(), "Sensor 3 should not be greater than Sensor 4", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value2 = discrete_sensor_value1 - 5;
                            tv_sensor2.setText(String.valueOf(discrete_sensor_value1 - 5) + "%");
                            discrete_sensor2.setProgress(discrete_sensor_value1 - 5);
                        } else if (seekBar.getProgress() / 5 * 5 <= discrete_sensor_value3) {
                            Toast.makeText(getActivity(), "Sensor 3 should be greater than Sensor 2", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value2 = seekBar.getProgress() / 5 * 5;
                            tv_sensor2.setText(String.valueOf((seekBar.getProgress() / 5 * 5)) + "%");
                            discrete_sensor2.setProgress(seekBar.getProgress() / 5 * 5);
                            discrete_sensor_value3 = (seekBar.getProgress() / 5 * 5) - 5;
                            tv_sensor3.setText(String.valueOf((seekBar.getProgress() / 5 * 5) - 5) + "%");
                            discrete_sensor3.setProgress((seekBar.getProgress() / 5 * 5) - 5);
                            if (discrete_sensor_value3 <= discrete_sensor_value4) {
                                discrete_sensor_value4 = discrete_sensor_value3 - 5;
                                tv_sensor4.setText(String.valueOf(discrete_sensor_value3 - 5) + "%");
                                discrete_sensor4.setProgress(discrete_sensor_value3 - 5);
                            }
                        } else if (seekBar.getProgress() >= 95) {
                            Toast.makeText(getActivity(), "Can't set Sensor 3 greater than 95%", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value2 = 95;
                            tv_sensor2.setText(String.valueOf(95) + "%");
                            discrete_sensor2.setProgress(95);

                            discrete_sensor_value1 = 100;
                            tv_sensor1.setText(String.valueOf(100) + "%");
                            discrete_sensor1.setProgress(100);
                        } else {
                            tv_sensor2.setText(String.valueOf((seekBar.getProgress() / 5 * 5)) + "%");
                            discrete_sensor_value2 = seekBar.getProgress() / 5 * 5;
                            discrete_sensor2.setProgress(seekBar.getProgress() / 5 * 5);
                        }
                        break;
                }
            }
        });

        discrete_sensor3.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                // Row 3 is the bottom row for three sensors: 0 or less stays 0, reaching row 2
                // pulls it to 5 below row 2, and a raw 90 or more sets rows 3, 2 and 1 to 90, 95
                // and 100.
                switch (quantity) {
                    case 3:
                        if (seekBar.getProgress() / 5 * 5 <= 0) {
                            discrete_sensor_value3 = 0;
                            discrete_sensor3.setProgress(0);
                            tv_sensor3.setText(String.valueOf(0) + "%");
                        } else if (seekBar.getProgress() / 5 * 5 >= discrete_sensor_value2) {
                            Toast.makeText(getActivity(), "Sensor 1 should not be greater than Sensor 2", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value3 = discrete_sensor_value2 - 5;
                            tv_sensor3.setText(String.valueOf(discrete_sensor_value2 - 5) + "%");
                            discrete_sensor3.setProgress(discrete_sensor_value2 - 5);
                        } else if (seekBar.getProgress() >= 90) {
                            Toast.makeText(getActivity(), "Can't set sensor 1 greater than 90%", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value3 = 90;
                            tv_sensor3.setText(String.valueOf(90) + "%");
                            discrete_sensor3.setProgress(90);

                            discrete_sensor_value2 = 95;
                            tv_sensor2.setText(String.valueOf(95) + "%");
                            discrete_sensor2.setProgress(95);

                            discrete_sensor_value1 = 100;
                            tv_sensor1.setText(String.valueOf(100) + "%");
                            discrete_sensor1.setProgress(100);

                        } else {
                            tv_sensor3.setText(String.valueOf((seekBar.getProgress() / 5 * 5)) + "%");
                            discrete_sensor_value3 = seekBar.getProgress() / 5 * 5;
                            discrete_sensor3.setProgress(seekBar.getProgress() / 5 * 5);
                        }
                        break;

                    case 4:
                        // With four sensors row 3 has a floor of 5 that also resets row 4 to 0,
                        // and dropping it onto row 4 pushes row 4 down: with row 4 at 30, dropping
                        // row 3 to 32 snaps to 30 and moves row 4 to 25.
                        if (seekBar.getProgress() / 5 * 5 <= 5) {
                            Toast.makeText(getActivity(), "Can't set Sensor 2 less than 5%", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value3 = 5;
                            discrete_sensor3.setProgress(5);
                            tv_sensor3.setText(String.valueOf(5) + "%");
                            discrete_sensor_value4 = 0;
                            discrete_sensor4.setProgress(0);
                            tv_sensor4.setText(String.valueOf(0) + "%");
                        } else if (seekBar.getProgress() / 5 * 5 >= discrete_sensor_value2) {
                            Toast.makeText(getActivity(), "Sensor 2 should not be greater than Sensor 3", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value3 = discrete_sensor_value2 - 5;
                            tv_sensor3.setText(String.valueOf(discrete_sensor_value2 - 5) + "%");
                            discrete_sensor3.setProgress(discrete_sensor_value2 - 5);
                        } else if (seekBar.getProgress() / 5 * 5 <= discrete_sensor_value4) {
                            Toast.makeText(getActivity(), "Sensor 2 should  be greater than Sensor 1", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value3 = seekBar.getProgress() / 5 * 5;
                            tv_sensor3.setText(String.valueOf((seekBar.getProgress() / 5 * 5)) + "%");
                            discrete_sensor3.setProgress(seekBar.getProgress() / 5 * 5);
                            discrete_sensor_value4 = (seekBar.getProgress() / 5 * 5) - 5;
                            tv_sensor4.setText(String.valueOf((seekBar.getProgress() / 5 * 5) - 5) + "%");
                            discrete_sensor4.setProgress((seekBar.getProgress() / 5 * 5) - 5);
                        } else if (seekBar.getProgress() >= 90) {
                            Toast.makeText(getActivity(), "Can't set Sensor 2 greater than 90%", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value3 = 90;
                            tv_sensor3.setText(String.valueOf(90) + "%");
                            discrete_sensor3.setProgress(90);

                            discrete_sensor_value2 = 95;
                            tv_sensor2.setText(String.valueOf(95) + "%");
                            discrete_sensor2.setProgress(95);

                            discrete_sensor_value1 = 100;
                            tv_sensor1.setText(String.valueOf(100) + "%");
                            discrete_sensor1.setProgress(100);

                        } else {
                            tv_sensor3.setText(String.valueOf((seekBar.getProgress() / 5 * 5)) + "%");
                            discrete_sensor_value3 = seekBar.getProgress() / 5 * 5;
                            discrete_sensor3.setProgress(seekBar.getProgress() / 5 * 5);
                        }
                        break;

                }
            }
        });
        discrete_sensor4.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                // Row 4 exists only with four sensors, so other counts are ignored. It can't go
                // below 0 or reach row 3, and a raw 85 or more sets all four rows to 85, 90, 95
                // and 100.
                switch (quantity) {
                    case 4:
                        if (seekBar.getProgress() / 5 * 5 <= 0) {
                            discrete_sensor_value4 = 0;
                            discrete_sensor4.setProgress(0);
                            tv_sensor4.setText(String.valueOf(0) + "%");
                        } else if (seekBar.getProgress() / 5 * 5 >= discrete_sensor_value3) {
                            Toast.makeText(getActivity(), "Sensor 1 should not be greater than Sensor 2", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value4 = discrete_sensor_value3 - 5;
                            discrete_sensor4.setProgress(discrete_sensor_value3 - 5);
                            tv_sensor4.setText(String.valueOf(discrete_sensor_value3 - 5) + "%");
                        } else if (seekBar.getProgress() >= 85) {
                            Toast.makeText(getActivity(), "Can't set Sensor 1 greater than 85%", Toast.LENGTH_SHORT).show();
                            discrete_sensor_value4 = 85;
                            discrete_sensor4.setProgress(85);
                            tv_sensor4.setText(String.valueOf(85) + "%");

                            discrete_sensor_value3 = 90;
                            discrete_sensor3.setProgress(90);
                            tv_sensor3.setText(String.valueOf(90) + "%");

                            discrete_sensor_value2 = 95;
                            tv_sensor2.setText(String.valueOf(95) + "%");
                            discrete_sensor2.setProgress(95);

                            discrete_sensor_value1 = 100;
                            tv_sensor1.setText(String.valueOf(100) + "%");
                            discrete_sensor1.setProgress(100);

                        } else {
                            tv_sensor4.setText(String.valueOf((seekBar.getProgress() / 5 * 5)) + "%");
                            discrete_sensor_value4 = seekBar.getProgress() / 5 * 5;
                            discrete_sensor4.setProgress(seekBar.getProgress() / 5 * 5);
                        }
                        break;
                }
            }
        });

        // The suction radios sit in separate table rows, so each click unchecks the other three by
        // hand to keep at most one checked; save and the index mapping depend on that.
        ch_sensor1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ch_sensor2.setChecked(false);
                ch_sensor3.setChecked(false);
                ch_sensor4.setChecked(false);
                switch (quantity) {
                    case 3:
                        break;
                    case 4:
                        break;
                }

            }
        });
        ch_sensor2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ch_sensor1.setChecked(false);
                ch_sensor3.setChecked(false);
                ch_sensor4.setChecked(false);
                switch (quantity) {
                    case 3:
                        break;
                    case 4:
                        break;
                }

            }
        });
        ch_sensor3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ch_sensor1.setChecked(false);
                ch_sensor2.setChecked(false);
                ch_sensor4.setChecked(false);
                switch (quantity) {
                    case 3:
                        break;
                    case 4:
                        break;
                }

            }
        });
        ch_sensor4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ch_sensor1.setChecked(false);
                ch_sensor2.setChecked(false);
                ch_sensor3.setChecked(false);
                switch (quantity) {
                    case 3:
                        break;
                    case 4:
                        break;
                }

            }
        });


        // Presence radios form a second group kept exclusive the same way and independent of the
        // suction choice, so one sensor may serve both modes.
        ch_sensor1_presence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ch_sensor2_presence.setChecked(false);
                ch_sensor3_presence.setChecked(false);
                ch_sensor4_presence.setChecked(false);
                switch (quantity) {
                    case 3:
                        break;
                    case 4:
                        break;
                }

            }
        });
        ch_sensor2_presence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ch_sensor1_presence.setChecked(false);
                ch_sensor3_presence.setChecked(false);
                ch_sensor4_presence.setChecked(false);
                switch (quantity) {
                    case 3:
                        break;
                    case 4:
                        break;
                }

            }
        });
        ch_sensor3_presence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ch_sensor1_presence.setChecked(false);
                ch_sensor2_presence.setChecked(false);
                ch_sensor4_presence.setChecked(false);
                switch (quantity) {
                    case 3:
                        break;
                    case 4:
                        break;
                }

            }
        });
        ch_sensor4_presence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ch_sensor1_presence.setChecked(false);
                ch_sensor2_presence.setChecked(false);
                ch_sensor3_presence.setChecked(false);
                switch (quantity) {
                    case 3:
                        break;
                    case 4:
                        break;
                }

            }
        });

        tv_reserve_water_level_sensors.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables returns left, top, right and bottom in that order, hence
                // index 2.
                final int DRAWABLE_RIGHT = 2;

                // A touch on the right-hand drawable opens the info popup
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The view needs a right-hand drawable because its width is read on each
                    // press. Returning true consumes only presses on the drawable; all others pass
                    // through.
                    if (event.getRawX() >= (tv_reserve_water_level_sensors.getRight() - tv_reserve_water_level_sensors.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        showModeInfoPopup();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Shows the reserve water level info text in a one-button dialog. None of the callbacks act,
     * so closing it changes no state on this screen.
     */
    void showModeInfoPopup() {

        String title = getString(R.string.infoReserveWaterleveltitle);
        String msg = getString(R.string.infoReserveWaterLevel);

        CustomDialog.getInstance().showDialogInfoOk(getActivity(), title, msg, "Ok", new AquasmartDialogListener() {
            @Override
            public void onButtonOneClick() {

            }

            @Override
            public void onButtonTwoClick() {

            }

            @Override
            public void onButtonThreeClick(String pass) {

            }
        });
    }


    /**
     * Returns true when the save may go on. With a removal pending it always returns true after
     * removeTank has written its packet. Otherwise it copies the four fields and the volume
     * checkbox into the tank fields and rejects an empty tank 1 name, and for two tanks an empty
     * or duplicate tank 2 name.
     */
    boolean tank_setting_validation() {
        if (isRemoved) {
            removeTank();
        } else {
            tank1Name = ((EditText) mRoot.findViewById(R.id.et_tank1_name)).getText().toString();
            tank1Volume = ((EditText) mRoot.findViewById(R.id.et_tank1_vol)).getText().toString();
            tank2Name = ((EditText) mRoot.findViewById(R.id.et_tank2_name)).getText().toString();
            tank2Volume = ((EditText) mRoot.findViewById(R.id.et_tank2_vol)).getText().toString();

            isRemoved = false;

            isEnableVolume = ((CheckBox) mRoot.findViewById(R.id.cb_tank_vol)).isChecked();

            if (tank1Name.trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter the name of tank", Toast.LENGTH_SHORT).show();
                return false;
            }

            if (noOfTanks == 2) {
                if (tank2Name.trim().length() == 0) {
                    Toast.makeText(getActivity(), "Please enter name of tank", Toast.LENGTH_SHORT).show();
                    return false;
                }
                // Names are compared trimmed and ignoring case, so 'Main' and ' main ' count as
                // the same tank.
                if (tank1Name.trim().equalsIgnoreCase(tank2Name.trim())) {
                    Toast.makeText(getActivity(), "Please enter unique name of tanks", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            // With volumes on, tank 1, and for two tanks tank 2 as well, must be a non-zero whole
            // number; Integer.parseInt throws on text such as '1.5', and '00' counts as 0.
            if (isEnableVolume) {
                if (tank1Volume.trim().length() == 0 || Integer.parseInt(tank1Volume) == 0) {
                    Toast.makeText(getActivity(), "Please enter the volume greater than 0 of tank", Toast.LENGTH_SHORT).show();
                    return false;
                }
                if (noOfTanks == 2) {
                    if (tank1Volume.trim().length() == 0 || tank2Volume.trim().length() == 0 || Integer.parseInt(tank1Volume) == 0 || Integer.parseInt(tank2Volume) == 0) {
                        Toast.makeText(getActivity(), "Please enter the volume greater than 0 of tank", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            } else {
                // With volumes off the stored volumes become '0' at once, before any reply, and
                // '0' is what gets sent and later compared with the echoed volume.
                AquaSmartPreference.getInstance(getActivity()).setTank2Volume("0");
                AquaSmartPreference.getInstance(getActivity()).setTank1Volume("0");
                tank1Volume = 0 + "";
                tank2Volume = 0 + "";
                isEnableVolume = ((CheckBox) mRoot.findViewById(R.id.cb_tank_vol)).isChecked();
            }
            isRemoved = false;
        }
        return true;
    }

    /**
     * Sends a one-tank setting built from the stored tank 1 name and volume, so edits to tank 1 on
     * this screen are not part of the removal. With volumes off, the volume goes out as "0" and
     * tank 2's stored volume is set to "0". The tank 2 fields are cleared at once; the stored tank
     * 2 values change only when the 8501 reply arrives.
     */
    private void removeTank() {
        // Falls back to 'Tank1' when no name is stored.
        tank1Name = AquaSmartPreference.getInstance(getActivity()).getTank1Name("Tank1");
        tank1Volume = AquaSmartPreference.getInstance(getActivity()).getTank1Volume("");

        isEnableVolume = ((CheckBox) mRoot.findViewById(R.id.cb_tank_vol)).isChecked();
        if (!isEnableVolume) {
            AquaSmartPreference.getInstance(getActivity()).setTank2Volume("0");
            tank1Volume = "0";
        }
        // Sends one tank with empty tank 2 name and volume, plus the current sensor count, suction
        // index and level string.
        USBBroadcastReceiver.write(PacketsUrl.SetTankSetting(1, true, tank1Name, tank1Volume,
                "", "", String.valueOf(1), String.valueOf(quantity), String.valueOf(suctionSensor), sensorPostion));

        et_tank2_name.setText("");
        et_tank2_vol.setText("");
    }

    @Override
    public void onPacketReceived(String packets) {
        final String cmd = Util.getJsonDataByField("cmd", packets);
        final String data = Util.getJsonDataByField("data", packets);
        JSONObject dataJson = null;

        if (cmd.equalsIgnoreCase(CommandUtil.cmd_set_tank_pump_setting)) {
            try {
                dataJson = new JSONObject(data);
                // A reply counts only if the name, volume, starting sensor and count match what
                // this screen sent, compared case-insensitively (the name trimmed, as the device
                // echoes it space-filled). A volume sent as "" or "0" must
                // come back the same way. Non-matching replies are ignored and the timer keeps
                // running.
                if (dataJson.getString("03").trim().equalsIgnoreCase(tank1Name.trim())
                        && dataJson.getString("04").equalsIgnoreCase(tank1Volume)
                        && dataJson.getString("07").equalsIgnoreCase("1")
                        && dataJson.getString("08").equalsIgnoreCase(String.valueOf(quantity))) {
                    // Marks the configuration done, stores the raw packet and copies its fields
                    // into preferences through setTankSettingData. This happens on the first
                    // matching reply even if the sensor reply later fails to match.
                    tankResult = true;
                    AquaSmartPreference.getInstance(getActivity()).setSettingConfiguration(true);
                    AquaSmartPreference.getInstance(getActivity()).setTankConfigurePacket(packets, getActivity());
                    setTankSettingData(data);
                    // Replies are read on one thread, so only the later of the two sees both.
                    final boolean bothMatched = sensorResult;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The other reply may already have closed the screen.
                            if (!isAdded()) return;
                            // A confirmed removal stores '0' for tank 2's name and volume, the
                            // markers the tank-count spinner checks before blanking its fields.
                            if (isRemoved) {
                                AquaSmartPreference.getInstance(getActivity()).setTank2Name("0");
                                AquaSmartPreference.getInstance(getActivity()).setTank2Volume("0");
                                et_tank2_name.setText("");
                                et_tank2_vol.setText("");
                            }
                            // The save succeeds only once the 8532 reply has matched too; until
                            // then the screen stays open and the timer reports a failure.
                            if (!bothMatched) return;
                            Toast.makeText(getActivity(), isRemoved ? "Tank removed successfully" : "Tank configured successfully",
                                    Toast.LENGTH_SHORT).show();

                            // Requests fresh tank and sensor settings and leaves the screen;
                            // onDestroyView then cancels the timer and closes the progress dialog,
                            // which this branch leaves running.
                            USBBroadcastReceiver.write(PacketsUrl.getTankPumpSetting());
                            USBBroadcastReceiver.write(PacketsUrl.getSensorRerunConfiguration());
                            getFragmentManager().popBackStack();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_set_sensor_rerun_configuration)) {
            try {
                // Field 01 of the echoed data is the suction index and 02 the presence index.
                dataJson = new JSONObject(data);
                // sensorResult records whether the echoed suction (01) and presence (02) indices
                // match. The screen closes only when the 8501 reply has matched too; otherwise the
                // timer reports the failure.
                if (String.valueOf(suctionSensor).equalsIgnoreCase(dataJson.getString("01"))
                        && String.valueOf(presenceSensor).equalsIgnoreCase(dataJson.getString("02"))) {
                    sensorResult = true;
                    Logger.d("FragmentTankSettings ", "Configure sensor rerun setting : Success");
                }
                // Read after the update above; when the tank reply matched first, this is where
                // both flags are seen true.
                final boolean bothMatched = sensorResult && tankResult;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded() || !bothMatched) return;
                        // Cancelling the timer first keeps its onFinish from showing the error
                        // toast after the success toast.
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        progressDialogSettings.dismiss();
                        Toast.makeText(getActivity(), isRemoved ? "Tank removed successfully" : "Tank Settings configured successfully",
                                Toast.LENGTH_SHORT).show();

                        USBBroadcastReceiver.write(PacketsUrl.getTankPumpSetting());
                        USBBroadcastReceiver.write(PacketsUrl.getSensorRerunConfiguration());
                        getFragmentManager().popBackStack();
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_get_sensor_rerun_configuration)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reply to getSensorRerunConfiguration: 01 is the suction index and 02 the
                        // presence index, both counted from the bottom. Integer.parseInt requires
                        // both to be whole numbers.
                        JSONObject dataJson = new JSONObject(data);
                        suctionSensor = Integer.parseInt(dataJson.getString("01"));
                        presenceSensor = Integer.parseInt(dataJson.getString("02"));

                        TextView tv_water_suction_mode = mRoot.findViewById(R.id.tv_water_suction_mode);
                        TextView tv_water_presence_mode = mRoot.findViewById(R.id.tv_water_presence_mode);
                        tv_water_suction_mode.setVisibility(View.VISIBLE);
                        tv_water_presence_mode.setVisibility(View.VISIBLE);

                        // Turns the suction index back into a radio, the inverse of the save
                        // mapping: with 3 sensors 1, 2, 3 check rows 3, 2, 1; otherwise 1 to 4
                        // check rows 4 to 1. Any other index, and 4 with three sensors, leaves all
                        // four unchecked. Every case that sets visibility hides the top row's
                        // radio.
                        switch (suctionSensor) {
                            default:
                                ch_sensor1.setChecked(false);
                                ch_sensor2.setChecked(false);
                                ch_sensor3.setChecked(false);
                                ch_sensor4.setChecked(false);
                                switch (quantity) {
                                    case 3:
                                        break;
                                }
                                break;
                            case 1:
                                switch (quantity) {
                                    case 3:
                                        ch_sensor1.setChecked(false);
                                        ch_sensor2.setChecked(false);
                                        ch_sensor3.setChecked(true);
                                        ch_sensor4.setChecked(false);
                                        ch_sensor3.setVisibility(View.VISIBLE);
                                        ch_sensor4.setVisibility(View.INVISIBLE);
                                        ch_sensor1.setVisibility(View.INVISIBLE);
                                        break;
                                    default:
                                        ch_sensor1.setVisibility(View.INVISIBLE);
                                        ch_sensor3.setVisibility(View.VISIBLE);
                                        ch_sensor4.setVisibility(View.VISIBLE);
                                        ch_sensor1.setChecked(false);
                                        ch_sensor2.setChecked(false);
                                        ch_sensor3.setChecked(false);
                                        ch_sensor4.setChecked(true);
                                        break;
                                }
                                break;
                            case 2:
                                switch (quantity) {
                                    case 3:
                                        ch_sensor1.setChecked(false);
                                        ch_sensor2.setChecked(true);
                                        ch_sensor3.setChecked(false);
                                        ch_sensor4.setChecked(false);
                                        ch_sensor1.setVisibility(View.INVISIBLE);
                                        ch_sensor4.setVisibility(View.INVISIBLE);
                                        break;
                                    default:
                                        ch_sensor3.setVisibility(View.VISIBLE);
                                        ch_sensor4.setVisibility(View.VISIBLE);
                                        ch_sensor1.setVisibility(View.INVISIBLE);
                                        ch_sensor1.setChecked(false);
                                        ch_sensor2.setChecked(false);
                                        ch_sensor3.setChecked(true);
                                        ch_sensor4.setChecked(false);
                                        break;
                                }
                                break;
                            case 3:
                                switch (quantity) {
                                    case 3:
                                        ch_sensor1.setChecked(true);
                                        ch_sensor2.setChecked(false);
                                        ch_sensor3.setChecked(false);
                                        ch_sensor4.setChecked(false);
                                        ch_sensor1.setVisibility(View.INVISIBLE);
                                        ch_sensor4.setVisibility(View.INVISIBLE);
                                        break;
                                    default:
                                        ch_sensor3.setVisibility(View.VISIBLE);
                                        ch_sensor4.setVisibility(View.VISIBLE);
                                        ch_sensor1.setVisibility(View.INVISIBLE);
                                        ch_sensor1.setChecked(false);
                                        ch_sensor2.setChecked(true);
                                        ch_sensor3.setChecked(false);
                                        ch_sensor4.setChecked(false);
                                        break;
                                }
                                break;
                            case 4:
                                switch (quantity) {
                                    case 3:
                                        ch_sensor1.setChecked(false);
                                        ch_sensor2.setChecked(false);
                                        ch_sensor3.setChecked(false);
                                        ch_sensor4.setChecked(false);
                                        ch_sensor1.setVisibility(View.INVISIBLE);
                                        ch_sensor4.setVisibility(View.INVISIBLE);
                                        break;
                                    default:
                                        ch_sensor3.setVisibility(View.VISIBLE);
                                        ch_sensor4.setVisibility(View.VISIBLE);
                                        ch_sensor1.setVisibility(View.INVISIBLE);
                                        ch_sensor1.setChecked(true);
                                        ch_sensor2.setChecked(false);
                                        ch_sensor3.setChecked(false);
                                        ch_sensor4.setChecked(false);
                                        break;
                                }
                                break;
                        }

                        // The presence index uses the same mapping: with four sensors, 2 checks
                        // row 3. Any index outside 1 to 4, or 4 with three sensors, leaves the
                        // group unchecked.
                        switch (presenceSensor) {
                            case 1:
                                switch (quantity) {
                                    case 3:
                                        ch_sensor1_presence.setChecked(false);
                                        ch_sensor2_presence.setChecked(false);
                                        ch_sensor3_presence.setChecked(true);
                                        ch_sensor4_presence.setChecked(false);
                                        ch_sensor4_presence.setVisibility(View.INVISIBLE);
                                        ch_sensor1_presence.setVisibility(View.INVISIBLE);
                                        break;
                                    default:
                                        ch_sensor3_presence.setVisibility(View.VISIBLE);
                                        ch_sensor4_presence.setVisibility(View.VISIBLE);
                                        ch_sensor1_presence.setVisibility(View.INVISIBLE);
                                        ch_sensor1_presence.setChecked(false);
                                        ch_sensor2_presence.setChecked(false);
                                        ch_sensor3_presence.setChecked(false);
                                        ch_sensor4_presence.setChecked(true);
                                        break;
                                }
                                break;
                            case 2:
                                switch (quantity) {
                                    case 3:
                                        ch_sensor1_presence.setChecked(false);
                                        ch_sensor2_presence.setChecked(true);
                                        ch_sensor3_presence.setChecked(false);
                                        ch_sensor4_presence.setChecked(false);
                                        ch_sensor3_presence.setVisibility(View.VISIBLE);
                                        ch_sensor4_presence.setVisibility(View.INVISIBLE);
                                        ch_sensor1_presence.setVisibility(View.INVISIBLE);
                                        break;
                                    default:
                                        ch_sensor3_presence.setVisibility(View.VISIBLE);
                                        ch_sensor4_presence.setVisibility(View.VISIBLE);
                                        ch_sensor1_presence.setVisibility(View.INVISIBLE);
                                        ch_sensor1_presence.setChecked(false);
                                        ch_sensor2_presence.setChecked(false);
                                        ch_sensor3_presence.setChecked(true);
                                        ch_sensor4_presence.setChecked(false);
                                        break;
                                }
                                break;
                            case 3:
                                switch (quantity) {
                                    case 3:
                                        ch_sensor1_presence.setChecked(true);
                                        ch_sensor2_presence.setChecked(false);
                                        ch_sensor3_presence.setChecked(false);
                                        ch_sensor4_presence.setChecked(false);
                                        ch_sensor3_presence.setEnabled(true);
                                        ch_sensor3_presence.setVisibility(View.VISIBLE);
                                        ch_sensor4_presence.setVisibility(View.INVISIBLE);
                                        ch_sensor1_presence.setVisibility(View.INVISIBLE);
                                        break;
                                    default:
                                        ch_sensor3_presence.setVisibility(View.VISIBLE);
                                        ch_sensor4_presence.setVisibility(View.VISIBLE);
                                        ch_sensor1_presence.setVisibility(View.INVISIBLE);
                                        ch_sensor1_presence.setChecked(false);
                                        ch_sensor2_presence.setChecked(true);
                                        ch_sensor3_presence.setChecked(false);
                                        ch_sensor4_presence.setChecked(false);
                                        break;
                                }
                                break;
                            case 4:
                                switch (quantity) {
                                    case 3:
                                        ch_sensor1_presence.setChecked(false);
                                        ch_sensor2_presence.setChecked(false);
                                        ch_sensor3_presence.setChecked(false);
                                        ch_sensor4_presence.setChecked(false);
                                        ch_sensor3_presence.setVisibility(View.VISIBLE);
                                        ch_sensor4_presence.setVisibility(View.INVISIBLE);
                                        ch_sensor1_presence.setVisibility(View.INVISIBLE);
                                        break;
                                    default:
                                        ch_sensor3_presence.setVisibility(View.VISIBLE);
                                        ch_sensor4_presence.setVisibility(View.VISIBLE);
                                        ch_sensor1_presence.setVisibility(View.INVISIBLE);
                                        ch_sensor1_presence.setChecked(true);
                                        ch_sensor2_presence.setChecked(false);
                                        ch_sensor3_presence.setChecked(false);
                                        ch_sensor4_presence.setChecked(false);
                                        break;
                                }
                                break;
                            default:
                                switch (quantity) {
                                    case 3:
                                        ch_sensor1_presence.setChecked(false);
                                        ch_sensor2_presence.setChecked(false);
                                        ch_sensor3_presence.setChecked(false);
                                        ch_sensor4_presence.setChecked(false);
                                        ch_sensor4_presence.setVisibility(View.INVISIBLE);
                                        ch_sensor1_presence.setVisibility(View.INVISIBLE);
                                        break;
                                    default:
                                        ch_sensor4_presence.setVisibility(View.VISIBLE);
                                        ch_sensor1_presence.setVisibility(View.INVISIBLE);
                                        ch_sensor1_presence.setChecked(false);
                                        ch_sensor2_presence.setChecked(false);
                                        ch_sensor3_presence.setChecked(false);
                                        ch_sensor4_presence.setChecked(false);
                                        break;
                                }
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        // The title is set again on return, since another screen may have changed it.
        super.onResume();
        for (TitleListner titleListner : AquasmartApplication.getInstance().getUIListeners(TitleListner.class)) {
            titleListner.onTitleChanged(getString(R.string.tanksettings));
        }

//        Enable TANK 1 name's cursor at end
        et_tank1_name.setSelection(et_tank1_name.getText().length());

//        Enable TANK 1 volume's cursor at end
        et_tank1_vol.setSelection(et_tank1_vol.getText().length());
        // Paired with the removal in onPause. Replies that arrive while paused are missed, and no
        // request is sent again here.
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops reply delivery once the screen is paused, which includes leaving through
        // popBackStack.
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);
    }

    /**
     * Copies a tank setting reply into preferences: the count is set to '1' first, then tank 1
     * name and volume from 03 and 04, and the starting sensor, sensor count and level string from
     * 07, 08 and 10. A missing tank 1 or sensor key throws, and the outer catch only logs it,
     * leaving the keys read so far stored.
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

            // The count is raised to '2' only when both tank 2 keys are present; if one is
            // missing, getString throws and the count stays '1', though a tank 2 name already read
            // stays stored.
            try {
//                12 Tank 2 name
//                13 Tank 2 volume

                AquaSmartPreference.getInstance(getActivity()).setTank2Name(reader.getString("12"));
                AquaSmartPreference.getInstance(getActivity()).setTank2Volume(reader.getString("13"));

                AquaSmartPreference.getInstance(getActivity()).setNoOfTank("2");
            } catch (Exception e) {
                Logger.d("", "In AquaSmartSharePreference : " + e.toString());
            }

        } catch (Exception e) {
            Logger.d("", "In AquaSmartSharePreference : " + e.toString());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (progressDialogSettings != null) {
            progressDialogSettings.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each call makes a fresh dialog; the field always holds the latest one.
     */
    private void showProgressDialog() {
        progressDialogSettings = new ProgressDialog(getActivity());
        progressDialogSettings.setMessage("Please Wait...");
        progressDialogSettings.show();
        // Because it is not cancelable, back-press does not close it; the timer's onFinish, the
        // 8532 reply or onDestroyView dismisses it.
        progressDialogSettings.setCancelable(false);
    }

    /**
     * Shows the progress dialog and starts a countdown: 4 seconds for the load request, 15 seconds
     * once Save has been pressed. Only the matching sensor reply and onDestroyView stop it early.
     * When it expires it closes the dialog and, after a save, clears isButtonClicked and shows the
     * error toast.
     */
    private void timerResponseDialog() {
        showProgressDialog();
        if (isButtonClicked) {
            REQUEST_TIME_OUT = 15000;
        } else {
            REQUEST_TIME_OUT = 4000;
        }
        countDownTimer = new CountDownTimer(REQUEST_TIME_OUT, 1000) {
            // Logs the whole seconds left once a second; a 15000 ms timer counts down toward 0.
            public void onTick(long millisUntilFinished) {
                Logger.d("", "seconds remaining: " + millisUntilFinished / 1000);
            }

            public void onFinish() {
                Logger.d("", "Finish progress bar!");
                // Skipped when the fragment is detached, since getActivity then returns null and
                // the field keeps its old timer.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialogSettings != null) {
                                progressDialogSettings.dismiss();
                            }
                            if (isButtonClicked) {
                                isButtonClicked = false;
                                Toast.makeText(getActivity(), getString(R.string.somethingWentWrong), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    countDownTimer = null;
                }
            }
        }.start();
    }

    /**
     * Builds a plain OK/Cancel dialog. The same listener serves both buttons and receives
     * BUTTON_POSITIVE or BUTTON_NEGATIVE as which.
     */
    public void showConfirmation(Context context, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton("OK", okListener).setNegativeButton("Cancel", okListener).create().show();
    }
}
