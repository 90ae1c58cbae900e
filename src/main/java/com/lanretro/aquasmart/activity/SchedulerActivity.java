package com.lanretro.aquasmart.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.fragment.ScheduleViewFragment;
import com.lanretro.aquasmart.listener.TitleListner;
import com.lanretro.aquasmart.utility.ConstantUtil;

/**
 * Hosts the schedule list in scheuleFrame; the create/edit form is added over it on the back
 * stack, so back pops the form first. The toolbar title follows the fragments.
 */
public class SchedulerActivity extends AppCompatActivity implements TitleListner {
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConstantUtil.isStopCalledUsbReceiver = false;
        setContentView(R.layout.activity_scheduler);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.schedules));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AquasmartApplication.getInstance().addUIListener(TitleListner.class, this);
        // The list stays resumed under the form, so its title is set again when the form is popped.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                    toolbar.setTitle(getString(R.string.schedules));
            }
        });
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.scheuleFrame, new ScheduleViewFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConstantUtil.isStopCalledUsbReceiver = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConstantUtil.isStopCalledUsbReceiver = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AquasmartApplication.getInstance().removeUIListener(TitleListner.class, this);
    }

    @Override
    public void onTitleChanged(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle(title);
            }
        });
    }
}
