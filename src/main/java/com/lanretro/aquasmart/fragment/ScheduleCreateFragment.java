/*
 * Lets the user create a new tank schedule or edit an existing one, sends it to the device over
 * USB and waits for the device's reply. onCreateView builds the form and reads the arguments to
 * pick a mode. ID "1" is edit mode, which fills the form from one schedule's JSON; ID "2" is
 * create mode. Both modes carry the list of existing schedules. onClick turns the pickers into
 * minutes since midnight and builds a day string such as "135". It checks for overlaps, starts a
 * 15-second timeout and writes the request. While resumed the fragment receives packets, and
 * updateUI matches the save reply through the static sendReqCmd, shows the result, asks for the
 * schedule list again and pops back.
 */
package com.lanretro.aquasmart.fragment;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.listener.TitleListner;
import com.lanretro.aquasmart.model.MultiJsonModel;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.JsonUtil;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as its own save-button, radio-group and packet listener. The packet callback is registered
 * only between onResume and onPause.
 */
public class ScheduleCreateFragment extends Fragment implements IUpdateUiListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {


    static String json = "";
    /**
     * Mode flag read from the arguments: "1" means edit and "2" means create. Any other value, or
     * no arguments at all, matches neither, so saving takes the create path with no overlap check.
     */
    String iD;
    /**
     * Existing schedules. Each entry's data map holds the start in "05" and the end in "06" as
     * minutes since midnight, and onClick compares the new times against them.
     */
    ArrayList<MultiJsonModel> arrayList;
    private View mRoot;
    /**
     * Mirrors the exception check box through its listener and is sent as "1" or "0".
     */
    private boolean isCheckedException;
    private boolean isEditSchedule;
    /**
     * All times are minutes since midnight. startTimeEdit and endTimeEdit keep the edited
     * schedule's original times so the overlap check can skip that entry. startTimeCreate and
     * endTimeCreate are overwritten for each existing entry during that check.
     */
    private int startTime = 0, endTime = 0, startTimeCreate = 0, endTimeCreate = 0, startTimeEdit = 0, endTimeEdit = 0, dayCreate = 0;
    /**
     * Taken from keys "02" and "03" of the edited schedule and sent back unchanged in the edit
     * request.
     */
    private String editScheduleId, editScheduleState;
    private ProgressDialog progressDialogSchedule;
    private CountDownTimer countDownTimer;
    /**
     * Command of the request that is waiting for a reply, or empty when none is waiting. Because
     * it is static, every instance of this fragment shares it. A save reply is acted on only when
     * it matches, and the value is cleared on the reply or on timeout.
     */
    private static String sendReqCmd = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_shedule_create, null);
        // Reset each time the view is built; only the ID "1" branch below turns it on.
        isEditSchedule = false;
        RadioGroup radioSchedule = mRoot.findViewById(R.id.radio_schedule);
        // The listener is registered before rb_daily is checked, so that check fires
        // onCheckedChanged and turns on all seven day toggles as the default.
        radioSchedule.setOnCheckedChangeListener(this);

        ((RadioButton) mRoot.findViewById(R.id.rb_daily)).setChecked(true);
        ((CheckBox) mRoot.findViewById(R.id.cb_exception)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This listener is the only thing that updates the flag, so the setChecked call
                // made when an edit is loaded also sets it.
                isCheckedException = isChecked;
            }
        });

        TimePicker startTimePicker = mRoot.findViewById(R.id.start_picker);
        TimePicker endTimePicker = mRoot.findViewById(R.id.end_picker);
        // The default form shows 04:00 to 23:00 in 24-hour view, which is 240 to 1380 minutes.
        startTimePicker.setIs24HourView(true);
        endTimePicker.setIs24HourView(true);
        startTimePicker.setCurrentHour(4);
        startTimePicker.setCurrentMinute(0);
        endTimePicker.setCurrentHour(23);
        endTimePicker.setCurrentMinute(0);
        // Keeps the picker's inner fields from taking focus, so values are changed by scrolling
        // rather than typed.
        startTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        endTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        mRoot.findViewById(R.id.btn_save).setOnClickListener(this);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            // The arguments must carry an ID string; a bundle without one throws here on trim.
            iD = (bundle.getString(ConstantUtil.ID)).trim();
            // In edit mode DATA is one schedule's JSON and COMPLETEDATA is the full list. Loading
            // runs after rb_daily was checked, so the stored days replace the all-days default.
            if ("1".equals(iD)) {
                String json = bundle.getString(ConstantUtil.DATA);
                isEditSchedule = true;
                arrayList = bundle.getParcelableArrayList(ConstantUtil.COMPLETEDATA);
                setAllFieldForEdit(json);
                // Notifies every registered title listener so the host shows the edit heading.
                for (TitleListner titleListner : AquasmartApplication.getInstance().getUIListeners(TitleListner.class)) {
                    titleListner.onTitleChanged(getString(R.string.editschedules));
                }
            } else if ("2".equals(iD)) {
                arrayList = bundle.getParcelableArrayList(ConstantUtil.DATA);
                for (TitleListner titleListner : AquasmartApplication.getInstance().getUIListeners(TitleListner.class)) {
                    titleListner.onTitleChanged(getString(R.string.createschedules));
                }
            }
        } else {
            // With no arguments only the title is set; iD stays null and arrayList stays unset.
            for (TitleListner titleListner : AquasmartApplication.getInstance().getUIListeners(TitleListner.class)) {
                titleListner.onTitleChanged(getString(R.string.createschedules));
            }
        }

        return mRoot;
    }

    private void getAllFieldForCreate(String json) {

        try {
            MultiJsonModel multiJsonModel = (MultiJsonModel) JsonUtil.toModel(json, MultiJsonModel.class);
            startTimeCreate = Integer.parseInt(multiJsonModel.getData().get("05")) / 60;
            endTimeCreate = Integer.parseInt(multiJsonModel.getData().get("05")) % 60;
            dayCreate = Integer.parseInt(multiJsonModel.getData().get("07"));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Fills the form from one schedule's JSON. Keys "05" and "06" are minutes since midnight and
     * are split into hour and minute, so "390" becomes 6:30 and "1380" becomes 23:00. A parse
     * error or a missing key is printed and stops the filling at that point, leaving the remaining
     * fields at their defaults.
     */
    private void setAllFieldForEdit(String json) {
        try {

            MultiJsonModel multiJsonModel = (MultiJsonModel) JsonUtil.toModel(json, MultiJsonModel.class);
            editScheduleId = multiJsonModel.getData().get("02");
            editScheduleState = multiJsonModel.getData().get("03");
            // Kept so onClick can recognise this schedule in the list and skip it.
            startTimeEdit = Integer.parseInt(multiJsonModel.getData().get("05"));
            endTimeEdit = Integer.parseInt(multiJsonModel.getData().get("06"));
            // setHour and setMinute exist from API 23; older versions use setCurrentHour and
            // setCurrentMinute instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                assert multiJsonModel != null;
                ((TimePicker) mRoot.findViewById(R.id.start_picker)).setHour(Integer.parseInt(multiJsonModel.getData().get("05")) / 60);
                ((TimePicker) mRoot.findViewById(R.id.start_picker)).setMinute(Integer.parseInt(multiJsonModel.getData().get("05")) % 60);
                ((TimePicker) mRoot.findViewById(R.id.end_picker)).setHour(Integer.parseInt(multiJsonModel.getData().get("06")) / 60);
                ((TimePicker) mRoot.findViewById(R.id.end_picker)).setMinute(Integer.parseInt(multiJsonModel.getData().get("06")) % 60);
            } else {
                assert multiJsonModel != null;
                ((TimePicker) mRoot.findViewById(R.id.start_picker)).setCurrentHour(Integer.parseInt(multiJsonModel.getData().get("05")) / 60);
                ((TimePicker) mRoot.findViewById(R.id.start_picker)).setCurrentMinute(Integer.parseInt(multiJsonModel.getData().get("05")) % 60);
                ((TimePicker) mRoot.findViewById(R.id.end_picker)).setCurrentHour(Integer.parseInt(multiJsonModel.getData().get("06")) / 60);
                ((TimePicker) mRoot.findViewById(R.id.end_picker)).setCurrentMinute(Integer.parseInt(multiJsonModel.getData().get("06")) % 60);
            }
            ((CheckBox) mRoot.findViewById(R.id.cb_exception)).setChecked(multiJsonModel.getData().get("04").equalsIgnoreCase("1"));
            // Key "07" is the day string, for example "135" for Monday, Wednesday and Friday.
            setDaysByDateString(multiJsonModel.getData().get("07"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears all seven toggles, then checks one toggle per digit, from "1" for Monday to "7" for
     * Sunday. Other characters are ignored and repeated digits change nothing, so "1357" checks
     * Monday, Wednesday, Friday and Sunday.
     */
    private void setDaysByDateString(String s) {
        char[] dayArr = s.toCharArray();
        ((ToggleButton) mRoot.findViewById(R.id.tb_mon)).setChecked(false);
        ((ToggleButton) mRoot.findViewById(R.id.tb_tue)).setChecked(false);
        ((ToggleButton) mRoot.findViewById(R.id.tb_wed)).setChecked(false);
        ((ToggleButton) mRoot.findViewById(R.id.tb_thu)).setChecked(false);
        ((ToggleButton) mRoot.findViewById(R.id.tb_fri)).setChecked(false);
        ((ToggleButton) mRoot.findViewById(R.id.tb_sat)).setChecked(false);
        ((ToggleButton) mRoot.findViewById(R.id.tb_sun)).setChecked(false);
        for (char c : dayArr) {
            switch (c) {
                case '1':
                    ((ToggleButton) mRoot.findViewById(R.id.tb_mon)).setChecked(true);
                    break;
                case '2':
                    ((ToggleButton) mRoot.findViewById(R.id.tb_tue)).setChecked(true);
                    break;
                case '3':
                    ((ToggleButton) mRoot.findViewById(R.id.tb_wed)).setChecked(true);
                    break;
                case '4':
                    ((ToggleButton) mRoot.findViewById(R.id.tb_thu)).setChecked(true);
                    break;
                case '5':
                    ((ToggleButton) mRoot.findViewById(R.id.tb_fri)).setChecked(true);
                    break;
                case '6':
                    ((ToggleButton) mRoot.findViewById(R.id.tb_sat)).setChecked(true);
                    break;
                case '7':
                    ((ToggleButton) mRoot.findViewById(R.id.tb_sun)).setChecked(true);
                    break;
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the title update from onCreateView so the heading is restored whenever the
        // fragment comes back to the front.
        if ("1".equals(iD)) {
            for (TitleListner titleListner : AquasmartApplication.getInstance().getUIListeners(TitleListner.class)) {
                titleListner.onTitleChanged(getString(R.string.editschedules));
            }
        } else if ("2".equals(iD)) {
            for (TitleListner titleListner : AquasmartApplication.getInstance().getUIListeners(TitleListner.class)) {
                titleListner.onTitleChanged(getString(R.string.createschedules));
            }
        }
        // Packets reach this fragment only while it is resumed; onPause removes it again.
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);
    }

    @Override
    public void onPacketReceived(String packets) {
        // Extracts the command field from the raw JSON packet and passes it on with the packet.
        String cmd = Util.getJsonDataByField("cmd", packets);
        updateUI(cmd, packets);
    }

    /**
     * Handles two kinds of packet. One is an acknowledgement with an empty cmd, which carries an
     * error code. The other is the reply to a save request. Other commands are ignored.
     */
    private void updateUI(String cmd, String packets) {
        final String data = Util.getJsonDataByField("data", packets);
        // If received packet is acknowledgement packet
        if (cmd.equalsIgnoreCase("")) {
            // Codes "19", "20" and "21" each show their own failure toast; other codes show
            // nothing. Toasts are posted with runOnUiThread so they appear on the main thread
            // whatever thread delivered the packet.
            final String err = Util.getJsonDataByField("err", packets);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (err) {
                        case "19":
                            Toast.makeText(getActivity(), "Schedule cannot be created/Enabled", Toast.LENGTH_SHORT).show();
                            break;
                        case "20":
                            Toast.makeText(getActivity(), "Schedule cannot be disabled", Toast.LENGTH_SHORT).show();
                            break;
                        case "21":
                            Toast.makeText(getActivity(), "Schedule cannot be deleted", Toast.LENGTH_SHORT).show();
                            break;

                    }
                }
            });

            // An acknowledgement never falls through to the save-reply handling.
            return;
        }

        // Check if packet is the response to the schedule save request
        if (cmd.equalsIgnoreCase(CommandUtil.cmd_create_or_save_schedule)) {
            // Drops a save reply when none of our saves is waiting, for example after the timeout
            // has cleared sendReqCmd.
            if (!sendReqCmd.equalsIgnoreCase(cmd)) {
                return;
            }
            // Cleared at once so a repeated reply is not handled twice.
            sendReqCmd = "";

            try {
                JSONObject reader = new JSONObject(data);
                // Key "03" of the reply's data is the result code checked below.
                final String res = reader.getString("03");
                // The value of "02" is not used, but a reply without it throws. That skips the
                // toast, the list refresh and the back-stack pop.
                reader.getString("02");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Result "1" confirms the save, with wording chosen by mode, and "2"
                            // is reported as disabled. Either result asks the device for the
                            // schedule list again. Any other code shows no toast but still stops
                            // the timer and hides the loader.
                            switch (res) {
                                case "1":
                                    if ("1".equals(iD)) {
                                        Toast.makeText(getActivity(), "Schedule is Successfully edited", Toast.LENGTH_SHORT).show();
                                        USBBroadcastReceiver.write(PacketsUrl.getTankSchedulerList());

                                    } else if ("2".equals(iD)) {
                                        Toast.makeText(getActivity(), "Schedule is Successfully Created", Toast.LENGTH_SHORT).show();
                                        USBBroadcastReceiver.write(PacketsUrl.getTankSchedulerList());

                                    }
                                    break;

                                case "2":
                                    Toast.makeText(getActivity(), "Schedule is Successfully disabled", Toast.LENGTH_SHORT).show();
                                    USBBroadcastReceiver.write(PacketsUrl.getTankSchedulerList());
                                    break;
                            }
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                                countDownTimer = null;
                            }
                            Util.hideLoader();
                        }
                    });
                    // Returns to the previous screen right after posting the runnable, without
                    // waiting for it to run.
                    getFragmentManager().popBackStack();
                }
            } catch (Exception e) {
                // A malformed reply is only logged. The timer keeps running, so the timeout still
                // ends the wait.
                Logger.d(getClass().getName(), "In : " + getClass().getName() + e.toString());
            }
        }

    }

    /**
     * Validates the form and sends the save request. Times are hour*60+minute, so 6:30 gives 390.
     * Checks run in order: at least one day, end after start, then no overlap with the existing
     * list. The first failure shows a toast and sends nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                startTime = ((TimePicker) mRoot.findViewById(R.id.start_picker)).getCurrentHour() * 60 +
                        ((TimePicker) mRoot.findViewById(R.id.start_picker)).getCurrentMinute();
                endTime = (((TimePicker) mRoot.findViewById(R.id.end_picker)).getCurrentHour() * 60) +
                        ((TimePicker) mRoot.findViewById(R.id.end_picker)).getCurrentMinute();
                String scheduleDays = getStatusOfAllButtonComponent();
                // An empty day string means no toggle is on.
                if (scheduleDays.length() == 0) {
                    Toast.makeText(getActivity(), "Please select days", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Equal times are rejected as well, and a schedule cannot run past midnight: 22:00
                // to 01:00 gives 1320 and 60 and fails here.
                if (startTime >= endTime) {
                    endTime = 0;
                    Toast.makeText(getActivity(), "End time must be greater than Start Time", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Create mode checks each existing [start, end) range. The new schedule overlaps
                // when its start lies inside that range, or when it starts earlier and ends after
                // the existing start. For an existing 360-600, a new 300-400 is rejected because
                // it ends after 360. A new 600-700 starts at the existing end and is allowed.
                if ("2".equals(iD)) {
                    for (MultiJsonModel multiJsonModel : arrayList) {
                        HashMap<String, String> data = multiJsonModel.getData();
                        // Both values are parsed for each entry; a missing or non-numeric key
                        // throws out of onClick.
                        startTimeCreate = Integer.parseInt(data.get("05"));
                        endTimeCreate = Integer.parseInt(data.get("06"));
                        if ((startTime >= startTimeCreate) && (startTime < endTimeCreate)) {
                            Toast.makeText(getActivity(), "Schedule Overlaps, Please delete or edit the existing schedule", Toast.LENGTH_SHORT).show();
                            return;
                        } else if ((startTime >= startTimeCreate) || (endTime <= startTimeCreate)) {
                        } else {
                            Toast.makeText(getActivity(), "Schedule Overlaps, Please delete or edit the existing schedule", Toast.LENGTH_SHORT).show();
                            return;
                        }

                    }
                }

                // Edit mode uses the same overlap rule but skips entries whose start and end equal
                // the loaded schedule's original times, so the schedule is not compared with
                // itself. Any other entry with exactly those times is skipped as well.
                if (isEditSchedule) {
                    startTime = ((TimePicker) mRoot.findViewById(R.id.start_picker)).getCurrentHour() * 60 +
                            ((TimePicker) mRoot.findViewById(R.id.start_picker)).getCurrentMinute();
                    endTime = (((TimePicker) mRoot.findViewById(R.id.end_picker)).getCurrentHour() * 60) +
                            ((TimePicker) mRoot.findViewById(R.id.end_picker)).getCurrentMinute();
                    for (MultiJsonModel multiJsonModel : arrayList) {
                        HashMap<String, String> data = multiJsonModel.getData();
                        startTimeCreate = Integer.parseInt(data.get("05"));
                        endTimeCreate = Integer.parseInt(data.get("06"));
                        // Skip the schedule that is being edited
                        if ((startTimeCreate == startTimeEdit) && (endTimeCreate == endTimeEdit)) {
                        } else {
                            if ((startTime >= startTimeCreate) && (startTime < endTimeCreate)) {
                                Toast.makeText(getActivity(), "Schedule Overlaps, Please delete or edit the existing schedule", Toast.LENGTH_SHORT).show();
                                return;
                            } else if ((startTime < startTimeCreate) && (endTime > startTimeCreate)) {
                                Toast.makeText(getActivity(), "Schedule Overlaps, Please delete or edit the existing schedule", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                    // The timer is started and the pending command recorded before the write, so
                    // even a fast reply is matched.
                    timerResponseDialog();
                    sendReqCmd = CommandUtil.cmd_create_or_save_schedule;
                    // Edit sends the loaded id and state; the create branch below sends an empty
                    // id and "1" in those places.
                    USBBroadcastReceiver.write(PacketsUrl.createOrSaveSchedule("1", editScheduleId, editScheduleState, isCheckedException ? "1" : "0", startTime + "", endTime + "", scheduleDays));

                } else {
                    timerResponseDialog();
                    sendReqCmd = CommandUtil.cmd_create_or_save_schedule;
                    USBBroadcastReceiver.write(PacketsUrl.createOrSaveSchedule("1", "", "1", isCheckedException ? "1" : "0", startTime + "", endTime + "", scheduleDays));
                }

                break;
        }
    }

    /**
     * Builds the day string in fixed Monday-to-Sunday order, one digit per checked toggle, the
     * reverse of setDaysByDateString. Monday, Wednesday and Friday give "135"; nothing checked
     * gives an empty string.
     */
    private String getStatusOfAllButtonComponent() {
        String res = "";
        if (((ToggleButton) mRoot.findViewById(R.id.tb_mon)).isChecked()) {
            res = res + "1";
        }
        if (((ToggleButton) mRoot.findViewById(R.id.tb_tue)).isChecked()) {
            res = res + "2";
        }
        if (((ToggleButton) mRoot.findViewById(R.id.tb_wed)).isChecked()) {
            res = res + "3";
        }
        if (((ToggleButton) mRoot.findViewById(R.id.tb_thu)).isChecked()) {
            res = res + "4";
        }
        if (((ToggleButton) mRoot.findViewById(R.id.tb_fri)).isChecked()) {
            res = res + "5";
        }
        if (((ToggleButton) mRoot.findViewById(R.id.tb_sat)).isChecked()) {
            res = res + "6";
        }
        if (((ToggleButton) mRoot.findViewById(R.id.tb_sun)).isChecked()) {
            res = res + "7";
        }
        return res;
    }

    /**
     * Checks all seven days and makes the weekend toggles clickable again after setWeekDays locked
     * them.
     */
    private void setDailyDays() {
        mRoot.findViewById(R.id.tb_sat).setClickable(true);
        mRoot.findViewById(R.id.tb_sun).setClickable(true);

        ((ToggleButton) mRoot.findViewById(R.id.tb_mon)).setChecked(true);
        ((ToggleButton) mRoot.findViewById(R.id.tb_tue)).setChecked(true);
        ((ToggleButton) mRoot.findViewById(R.id.tb_wed)).setChecked(true);
        ((ToggleButton) mRoot.findViewById(R.id.tb_thu)).setChecked(true);
        ((ToggleButton) mRoot.findViewById(R.id.tb_fri)).setChecked(true);
        ((ToggleButton) mRoot.findViewById(R.id.tb_sat)).setChecked(true);
        ((ToggleButton) mRoot.findViewById(R.id.tb_sun)).setChecked(true);
    }

    /**
     * Checks Monday to Friday, clears the weekend and locks those two toggles so they cannot be
     * turned back on while this option is selected.
     */
    private void setWeekDays() {

        ((ToggleButton) mRoot.findViewById(R.id.tb_mon)).setChecked(true);
        ((ToggleButton) mRoot.findViewById(R.id.tb_tue)).setChecked(true);
        ((ToggleButton) mRoot.findViewById(R.id.tb_wed)).setChecked(true);
        ((ToggleButton) mRoot.findViewById(R.id.tb_thu)).setChecked(true);
        ((ToggleButton) mRoot.findViewById(R.id.tb_fri)).setChecked(true);
        ((ToggleButton) mRoot.findViewById(R.id.tb_sat)).setChecked(false);
        ((ToggleButton) mRoot.findViewById(R.id.tb_sun)).setChecked(false);

        mRoot.findViewById(R.id.tb_sat).setClickable(false);
        mRoot.findViewById(R.id.tb_sun).setClickable(false);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int selectedId = group.getCheckedRadioButtonId();
        RadioButton radioButton = mRoot.findViewById(selectedId);
        // The choice depends on the selected button's label. Exactly "Daily", ignoring case,
        // selects every day, and any other label selects the weekdays.
        if (radioButton.getText().toString().equalsIgnoreCase("Daily")) {
            setDailyDays();
        } else
            setWeekDays();
    }

    /**
     * Shows the loader and starts a 15-second timer that ticks once a second. If no matching reply
     * arrives first, onFinish clears the pending command, hides the loader and shows an error. A
     * reply or onDestroyView cancels the timer.
     */
    private void timerResponseDialog() {

        Util.showLoader(getActivity());

        countDownTimer = new CountDownTimer(15 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                Logger.d("", "seconds remaining: " + millisUntilFinished / 1000);
            }

            public void onFinish() {
                Logger.d("", "Finish progress bar!");
                // The save has failed, so a late reply no longer counts as its answer.
                sendReqCmd = "";

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Util.hideLoader();
                            Toast.makeText(getActivity(), getString(R.string.somethingWentWrong), Toast.LENGTH_LONG).show();
                        }
                    });

                    // The field is cleared only when the fragment still has an activity.
                    countDownTimer = null;
                }
            }
        }.start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling here stops a later timeout from posting a toast after the view is gone. The
        // loader is then hidden and its instance released.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        Util.hideLoader();
        Util.removeInstanceLoader();
    }



}
