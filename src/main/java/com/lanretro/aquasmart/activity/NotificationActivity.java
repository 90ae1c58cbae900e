/*
 * Lists the notifications stored in the local SQLite database and marks them as seen on a
 * background thread. When Logger.isE4 is set, it also lets the user ask the device for every
 * pending notification, then shows a three-minute progress dialog while waiting. onCreate loads
 * the list, builds the progress dialog through progressStatus and starts a ten-second loader. A
 * local "DataUpdated" broadcast, registered between onResume and onPause, reloads the list and
 * marks it seen again. Connection callbacks arrive through AquasmartApplication between onStart
 * and onStop and show or dismiss a no-connection dialog on the UI thread.
 */
package com.lanretro.aquasmart.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.adapter.NotificationRecyclerAdapter;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.dao.SQLiteHelper;
import com.lanretro.aquasmart.listener.AquasmartDialogListener;
import com.lanretro.aquasmart.listener.ConnectionListener;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.model.NotificationBean;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.service.ConnectionManager;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.CustomDialog;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

import java.util.ArrayList;

public class NotificationActivity extends AppCompatActivity implements ConnectionListener, IUpdateUiListener {
    private Button btn_getAllNotifications;
    Toolbar toolbar;
    RecyclerView.LayoutManager layoutManager;
    RecyclerView recyclerView;

    ArrayList<NotificationBean> arrayList;
    private CountDownTimer countDownTimer;
    ProgressDialog progressBar = null;
    /**
     * True while the sync dialog should be up; onSaveInstanceState reads it to decide whether to
     * save syncEnd.
     */
    private boolean isProgessBarShowing = false;
    /**
     * One writable handle, used both by UI-thread reads and by the background threads that mark
     * notifications seen.
     */
    SQLiteDatabase database;
    /**
     * Timer behind the ten-second loader; it is set back to null when it finishes.
     */
    private CountDownTimer NotificationCountDownTimer;
    /** When the sync's three minutes run out, on the elapsed-realtime clock. */
    private long syncEnd;

