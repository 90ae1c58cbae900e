/*
 * Shows the app's About screen, with a version label chosen from the Logger build flags plus
 * website and email links that hand off to other apps through intents. While the screen is
 * visible, the activity registers with the application as a ConnectionListener, and connection
 * callbacks show or dismiss the shared no-connection dialog from Util. Lifecycle methods keep
 * ConstantUtil.isStopCalledUsbReceiver false while the activity is in the foreground and true once
 * it is paused. The dialog's state is carried across recreation in the saved bundle.
 */
package com.lanretro.aquasmart.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.BuildConfig;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.listener.ConnectionListener;
import com.lanretro.aquasmart.service.ConnectionManager;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

public class AboutActivity extends AppCompatActivity implements ConnectionListener {
    private static final String TAG = AboutActivity.class.getSimpleName();
    View parent;
    TextView tv_app_version;
    TextView tv_email;
    TextView tv_website;
    Toolbar toolbar;
    View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared here as well as in onResume, so the flag reads false from creation onward;
        // onPause sets it back to true.
        ConstantUtil.isStopCalledUsbReceiver = false;
        setContentView(R.layout.activity_about);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_activity_about));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        String versionName = BuildConfig.VERSION_NAME;
        tv_app_version = findViewById(R.id.app_version);
        tv_email = findViewById(R.id.tv_email);
        tv_website = findViewById(R.id.tv_website);
        // The displayed anchor is only the label. The click listener below opens
        // R.string.website_url, so the text shown and the URL opened come from different places.
        tv_website.setText(Html.fromHtml("<a href=\"http://www.vendor.example/\">www.vendor.example</a>"));
        tv_website.setTextColor(getResources().getColor(R.color.blue));
        // Picks the label from two flags. E4 alone gives AquaSmart-E4, both flags give
        // AquaSmart-E3, E3 alone gives AquaSmart-E3(USB), and neither gives AquaSmart-E2. With
        // VERSION_NAME 2.0.1 and both flags set, the text is AquaSmart-E3(2.0.1).
        if (Logger.isE4 && !Logger.isE3) {
            tv_app_version.setText("AquaSmart-E4(" + versionName + ")");
        } else if (Logger.isE4 && Logger.isE3) {
            tv_app_version.setText("AquaSmart-E3(" + versionName + ")");
        } else if (Logger.isE3 && !Logger.isE4) {
            tv_app_version.setText("AquaSmart-E3(USB)(" + versionName + ")");
        } else {
            tv_app_version.setText("AquaSmart-E2(" + versionName + ")");
        }
        tv_website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCompanyWebsite(getResources().getString(R.string.website_url));
            }
        });
        tv_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMail(getResources().getString(R.string.email_id), getResources().getString(R.string.subject), getResources().getString(R.string.email_msg_body));
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so connection callbacks reach this screen
        // only while it is visible.
        AquasmartApplication.getInstance().addUIListener(ConnectionListener.class, this);
    }

    public void openCompanyWebsite(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starts the browser only if some app can handle the VIEW intent. Otherwise the tap does
        // nothing instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    public void sendMail(String emailId, String subject, String message) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, message);
        // The message/rfc822 type steers the chooser toward email apps, and the chooser is shown
        // on every tap.
        email.setType("message/rfc822");
        startActivity(Intent.createChooser(email, "Select Email Sending App :"));
    }

    /**
     * Only a connected report dismisses the dialog. A disconnected report leaves it as it is, and
     * showing it is left to onConnectionNotAvailable. The work is posted with runOnUiThread
     * because the dialog must be touched on the main thread.
     */
    public void onWifiConnectStatus(final boolean isConnected) {
        try {
            runOnUiThread(new Runnable() {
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

    public void onConnectionNotAvailable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNoInterNetScreen(true);
            }
        });
    }

    /**
     * Same handling as onWifiConnectStatus: a USB connection dismisses the dialog, and a
     * disconnection changes nothing.
     */
    public void onUsbConnectStatus(final boolean isConnected) {
        try {
            runOnUiThread(new Runnable() {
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

    /**
     * True shows the Util no-connection dialog bound to this activity, and false dismisses it.
     * Exceptions are printed and swallowed, so a dialog failure does not crash the screen.
     */
    private void showNoInterNetScreen(boolean show) {
        try {
            if (show) {
                Util.showDialog(AboutActivity.this);
            } else {
                Util.dismissDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onResume() {
        super.onResume();
        ConstantUtil.isStopCalledUsbReceiver = false;
    }

    protected void onPause() {
        super.onPause();
        ConstantUtil.isStopCalledUsbReceiver = true;
    }

    protected void onStop() {
        super.onStop();
        AquasmartApplication.getInstance().removeUIListener(ConnectionListener.class, this);
    }

    /**
     * Dismisses any open no-connection dialog, then calls removeDialogInstance, so the dialog
     * created with this activity is not left tied to it after destruction.
     */
    protected void onDestroy() {
        super.onDestroy();
        Util.dismissDialog();
        Util.removeDialogInstance();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Despite the key name, usbConnected is saved true only when the connection type is
        // neither USB nor WiFi, meaning there is no connection. Both connected types save false.
        if (ConnectionManager.get_instance().getConnectionType() == ConstantUtil.USB_TYPE) {
            outState.putBoolean("usbConnected", false);
        } else if (ConnectionManager.get_instance().getConnectionType() == ConstantUtil.WIFI_TYPE) {
            outState.putBoolean("usbConnected", false);
        } else {
            outState.putBoolean("usbConnected", true);
        }
    }

    /**
     * Replays the saved flag into showNoInterNetScreen. True, meaning no connection at save time,
     * reopens the dialog after recreation, and false dismisses it.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        showNoInterNetScreen(savedInstanceState.getBoolean("usbConnected"));
    }
}
