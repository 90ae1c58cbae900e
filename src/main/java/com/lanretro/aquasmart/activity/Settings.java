/*
 * Hosts a settings screen: onCreate reads the intent extras, sets up the toolbar with an up button
 * and, on first creation only, adds a FragmentSettings carrying those same extras. Listeners are
 * registered with AquasmartApplication in two windows: connection and update-UI callbacks between
 * onStart and onStop, title callbacks between onResume and onPause, so titles from elsewhere reach
 * the toolbar only while the screen is in front. Connection callbacks move to the UI thread and
 * show or dismiss the shared no-connection dialog held by Util. Back and up navigation may open
 * another activity, depending on the extras read at creation.
 */
package com.lanretro.aquasmart.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.fragment.FragmentSettings;
import com.lanretro.aquasmart.listener.ConnectionListener;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.listener.TitleListner;
import com.lanretro.aquasmart.service.ConnectionManager;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

import java.util.ArrayList;

public class Settings extends AppCompatActivity implements TitleListner, ConnectionListener, IUpdateUiListener {

    Toolbar toolbar;
    int key, clientRegKey;
    Bundle bundle;
    private MenuItem settingsItem;
    private Context mSettingsContext;
    AlertDialog noUsbalertDialog;
    String configureSettingsExtra;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This static flag is cleared here and in onResume and set in onPause, so it is false only
        // while this screen is active.
        ConstantUtil.isStopCalledUsbReceiver = false;
        setContentView(R.layout.settings);
        mSettingsContext = Settings.this;
        bundle = getIntent().getExtras();
        if (bundle != null) {
            // Extra "regKey" goes into key and extra "key" into clientRegKey, and onBackPressed
            // tests them under those names. With no extras both stay 0 and configureSettingsExtra
            // stays null, so none of the back branches fire.
            key = bundle.getInt(ConstantUtil.REG_KEY);
            clientRegKey = bundle.getInt(ConstantUtil.CLIENT_KEY);
            configureSettingsExtra=bundle.getString(ConstantUtil.configureSettings);
        }
        toolbar = findViewById(R.id.toolbar);
        // onResume sets this title again, replacing any title a fragment pushed through
        // onTitleChanged before the screen was paused.
        toolbar.setTitle("System Settings");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is not null here because setSupportActionBar was just given a
        // toolbar.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // After recreation the FragmentManager restores the existing fragment itself, so adding
        // another here would stack a second copy in the same container.
        if (savedInstanceState == null) {
            callexpandablelist();
        }
    }

    /**
     * Finds the logo view by searching for its content description. hadNoContentDescription is true
     * when the toolbar had none, and then a placeholder is set only for the search and removed
     * afterwards. Returns the first match, or null when nothing matches.
     */
    public static View getToolbarLogoIcon(Toolbar toolbar) {
        //check if contentDescription previously was set
        boolean hadNoContentDescription = TextUtils.isEmpty(toolbar.getLogoDescription());
        // String.valueOf turns the CharSequence description into a String so it can be used both
        // as the search text and as the new description.
        String contentDescription = String.valueOf(!hadNoContentDescription ? toolbar.getLogoDescription() : "logoContentDescription");
        toolbar.setLogoDescription(contentDescription);
        ArrayList<View> potentialViews = new ArrayList<View>();
        //find the view based on it's content description, set programatically or with android:contentDescription
        toolbar.findViewsWithText(potentialViews, contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View logoIcon = null;
        if (potentialViews.size() > 0) {
            logoIcon = potentialViews.get(0);
        }
        //Clear content description if not previously present
        if (hadNoContentDescription)
            toolbar.setLogoDescription(null);
        return logoIcon;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both registrations are undone in onStop, so connection changes are still handled while
        // the screen is paused but visible.
        AquasmartApplication.getInstance().addUIListener(ConnectionListener.class, this);
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConstantUtil.isStopCalledUsbReceiver = false;
        toolbar.setTitle("System Settings");
        // Registered on resume and removed on pause, so a title change is applied only while this
        // screen is in the foreground.
        AquasmartApplication.getInstance().addUIListener(TitleListner.class, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConstantUtil.isStopCalledUsbReceiver = true;
        AquasmartApplication.getInstance().removeUIListener(TitleListner.class, this);
    }

    private void callexpandablelist() {
        FragmentManager fragmentmanager = getSupportFragmentManager();
        FragmentTransaction fragtransc = fragmentmanager.beginTransaction();
        FragmentSettings fragment_settings = new FragmentSettings();
        // The fragment gets the same extras the activity read; with no extras it gets no arguments
        // at all.
        if(bundle!=null){
            fragment_settings.setArguments(bundle);
        }
        fragtransc.add(R.id.rel_lay_settings, fragment_settings);
        fragtransc.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated gives an empty menu, and the up arrow is still
        // handled by onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves exactly like back, including the extra-driven navigation in
                // onBackPressed.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPacketReceived(String packets) {

    }

    @Override
    public void onUsbConnectStatus(boolean isConnected) {
        // A false value does nothing here; only onConnectionNotAvailable shows the dialog, and a
        // true value from either USB or WiFi dismisses it.
        Settings.this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if(isConnected){
                        Log.e("seting", "usb called");
                        showNoInterNetScreen(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onWifiConnectStatus(boolean isConnected) {
        try {
            Settings.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if(isConnected){
                            Log.e("seting", "wifi called");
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
        Settings.this.runOnUiThread(new Runnable() {
            public void run() {
                Log.e("seting", "not concc called");
                showNoInterNetScreen(true);
            }
        });
    }

    @Override
    public void onTitleChanged(final String title) {
        Settings.this.runOnUiThread(new Runnable() {
            public void run() {
                setToolbarTitle(title);
            }
        });
    }

    private void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    /**
     * True shows Util's no-connection dialog bound to this activity; false dismisses whatever
     * dialog Util currently holds.
     */
    private void showNoInterNetScreen(boolean isVisible) {
        if(isVisible){
            Util.showDialog(mSettingsContext);
        }else{
            Util.dismissDialog();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // "usbConnected" is true only when the connection type is neither USB nor WiFi, and
        // onRestoreInstanceState passes it straight in as isVisible; for example, WIFI_TYPE stores
        // false, so the dialog is dismissed after recreation.
        if(ConnectionManager.get_instance().getConnectionType()==ConstantUtil.USB_TYPE){
            outState.putBoolean("usbConnected",false);
        }else if(ConnectionManager.get_instance().getConnectionType()==ConstantUtil.WIFI_TYPE){
            outState.putBoolean("usbConnected",false);
        }else{
            outState.putBoolean("usbConnected",true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        showNoInterNetScreen(savedInstanceState.getBoolean("usbConnected"));
    }

    @Override
    public void onBackPressed() {
        // The fragment was added without addToBackStack, so super.onBackPressed closes this
        // activity, and any activity started below opens as it closes.
        super.onBackPressed();
        // These checks are independent, not else-if, so several can run. For example, key
        // FIRMWARE_To_Be_Upgrade with configureSettingsExtra "configureSettings" starts both
        // SplashActivity and WaterStatusBar.
        Util.removeInstanceLoader();
        if (key == 8) {
            finish();
        }
        if (key == ConstantUtil.FIRMWARE_To_Be_Upgrade) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        }
        // clientRegKey holds the extra stored under ConstantUtil.CLIENT_KEY, as read in onCreate.
        if (clientRegKey == ConstantUtil.ClientRegKey) {
            finish();
        }

        // The null check covers launches without this extra; the match ignores case.
        if(configureSettingsExtra!=null&&configureSettingsExtra.equalsIgnoreCase(ConstantUtil.configureSettings)){
            Intent intent = new Intent(this,WaterStatusBar.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AquasmartApplication.getInstance().removeUIListener(ConnectionListener.class, this);
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any no-connection dialog still showing before Util drops its stored instance.
        Util.dismissDialog();
        Util.removeDialogInstance();

    }
}
