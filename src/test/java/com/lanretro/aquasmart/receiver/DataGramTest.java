/*
 * With Wi-Fi on, one Wi-Fi state-change broadcast starts a listener that takes a MAC text sent
 * over UDP and stores it upper-cased under wirelessMacId in the Aqua_Logs preferences. A second
 * broadcast makes the app send that stored MAC back over UDP. The test binds its own socket at the
 * address in the aquasmart.udp.address property and plays the other side of both exchanges.
 * tearDown closes any listener socket and clears the shared MAC id.
 */
package com.lanretro.aquasmart.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.utility.ConstantUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The MAC announce and listen over UDP, both started by a Wi-Fi state change as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class DataGramTest {

    @After
    public void tearDown() {
        // Finds the receivers registered for the mac action and closes any DataGramListener
        // socket, so the port is free for the next test.
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("mac"))) {
            if (receiver instanceof DataGramListener && ((DataGramListener) receiver).ds != null) ((DataGramListener) receiver).ds.close();
        }
        ConstantUtil.MAC_ID = "";
    }

    @Test
    public void theListenerStoresTheMacHeardAndTheAnnounceSendsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DeviceLink.wifi(true);
        // The property holds host:port; element 0 is the host and element 1 the port.
        String[] address = System.getProperty("aquasmart.udp.address").split(":");
        try (DatagramSocket phone = new DatagramSocket(Integer.parseInt(address[1]), InetAddress.getByName(address[0]))) {
            // The first state change starts the listener; nothing is stored until a packet is
            // heard.
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            byte[] mac = "00:b0:0c:3a:5f:21".getBytes();
            // Sends again on each poll because the listener may not be bound yet, and a UDP packet
            // sent before that is lost.
            DeviceLink.waitFor(() -> {
                try {
                    phone.send(new DatagramPacket(mac, mac.length, InetAddress.getLoopbackAddress(), 3214));
                    Thread.sleep(100);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return !app.getSharedPreferences("Aqua_Logs", 0).getString("wirelessMacId", "").isEmpty();
            });
            // Stored upper-cased, although it was sent in lower case.
            assertEquals("00:B0:0C:3A:5F:21", app.getSharedPreferences("Aqua_Logs", 0).getString("wirelessMacId", ""));

            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            // Runs pending main-looper work so the broadcast is handled before the test blocks on
            // the socket.
            shadowOf(Looper.getMainLooper()).idle();
            DatagramPacket announce = new DatagramPacket(new byte[256], 256);
            // Bounds the wait so a missing announce fails after five seconds instead of hanging.
            phone.setSoTimeout(5000);
            phone.receive(announce);
            assertEquals("00:B0:0C:3A:5F:21", new String(announce.getData(), 0, announce.getLength()));
        }
    }
}
