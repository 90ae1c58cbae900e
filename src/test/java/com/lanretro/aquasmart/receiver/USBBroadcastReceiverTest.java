/*
 * Drives USBBroadcastReceiver under Robolectric with a shadowed USB connection whose bulk
 * transfers reach a DeviceStandIn: OUT data goes to its reply(), and the replies queue up for IN
 * reads. Each test plugs in a cable with UsbCable.plugIn, clears
 * ConstantUtil.isStopCalledUsbReceiver and registers a packet listener on the application. It then
 * sends broadcasts addressed to the receiver component and polls with DeviceLink.waitFor. tearDown
 * closes the port and resets the receiver's static flags and the ConnectionManager, so the next
 * test starts unplugged.
 */
package com.lanretro.aquasmart.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.service.ConnectionManager;
import com.lanretro.aquasmart.utility.ConstantUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = USBBroadcastReceiverTest.UsbCable.class)
public class USBBroadcastReceiverTest {

    /** Joins the bulk endpoints to a device stand-in: OUT data is a request, IN reads get its replies. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbCable extends ShadowUsbDeviceConnection {
        /**
         * Shared by every connection and replaced by plugIn; the tests read it back to compute
         * expected replies and to inspect the logged requests.
         */
        static DeviceStandIn device;
        /** Each plug-in gets new replies; a connection keeps those of its own cable. */
        static LinkedBlockingDeque<byte[]> replies = new LinkedBlockingDeque<>();
        /**
         * Captured when the shadow is built, so a connection opened before a later plugIn keeps
         * draining the queue that was current when it was made.
         */
        private final LinkedBlockingDeque<byte[]> cable = replies;
        /**
         * Volatile so that a read polling on another thread sees close() once its poll returns.
         */
        private volatile boolean closed;

