package com.lanretro.aquasmart.adapter;

import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.Screenshot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaterPagerAdapterTest {

    /** Tabs over a pager, as the tabbed water status screen sets them up. */
    public static class Host extends AppCompatActivity {
        /**
         * Package-private so the tests can switch pages and read tab labels directly.
         */
        ViewPager pager;
        TabLayout tabs;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The app theme is set before super.onCreate so the AppCompat and design widgets
            // inflate with the theme they require.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            tabs = new TabLayout(this);
            pager = new ViewPager(this);
            // The pager gets a generated id because fragment pages are attached to their container
            // by id.
            pager.setId(View.generateViewId());
            root.addView(tabs);
            root.addView(pager, new LinearLayout.LayoutParams(-1, -1));
            setContentView(root);
            pager.setAdapter(new WaterPagerAdapter(getSupportFragmentManager()));
            // Tabs take their labels from the adapter's page titles and, with autoRefresh true,
            // follow later adapter changes.
            tabs.setupWithViewPager(pager, true);
        }
    }

    private DeviceLink link;
    private DeviceStandIn device;
    private Host host;

    /** Two tanks of 1000 and 500 L at 50% and 20%, stored as the host screen stores its 8502 reply. */
    @Before
    public void twoTanks() throws Exception {
        // Clears the preference singleton so it binds to this test's application instead of an
        // earlier one.
        ReflectionHelpers.setStaticField(AquaSmartPreference.class, "mInstance", null);
        AquaSmartPreference preference = AquaSmartPreference.getInstance(RuntimeEnvironment.getApplication());
        preference.setNoOfTank("2");
        preference.setTank1Name("Tank1");
        preference.setTank1Volume("1000");
        preference.setTank2Name("Tank2");
        preference.setTank2Volume("500");
        device = new DeviceStandIn();
        device.configure(2);
        device.tank1Level = 50;
        device.tank2Level = 20;
        link = DeviceLink.open(device);
        host = Robolectric.setupActivity(Host.class);
        // Tank 2's text serves as the sign that the first reply is shown; the two-second idle then
        // lets pending posts settle.
        DeviceLink.waitFor(() -> text(R.id.tv_progressvolume_per_tank2).equals("20%"));
        idle(2);
    }

    @After
    public void tearDown() throws Exception {
        link.close();
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock, running every post due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String text(int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    @Test
    public void circularPageShowsTheWeightedAverageAndLitresOnLongPress() {
        assertEquals("Circular", host.tabs.getTabAt(0).getText());
        // Weighted by capacity: (1000 × 50 + 500 × 20) / 1500 = 60000 / 1500 = 40%, i.e. 600 of
        // 1500 litres.
        assertEquals("40%", text(R.id.tv_total_vol_per_circular_progress));
        assertEquals("Vol.1500\nLtrs", text(R.id.tv_total_tank_volume_circular_progress));
        Screenshot.save(host, "water_status_circular");

        host.findViewById(R.id.tv_total_vol_per_circular_progress).performLongClick();
        // A long press swaps the percentage for litres; after five seconds the percentage returns.
        assertEquals("600 Ltrs", text(R.id.tv_total_vol_per_circular_progress));
        idle(5);
        assertEquals("40%", text(R.id.tv_total_vol_per_circular_progress));

        // with tank 2's capacity unset, the two levels are averaged: (50 + 20) / 2
        AquaSmartPreference.getInstance(host).setTank2Volume("0");
        // Skipping 300 seconds brings the next poll, which recomputes with the changed capacity.
        idle(300);
        DeviceLink.waitFor(() -> "35%".equals(text(R.id.tv_total_vol_per_circular_progress)));
    }

    @Test
    public void verticalPageShowsEachTankAndBothSwitchesDriveThePump() {
        assertEquals("Vertical", host.tabs.getTabAt(1).getText());
        host.pager.setCurrentItem(1);
        // Lets the newly selected page lay out before its views are read.
        idle(2);
        assertEquals("50%", text(R.id.tv_progressvolume_per_tank1));
        assertEquals("Vol.500\nLtrs", text(R.id.tv_total_volume_tank2));
        assertEquals(50, ((ProgressBar) host.findViewById(R.id.pb_tank1)).getProgress());
        assertEquals(20, ((ProgressBar) host.findViewById(R.id.pb_tank2)).getProgress());
        Screenshot.save(host, "water_status_vertical");

        final Checkable pump1 = (Checkable) host.findViewById(R.id.sb_Pump_tank1);
        final Checkable pump2 = (Checkable) host.findViewById(R.id.sb_Pump_tank2);
        host.findViewById(R.id.sb_Pump_tank1).performClick();
        DeviceLink.waitFor(() -> device.pumpOn && !ShadowDialog.getLatestDialog().isShowing());
        // Advancing 11 seconds runs any timeout posted with the request; a null latest toast shows
        // none was raised.
        idle(11);
        assertNull(ShadowToast.getTextOfLatestToast());

        // the next poll reports the pump on both switches
        idle(300);
        // One pump backs both switches, so tank 2's switch must follow once the pump went on
        // through tank 1's.
        DeviceLink.waitFor(() -> pump2.isChecked());
        host.findViewById(R.id.sb_Pump_tank2).performClick();
        DeviceLink.waitFor(() -> !device.pumpOn);
        idle(300);
        DeviceLink.waitFor(() -> !pump1.isChecked());
        assertFalse(pump2.isChecked());
        assertTrue(device.requests.contains("{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"2001\",\"data\":\"1\"}"));

        // two quick toggles, both answered: no wait is left to time out
        synchronized (device) {
            host.findViewById(R.id.sb_Pump_tank1).performClick();
            host.findViewById(R.id.sb_Pump_tank1).performClick();
        }
        DeviceLink.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        idle(11);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
