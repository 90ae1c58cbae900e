package com.lanretro.aquasmart.receiver;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.service.ConnectionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyWifiReceiverTest {

    private DeviceLink link;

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
        List<String> first = listen(), second = listen();

        USBBroadcastReceiver.write(PacketsUrl.getSerialNumber());

        DeviceLink.waitFor(() -> !second.isEmpty());
        assertEquals("{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"8217\",\"data\":\"" + link.device.serial + "\"}", first.get(0));
        assertEquals(first, second);
        assertTrue(MyWifiReceiver.requestHashMap.isEmpty());
    }
}
