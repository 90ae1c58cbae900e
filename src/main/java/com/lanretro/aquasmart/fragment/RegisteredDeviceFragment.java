/*
 * Shows the devices registered on the USB-connected unit and lets the user unregister one. When
 * the view is created it sends a list request and shows a progress dialog for at most ten seconds.
 * Replies arrive through onPacketReceived, which closes the dialog and routes each reply by its
 * "cmd" field. The routes either refill the adapter, finish a removal, or check authentication.
 * Removal starts in onRemoveDevice, which saves the chosen name for use when the removal reply
 * arrives.
 */
package com.lanretro.aquasmart.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.adapter.RegisteredDevicesAdapter;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.listener.AquasmartDialogListener;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.listener.RemoveDeviceListener;
import com.lanretro.aquasmart.listener.TitleListner;
import com.lanretro.aquasmart.model.ActionFeedbackModel;
import com.lanretro.aquasmart.model.MultiJsonModel;
import com.lanretro.aquasmart.model.SingleJsonModel;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.CustomDialog;
import com.lanretro.aquasmart.utility.JsonUtil;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

import java.util.ArrayList;
import java.util.Map;

/**
 * Registered as IUpdateUiListener to receive reply packets and as RemoveDeviceListener to receive
 * unregister requests from the list rows.
 */
public class RegisteredDeviceFragment extends Fragment implements View.OnClickListener,IUpdateUiListener ,RemoveDeviceListener{

    private View mRoot;
    private RegisteredDevicesAdapter adapter;
    private ProgressDialog progressDialogRegisteredDevice;
    private CountDownTimer countDownTimer;
    /**
     * Backing list handed to the adapter; replies replace its contents through adapter.refresh.
     */
    private ArrayList<ActionFeedbackModel> list = new ArrayList<>();
    /**
     * Client key from the arguments; Bundle.getInt gives 0 when the key is absent. A removal reply
     * compares it with ConstantUtil.ClientRegKey.
     */
    int key;



