/*
 * A test activity whose only content is a FrameLayout with a fixed id. Fragments are put into that
 * container with replace and a back-stack entry, and the transaction is executed at once so their
 * views exist when the call returns. While resumed, the activity registers itself with
 * AquasmartApplication as a TitleListner and removes itself on pause. Titles that fragments
 * announce become the activity title on the UI thread.
 */
package com.lanretro.aquasmart.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.listener.TitleListner;

import org.robolectric.Robolectric;

/**
 * Hosts a settings fragment the way Settings and FragmentSettings do: a container the fragment
 * replaces with a back-stack entry, and the toolbar title following TitleListner.
 */
public class SettingsHost extends AppCompatActivity implements TitleListner {

    /**
     * Id given to the container in onCreate; show, open and shown all look the container up by it.
     */
    private static final int CONTAINER = 0x7f0f0001;

    /**
     * Sets the activity up fully first so the container exists, then attaches the fragment with
     * the given arguments, which may be null as TimeSettingFragmentTest passes.
     */
    public static SettingsHost show(Fragment fragment, Bundle args) {
        SettingsHost host = Robolectric.buildActivity(SettingsHost.class).setup().get();
        fragment.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().replace(CONTAINER, fragment).addToBackStack(null).commit();
        // Runs the commit now rather than on a later pass of the main loop, so callers can find
        // the fragment's views straight away.
        host.getSupportFragmentManager().executePendingTransactions();
        return host;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER);
        setContentView(container);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so titles announced while the activity is paused are not
        // applied.
        AquasmartApplication.getInstance().addUIListener(TitleListner.class, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AquasmartApplication.getInstance().removeUIListener(TitleListner.class, this);
    }

    @Override
    public void onTitleChanged(final String title) {
        // Posts the title change to the UI thread; runOnUiThread runs it at once when the caller
        // is already on that thread.
        runOnUiThread(new Runnable() {
            public void run() {
                setTitle(title);
            }
        });
    }

    /** Opens a screen over the one shown, as the settings list does. */
    public void open(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(CONTAINER, fragment).addToBackStack(null).commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Returns the fragment now in the container, or null if none has been placed.
     */
    public Fragment shown() {
        return getSupportFragmentManager().findFragmentById(CONTAINER);
    }
}
