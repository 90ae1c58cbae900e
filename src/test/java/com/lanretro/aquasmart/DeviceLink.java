package com.lanretro.aquasmart;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.lanretro.aquasmart.receiver.MyWifiReceiver;
import com.lanretro.aquasmart.service.ConnectionManager;
import com.lanretro.aquasmart.utility.ConstantUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.DeviceStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: joins the app to a DeviceStandIn over the app's own Wi-Fi path. open() serves the
 * stand-in on loopback (aquasmart.device.ip/port, set here when the build has not set them), makes
 * Wi-Fi report a connected network named SSID, chooses that network as the splash does
 * (ConstantUtil.SSID) and lets MyWifiReceiver.isWifiConnected connect; close() drops the link and
 * resets the transport's static state. Use one link per test and close it in @After.
 */
public class DeviceLink implements AutoCloseable {

    public static final String SSID = "AquaSmart-Link";
    public final DeviceStandIn device;

    private DeviceLink(DeviceStandIn device) {
        this.device = device;
    }

    public static DeviceLink open() throws IOException {
        return open(new DeviceStandIn());
    }

    public static DeviceLink open(DeviceStandIn device) throws IOException {
        if (System.getProperty("aquasmart.device.port") == null) {
            try (ServerSocket free = new ServerSocket(0)) {
                System.setProperty("aquasmart.device.port", "" + free.getLocalPort());
            }
            System.setProperty("aquasmart.device.ip", "127.0.0.1");
        }
        if (!ConstantUtil.IBuildConstant.IP.startsWith("127.")) {
            throw new IllegalStateException("the device address must be on this machine");
        }
        DeviceLink link = new DeviceLink(device);
        link.device.serve(ConstantUtil.IBuildConstant.PORT);
        wifi(true);
        ConstantUtil.SSID = SSID;
        MyWifiReceiver.isWifiConnected(RuntimeEnvironment.getApplication());
        List<?> links = ReflectionHelpers.getField(device, "links");
        // the device takes the link on its own thread: a packet it pushes before then reaches no one
        waitFor(() -> {
            synchronized (links) {
                return MyWifiReceiver.connectionCreated && MyWifiReceiver.dataOutputStream != null && !links.isEmpty();
            }
        });
        return link;
    }

    /** Makes Wi-Fi report a connected network named SSID (true) or no network (false), mobile data off. */
    public static void wifi(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(connected ? SSID : "<unknown ssid>");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drops the link from the app's side (the reader thread ends at once) and resets the statics. */
    @Override
    public void close() throws Exception {
        wifi(false);
        device.close();
        if (MyWifiReceiver.clientSocket != null) MyWifiReceiver.clientSocket.close();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(MyWifiReceiver.class.getName() + "$") && thread.getKey() != Thread.currentThread()) {
                    thread.getKey().interrupt();
                    thread.getKey().join(5000);
                    break;
                }
            }
        }
        MyWifiReceiver.connectionCreated = false;
        MyWifiReceiver.connecting = false;
        MyWifiReceiver.socketExceptionDuringWrite = false;
        MyWifiReceiver.clientSocket = null;
        MyWifiReceiver.dataOutputStream = null;
        MyWifiReceiver.inputStream = null;
        ReflectionHelpers.<Map<?, ?>>getStaticField(MyWifiReceiver.class, "requestHashMap").clear();
        ReflectionHelpers.setStaticField(MyWifiReceiver.class, "sBuffer", new StringBuffer(2048));
        ConnectionManager.get_instance().setIsConnectedWifi(false);
        ConstantUtil.SSID = "SSID";
        ConstantUtil.stationModeIP = "";
        ConstantUtil.isFromSplash = false;
    }
}
