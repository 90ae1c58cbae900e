package com.lanretro.aquasmart.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.DeviceLink;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.service.VoiceService;
import com.lanretro.aquasmart.utility.ConstantUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceinteractionActivityTest {

    private DeviceLink link;

    @After
    public void close() throws Exception {
        link.close();
    }

    /**
     * Reads the stored switch state from the "Aqua_Logs" preferences in private mode; a missing
     * key reads as false, so off and never-set look the same.
     */
    private static boolean savedOn() {
        return AquasmartApplication.getInstance().getSharedPreferences("Aqua_Logs", 0).getBoolean("startVoiceinteraction", false);
    }

    @Test
    public void voiceInteractionIsTurnedOnHeardAndTurnedOff() throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        link = DeviceLink.open(device);
        VoiceinteractionActivity screen = Robolectric.buildActivity(VoiceinteractionActivity.class).setup().get();
        CompoundButton voiceSwitch = (CompoundButton) screen.findViewById(R.id.sb_voiceinteractionmode);
        assertFalse(voiceSwitch.isChecked());

        voiceSwitch.performClick();
        assertTrue(savedOn());
        assertTrue(ConstantUtil.voiceInteraction);
        assertEquals("Voice Interaction Service Started", ShadowToast.getTextOfLatestToast());
        // Takes the intent from the application's queue of started services; it is reused below so
        // the service is built from exactly what the screen sent.
        Intent started = shadowOf(AquasmartApplication.getInstance()).getNextStartedService();
        assertEquals(VoiceService.class.getName(), started.getComponent().getClassName());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.voiceSettings), ((TextView) notice.findViewById(R.id.tv_dialog_message)).getText().toString());
        notice.findViewById(R.id.btn_dialog_one).performClick();
        assertTrue(screen.isFinishing());

        // the service the screen started hears "pump on" and the pump goes on
        Robolectric.buildService(VoiceService.class, started).create().startCommand(0, 1);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList("Pump on")));
        // Delivers the bundle to the listener of the most recently created recognizer.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        DeviceLink.waitFor(() -> device.pumpOn);

        // A fresh screen must read the setting stored by the first click and start with the switch
        // checked.
        screen = Robolectric.buildActivity(VoiceinteractionActivity.class).setup().get();
        voiceSwitch = (CompoundButton) screen.findViewById(R.id.sb_voiceinteractionmode);
        assertTrue(voiceSwitch.isChecked());
        voiceSwitch.performClick();
        assertFalse(savedOn());
        assertFalse(ConstantUtil.voiceInteraction);
        assertEquals("Voice Interaction Service Stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(VoiceService.class.getName(), shadowOf(AquasmartApplication.getInstance()).getNextStoppedService().getComponent().getClassName());
    }
}
