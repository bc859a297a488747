package com.talrolia.guests.utils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.talrolia.guests.recognizer.ControllerXmi;
import com.talrolia.guests.serviceUploadCalls;

/**
 * A screen that listens to a call's audio for the keys the resident presses (ControllerXmi hands
 * each press to recognizedkey once). It listens from startRecognizer until the call ends
 * (CallReceiver clears SettingsData.CALL_ACTIVE); then the call's recording goes to
 * serviceUploadCalls.
 */
@SuppressWarnings("deprecation")
public abstract class RecognizerActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected ControllerXmi controller;

    /** The microphone: the resident's keys are heard from the call on the speaker. */
    public int getAudioSource() {
        return MediaRecorder.AudioSource.MIC;
    }

    public abstract void recognizedkey(char key);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = new ControllerXmi(this, getApplicationContext());
        // Unregistered in onDestroy, so the end of the call is seen only while this screen exists.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    protected void startRecognizer() {
        // Calling this again while listening does nothing.
        if (!controller.isStarted()) {
            controller.start();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only CALL_ACTIVE turning false while listening stops the controller and starts the
        // upload. A second change finds the controller stopped and uploads nothing more.
        if (SettingsData.CALL_ACTIVE.getKey().equals(key) && !SettingsData.CALL_ACTIVE.getBoolValue(this)
                && controller.isStarted()) {
            controller.stop();
            startService(new Intent(this, serviceUploadCalls.class));
        }
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        // Listening ends with the screen even while the call is still on.
        controller.stop();
        super.onDestroy();
    }
}
