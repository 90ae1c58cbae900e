/*
 * Checks that the application starts and stops VoiceService, and that recognized speech turns into
 * device commands. A DeviceLink opened before each test provides a DeviceStandIn whose request log
 * is read back, and the link is closed after each test. Speech results are injected through the
 * shadow SpeechRecognizer, and the commands the device received are polled from its log.
 */
package com.lanretro.aquasmart.service;

import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.utility.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceServiceTest {

    private DeviceLink link;
    private DeviceStandIn device;

    @Before
    public void linkToTheDevice() throws Exception {
        link = DeviceLink.open();
        device = link.device;
    }

    @After
    public void unlink() throws Exception {
        link.close();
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
        // Calling create() alone has the service build its recognizer, which is then fetched as
        // the most recently created one.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();

        // Four phrases, including mixed case; "hello" should send nothing, so only three commands
        // are awaited.
        for (String spoken : new String[]{"turn the Pump On", "hello", "pump off please", "what is the water level"}) {
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(spoken)));
            shadowOf(recognizer).triggerOnResults(results);
        }
        List<String> commands = awaitCommands(3);
        // Sorted because the order of arrival is not asserted: 2000 and 2001 switch the pump on
        // and off, and 8520 asks for the tank levels.
        Collections.sort(commands);
        assertEquals(Arrays.asList("2000", "2001", "8520"), commands);

        service.destroy();
        assertTrue(shadowOf(recognizer).isDestroyed());
    }

    /**
     * Polls every 50 ms for up to 100 rounds (about five seconds), rebuilding the list each time
     * from the device's log. On timeout it returns what it has, so any shortfall shows up in the
     * caller's assert.
     */
    private List<String> awaitCommands(int count) throws InterruptedException {
        List<String> commands = new ArrayList<>();
        for (int i = 0; i < 100 && commands.size() < count; i++) {
            Thread.sleep(50);
            commands.clear();
            // Holds the device's monitor, the same one reply() holds while it logs a request, so
            // the log does not change during the loop.
            synchronized (device) {
                for (String request : device.requests) {
                    commands.add(Util.getJsonDataByField("cmd", request));
                }
            }
        }
        return commands;
    }
}
