/*
 * Settings screen fragment. It builds a two-level list whose groups and advanced-settings children
 * depend on the Logger.isE3 and Logger.isE4 flags, and sends each click, by position, to an
 * activity or to a child fragment placed in R.id.rel_lay_settings. The advanced group is locked
 * behind an admin password: a group click opens the password dialog, onGroupExpand keeps the group
 * shut until isExpand is set, and onPacketReceived sets isExpand and expands the group when the
 * verification reply carries "0". A CountDownTimer started from the dialog hides the loader and
 * shows an error if no reply arrives in time. Packets reach the fragment only between onStart and
 * onStop, while it is registered as an IUpdateUiListener, and opening Notifications first writes a
 * pending-notification request built from the last stored notification date.
 */
package com.lanretro.aquasmart.fragment;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.activity.AutoMode;
import com.lanretro.aquasmart.activity.NetWorkSettingActivity;
import com.lanretro.aquasmart.activity.NotificationActivity;
import com.lanretro.aquasmart.activity.PumpConfiguration;
import com.lanretro.aquasmart.activity.ReportActivity;
import com.lanretro.aquasmart.activity.SubmersibleModeActivity;
import com.lanretro.aquasmart.activity.VoiceinteractionActivity;
import com.lanretro.aquasmart.adapter.SettingsExapandableListAdapter;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.dao.SQLiteHelper;
import com.lanretro.aquasmart.listener.AquasmartDialogListener;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.listener.TitleListner;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.CustomDialog;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements IUpdateUiListener so the application can pass it incoming packets; onPacketReceived
 * acts only on the admin-password verification reply.
 */
public class FragmentSettings extends Fragment implements IUpdateUiListener {

    ExpandableListView expList;
    SettingsExapandableListAdapter listAdapter;
    View view;
    Toolbar toolbar;
    ExpandableListView expListView;
    /**
     * Index of the group last kept open; -1 means none yet. onGroupExpand collapses this group
     * whenever a different one opens, so opening a group closes the one opened before it.
     */
    int previousGroup = -1;
    /**
     * True only after the device accepted the admin password, and the only thing that lets the
     * advanced group stay expanded. A click on the advanced group while it is true clears it, so a
     * later opening asks for the password again.
     */
    boolean isExpand = false;
    /**
     * Command now awaiting a reply. It is static, so every instance shares it. onPacketReceived
     * acts only on a reply whose cmd equals this value, then resets it to empty, so a repeated or
     * unrequested reply is ignored.
     */
    private static String sendReqCmd = "";
    /**
     * Public static flags for other classes. The first two are set true when the admin-password
     * dialog is shown, and isSettingCancelled is set through the dialog's third callback.
     */
    public static boolean isPopupShowing = false;
    public static boolean isSettingPopupShowing = false;
    public static boolean isSettingCancelled = false;
    DisplayMetrics metrics;
    int width;
    Bundle args;
    /**
     * Filled from the fragment arguments in onCreateView. Both stay 0 when there are no arguments,
     * and key also decides the firmware jump in onActivityCreated.
     */
    int key, clientRegKey;
    String popUp;
    String configureSettingsExtra;
    private RelativeLayout baseLayout;
    /**
     * Timeout in milliseconds for the password reply, chosen in timerResponseDialog: 15000 when
     * isButtonClicked is set, otherwise 4000.
     */
    private long REQUEST_TIME_OUT = 4000;
    /**
     * Running timeout timer, or null when none is running. It is cleared in onFinish, when a
     * matching reply arrives, and in onDestroy, so each of these places can test for null before
     * cancelling.
     */
    private CountDownTimer countDownTimer;
    /**
     * True while a password check started from the dialog waits for its reply. It selects the
     * longer timeout and makes the timeout show an error toast. The reply or the timeout resets
     * it.
     */
    boolean isButtonClicked = false;
    /**
     * Writable database handle taken from SQLiteHelper in onCreateView, then passed back to the
     * helper whenever the last notification time is read.
     */
    public SQLiteDatabase sqLiteDbObj;
    /**
     * Raw last-notification time as stored, parsed as a long when used. It is read at view
     * creation only when ConstantUtil.isAppLaunched is true.
     */
    private String dateOfNotification;
    /**
     * Date text sent to the device in the pending-notification request. It stays null when isE4 is
     * set and nothing is stored, and then the cached path in getLastNotificationTime sends
     * nothing.
     */
    private String notificationDateToSynch;