    ListView listView;
    /**
     * Name saved by onRemoveDevice until the removal reply arrives; an empty string means no
     * removal is pending.
     */
    private String nameforRemoving="";
    /**
     * Stays null only when the fragment has no arguments, because getString falls back to "" when
     * a bundle exists.
     */
    private String reg_req=null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_registered_device, container, false);
        listView = mRoot.findViewById(R.id.lv_registered_device);

        // The list request goes out before the adapter exists. The listener is registered first
        // so a quick reply is not lost; it is handled on the main thread after the adapter is set.
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
        getViewRegisteredDevice();
        // Opens the wait dialog and its ten second timeout; either the first reply or the timer
        // closes it.
        timerResponseDialog();


        nameforRemoving="";
        ConstantUtil.getDeviceUuid(getActivity());
        Bundle bundle = getArguments();
        // Without arguments the adapter gets the default unregister label; with arguments it gets
        // the "id" value, which falls back to the same label.
        if (bundle == null) {
            adapter = new RegisteredDevicesAdapter(getActivity(), R.layout.item_registered, list,getString(R.string.unregister));

        } else {
             key = bundle.getInt(ConstantUtil.CLIENT_KEY);
            String value = bundle.getString("id",getString(R.string.unregister));
             reg_req = bundle.getString(ConstantUtil.MESSAGE_PASSING,"");


            adapter = new RegisteredDevicesAdapter(getActivity(), R.layout.item_registered, list, value);
        }
        listView.setAdapter(adapter);
        return mRoot;
    }


    private void getViewRegisteredDevice() {
        //send packets to get json data
        USBBroadcastReceiver.write(PacketsUrl.getViewRegisteredDevices());
    }

    private void sendDeviceAuthentication() {
        //send packets to get json data
        USBBroadcastReceiver.write(PacketsUrl.deviceAuthentication(getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removal requests are taken only while the fragment is resumed; onPause removes both
        // listeners.
        AquasmartApplication.getInstance().addUIListener(RemoveDeviceListener.class, this);
        for (TitleListner titleListener : AquasmartApplication.getInstance().getUIListeners(TitleListner.class)) {
            titleListener.onTitleChanged(getString(R.string.view_registration));
        }
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);


        setTitle();
    }

    private void setTitle() {

    }

    @Override
    public void onPause() {
        super.onPause();
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);
        AquasmartApplication.getInstance().removeUIListener(RemoveDeviceListener.class, this);


    }

    private ArrayList<ActionFeedbackModel> setData(Map<String, String> data) {
        ArrayList<ActionFeedbackModel> listdata = new ArrayList<>();
        // Walks every second index. The key is that index plus two, padded to two digits. A map of
        // size 5 gives i = 0, 2, 4 and keys "02", "04", "06". A map of size 10 gives keys "02"
        // through "10", with no padding at i = 8 because 10 is not below 10.
        for (int i = 0; i < data.size(); i = i + 2) {

            String keyString = i + 2 < 10 ? "0" + (i + 2) : "" + (i + 2);
            // Each row gets an empty first field and unchecked state; only the looked-up value is
            // shown.
            listdata.add(new ActionFeedbackModel("", data.get(keyString), false));
        }

        return listdata;
    }


    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onPacketReceived(String packets) {
        Logger.d("", "onPacketReceived in RegisteredDeviceFragment" + packets);

        // The command field chooses the branch below. An empty command gets the retry toast and
        // matches no branch.
        String cmd = Util.getJsonDataByField("cmd", packets);

        Logger.d("", "CMD : " + cmd + "  onPacketReceived in RegisteredDeviceFragment" + packets);
        // Every reply closes the wait dialog on the main thread, before its command is handled.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialogRegisteredDevice != null) {
                    progressDialogRegisteredDevice.dismiss();
                }
                if (cmd.equalsIgnoreCase("")) {
                    Toast.makeText(getActivity(), "Internal error occurs please retry", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final String data =  Util.getJsonDataByField("data", packets);

        if (cmd.equalsIgnoreCase(CommandUtil.cmd_view_registered_devices)) {

            // A reply that cannot be parsed into MultiJsonModel leaves the list unchanged and
            // shows the retry toast.
            final MultiJsonModel multiJsonModel = (MultiJsonModel) JsonUtil.toModel(packets, MultiJsonModel.class);

            if (multiJsonModel != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {                   // this will set data to listview
                        // Adapter updates run on the main thread, because the list view may only
                        // be changed there.
                        adapter.refresh(setData(multiJsonModel.getData()));
                        adapter.notifyDataSetChanged();
                    }
                });

            }
            else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "Internal error occurs please retry", Toast.LENGTH_SHORT).show();
                    }
                });
            }

        }  else if (cmd.equalsIgnoreCase(CommandUtil.cmd_remove_registered_device)) {
            SingleJsonModel singleJsonModel = (SingleJsonModel) JsonUtil.toModel(packets, SingleJsonModel.class);

            // A data value of "0" means the device was removed. With key 3005 the activity closes.
            // Otherwise the device authentication packet is sent. A reply that cannot be read
            // counts as not removed.
            if (singleJsonModel != null && singleJsonModel.getData().equalsIgnoreCase("0")) {
                if(key==ConstantUtil.ClientRegKey){
                    getActivity().finish();
                }else {
                    sendDeviceAuthentication();
                }

                Logger.d("", "Device unregistered successfully");
                // After a successful removal, the saved row is dropped at once and the name is
                // cleared, so a later reply does not remove it again. A fresh list request then
                // resyncs the view with the device.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!nameforRemoving.equalsIgnoreCase("")) {
                            adapter.removeUserByName(nameforRemoving);
                            adapter.notifyDataSetChanged();
                            nameforRemoving="";
                        }
                        Toast.makeText(getActivity(), "Device unregistered successfully", Toast.LENGTH_SHORT).show();
                        getViewRegisteredDevice();
                    }
                });

            } else {
                Logger.d("", "Device is not unregistered");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "Device is not unregistered", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }

        else if(cmd.equalsIgnoreCase(CommandUtil.authentication))
        {
            // Authentication fails when the data has no "0" anywhere in it. finishAffinity then
            // closes this activity and the activities below it in the same task.
            if(!data.contains("0"))
            {
                getActivity().finishAffinity();
            }
        }
    }

    @Override
    public void onRemoveDevice(final String name) {
        Logger.d("", "onRemoveDevice " + name);
        // Saved before the dialog opens, so the removal reply can find the row to remove.
        nameforRemoving=name;

          // A null reg_req means the fragment was opened without arguments; CustomDialog.du_pkt is
          // then cleared before the dialog is shown.
          if(reg_req==null){
              CustomDialog.du_pkt=null;
          }
        // An empty name opens no dialog and sends no packet, but it still overwrites
        // nameforRemoving.
        if (name.length() > 0) {
            CustomDialog.showDialog(getActivity(), "Alert!!!", getResources().getString(R.string.do_you_want_to_unregister), "Cancel", "Ok", new AquasmartDialogListener() {
                @Override
                public void onButtonOneClick() {
                    // The remove packet goes out only from the first button's callback; the other
                    // callbacks do nothing, so the device is untouched.
                    USBBroadcastReceiver.write(PacketsUrl.getUrlRemoveRegisteredDevice(name));
                }

                @Override
                public void onButtonTwoClick() {
                }
                @Override
                public void onButtonThreeClick(String pas) {

                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a dialog that may still be open, so it does not outlive the fragment's view.
        if (progressDialogRegisteredDevice != null)
            progressDialogRegisteredDevice.dismiss();
    }

    private void showProgressDialog() {
        progressDialogRegisteredDevice = new ProgressDialog(getActivity());
        progressDialogRegisteredDevice.setMessage("Please Wait...");
        progressDialogRegisteredDevice.show();
        // Cannot be cancelled by the user, so it stays until a reply or the timeout dismisses it.
        progressDialogRegisteredDevice.setCancelable(false);
    }

    private void timerResponseDialog() {

        showProgressDialog();

        // Runs for 10000 ms and ticks every 1000 ms; the ticks do nothing, and only the finish
        // matters.
        countDownTimer = new CountDownTimer(10000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The check skips the dismissal when the fragment is detached by the time the
                // timer ends.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialogRegisteredDevice.dismiss();
                        }
                    });
                    countDownTimer = null;
                }
            }
        };
        countDownTimer.start();
    }
}
