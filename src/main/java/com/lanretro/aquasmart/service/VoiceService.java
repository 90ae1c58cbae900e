/*
 * Runs speech recognition in a loop inside an unbound service: onCreate starts listening, and
 * every result or error starts the next session, until onDestroy releases the recognizer.
 * Recognised phrases become packets written through USBBroadcastReceiver.
 */
package com.lanretro.aquasmart.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.utility.Logger;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Voice interaction: while it runs it listens, turns "pump on", "pump off" and "water level" into
 * device requests, and listens again after each result.
 */
public class VoiceService extends Service implements RecognitionListener {

    private static final String TAG = VoiceService.class.getSimpleName();
    private SpeechRecognizer speechRecognizer;

    @Override
    public void onCreate() {
        super.onCreate();
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(this);
        listen();
    }

    @Override
    public void onDestroy() {
        // Destroyed first and then set to null, so a callback arriving late sees null in listen
        // and does not restart.
        speechRecognizer.destroy();
        speechRecognizer = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void listen() {
        // Guards against a callback after onDestroy.
        if (speechRecognizer != null) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // English only, which matches the English phrases tested in onResults.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.ENGLISH.toString());
            speechRecognizer.startListening(intent);
        }
    }

    @Override
    public void onResults(Bundle results) {
        // The recogniser lists its candidates best-first; the loop acts on the first one holding a
        // command.
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches != null) {
            for (String match : matches) {
                // Lower-cased, so "Pump ON" matches too.
                String spoken = match.toLowerCase(Locale.ENGLISH);
                Logger.d(TAG, "Heard : " + spoken);
                // A candidate such as "turn the pump on please" matches because contains is used,
                // not equals.
                if (spoken.contains("pump on")) {
                    USBBroadcastReceiver.write(PacketsUrl.getPumpOnOff(true));
                } else if (spoken.contains("pump off")) {
                    USBBroadcastReceiver.write(PacketsUrl.getPumpOnOff(false));
                } else if (spoken.contains("water level")) {
                    USBBroadcastReceiver.write(PacketsUrl.getWaterlevel());
                } else {
                    // Candidates without any command are skipped, and the next one is tried.
                    continue;
                }
                // One command per result at most: after the first match no further candidate is
                // looked at.
                break;
            }
        }
        // Listens again whether or not a command was found, which keeps the loop going.
        listen();
    }

    @Override
    public void onError(int error) {
        Logger.d(TAG, "Recognition error " + error);
        // Restarting on every error keeps the service listening, for example after a no-match or
        // timeout.
        listen();
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
