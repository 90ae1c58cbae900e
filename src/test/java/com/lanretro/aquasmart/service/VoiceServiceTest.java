package com.lanretro.aquasmart.service;

import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.receiver.MyWifiReceiver;
import com.lanretro.aquasmart.utility.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceServiceTest {

    private DeviceStandIn device;
    private Socket socket;

    @Before
    public void linkToTheDevice() throws Exception {
        device = new DeviceStandIn();
        socket = new Socket(InetAddress.getLoopbackAddress(), device.serve(0));
        MyWifiReceiver.clientSocket = socket;
        MyWifiReceiver.dataOutputStream = new DataOutputStream(socket.getOutputStream());
        MyWifiReceiver.connectionCreated = true;
    }

    @After
    public void unlink() throws Exception {
        MyWifiReceiver.connectionCreated = false;
        MyWifiReceiver.clientSocket = null;
        MyWifiReceiver.dataOutputStream = null;
        Field pending = MyWifiReceiver.class.getDeclaredField("requestHashMap");
        pending.setAccessible(true);
        ((Map<?, ?>) pending.get(null)).clear();
        socket.close();
        device.close();
    }

    @Test
    public void theApplicationStartsAndStopsTheService() {
        AquasmartApplication app = AquasmartApplication.getInstance();
        app.startVoiceService();
        assertEquals(VoiceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        app.stopVoiceService();
        assertEquals(VoiceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void spokenCommandsBecomeDevicePacketsUntilTheServiceStops() throws Exception {
        ServiceController<VoiceService> service = Robolectric.buildService(VoiceService.class).create();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();

        for (String spoken : new String[]{"turn the Pump On", "hello", "pump off please", "what is the water level"}) {
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(spoken)));
            shadowOf(recognizer).triggerOnResults(results);
        }
        List<String> commands = awaitCommands(3);
        Collections.sort(commands);
        assertEquals(Arrays.asList("2000", "2001", "8520"), commands);

        service.destroy();
        assertTrue(shadowOf(recognizer).isDestroyed());
    }

    private List<String> awaitCommands(int count) throws InterruptedException {
        List<String> commands = new ArrayList<>();
        for (int i = 0; i < 100 && commands.size() < count; i++) {
            Thread.sleep(50);
            commands.clear();
            synchronized (device) {
                for (String request : device.requests) {
                    commands.add(Util.getJsonDataByField("cmd", request));
                }
            }
        }
        return commands;
    }
}