        /** A closed connection reads nothing more, so a port the app has closed takes no replies. */
        @Implementation
        protected void close() {
            closed = true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Endpoint 0x01 is OUT: the written bytes, decoded with the platform charset, form one
            // request, each reply string becomes one queued chunk, and the whole length is
            // reported as written.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                for (String reply : device.reply(new String(buffer, 0, length))) cable.add(reply.getBytes());
                return length;
            }
            try {
                // Waits up to the caller's timeout; an empty queue yields 0 bytes, like a USB read
                // that timed out.
                byte[] reply = cable.poll(timeout, TimeUnit.MILLISECONDS);
                if (reply == null) return 0;
                // The reply goes back to the head of the queue so nothing is lost, and -1 reports
                // the failed read.
                if (closed) {
                    cable.addFirst(reply);
                    return -1;
                }
                // A reply longer than the buffer is split: a 100-byte reply read into a 64-byte
                // buffer returns 64 and puts the last 36 bytes back at the head, so the next read
                // continues it in order.
                int n = Math.min(length, reply.length);
                System.arraycopy(reply, 0, buffer, 0, n);
                if (n < reply.length) cable.addFirst(Arrays.copyOfRange(reply, n, reply.length));
                return n;
            } catch (InterruptedException e) {
                return -1;
            }
        }
        /** Plugs a granted CDC serial cable to the device into the phone. */
        public static UsbDevice plugIn(DeviceStandIn standIn) {
            device = standIn;
            // A fresh queue for each plug-in, so replies left over from an earlier test are never
            // read in this one.
            replies = new LinkedBlockingDeque<>();
            // One CDC data interface with a bulk IN endpoint (0x81) and a bulk OUT endpoint
            // (0x01), both with 64-byte packets; bulkTransfer tells them apart by direction.
            UsbInterface serial = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
            serial.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
            UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
            configuration.setInterfaces(new UsbInterface[]{serial});
            UsbDevice cable = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 2, 0, 0, "AquaSmart", "AquaSmart",
                    "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
            // Added with permission already granted, so the receiver can open the device without
            // asking.
            shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(cable, true);
            return cable;
        }

        /** Closes the port and clears the USB state the app keeps in statics. */
        public static void unplug() {
            if (USBBroadcastReceiver.usbSerialDevice != null) USBBroadcastReceiver.usbSerialDevice.close();
            USBBroadcastReceiver.usbSerialDevice = null;
            USBBroadcastReceiver.deviceAttached = USBBroadcastReceiver.connectionCreated = USBBroadcastReceiver.permissionForConnection = false;
            ConnectionManager.get_instance().setIsConnectedUSB(false);
        }
    }

    @After
    public void tearDown() {
        UsbCable.unplug();
        // Set back to true after each test; each test sets it to false before attaching.
        ConstantUtil.isStopCalledUsbReceiver = true;
    }

    /**
     * Registers a listener under IUpdateUiListener.class and returns the list it fills. The list
     * is copy-on-write so the test thread can read it while a callback on another thread adds to
     * it.
     */
    private static List<String> listenForPackets() {
        final List<String> packets = new CopyOnWriteArrayList<>();
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, new IUpdateUiListener() {
            @Override
            public void onPacketReceived(String packet) {
                packets.add(packet);
            }
        });
        return packets;
    }

    @Test
    public void aGrantedSerialDeviceIsOpenedOnAttachAndAnswersOverUsb() {
        Context app = RuntimeEnvironment.getApplication();
        UsbDevice device = UsbCable.plugIn(new DeviceStandIn());
        ConstantUtil.isStopCalledUsbReceiver = false;
        final List<String> packets = listenForPackets();

        // the platform hands a manifest receiver its intent with the component set
        ComponentName receiver = new ComponentName(app, USBBroadcastReceiver.class);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setComponent(receiver).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Polled rather than checked at once, because the port is opened after the broadcast
        // returns; the toast and the connection type (1 here, 0 after detach) are checked only
        // afterwards.
        DeviceLink.waitFor(() -> USBBroadcastReceiver.isDeviceConnected());
        assertEquals(app.getString(R.string.device_attached), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ConnectionManager.get_instance().getConnectionType());

        // The write leaves as an OUT transfer, so the reply comes back through the IN reads; the
        // first delivered packet must equal what reply() gives for the same request.
        USBBroadcastReceiver.write(PacketsUrl.getWaterlevel());
        DeviceLink.waitFor(() -> !packets.isEmpty());
        assertEquals(UsbCable.device.reply(PacketsUrl.getWaterlevel()).get(0), packets.get(0));

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).setComponent(receiver).putExtra(UsbManager.EXTRA_DEVICE, device));
        DeviceLink.waitFor(() -> !USBBroadcastReceiver.isDeviceConnected());
        assertEquals(app.getString(R.string.device_detached), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ConnectionManager.get_instance().getConnectionType());
        assertTrue(UsbCable.device.requests.contains(PacketsUrl.getWaterlevel()));
    }

    @Test
    public void aMessageWhoseLastChunkIsSixCharactersArrivesWhole() {
        Context app = RuntimeEnvironment.getApplication();
        UsbDevice device = UsbCable.plugIn(new DeviceStandIn());
        ConstantUtil.isStopCalledUsbReceiver = false;
        final List<String> packets = listenForPackets();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setComponent(new ComponentName(app, USBBroadcastReceiver.class))
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        DeviceLink.waitFor(() -> USBBroadcastReceiver.isDeviceConnected());

        // Computed with reply() directly, which queues nothing. The same text is then queued by
        // hand as two chunks with the last six characters alone, so the receiver must join two
        // reads into one packet.
        String level = UsbCable.device.reply(PacketsUrl.getWaterlevel()).get(0);
        // Adding to UsbCable.replies reaches the open connection because it was created after
        // plugIn and holds this same queue.
        UsbCable.replies.add(level.substring(0, level.length() - 6).getBytes());
        UsbCable.replies.add(level.substring(level.length() - 6).getBytes());
        DeviceLink.waitFor(() -> !packets.isEmpty());
        assertEquals(level, packets.get(0));
    }
}

