package com.lanretro.aquasmart.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.listener.TitleListner;

/**
 * Hosts a settings screen as Settings and FragmentSettings do: the list fragment in the container,
 * the screen replaced in over it on the back stack, titles from TitleListner on the action bar.
 */
public class SettingsHost extends AppCompatActivity implements TitleListner {

    private final int container = FrameLayout.generateViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(container);
        setContentView(frame);
        getSupportFragmentManager().beginTransaction().add(container, new Fragment(), "list").commitNow();
        AquasmartApplication.getInstance().addUIListener(TitleListner.class, this);
    }

    @Override
    protected void onDestroy() {
        AquasmartApplication.getInstance().removeUIListener(TitleListner.class, this);
        super.onDestroy();
    }

    public void open(Fragment screen) {
        getSupportFragmentManager().beginTransaction().replace(container, screen).addToBackStack(null).commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /** The fragment now shown in the container. */
    public Fragment shown() {
        return getSupportFragmentManager().findFragmentById(container);
    }

    @Override
    public void onTitleChanged(String title) {
        getSupportActionBar().setTitle(title);
    }
}
