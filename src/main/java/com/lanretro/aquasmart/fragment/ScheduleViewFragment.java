/*
 * Shows the tank's list of schedules and lets the user create, edit, delete or switch them on and
 * off over the USB link. Each time the fragment resumes, it registers with the application as an
 * IUpdateUiListener, asks the device for the list and shows a loader for up to four seconds.
 * Replies come back through onPacketReceived, which either redraws the list through setJsonArray,
 * reacts to an error code, or handles a status reply to an enable, disable or delete request.
 * Tapping a row stores it as the selection that the edit and delete buttons work on. Create and
 * edit open ScheduleCreateFragment in the same frame and pass it the current list.
 */
package com.lanretro.aquasmart.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.adapter.SchedulerAdapter;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.listener.AquasmartDialogListener;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.listener.RecyclerItemClickListener;
import com.lanretro.aquasmart.listener.TitleListner;
import com.lanretro.aquasmart.model.MultiJsonModel;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.CustomDialog;
import com.lanretro.aquasmart.utility.JsonUtil;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the packet sink, the click handler for the three action buttons and the row-click
 * callback, so all of these share the selection and list fields below.
 */
public class ScheduleViewFragment extends Fragment implements IUpdateUiListener, View.OnClickListener, RecyclerItemClickListener {

    private View mRoot;
    private RecyclerView recyclerView;
    private SchedulerAdapter mAdapter;
    private ProgressDialog progressDialogsplash;
    public ImageView edit, delete;
    private static String sendReqCmd = "";
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the last schedule array text received. It outlives the view, so onCreateView can
     * redraw the list when the view is rebuilt, and onDestroy clears it.
     */
    private String jsonStringSchedule = "";
    private TextView txtEmpty;
    /**
     * Number of schedules last shown. The create button refuses when it is 3, and every empty
     * state sets it back to 0.
     */
    private int sizeforcreatebutton;
    /**
     * The row the user last tapped. It is null until a tap, and it is cleared on each list refresh
     * and after a delete, so edit and delete then ask for a selection again.
     */
    private MultiJsonModel multiJsonData;
    /**
     * The mode that setMode is waiting on, "Enabled" or "Disabled". It is cleared once a matching
     * status reply arrives, so later echoes with the same status are ignored.
     */
    private String requestedMode = "";
    /**
     * The latest loader timer. It is set to null when that timer finishes.
     */
    private CountDownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_schedule_view, null);
        edit = mRoot.findViewById(R.id.edit);
        txtEmpty = mRoot.findViewById(R.id.empty);
        delete = mRoot.findViewById(R.id.delete);
        mRoot.findViewById(R.id.btn_create).setOnClickListener(this);
        mRoot.findViewById(R.id.delete).setOnClickListener(this);
        mRoot.findViewById(R.id.edit).setOnClickListener(this);
        recyclerView = mRoot.findViewById(R.id.list_schedule);
        // The adapter starts with an empty list. Rows arrive only through setJsonArray, which
        // calls refreshUi.
        mAdapter = new SchedulerAdapter(new ArrayList<MultiJsonModel>(), this, getActivity());
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        // When a list is already cached, for example when the view is rebuilt while the instance
        // is kept, it is redrawn at once. Otherwise the empty state shows until the device
        // replies.
        if (!jsonStringSchedule.equalsIgnoreCase(""))
            setJsonArray(jsonStringSchedule);
        else {
            recyclerView.setVisibility(View.GONE);
            txtEmpty.setVisibility(View.VISIBLE);
            txtEmpty.setText("No Data");
            sizeforcreatebutton = 0;
        }
        // Every registered title listener is told the screen title. onResume does the same, so the
        // title is also right when the fragment comes back from its back stack.
        for (TitleListner titleListner : AquasmartApplication.getInstance().getUIListeners(TitleListner.class)) {
            titleListner.onTitleChanged(getString(R.string.schedules));
        }
        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        for (TitleListner titleListner : AquasmartApplication.getInstance().getUIListeners(TitleListner.class)) {
            titleListner.onTitleChanged(getString(R.string.schedules));
        }
        // The listener is registered here and removed in onPause, so packets reach this fragment
        // only while it is resumed.
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
        // Asks the device for the schedule list. The reply is handled by the first branch of
        // onPacketReceived.
        USBBroadcastReceiver.write(PacketsUrl.getTankSchedulerList());
        Log.i("getSchedules", "sent");
        // The loader stays up until the list reply hides it or the four-second timer runs out,
        // whichever comes first.
        timerResponseDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);
    }

    /**
     * Enables or disables edit, delete and create together. It does not change the edit and delete
     * images.
     */
    private void setScheduleActionBar(boolean isEnable) {
        mRoot.findViewById(R.id.edit).setEnabled(isEnable);
        mRoot.findViewById(R.id.delete).setEnabled(isEnable);
        mRoot.findViewById(R.id.btn_create).setEnabled(isEnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        Util.hideLoader();
        Util.removeInstanceLoader();
    }

    @Override
    public void onPacketReceived(String packet) {
        try {
            String packets = packet;
            String cmd = Util.getJsonDataByField("cmd", packets);
            Util.getJsonDataByField("data", packets);
            String err = Util.getJsonDataByField("err", packets);
            // The list reply is recognised by searching the whole packet text for the command, not
            // by comparing the parsed "cmd" field as the other branches do.
            if (packet.contains(CommandUtil.cmd_get_tank_schedulers)) {
                // The outer pair of characters is dropped and the rest wrapped in brackets, so
                // "{{..},{..}}" becomes "[{..},{..}]" and can be parsed as one array of schedules.
                // An error reply (one object with "err") is kept as it is. A packet shorter than
                // two characters throws here and is swallowed by the outer catch.
                if (err.equalsIgnoreCase(""))
                    packets = "[" + packet.substring(1, packet.length() - 1) + "]";
                try {
                    // The first JSON value decides the path. A JSONObject here can only be the
                    // unrewritten error reply, while a JSONArray is the rewritten schedule list.
                    Object json = new JSONTokener(packets).nextValue();
                    if (json instanceof JSONObject) {
                        try {
                            err = new JSONObject(packets).getString("err");
                            final String finalErr = err;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // All three buttons are first enabled and then edit and delete
                                    // are disabled again, so after a failed list request only
                                    // create stays usable.
                                    setScheduleActionBar(true);
                                    if (finalErr != null) {
                                        mRoot.findViewById(R.id.edit).setEnabled(false);
                                        setEditButtonVisibility(false);
                                        mRoot.findViewById(R.id.delete).setEnabled(false);
                                        Toast.makeText(getActivity(), "Please retry", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (json instanceof JSONArray) {
                        // The list is cached before it is drawn, so a rebuilt view can show it
                        // without a new request.
                        jsonStringSchedule = packets;
                        if (!jsonStringSchedule.equalsIgnoreCase(""))
                            setJsonArray(jsonStringSchedule);
                        else {
                            recyclerView.setVisibility(View.GONE);
                            txtEmpty.setVisibility(View.VISIBLE);
                            txtEmpty.setText("No Data");
                            sizeforcreatebutton = 0;
                            Util.hideLoader();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (!err.equalsIgnoreCase("")) {
                final String finalErrCode = err;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (finalErrCode) {
                            case "18":
                                mRoot.findViewById(R.id.btn_create).setEnabled(true);
                                mRoot.findViewById(R.id.edit).setEnabled(false);
                                setEditButtonVisibility(false);
                                mRoot.findViewById(R.id.delete).setEnabled(false);
                                // The adapter is given an empty list, so stale rows are not kept
                                // behind the hidden RecyclerView.
                                mAdapter.refreshUi(new ArrayList<MultiJsonModel>());
                                recyclerView.setVisibility(View.GONE);
                                txtEmpty.setVisibility(View.VISIBLE);
                                txtEmpty.setText("No Data");
                                sizeforcreatebutton = 0;
                                break;
                            case "19":
                                Toast.makeText(getActivity(), "Schedule cannot be Enabled", Toast.LENGTH_SHORT).show();
                                break;
                            case "20":
                                Toast.makeText(getActivity(), "Schedule cannot be disabled", Toast.LENGTH_SHORT).show();
                                break;
                            case "21":
                                Toast.makeText(getActivity(), "Schedule cannot be deleted", Toast.LENGTH_SHORT).show();
                                setEditButtonVisibility(false);
                                break;
                        }
                        Util.hideLoader();
                    }
                });

            } else if (cmd.equalsIgnoreCase(CommandUtil.cmd_create_or_save_schedule)) {
                final MultiJsonModel multiJsonModel = (MultiJsonModel) JsonUtil.toModel(packets, MultiJsonModel.class);
                if (multiJsonModel != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Field "03" is the schedule status in the reply. For "1" and "2", the
                            // reply is acted on only while requestedMode holds the matching mode set
                            // by setMode, and that mode is cleared once handled, so a status echo
                            // with no pending request gives no toast and no refresh.
                            switch (multiJsonModel.getData().get("03")) {
                                case "1":
                                    if (requestedMode.equalsIgnoreCase("Enabled")) {
                                        requestedMode = "";
                                        Toast.makeText(getActivity(), "Schedule is Enabled", Toast.LENGTH_SHORT).show();
                                        // Asks for the list again, so the row shows its new state.
                                        // The reply redraws the list and clears the selection.
                                        USBBroadcastReceiver.write(PacketsUrl.getTankSchedulerList());
                                    }
                                    break;
                                case "2":
                                    if (requestedMode.equalsIgnoreCase("Disabled")) {
                                        requestedMode = "";
                                        Toast.makeText(getActivity(), "Schedule is disabled", Toast.LENGTH_SHORT).show();
                                        USBBroadcastReceiver.write(PacketsUrl.getTankSchedulerList());
                                    }
                                    break;
                                case "3":
                                    // A delete reply is always acted on, unlike the enable and
                                    // disable cases, because requestedMode is not used for
                                    // deletion.
                                    Toast.makeText(getActivity(), "Schedule is deleted", Toast.LENGTH_SHORT).show();
                                    multiJsonData = null;
                                    setEditButtonVisibility(false);
                                    mAdapter.notifyDataSetChanged();
                                    USBBroadcastReceiver.write(PacketsUrl.getTankSchedulerList());
                                    break;
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from packet handling and from onCreateView, so the work is posted to the UI thread.
     * It parses the array into models, sets the buttons from the row count and hands the list to
     * the adapter. On a parse error the old rows stay and the loader is left for the timer to
     * hide.
     */
    private void setJsonArray(final String packets) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    recyclerView.setVisibility(View.VISIBLE);
                    ArrayList<MultiJsonModel> list = JsonUtil.getJSONObjectListFromJSONArray(new JSONArray(packets));
                    setButtonVisibility(list.size());
                    // The new rows carry no selection, so the old one is dropped with them.
                    multiJsonData = null;
                    setEditButtonVisibility(false);
                    mAdapter.refreshUi(list);
                    Util.hideLoader();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets the buttons from the schedule count. For 0, edit and delete are disabled, create is
     * enabled and the empty text shows. For 1 or 2, all three buttons are enabled. For 3, all
     * three are also enabled, but onClick then refuses create with a toast. For a count above 3,
     * the enabled state is left unchanged and only the empty text is hidden.
     */
    private void setButtonVisibility(int size) {
        sizeforcreatebutton = size;
        if (size == 0) {
            mRoot.findViewById(R.id.delete).setEnabled(false);
            mRoot.findViewById(R.id.edit).setEnabled(false);
            setEditButtonVisibility(false);
            mRoot.findViewById(R.id.btn_create).setEnabled(true);
            mRoot.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        } else {
            mRoot.findViewById(R.id.empty).setVisibility(View.GONE);
        }

        if (size == 2 || size == 1)
            setScheduleActionBar(true);

        if (size == 3) {
            mRoot.findViewById(R.id.delete).setEnabled(true);
            mRoot.findViewById(R.id.edit).setEnabled(true);
            mRoot.findViewById(R.id.btn_create).setEnabled(true);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_create:
                // Three schedules is the limit enforced here. The count comes from the last list
                // drawn.
                if (sizeforcreatebutton == 3) {
                    Toast.makeText(getActivity(), "Schedule Limit Reached", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        Bundle bundleCreate = new Bundle();
                        bundleCreate.putString(ConstantUtil.ID, "2");
                        bundleCreate.putParcelableArrayList(ConstantUtil.DATA, (ArrayList<? extends Parcelable>) mAdapter.getItemList());
                        ScheduleCreateFragment scheduleCreateFragment = new ScheduleCreateFragment();
                        scheduleCreateFragment.setArguments(bundleCreate);
                        fragmentTransaction.add(R.id.scheuleFrame, scheduleCreateFragment).addToBackStack("ScheduleCreateFragment");
                        fragmentTransaction.commit();
                    } catch (Exception e) {
                        Logger.e("", e.toString());
                        Toast.makeText(getActivity(), "Some internal error occured", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.edit:
                if (multiJsonData == null)
                    Toast.makeText(getActivity(), "Please select schedule for edit", Toast.LENGTH_SHORT).show();
                else {
                    // A selected schedule whose status field is "2", the status the reply handler
                    // reports as disabled, must be enabled before it can be edited.
                    if (multiJsonData.getData().get("03").equalsIgnoreCase("2"))
                        Toast.makeText(getActivity(), "Please enable schedule for edit", Toast.LENGTH_SHORT).show();
                    else {
                        Calendar cal = Calendar.getInstance();
                        String s = cal.get(Calendar.DATE) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.YEAR) + "day: " + cal.get(Calendar.DAY_OF_WEEK);
                        // Calendar counts Sunday as 1 through Saturday as 7. The lines below turn
                        // this into Monday as 1 through Sunday as 7: Wednesday 4 becomes 3, and
                        // Sunday 1 becomes 7.
                        String day = String.valueOf(cal.get(Calendar.DAY_OF_WEEK));

                        if (Integer.parseInt(day) > 1) {
                            day = String.valueOf(Integer.parseInt(day) - 1);
                        } else {
                            day = String.valueOf(Integer.parseInt(day) + 6);
                        }

                        // Minutes since midnight, compared with the schedule's fields "05" and
                        // "06" as start and end minutes. For example, 14:30 gives 870, and a
                        // schedule running from 840 to 900 on today's day counts as running now.
                        int checkTime = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
                        int startMinutes = Integer.parseInt(multiJsonData.getData().get("05"));
                        int endMinutes = Integer.parseInt(multiJsonData.getData().get("06"));

                        // The day test is a substring search of field "07" for the single-digit
                        // day. Both ends of the time window are included, so a schedule whose end
                        // minute is the current minute still counts as running.
                        if ((multiJsonData.getData().get("07").contains(day)) && startMinutes <= checkTime
                                && endMinutes >= checkTime) {
                            // Editing a schedule that is running now first asks for confirmation.
                            // Only onButtonOneClick acts, opening the same editor as the direct
                            // path below, and the other callbacks do nothing.
                            CustomDialog.showDialog(getActivity(), getResources().getString(R.string.edit_running_schedule),
                                    getResources().getString(R.string.do_you_want_to_edit), "Cancel", "Yes",
                                    new AquasmartDialogListener() {
                                        @Override
                                        public void onButtonOneClick() {
                                            try {
                                                FragmentManager fragmentManagerEdit = getActivity().getSupportFragmentManager();
                                                FragmentTransaction fragmentTransactionEdit = fragmentManagerEdit.beginTransaction();
                                                Bundle bundle = new Bundle();
                                                bundle.putString(ConstantUtil.ID, "1");
                                                bundle.putString(ConstantUtil.DATA, multiJsonData.toString());
                                                bundle.putParcelableArrayList(ConstantUtil.COMPLETEDATA, (ArrayList<? extends Parcelable>) mAdapter.getItemList());
                                                ScheduleCreateFragment scheduleCreateFragmentEdit = new ScheduleCreateFragment();
                                                scheduleCreateFragmentEdit.setArguments(bundle);
                                                fragmentTransactionEdit.add(R.id.scheuleFrame, scheduleCreateFragmentEdit).addToBackStack("ScheduleCreateFragment");
                                                fragmentTransactionEdit.commit();
                                            } catch (Exception e) {
                                                Logger.e("", e.toString());
                                                Toast.makeText(getActivity(), "Some internal error occured", Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onButtonTwoClick() {

                                        }

                                        @Override
                                        public void onButtonThreeClick(String data) {

                                        }
                                    });
                        } else {
                            // A schedule that is not running now opens in the editor without
                            // asking.
                            try {
                                FragmentManager fragmentManagerEdit = getActivity().getSupportFragmentManager();
                                FragmentTransaction fragmentTransactionEdit = fragmentManagerEdit.beginTransaction();
                                Bundle bundle = new Bundle();
                                bundle.putString(ConstantUtil.ID, "1");
                                bundle.putString(ConstantUtil.DATA, multiJsonData.toString());
                                bundle.putParcelableArrayList(ConstantUtil.COMPLETEDATA, (ArrayList<? extends Parcelable>) mAdapter.getItemList());
                                ScheduleCreateFragment scheduleCreateFragmentEdit = new ScheduleCreateFragment();
                                scheduleCreateFragmentEdit.setArguments(bundle);
                                fragmentTransactionEdit.add(R.id.scheuleFrame, scheduleCreateFragmentEdit).addToBackStack("ScheduleCreateFragment");
                                fragmentTransactionEdit.commit();
                            } catch (Exception e) {
                                Logger.e("", e.toString());
                                Toast.makeText(getActivity(), "Some internal error occured", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                break;

            case R.id.delete:
                // deleteDialog reads the selected row's fields, so a selection is required before
                // it is called.
                if (multiJsonData == null)
                    Toast.makeText(getActivity(), "Please select schedule for delete", Toast.LENGTH_SHORT).show();
                else {
                    deleteDialog();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the selection and the cached list, so neither is carried over once the fragment
        // is destroyed.
        multiJsonData = null;
        super.onDestroy();
        jsonStringSchedule = "";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onItemClickListener(MultiJsonModel multiJsonModel) {
        multiJsonData = multiJsonModel;
    }

    @Override
    public void setEditButtonVisibility(boolean visible) {
        if (visible) {
            edit.setImageDrawable(getResources().getDrawable(R.drawable.editfaded));
            delete.setImageDrawable(getResources().getDrawable(R.drawable.deletefaded));
        } else {
            edit.setImageDrawable(getResources().getDrawable(R.drawable.editbutton_deactive));
            delete.setImageDrawable(getResources().getDrawable(R.drawable.deletebutton_deactive));
        }
    }

    /**
     * Uses the same running-now test as edit: the day is turned into Monday as 1, the current
     * minutes are checked against fields "05" and "06", and field "07" is searched for the day.
     * Both dialogs send the same command, built from the row's field "02" and the status "3", and
     * differ only in their title. A reply whose status field is "3" is handled in onPacketReceived
     * as a deletion.
     */
    private void deleteDialog() {
        Calendar cal = Calendar.getInstance();
        String s = cal.get(Calendar.DATE) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.YEAR) + "day: " + cal.get(Calendar.DAY_OF_WEEK);
        String day = String.valueOf(cal.get(Calendar.DAY_OF_WEEK));

        if (Integer.parseInt(day) > 1) {
            day = String.valueOf(Integer.parseInt(day) - 1);
        } else {
            day = String.valueOf(Integer.parseInt(day) + 6);
        }

        int checkTime = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
        int startMinutes = Integer.parseInt(multiJsonData.getData().get("05"));
        int endMinutes = Integer.parseInt(multiJsonData.getData().get("06"));

        if ((multiJsonData.getData().get("07").contains(day)) && startMinutes <= checkTime
                && endMinutes >= checkTime) {
            CustomDialog.showDialog(getActivity(), getResources().getString(R.string.delete_running_schedule),
                    getResources().getString(R.string.do_you_want_to_delete), "Cancel", "Yes",
                    new AquasmartDialogListener() {
                        @Override
                        public void onButtonOneClick() {
                            USBBroadcastReceiver.write(PacketsUrl.deleteOrDisableSchedule(multiJsonData.getData().get("02"), "3"));
                        }

                        @Override
                        public void onButtonTwoClick() {

                        }

                        @Override
                        public void onButtonThreeClick(String data) {

                        }
                    });
        } else {
                CustomDialog.showDialog(getActivity(), getResources().getString(R.string.delete_schedule),
                        getResources().getString(R.string.do_you_want_to_delete), "Cancel", "Yes",
                        new AquasmartDialogListener() {
                            @Override
                            public void onButtonOneClick() {
                                USBBroadcastReceiver.write(PacketsUrl.deleteOrDisableSchedule(multiJsonData.getData().get("02"), "3"));
                            }

                            @Override
                            public void onButtonTwoClick() {

                            }

                            @Override
                            public void onButtonThreeClick(String data) {

                            }
                        });
        }
    }

    /**
     * Shows the loader and starts a 4000 ms countdown with 1000 ms ticks. The ticks only log, and
     * onFinish hides the loader if the fragment is still attached. A reply that arrives first
     * hides the loader earlier.
     */
    private void timerResponseDialog() {
        Util.showLoader(getActivity());
        countDownTimer = new CountDownTimer(4000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                Logger.d("", "seconds remaining: " + millisUntilFinished / 1000);
            }

            // Hides the loader once the response wait time is over
            @Override
            public void onFinish() {
                Logger.d("", "Finish progress bar!");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Util.hideLoader();
                        }
                    });
                }
                countDownTimer = null;
            }
        }.start();
    }

    @Override
    public void setMode(String mode) {
        timerResponseDialog();
        requestedMode = mode;
    }
}
