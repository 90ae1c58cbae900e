package com.lanretro.aquasmart.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lanretro.aquasmart.fragment.CircularTankStatusFragment;
import com.lanretro.aquasmart.fragment.VerticalTankStatusFragment;

/**
 * Pages of the tabbed water status screen: the circular view of all tanks and the vertical view
 * per tank with the pump switches.
 */
public class WaterPagerAdapter extends FragmentPagerAdapter {

    private final String[] titles = {"Circular", "Vertical"};

    public WaterPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new CircularTankStatusFragment();
        }
        return new VerticalTankStatusFragment();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