    // RecyclerView.Adapter
    NotificationRecyclerAdapter notificationRecyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared flag is false while this screen is in the foreground, and onPause sets it
        // back to true.
        ConstantUtil.isStopCalledUsbReceiver = false;
        setContentView(R.layout.activity_notification);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.notification));
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // Initialize recycler view
        recyclerView = findViewById(R.id.recyclerviewnotification);
        btn_getAllNotifications = findViewById(R.id.btn_getAllNotifications);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The button that fetches all pending notifications exists only when Logger.isE4 is set;
        // otherwise it takes no layout space.
        if (Logger.isE4) {
            btn_getAllNotifications.setVisibility(View.VISIBLE);
        } else {
            btn_getAllNotifications.setVisibility(View.GONE);
        }

        // The loader is shown before the database read and hides itself after ten seconds,
        // whatever the read does.
        timerResponseDialog();

        database = SQLiteHelper.getInstance().getWritableDatabase();

        // The read runs on the UI thread, and the same list object goes to the adapter and to the
        // seen-status update below.
        arrayList = SQLiteHelper.getInstance().getNotificationfromDB(database);

        invalidateOptionsMenu();

        notificationRecyclerAdapter = new NotificationRecyclerAdapter(arrayList, getApplicationContext());
        recyclerView.setAdapter(notificationRecyclerAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // mark the loaded notifications as seen
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteHelper.getInstance().updateStatusOfSeenNotificationInDb(database, arrayList);
            }
        }).start();

        btn_getAllNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAllNotifications(getString(R.string.doYouWantAllNotifications));
            }
        });
        // Must run in onCreate so progressBar exists before onRestoreInstanceState or a Yes click
        // calls show() on it.
        progressStatus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so connection callbacks reach this screen only while
        // it is visible.
        AquasmartApplication.getInstance().addUIListener(ConnectionListener.class, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConstantUtil.isStopCalledUsbReceiver = false;
        // Paired with the unregister in onPause, so database-change broadcasts reload the list
        // only while the screen is in the foreground.
        LocalBroadcastManager.getInstance(AquasmartApplication.getInstance()).registerReceiver(dataBaseChangeListener, new IntentFilter("DataUpdated"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(AquasmartApplication.getInstance()).unregisterReceiver(dataBaseChangeListener);
        // The loader is hidden and released on pause, so it cannot outlive the visible screen.
        Util.hideLoader();
        Util.removeInstanceLoader();
        ConstantUtil.isStopCalledUsbReceiver = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        AquasmartApplication.getInstance().removeUIListener(ConnectionListener.class, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Util.dismissDialog();
        Util.removeDialogInstance();
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        // The sync's countdown would otherwise go on showing this screen's dialog after it is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onPacketReceived(String packets) {

    }

    @Override
    public void onConnectionNotAvailable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNoInterNetScreen(true);
            }
        });
    }

    @Override
    public void onWifiConnectStatus(final boolean isConnected) {
        try {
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
        } catch (Exception ex) {
            Logger.e("", " onUsbConnectStatus " + ex.toString());
        }

    }

    @Override
    public void onUsbConnectStatus(final boolean isConnected) {
        try {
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
        } catch (Exception ex) {
            Logger.e("", " onUsbConnectStatus " + ex.toString());
        }

    }

    /**
     * True shows the no-connection dialog and false dismisses it; any exception is printed and not
     * rethrown.
     */
    private void showNoInterNetScreen(boolean isShowed) {
        try {
            if (isShowed) {
                Util.showDialog(this);
            } else {
                Util.dismissDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (isProgessBarShowing) {
            outState.putBoolean("progressBarShowing", true);
            // The end time is saved as an absolute elapsedRealtime value so a recreated screen can
            // work out what is left. For example, an end of 1,000,000 restored at 1,060,000 leaves
            // a 120,000 ms timer.
            outState.putLong("syncEnd", syncEnd);
        }
        // The saved value is true only when the connection type is neither USB nor WiFi; on
        // restore it is passed to showNoInterNetScreen, where true shows the no-connection dialog.
        if (ConnectionManager.get_instance().getConnectionType() == ConstantUtil.USB_TYPE) {
            outState.putBoolean("usbConnected", false);
        } else if (ConnectionManager.get_instance().getConnectionType() == ConstantUtil.WIFI_TYPE) {
            outState.putBoolean("usbConnected", false);
        } else {
            outState.putBoolean("usbConnected", true);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate has already run progressStatus(), so progressBar is non-null here. The sync's
        // countdown ended with the old screen, so this one closes the dialog when the rest of the
        // three minutes has run out.
        if (savedInstanceState.getBoolean("progressBarShowing")) {
            progressBar.show();
            isProgessBarShowing = true;
            syncEnd = savedInstanceState.getLong("syncEnd");
            // The timer runs only for the remaining milliseconds, but progress is still measured
            // against the full 180,000 ms. With 120,000 ms left, (60,000 × 100) / 180,000 gives 33
            // percent, so the bar carries on where it was.
            countDownTimer = new CountDownTimer(syncEnd - SystemClock.elapsedRealtime(), 1000) {

                public void onTick(long millisUntilFinished) {
                    progressBar.setProgress((int) (((180000 - millisUntilFinished) * 100) / 180000));
                }

                public void onFinish() {
                    progressBar.cancel();
                    isProgessBarShowing = false;
                    countDownTimer = null;
                }

            }.start();
        }
        showNoInterNetScreen(savedInstanceState.getBoolean("usbConnected"));
    }

    /**
     * Reloads the notification list when the database reports a change
     */
    private BroadcastReceiver dataBaseChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // update notification activity list-view
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A new adapter is built around the freshly read list instead of updating the
                    // old one in place.
                    arrayList = SQLiteHelper.getInstance().getNotificationfromDB(database);

                    notificationRecyclerAdapter = new NotificationRecyclerAdapter(arrayList, getApplicationContext());
                    recyclerView.setAdapter(notificationRecyclerAdapter);

                    // mark the loaded notifications as seen
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SQLiteHelper.getInstance().updateStatusOfSeenNotificationInDb(database, arrayList);
                        }
                    }).start();

                }
            });

        }
    };

    /**
     * Shows the loader and hides it again after ten seconds
     */
    private void timerResponseDialog() {

        Util.showLoader(NotificationActivity.this);

        // Runs 10,000 ms in total; each 1,000 ms tick only logs, and only onFinish hides the
        // loader.
        NotificationCountDownTimer = new CountDownTimer(10000, 1000) {

            public void onTick(long millisUntilFinished) {
                Logger.d("", "seconds remaining: " + millisUntilFinished / 1000);
            }

            public void onFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Util.hideLoader();
                    }
                });
                NotificationCountDownTimer = null;

            }

        }.start();
    }

    private void getAllNotifications(String msg) {

        String msg1 = getString(R.string.severalMinutes);
        CustomDialog.getInstance().showYesNoAlert(NotificationActivity.this, msg, msg1, "Yes", "No", new AquasmartDialogListener() {

            @Override
            public void onButtonThreeClick(String value) {

            }

            @Override
            public void onButtonOneClick() {
                final String dateToSynch = "00-00-00-00-00-00";
                // The request is written first, then the dialog and the timer start. syncEnd is
                // recorded at that same moment so a saved state can resume the countdown.
                USBBroadcastReceiver.write(PacketsUrl.getPendingNotification(dateToSynch));

                progressBar.show();
                isProgessBarShowing = true;
                syncEnd = SystemClock.elapsedRealtime() + 180000;
                countDownTimer = new CountDownTimer(180000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        long millis = millisUntilFinished;
                        Log.i("l", String.valueOf(millis));
                        //Convert milliseconds to percentage
                        int progressPercent = (int) (((180000 - millis) * 100) / 180000);
                        Log.i("l", String.valueOf(progressPercent));
                        // On each tick the dialog is reopened if it was closed, or rebuilt through
                        // progressStatus if it is null, before the progress is set.
                        if (progressBar != null && !progressBar.isShowing()) {
                            progressBar.show();
                        } else if (progressBar == null) {
                            progressStatus();
                            try {
                                progressBar.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        progressBar.setProgress(progressPercent);
                        isProgessBarShowing = true;

                    }

                    // Clearing the flag and the timer means a later onSaveInstanceState will not
                    // restore a sync that has already finished.
                    public void onFinish() {
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.cancel();
                        }
                        isProgessBarShowing = false;
                        countDownTimer = null;
                    }

                }.start();
            }

            @Override
            public void onButtonTwoClick() {

            }
        });

    }

    public void progressStatus() {
        // Builds the dialog without showing it: a horizontal bar from 0 to 100, matching the
        // percentages the timers compute. Because back and outside touches cannot dismiss it, only
        // a timer's onFinish or onDestroy closes it.
        progressBar = new ProgressDialog(NotificationActivity.this);
        progressBar.setCancelable(true);
        progressBar.setMessage("Please Wait...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setCancelable(false);
        progressBar.setCanceledOnTouchOutside(false);
    }
}
