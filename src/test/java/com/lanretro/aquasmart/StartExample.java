package com.lanretro.aquasmart;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanretro.aquasmart.activity.WaterStatusBar;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiverTest;
import com.lanretro.aquasmart.service.ConnectionManager;
import com.lanretro.aquasmart.utility.ConstantUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CloudStandIn;
import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app through its launcher intent in Robolectric against the device and
 * cloud stand-ins on this machine (addresses from the aquasmart.* properties the build sets), lets it
 * connect over Wi-Fi (and, second, over the USB cable) and prints each screen it reaches (title and
 * visible texts) with a PNG of it under target/screens/. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @Test
    public void startOverWifi() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        cloud.serve(URI.create(System.getProperty("aquasmart.cloud.url")).getPort());
        Application app = prepare();
        DeviceStandIn device = new DeviceStandIn();
        device.configure(2);
        device.ownerName = "Owner";
        device.phones.put(ConstantUtil.getDeviceUuid(app), "This phone");
        // This phone chose the device's Wi-Fi on an earlier run.
        app.getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE).edit().putString("ssid", DeviceLink.SSID).commit();
        try (DeviceLink link = DeviceLink.open(device)) {
            Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            show(splash, "start-1-splash");
            Activity main = next(splash);
            waitUntil(() -> device.requests.toString().contains("8519"));
            show(main, "start-2-main");
            assertTrue(main instanceof WaterStatusBar);
            assertEquals("Tank1", AquaSmartPreference.getInstance(main).getTank1Name("").trim());
        } finally {
            cloud.close();
        }
    }

    /** The same start with the device on the USB cable and no Wi-Fi. */
    @Test
    @Config(shadows = USBBroadcastReceiverTest.UsbCable.class)
    public void startOverUsb() throws Exception {
        Application app = prepare();
        DeviceStandIn device = new DeviceStandIn();
        device.configure(1);
        device.ownerName = "Owner";
        device.phones.put(ConstantUtil.getDeviceUuid(app), "This phone");
        UsbDevice cable = USBBroadcastReceiverTest.UsbCable.plugIn(device);
        DeviceLink.wifi(false);
        try {
            Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            // The system's permission prompt answers "allow".
            app.sendBroadcast(new Intent(app.getString(R.string.usb_permissionE3Wifi)).setComponent(new ComponentName(app, USBBroadcastReceiver.class))
                    .putExtra(UsbManager.EXTRA_DEVICE, cable).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            show(splash, "start-usb-1-splash");
            Activity main = next(splash);
            waitUntil(() -> device.requests.toString().contains("8519"));
            show(main, "start-usb-2-main");
            assertTrue(main instanceof WaterStatusBar);
            assertEquals(1, ConnectionManager.get_instance().getConnectionType());
        } finally {
            USBBroadcastReceiverTest.UsbCable.unplug();
        }
    }

    @After
    public void tearDown() {
        forget();
    }

    /**
     * Closes the screens launch() opened (their receivers would outlive the test) and drops the
     * preferences the app keeps for the whole process, so the next test starts afresh.
     */
    public static void forget() {
        for (ActivityController<?> screen : opened) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the app
            }
        }
        opened.clear();
        ReflectionHelpers.setStaticField(AquaSmartPreference.class, "mInstance", null);
    }

    /** A phone with this app's permissions granted and a fixed Android ID. */
    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1ec0ffee0815");
        return app;
    }

    /** Starts the activity an intent names, as the system would. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    /** Waits (the clock running) until the screen starts another, and starts that one. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return launch(shadowOf(from).getNextStartedActivity());
    }

    /** Lets time pass on the main looper, 100 ms a step, until the condition holds (30 s of real time at most). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the screen's title and visible texts (and those of a dialog over it) and saves its PNG. */
    public static List<String> show(Activity activity, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + title + "\n   " + texts);
        Screenshot.save(activity, name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            List<String> dialogTexts = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("   dialog: " + dialogTexts);
            Screenshot.save(dialog.getWindow().getDecorView(), name + "-dialog");
            texts.addAll(dialogTexts);
        }
        return texts;
    }

    public static void texts(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
