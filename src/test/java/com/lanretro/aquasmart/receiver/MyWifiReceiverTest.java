/*
 * Tests the Wi-Fi link to the device. It covers how requests written through
 * USBBroadcastReceiver.write are answered, and how the reader cuts the byte stream into whole
 * packets however the reads split it. It also covers how entries in MyWifiReceiver.requestHashMap
 * are resent after a dropped link or cleared by a reply, and how connects are retried or kept to
 * one link. Replies reach the test through IUpdateUiListener instances added by listen(). Most
 * tests open a serving DeviceLink; the connect tests build a link over a device that is not
 * serving and call MyWifiReceiver.isWifiConnected directly.
 */
package com.lanretro.aquasmart.receiver;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.service.ConnectionManager;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyWifiReceiverTest {

    private DeviceLink link;

    /**
     * Records each packet in a CopyOnWriteArrayList, since the reader thread adds packets while
     * the test thread polls and reads the list.
     */
    private static List<String> listen() {
        final List<String> packets = new CopyOnWriteArrayList<>();
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, new IUpdateUiListener() {
            @Override
            public void onPacketReceived(String packet) {
                packets.add(packet);
            }
        });
        return packets;
    }

    @After
    public void tearDown() throws Exception {
        if (link != null) link.close();
    }

    @Test
    public void aRequestWrittenOverWifiIsAnsweredToEveryListener() throws Exception {
        link = DeviceLink.open();
        assertEquals(2, ConnectionManager.get_instance().getConnectionType());
        // Two listeners show that each packet reaches every registered listener.
        List<String> first = listen(), second = listen();

        USBBroadcastReceiver.write(PacketsUrl.getSerialNumber());

        DeviceLink.waitFor(() -> !second.isEmpty());
        // The reply carries the device's serial as its data field.
        assertEquals("{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"8217\",\"data\":\"" + link.device.serial + "\"}", first.get(0));
        assertEquals(first, second);
        // An answered request leaves nothing pending.
        assertTrue(MyWifiReceiver.requestHashMap.isEmpty());
    }

    @Test
    public void repliesAreFramedHoweverTheReadsCutThem() throws Exception {
        link = DeviceLink.open();
        List<String> packets = listen();
        // Replies are taken straight from the device without sending, so the test can feed them in
        // chosen pieces.
        String level = link.device.reply(PacketsUrl.getWaterlevel()).get(0);
        String serial = link.device.reply(PacketsUrl.getSerialNumber()).get(0);
        String licence = link.device.reply(PacketsUrl.getLiscenseNumber()).get(0);
        // Creates two schedules so the list reply is long enough to split at character 100; this
        // first reply is discarded.
        link.device.reply(PacketsUrl.createOrSaveSchedule("1", "", "1", "0", "240", "300", "137"));
        String saved = link.device.reply(PacketsUrl.createOrSaveSchedule("1", "", "1", "1", "1200", "1260", "67")).get(0);
        String list = link.device.reply(PacketsUrl.getTankSchedulerList()).get(0);

        // The pause between the halves makes them arrive as separate reads, yet one packet must
        // come out.
        link.device.send(level.substring(0, 40));
        Thread.sleep(200);
        link.device.send(level.substring(40));
        DeviceLink.waitFor(() -> packets.size() == 1);
        // Two replies in one write must come out as two packets.
        link.device.send(serial + licence);
        DeviceLink.waitFor(() -> packets.size() == 3);
        link.device.send(list.substring(0, 100));
        Thread.sleep(200);
        link.device.send(list.substring(100));
        DeviceLink.waitFor(() -> packets.size() == 4);
        // A short non-JSON reply must also be passed on as one packet.
        link.device.send("~OK0001^");
        DeviceLink.waitFor(() -> packets.size() == 5);
        // Again two packets in one write, the second being the long list reply.
        link.device.send(saved + list);
        DeviceLink.waitFor(() -> packets.size() == 7);

        assertEquals(level, packets.get(0));
        assertEquals(serial, packets.get(1));
        assertEquals(licence, packets.get(2));
        assertEquals(list, packets.get(3));
        assertEquals("~OK0001^", packets.get(4));
        assertEquals(saved, packets.get(5));
        assertEquals(list, packets.get(6));
    }

    @Test
    public void theOldestPendingRequestIsSentAgainAfterAReconnect() throws Exception {
        link = DeviceLink.open();
        List<String> packets = listen();
        // One schedule exists so the list reply is not empty.
        link.device.reply(PacketsUrl.createOrSaveSchedule("1", "", "1", "0", "240", "300", "137"));
        USBBroadcastReceiver.write(PacketsUrl.getTankSchedulerList());
        DeviceLink.waitFor(() -> packets.size() == 1);
        // The device cuts the link when the pump request's cmd arrives, leaving that request
        // pending until the reconnect resends it.
        link.device.dropLinkOn = "2000";

        USBBroadcastReceiver.write(PacketsUrl.getPumpOnOff(true));
        DeviceLink.waitFor(() -> packets.size() == 2);
        // The reply to the resent pump request has cmd 2003.
        assertEquals("2003", Util.getJsonDataByField("cmd", packets.get(1)));
        assertTrue(link.device.pumpOn);
        assertTrue(MyWifiReceiver.requestHashMap.isEmpty());
    }

    /** A link to a device that is not serving yet, closed like any other in tearDown. */
    private DeviceLink linkTo(DeviceStandIn device) {
        DeviceLink.wifi(true);
        ConstantUtil.SSID = DeviceLink.SSID;
        // Calls the DeviceLink constructor that takes a device through reflection, after turning
        // Wi-Fi on and setting ConstantUtil.SSID to the link's SSID.
        return ReflectionHelpers.callConstructor(DeviceLink.class, ClassParameter.from(DeviceStandIn.class, device));
    }

    /**
     * Returns a live thread with a frame in an inner class of MyWifiReceiver, taken as the reader
     * thread, or null if none is found.
     */
    private static Thread reader() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(MyWifiReceiver.class.getName() + "$")) return thread.getKey();
            }
        }
        return null;
    }

    @Test
    public void theReaderSkipsABlankChunkAndEndsWhenANewLinkReplacesItsOwn() throws Exception {
        link = DeviceLink.open();
        List<String> packets = listen();
        String serial = link.device.reply(PacketsUrl.getSerialNumber()).get(0);
        // A blank chunk alone must give no packet, so the first packet is the serial.
        link.device.send("\r\n");
        Thread.sleep(200);
        link.device.send(serial);
        DeviceLink.waitFor(() -> packets.size() == 1);
        assertEquals(serial, packets.get(0));

        Thread reader = reader();
        // Makes the device cut the link on cmd 8215; the licence request written next is expected
        // to trigger it and clear connectionCreated.
        link.device.dropLinkOn = "8215";
        USBBroadcastReceiver.write(PacketsUrl.getLiscenseNumber());
        DeviceLink.waitFor(() -> !MyWifiReceiver.connectionCreated);
        // the splash checks the link again while the old reader waits to reconnect
        MyWifiReceiver.isWifiConnected(RuntimeEnvironment.getApplication());
        // The licence reply arrives over the new link.
        DeviceLink.waitFor(() -> packets.size() == 2);
        // The old reader thread must end by itself within six seconds once its link is replaced.
        reader.join(6000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void aFirstConnectTheDeviceRefusesIsTriedAgain() throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        link = linkTo(device);
        // The first check connects while nothing listens; connecting going false marks that this
        // attempt has ended.
        MyWifiReceiver.isWifiConnected(RuntimeEnvironment.getApplication());
        DeviceLink.waitFor(() -> !MyWifiReceiver.connecting);
        // Serving starts only now, so connectionCreated turning true shows that the receiver tried
        // again without another check.
        device.serve(ConstantUtil.IBuildConstant.PORT);
        DeviceLink.waitFor(() -> MyWifiReceiver.connectionCreated);
    }

    @Test
    public void aSecondCheckWhileTheConnectWaitsLeavesOneLink() throws Exception {
        link = linkTo(new DeviceStandIn());
        List<Socket> waiting = new ArrayList<>(), links = new ArrayList<>();
        InetSocketAddress address = new InetSocketAddress(ConstantUtil.IBuildConstant.IP, ConstantUtil.IBuildConstant.PORT);
        // The test's own server socket, with a backlog of 1.
        try (ServerSocket device = new ServerSocket(address.getPort(), 1, address.getAddress())) {
            // a device that accepts no one yet: its queue is full, so the app's connect waits
            while (waiting.size() < 16) {
                // Adds filler sockets until a connect times out after 300 ms, up to 16; the
                // timed-out socket is closed and the loop stops.
                Socket socket = new Socket();
                try {
                    socket.connect(address, 300);
                    waiting.add(socket);
                } catch (SocketTimeoutException e) {
                    socket.close();
                    break;
                }
            }
            // Two checks 300 ms apart while the app's connect is held by the full queue.
            MyWifiReceiver.isWifiConnected(RuntimeEnvironment.getApplication());
            Thread.sleep(300);
            MyWifiReceiver.isWifiConnected(RuntimeEnvironment.getApplication());
            Thread.sleep(300);
            device.setSoTimeout(10000);
            // Accepts and closes each filler connection, draining the queue so the two app
            // connects are accepted next.
            for (Socket socket : waiting) {
                device.accept().close();
                socket.close();
            }
            // Both app connects are accepted; exactly one must then be closed by the app and the
            // other kept open.
            links.add(device.accept());
            links.add(device.accept());
            int closed = 0;
            for (Socket socket : links) {
                socket.setSoTimeout(1500);
                try {
                    // read returning -1 means the app closed that socket, while a timeout after
                    // 1.5 s leaves it counted as open.
                    if (socket.getInputStream().read() < 0) closed++;
                } catch (SocketTimeoutException e) {
                    // still open
                }
            }
            assertEquals(1, closed);
            assertTrue(MyWifiReceiver.connectionCreated);
        } finally {
            // Closes the accepted app sockets; the filler sockets were already closed in the drain
            // loop.
            for (Socket socket : links) socket.close();
        }
    }

    @Test
    public void aNotificationReadInTwoPartsClearsThePendingPumpRequest() throws Exception {
        link = DeviceLink.open();
        List<String> packets = listen();
        String notification = "{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"8510\",\"data\":{\"01\":\"1\",\"02\":\"27\",\"03\":\"2\",\"04\":\"17-04-13-12-00-00\",\"05\":\"2\"}}";
        // A pending pump request is added by hand under key 2000; the notification must clear it.
        MyWifiReceiver.requestHashMap.put("2000", PacketsUrl.getPumpOnOff(true));

        // the second read holds the last six characters, closing braces and all
        link.device.send(notification.substring(0, notification.length() - 6));
        Thread.sleep(200);
        link.device.send(notification.substring(notification.length() - 6));
        DeviceLink.waitFor(() -> packets.size() == 1);
        // Both halves are joined back into the whole notification as one packet.
        assertEquals(notification, packets.get(0));
        assertTrue(MyWifiReceiver.requestHashMap.isEmpty());
    }
}