    /**
     * Builds the view in a fixed order: title listeners, then the database handle and cached
     * notification date, the up arrow, the argument-driven child fragment, and last the settings
     * list.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout holds baseLayout, the list and the R.id.rel_lay_settings container that every
        // child fragment of this screen replaces.
        view = inflater.inflate(R.layout.fragment_layout_settings, container, false);
        // Every TitleListner the application holds is told to show the settings title, so the
        // host's title follows this screen.
        for (TitleListner titleListner : AquasmartApplication.getInstance().getUIListeners(TitleListner.class)) {
            titleListner.onTitleChanged(getString(R.string.settings));
        }
        // Opened before getNotificationTimeDatabase, which reads through this handle.
        sqLiteDbObj = SQLiteHelper.getInstance().getWritableDatabase();

        // The date is cached only while isAppLaunched is true. The Notifications click clears that
        // flag, so later requests query the database afresh instead.
        if(ConstantUtil.isAppLaunched){
            getNotificationTimeDatabase();
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The bundle is kept in args so the firmware and registration fragments receive the same
        // arguments this fragment read.
        args = getArguments();
        if (args != null) {
            key = args.getInt(ConstantUtil.REG_KEY);
            clientRegKey = args.getInt(ConstantUtil.CLIENT_KEY);
            // Null unless the caller asked for tank settings. The value must equal the key name
            // itself, compared case-insensitively below.
            configureSettingsExtra = args.getString(ConstantUtil.configureSettings);
        }
        // clientRegKey 3005 takes priority over the firmware and tank-settings branches. The
        // "regKey" argument goes to key and "key" goes to clientRegKey. With no arguments both
        // stay 0 and configureSettingsExtra stays null, so no child fragment is shown.
        if (clientRegKey == ConstantUtil.ClientRegKey) {
            callViewRegFragment();
        } else {
            if (key == ConstantUtil.FIRMWARE_To_Be_Upgrade) {
                callFirmwareFragment();
            } else if (configureSettingsExtra != null && configureSettingsExtra.equalsIgnoreCase(ConstantUtil.configureSettings)) {
                callTankSettingsFragment();
            }
        }
        // The list is set up on every call, whichever child fragment was chosen above.
        setExpandableListView();
        return view;
    }

    /*
    * This Method is used to get last send notification date and time from data base
    * */
    private void getNotificationTimeDatabase(){
        // May be null when nothing is stored; both cases are handled below.
        dateOfNotification = SQLiteHelper.getInstance().getLastNotificationTime(sqLiteDbObj);
        // Without isE4 the device is always sent the all-zero date string, whatever is stored.
        if(!Logger.isE4){
            notificationDateToSynch = "00-00-00-00-00-00";
        }
        // With isE4 the stored text is parsed as a long and formatted by Util.convertDateToString.
        // A value that is not a decimal long makes Long.parseLong throw NumberFormatException.
        // With isE4 and nothing stored, the field keeps its earlier value, which is null on a new
        // instance.
        if(dateOfNotification != null && Logger.isE4){
            notificationDateToSynch = Util.convertDateToString(Long.parseLong(dateOfNotification));
        }
    }

    /*
    * This Method is used to get the last Notification Date and Time
    * */
    private void getLastNotificationTime() {
        // The first request after launch reuses the value cached in onCreateView. The click
        // handler clears isAppLaunched right after calling this, so later calls take the else
        // branch and read the database again.
        if(ConstantUtil.isAppLaunched){
            if (notificationDateToSynch != null) {
                USBBroadcastReceiver.write(PacketsUrl.getPendingNotification(notificationDateToSynch));
            }
        }else {
            // Outcomes: with a stored date and isE4, the formatted date is sent. With a stored
            // date and no isE4, or no date and no isE4, the all-zero string is sent. With no date
            // and isE4, nothing is written.
            String date = SQLiteHelper.getInstance().getLastNotificationTime(sqLiteDbObj);
            String dateToSynch = "00-00-00-00-00-00";
            if (date != null) {
                if (Logger.isE4) {
                    dateToSynch = Util.convertDateToString(Long.parseLong(date));
                }
                USBBroadcastReceiver.write(PacketsUrl.getPendingNotification(dateToSynch));
            } else {
                if (!Logger.isE4) {
                    USBBroadcastReceiver.write(PacketsUrl.getPendingNotification(dateToSynch));
                }
            }
        }

    }

    /*
    * This Method is used to show the TankSettings Fragment
    * */
    private void callTankSettingsFragment() {
        // replace swaps out whatever is in R.id.rel_lay_settings. With no addToBackStack here,
        // Back does not undo this transaction, unlike callFirmwareFragment and
        // callViewRegFragment.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        FragmentTankSettings fragmentTankSettings = new FragmentTankSettings();
        ft.replace(R.id.rel_lay_settings, fragmentTankSettings);
        ft.commit();
    }

    /*
    * This Method is used to show the Firmware Fragment
    * */
    private void callFirmwareFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        FirmwareFragment firmwareFragment = new FirmwareFragment();
        // Forwards the whole argument bundle, so the firmware screen sees the same keys this
        // fragment read.
        if (args != null)
            firmwareFragment.setArguments(args);
        // addToBackStack(null) lets Back restore the container's earlier contents.
        ft.replace(R.id.rel_lay_settings, firmwareFragment).addToBackStack(null);
        ft.commit();
    }

    /*
    * This Method is used to show the RegisteredDevice Fragment
    * */
    private void callViewRegFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        RegisteredDeviceFragment registeredDeviceFragment = new RegisteredDeviceFragment();
        // Same bundle forwarding and back-stack entry as callFirmwareFragment.
        if (args != null)
            registeredDeviceFragment.setArguments(args);
        ft.replace(R.id.rel_lay_settings, registeredDeviceFragment).addToBackStack(null);
        ft.commit();
    }

    /*
  * This Method is used to scale a value by the screen density
  * */
    public int GetDipsFromPixel(float pixels) {
        // Multiplies by the display density and adds 0.5 before the int cast, which rounds a
        // positive result to the nearest whole number. For example, 15 at density 1.5 gives 22.5 +
        // 0.5 = 23.
        float scale = getResources().getDisplayMetrics().density;
        return (int) (pixels * scale + 0.5f);
    }

    /*
    * This Method is used to set up expandableListView
    * */
    private void setExpandableListView() {

        // baseLayout is the parent passed to the password dialog. The toolbar is looked up in the
        // host activity, not in this fragment's view.
        baseLayout = view.findViewById(R.id.baseLayout);
        expListView = view.findViewById(R.id.lvExp);
        toolbar = getActivity().findViewById(R.id.toolbar);

        // prepareListData must run before the adapter is built, because the adapter is handed
        // listDataHeader and listDataChild.
        prepareListData();
        listAdapter = new SettingsExapandableListAdapter(getActivity(), listDataHeader, listDataChild) {};
        expListView.setAdapter(listAdapter);

        // Child positions below index the advanced-settings list as prepareListData built it for
        // the current flags. The advanced group is position 5 when isE3 adds Water Presence Mode,
        // otherwise 4.
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // The isE3 block handles the six-group layout: Report Issue 0, Notifications 1,
                // Time Settings 2, Water Presence Mode 3, blank 4, advanced 5.
                if (Logger.isE3) {
                    if (groupPosition == 0) {
                        Intent intent = new Intent(getActivity(), ReportActivity.class);
                        startActivity(intent);
                    } else if (groupPosition == 1) {
                        // Writes the pending-notification request before opening the notification
                        // screen, then clears isAppLaunched so later requests read the database.
                        getLastNotificationTime();
                        ConstantUtil.isAppLaunched = false;
                        Intent intent = new Intent(getActivity(), NotificationActivity.class);
                        startActivity(intent);
                    } else if (groupPosition == 2) {
                        // Time settings replace the container contents, with a back-stack entry so
                        // Back returns to this list.
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        TimeSettingFragment timeSettingFragment = new TimeSettingFragment();
                        ft.replace(R.id.rel_lay_settings, timeSettingFragment).addToBackStack(null);
                        ft.commit();
                    } else if (groupPosition == 3) {
                        // Water Presence Mode has no child items
                    } else if (groupPosition == 5) {
                        if (Logger.isE4 && !Logger.isE3) {
                            if (childPosition == 0) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                FirmwareFragment firmwareFragment = new FirmwareFragment();
                                ft.replace(R.id.rel_lay_settings, firmwareFragment).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 1) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
                                ft.replace(R.id.rel_lay_settings, changePasswordFragment).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 2) {
                                getActivity().startActivity(new Intent(getActivity(), NetWorkSettingActivity.class));
                            } else if (childPosition == 4) {
                                getActivity().startActivity(new Intent(getActivity(),VoiceinteractionActivity.class));
                            }
                            if (childPosition == 3) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                FragmentTankSettings fragmentTankSettings = new FragmentTankSettings();
                                ft.replace(R.id.rel_lay_settings, fragmentTankSettings).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 5) {
                                Intent intent = new Intent(getActivity(), PumpConfiguration.class);
                                startActivity(intent);
                            }
                            if (childPosition == 6) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                RegisteredDeviceFragment registeredDeviceFragment = new RegisteredDeviceFragment();
                                ft.replace(R.id.rel_lay_settings, registeredDeviceFragment).addToBackStack(null);
                                ft.commit();
                            }

                        } else if (!Logger.isE4 && !Logger.isE3) {
                            if (childPosition == 0) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                FirmwareFragment firmwareFragment = new FirmwareFragment();
                                ft.replace(R.id.rel_lay_settings, firmwareFragment).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 1) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
                                ft.replace(R.id.rel_lay_settings, changePasswordFragment).addToBackStack(null);
                                ft.commit();
                            }
                            if (childPosition == 2) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                FragmentTankSettings fragmentTankSettings = new FragmentTankSettings();
                                ft.replace(R.id.rel_lay_settings, fragmentTankSettings).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 3) {
                                Intent intent = new Intent(getActivity(), PumpConfiguration.class);
                                startActivity(intent);
                            }
                            if (childPosition == 4) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                RegisteredDeviceFragment registeredDeviceFragment = new RegisteredDeviceFragment();
                                ft.replace(R.id.rel_lay_settings, registeredDeviceFragment).addToBackStack(null);
                                ft.commit();
                            }
                        } else if (Logger.isE3 && !Logger.isE4) {
                            // isE3 without isE4 gives seven children: Software Upgrade 0, Change
                            // Password 1, Submersible Mode 2, Tank Settings 3, Voice Interaction
                            // 4, Suction Mode Timing 5, View Registration 6.
                            if (childPosition == 0) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                FirmwareFragment firmwareFragment = new FirmwareFragment();
                                ft.replace(R.id.rel_lay_settings, firmwareFragment).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 2) {
                                getActivity().startActivity(new Intent(getActivity(), SubmersibleModeActivity.class));
                            } else if (childPosition == 1) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
                                ft.replace(R.id.rel_lay_settings, changePasswordFragment).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 4) {
                                getActivity().startActivity(new Intent(getActivity(),VoiceinteractionActivity.class));
                            }
                            if (childPosition == 3) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                FragmentTankSettings fragmentTankSettings = new FragmentTankSettings();
                                ft.replace(R.id.rel_lay_settings, fragmentTankSettings).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 5) {
                                // Suction Mode Timing opens PumpConfiguration.
                                Intent intent = new Intent(getActivity(), PumpConfiguration.class);
                                startActivity(intent);
                            }
                            if (childPosition == 6) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                RegisteredDeviceFragment registeredDeviceFragment = new RegisteredDeviceFragment();
                                ft.replace(R.id.rel_lay_settings, registeredDeviceFragment).addToBackStack(null);
                                ft.commit();
                            }
                        } else if (Logger.isE3 && Logger.isE4) {

                            // isE3 with isE4 inserts Network Settings at 3, which moves Tank
                            // Settings to 4, Voice Interaction to 5, Suction Mode Timing to 6 and
                            // View Registration to 7.
                            if (childPosition == 0) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                FirmwareFragment firmwareFragment = new FirmwareFragment();
                                ft.replace(R.id.rel_lay_settings, firmwareFragment).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 2) {
                                getActivity().startActivity(new Intent(getActivity(), SubmersibleModeActivity.class));
                            } else if (childPosition == 1) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
                                ft.replace(R.id.rel_lay_settings, changePasswordFragment).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 3) {
                                getActivity().startActivity(new Intent(getActivity(), NetWorkSettingActivity.class));
                            } else if (childPosition == 5) {
                                getActivity().startActivity(new Intent(getActivity(), VoiceinteractionActivity.class));
                            }
                            if (childPosition == 4) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                FragmentTankSettings fragmentTankSettings = new FragmentTankSettings();
                                ft.replace(R.id.rel_lay_settings, fragmentTankSettings).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 6) {
                                Intent intent = new Intent(getActivity(), PumpConfiguration.class);
                                startActivity(intent);
                            }
                            if (childPosition == 7) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                RegisteredDeviceFragment registeredDeviceFragment = new RegisteredDeviceFragment();
                                ft.replace(R.id.rel_lay_settings, registeredDeviceFragment).addToBackStack(null);
                                ft.commit();
                            }

                        }
                    }
                } else {

                    // Without isE3 there are five groups: Report Issue 0, Notifications 1, Time
                    // Settings 2, blank 3, advanced 4.
                    if (groupPosition == 0) {
                        Intent intent = new Intent(getActivity(), ReportActivity.class);
                        startActivity(intent);
                    } else if (groupPosition == 1) {
                        getLastNotificationTime();
                        ConstantUtil.isAppLaunched = false;
                        Intent intent = new Intent(getActivity(), NotificationActivity.class);
                        startActivity(intent);
                    } else if (groupPosition == 2) {
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        TimeSettingFragment timeSettingFragment = new TimeSettingFragment();
                        ft.replace(R.id.rel_lay_settings, timeSettingFragment).addToBackStack(null);
                        ft.commit();
                    } else if (groupPosition == 4) {
                        // isE4 alone gives six children: Software Upgrade 0, Change Password 1,
                        // Network Settings 2, Tank Settings 3, Suction Mode Timing 4, View
                        // Registration 5.
                        if (Logger.isE4 && !Logger.isE3) {
                            if (childPosition == 0) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                FirmwareFragment firmwareFragment = new FirmwareFragment();
                                ft.replace(R.id.rel_lay_settings, firmwareFragment).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 1) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
                                ft.replace(R.id.rel_lay_settings, changePasswordFragment).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 2) {
                                getActivity().startActivity(new Intent(getActivity(), NetWorkSettingActivity.class));
                            } else if (childPosition == 3) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                FragmentTankSettings fragmentTankSettings = new FragmentTankSettings();
                                ft.replace(R.id.rel_lay_settings, fragmentTankSettings).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 4) {
                                Intent intent = new Intent(getActivity(), PumpConfiguration.class);
                                startActivity(intent);
                            }
                            if (childPosition == 5) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                RegisteredDeviceFragment registeredDeviceFragment = new RegisteredDeviceFragment();
                                ft.replace(R.id.rel_lay_settings, registeredDeviceFragment).addToBackStack(null);
                                ft.commit();
                            }

                        } else if (!Logger.isE4 && !Logger.isE3) {
                            // With neither flag there are five children: Software Upgrade 0,
                            // Change Password 1, Tank Settings 2, Suction Mode Timing 3, View
                            // Registration 4.
                            if (childPosition == 0) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                FirmwareFragment firmwareFragment = new FirmwareFragment();
                                ft.replace(R.id.rel_lay_settings, firmwareFragment).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 1) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
                                ft.replace(R.id.rel_lay_settings, changePasswordFragment).addToBackStack(null);
                                ft.commit();
                            }
                            if (childPosition == 2) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                FragmentTankSettings fragmentTankSettings = new FragmentTankSettings();
                                ft.replace(R.id.rel_lay_settings, fragmentTankSettings).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 3) {
                                Intent intent = new Intent(getActivity(), PumpConfiguration.class);
                                startActivity(intent);
                            }
                            if (childPosition == 4) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                RegisteredDeviceFragment registeredDeviceFragment = new RegisteredDeviceFragment();
                                ft.replace(R.id.rel_lay_settings, registeredDeviceFragment).addToBackStack(null);
                                ft.commit();
                            }
                        } else if (Logger.isE3 && !Logger.isE4) {
                            if (childPosition == 0) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                FirmwareFragment firmwareFragment = new FirmwareFragment();
                                ft.replace(R.id.rel_lay_settings, firmwareFragment).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 2) {
                                getActivity().startActivity(new Intent(getActivity(), SubmersibleModeActivity.class));
                            } else if (childPosition == 1) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
                                ft.replace(R.id.rel_lay_settings, changePasswordFragment).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 5) {
                                getActivity().startActivity(new Intent(getActivity(),VoiceinteractionActivity.class));
                            }
                            if (childPosition == 4) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                FragmentTankSettings fragmentTankSettings = new FragmentTankSettings();
                                ft.replace(R.id.rel_lay_settings, fragmentTankSettings).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 6) {
                                Intent intent = new Intent(getActivity(), PumpConfiguration.class);
                                startActivity(intent);
                            }
                            if (childPosition == 7) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                RegisteredDeviceFragment registeredDeviceFragment = new RegisteredDeviceFragment();
                                ft.replace(R.id.rel_lay_settings, registeredDeviceFragment).addToBackStack(null);
                                ft.commit();
                            }

                        } else if (Logger.isE3 && Logger.isE4) {

                            if (childPosition == 0) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                FirmwareFragment firmwareFragment = new FirmwareFragment();
                                ft.replace(R.id.rel_lay_settings, firmwareFragment).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 2) {
                                getActivity().startActivity(new Intent(getActivity(), SubmersibleModeActivity.class));
                            } else if (childPosition == 1) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
                                ft.replace(R.id.rel_lay_settings, changePasswordFragment).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 3) {
                                getActivity().startActivity(new Intent(getActivity(), NetWorkSettingActivity.class));
                            } else if (childPosition == 5) {
                                getActivity().startActivity(new Intent(getActivity(), VoiceinteractionActivity.class));
                            }
                            if (childPosition == 4) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                FragmentTankSettings fragmentTankSettings = new FragmentTankSettings();
                                ft.replace(R.id.rel_lay_settings, fragmentTankSettings).addToBackStack(null);
                                ft.commit();
                            } else if (childPosition == 6) {
                                Intent intent = new Intent(getActivity(), PumpConfiguration.class);
                                startActivity(intent);
                            }
                            if (childPosition == 7) {
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                RegisteredDeviceFragment registeredDeviceFragment = new RegisteredDeviceFragment();
                                ft.replace(R.id.rel_lay_settings, registeredDeviceFragment).addToBackStack(null);
                                ft.commit();
                            }

                        }
                    }
                }
                // Returning false tells the list the click was not consumed.
                return false;
            }
        });

        // Runs before the list's own expand or collapse handling. Returning false at the end lets
        // that default toggle happen, and an expansion then reaches onGroupExpand.
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                if (Logger.isE3) {
                    if (groupPosition == 0) {
                        Intent intent = new Intent(getActivity(), ReportActivity.class);
                        startActivity(intent);
                    } else if (groupPosition == 1) {
                        getLastNotificationTime();
                        ConstantUtil.isAppLaunched = false;
                        Intent intent = new Intent(getActivity(), NotificationActivity.class);
                        startActivity(intent);
                    } else if (groupPosition == 2) {
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        TimeSettingFragment timeSettingFragment = new TimeSettingFragment();
                        ft.replace(R.id.rel_lay_settings, timeSettingFragment).addToBackStack(null);
                        ft.commit();
                    } else if (groupPosition == 3) {

                        // Water Presence Mode has no children, so it acts on the group click and
                        // opens AutoMode.
                        Intent intent = new Intent(getActivity(), AutoMode.class);
                        startActivity(intent);

                    } else if (groupPosition == 5) {
                        // While isExpand is set, a click here only clears it and shows no dialog.
                        // A click with isExpand clear opens the password dialog.
                        if (isExpand) {
                            isExpand = false;
                            expListView.collapseGroup(4);

                        } else {
                            isExpand = false;
                            // Locked case. The list still expands the group after this handler
                            // returns, and onGroupExpand shuts it again at once because isExpand
                            // is false.
                            showAlertConfirmationWithTwoButton(getString(R.string.adminPassword), getString(R.string.enterAdminPassword));
                        }

                    }
                } else {
                    if (groupPosition == 0) {
                        Intent intent = new Intent(getActivity(), ReportActivity.class);
                        startActivity(intent);
                    } else if (groupPosition == 1) {
                        getLastNotificationTime();
                        ConstantUtil.isAppLaunched = false;
                        Intent intent = new Intent(getActivity(), NotificationActivity.class);
                        startActivity(intent);
                    } else if (groupPosition == 2) {
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        TimeSettingFragment timeSettingFragment = new TimeSettingFragment();
                        ft.replace(R.id.rel_lay_settings, timeSettingFragment).addToBackStack(null);
                        ft.commit();
                    } else if (groupPosition == 4) {
                        // Same lock handling as the isE3 branch, for the advanced group at
                        // position 4.
                        if (isExpand) {
                            isExpand = false;
                            expListView.collapseGroup(3);
                        } else {
                            isExpand = false;
                            showAlertConfirmationWithTwoButton(getString(R.string.adminPassword), getString(R.string.enterAdminPassword));
                        }
                    }
                }
                return false;
            }

        });
        // Keeps a single group open: opening a group collapses previousGroup and records the new
        // one. The advanced group may stay open only while isExpand is true. Otherwise it is
        // collapsed at once and previousGroup is left unchanged.
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (Logger.isE3) {
                    if (groupPosition == 5) {
                        if (isExpand) {
                            // Example: with Notifications (1) open, an unlocked expansion of group
                            // 5 collapses group 1 and sets previousGroup to 5.
                            if (groupPosition != previousGroup)
                                expListView.collapseGroup(previousGroup);
                            previousGroup = groupPosition;
                        } else {
                            expListView.collapseGroup(groupPosition);
                        }
                    } else {
                        if (groupPosition != previousGroup)
                            expListView.collapseGroup(previousGroup);
                        previousGroup = groupPosition;
                    }
                } else {
                    if (groupPosition == 4) {
                        if (isExpand) {
                            if (groupPosition != previousGroup)
                                expListView.collapseGroup(previousGroup);
                            previousGroup = groupPosition;
                        } else {
                            expListView.collapseGroup(groupPosition);
                        }
                    } else {
                        if (groupPosition != previousGroup)
                            expListView.collapseGroup(previousGroup);
                        previousGroup = groupPosition;
                    }
                }
            }
        });

        expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so key already holds the argument value. A
        // key of 8 puts FirmwareFragment in the container with the same bundle and a back-stack
        // entry.
        if (key == 8) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            FirmwareFragment firmwareFragment = new FirmwareFragment();
            if (args != null)
                firmwareFragment.setArguments(args);
            ft.replace(R.id.rel_lay_settings, firmwareFragment).addToBackStack(null);
            ft.commit();
        }
    }

    private void timerResponseDialog() {
        // The loader stays up until onFinish or a matching reply in onPacketReceived hides it.
        Util.showLoader(getContext());
        // Its one caller, the dialog callback, sets isButtonClicked first, so the 15000 ms timeout
        // is the one used from there.
        if (isButtonClicked) {
            REQUEST_TIME_OUT = 15000;

        } else {
            REQUEST_TIME_OUT = 4000;

        }
        // Counts REQUEST_TIME_OUT down in one-second steps. Each tick only logs the whole seconds
        // left, for example 14 when 14500 ms remain.
        countDownTimer = new CountDownTimer(REQUEST_TIME_OUT, 1000) {
            public void onTick(long millisUntilFinished) {
                Logger.d("", "seconds remaining: " + millisUntilFinished / 1000);

            }

            public void onFinish() {
                Logger.d("", "Finish progress bar!");
                // Posted to the UI thread because it touches the loader and shows a toast. The
                // toast appears only if isButtonClicked is still set, meaning no reply cleared it
                // first, and the flag is then reset.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Util.hideLoader();
                        if (isButtonClicked) {
                            Toast.makeText(getContext(), getString(R.string.somethingWentWrong) , Toast.LENGTH_LONG).show();
                            isButtonClicked = false;
                        }

                    }
                });
                // Clearing the field tells onPacketReceived and onDestroy there is no timer to
                // cancel.
                countDownTimer = null;
            }
        };
        countDownTimer.start();

    }

    private void showAlertConfirmationWithTwoButton(String title, String message) {
        try {

            // The static flags are raised before the dialog is built and stay set after it closes.
            isPopupShowing = true;
            isSettingPopupShowing = true;
            popUp = "NotConfigure";
            // Shows a text-entry dialog attached to baseLayout. Its callbacks start the reply
            // timer or record a cancel.
            CustomDialog.getInstance().showDialogEditText(getContext(), title, message, "Cancel", "OK", new AquasmartDialogListener() {
                @Override
                public void onButtonOneClick() {

                    // Arms the reply check: sendReqCmd lets onPacketReceived recognise the
                    // verification reply, and isButtonClicked selects the 15 s timeout and the
                    // error toast if no reply arrives.
                    isButtonClicked = true;
                    sendReqCmd = CommandUtil.cmd_password_veryfication;
                    timerResponseDialog();
                    popUp = "NotConfigure";


                }

                @Override
                public void onButtonTwoClick() {

                }

                @Override
                public void onButtonThreeClick(String password) {
                    // This callback only sets the static cancel flag; it starts no timer and sends
                    // no command.
                    isSettingCancelled = true;
                }
            }, baseLayout);
        } catch (Exception e) {
            // Any exception while building the dialog is logged and not rethrown, so the list
            // stays usable without the dialog.
            Logger.d("", " alertDialog  " + e.toString());
        }

    }

    /**
     * Group headers in display order, and each header's children keyed by header text. Both are
     * rebuilt by prepareListData.
     */
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;

   /*
   * This Method is used to prepare Child data
   * */
    private void prepareListData() {
        // New collections on each call, so the adapter gets headers that match the current flags.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        listDataHeader.add("Report Issue");
        listDataHeader.add("Notifications");
        listDataHeader.add("Time Settings");
        if (Logger.isE3) {
            listDataHeader.add("Water Presence Mode");
        }
        // The blank header is a group of its own with no children, just before Advanced System
        // Settings. Its index is 4 with isE3 and 3 without.
        listDataHeader.add("");
        listDataHeader.add("Advanced System Settings");
        List<String> Reportissue = new ArrayList<String>();
        List<String> Notifications = new ArrayList<String>();
        List<String> empty = new ArrayList<String>();
        List<String> advSystemsett = new ArrayList<String>();
        // This order fixes the child positions onChildClick tests, so adding or moving an entry
        // means changing every matching branch there. Example: isE3 alone yields seven entries,
        // with View Registration at 6.
        advSystemsett.add("Software Upgrade");
        advSystemsett.add("Change Password");
        if (Logger.isE3) {
            advSystemsett.add("Submersible Mode");
        }
        if (Logger.isE4) {
            advSystemsett.add("Network Settings");
        }
        advSystemsett.add("Tank Settings");
        if(Logger.isE3){
            advSystemsett.add("Voice Interaction");
        }
        advSystemsett.add("Suction Mode Timing");

        advSystemsett.add("View Registration");

        List<String> WaterPresencemode = new ArrayList<String>();
        List<String> timeSettings = new ArrayList<String>();

        // Children are looked up by header text, so every header must be distinct. The indexes
        // below must match the isE3 layout built above.
        listDataChild.put(listDataHeader.get(0), Reportissue);
        listDataChild.put(listDataHeader.get(1), Notifications);
        listDataChild.put(listDataHeader.get(2), timeSettings);
        if (Logger.isE3) {
            listDataChild.put(listDataHeader.get(3), WaterPresencemode);
            listDataChild.put(listDataHeader.get(4), empty);
            listDataChild.put(listDataHeader.get(5), advSystemsett);
        } else {
            listDataChild.put(listDataHeader.get(3), empty);
            listDataChild.put(listDataHeader.get(4), advSystemsett);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here makes onPacketReceived reachable only while the fragment is started;
        // onStop removes it.
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);
    }

    /**
     * A password check still waiting ends with the screen, so its timeout cannot finish on a
     * detached fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onPacketReceived(String packets) {
        // Both fields are read from the packet's JSON by name.
        String cmd = Util.getJsonDataByField("cmd", packets);
        String data = Util.getJsonDataByField("data", packets);
        // Acts only on the password-verification reply, and only while sendReqCmd still names that
        // command. sendReqCmd is cleared on the first match, so a duplicate reply is skipped.
        if (cmd.equalsIgnoreCase(CommandUtil.cmd_password_veryfication) && cmd.equalsIgnoreCase(sendReqCmd)) {
            sendReqCmd = "";
            // Cancelling the timer first stops its onFinish from showing the error toast after a
            // reply has arrived.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            isButtonClicked = false;
            Util.hideLoader();
            // runOnUiThread runs the list change and the toasts on the main thread, where view
            // changes must happen.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // A data value of "0" unlocks the group. isExpand is set before expandGroup so
                    // that onGroupExpand keeps the advanced group open (5 with isE3, 4 without).
                    // Any other value shows the invalid-password toast and opens the dialog again
                    // for another try.
                    if (data.equalsIgnoreCase("0")) {
                        if (Logger.isE3) {
                            isExpand = true;
                            expListView.expandGroup(5);
                        } else {
                            isExpand = true;
                            expListView.expandGroup(4);
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.invalidPassword), Toast.LENGTH_SHORT).show();
                        showAlertConfirmationWithTwoButton(getString(R.string.adminPassword), getString(R.string.enterAdminPassword));
                    }

                }
            });


        }
    }
}
